/*
 * Checks the sign-up validators with plain strings under Robolectric. The username validator
 * returns one result code per broken rule, and the password validator accepts six to fifteen
 * characters and rejects null. With a TextInputLayout set as its view, the username validator puts
 * the rule's message on the field and clears it once the input passes.
 */
package com.ralnevia.android;

import static com.ralnevia.android.signup.ValidateResult.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-up form's username and password rules, and the message they put on the field. */
@RunWith(RobolectricTestRunner.class)
public class FieldValidatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void usernameRulesReportTheFirstBrokenRule() {
        UsernameValidator validator = UsernameValidator.getInstance(context);
        // The view is null here, so these checks look only at the returned result codes.
        validator.setView(null);
        assertEquals(VALIDATE_RESULT_NO_ERROR, validator.validate("alice.w_1-x"));
        assertEquals(VALIDATE_RESULT_USERNAME_ERROR_EMPTY, validator.validate(""));
        // non-ASCII wins over length
        assertEquals(VALIDATE_RESULT_USERNAME_ERROR_ASCII, validator.validate("é"));
        // Two characters is too short and sixteen is too long, while the eleven-character first
        // input passes, so both limits lie between those lengths.
        assertEquals(VALIDATE_RESULT_USERNAME_ERROR_TOO_SHORT, validator.validate("ab"));
        assertEquals(VALIDATE_RESULT_USERNAME_ERROR_TOO_LONG, validator.validate("abcdefghijklmnop"));
        assertEquals(VALIDATE_RESULT_USERNAME_ERROR_INVALID_CHARACTER, validator.validate("al ice"));
        assertEquals(VALIDATE_RESULT_USERNAME_ERROR_START_WITH_ALPHABET, validator.validate("1alice"));
    }

    @Test
    public void passwordLengthIsSixToFifteenInclusive() {
        PasswordValidator validator = PasswordValidator.getInstance(context);
        validator.setView(null);
        // Both bounds are inclusive: "secret" has 6 characters and "fifteen-chars!!" has 15, while
        // "short" has 5 and "sixteen-chars!!!" has 16.
        assertEquals(VALIDATE_RESULT_NO_ERROR, validator.validate("secret"));
        assertEquals(VALIDATE_RESULT_NO_ERROR, validator.validate("fifteen-chars!!"));
        assertEquals(VALIDATE_RESULT_PASSWORD_ERROR_LENGTH, validator.validate("short"));
        assertEquals(VALIDATE_RESULT_PASSWORD_ERROR_LENGTH, validator.validate("sixteen-chars!!!"));
        // Null comes back as a length error rather than an exception.
        assertEquals(VALIDATE_RESULT_PASSWORD_ERROR_LENGTH, validator.validate(null));
    }

    @Test
    public void theFieldShowsTheRuleMessageUntilTheInputIsFixed() {
        // The design-library field is built on an AppCompat-themed context, which that widget
        // needs.
        TextInputLayout field = new TextInputLayout(
                new ContextThemeWrapper(context, android.support.v7.appcompat.R.style.Theme_AppCompat));
        UsernameValidator validator = UsernameValidator.getInstance(context);
        validator.setView(field);

        validator.validate("");
        // getError returns a CharSequence, so it is turned into a String before it is compared
        // with the resource string.
        assertEquals(context.getString(R.string.screen1_error_username_can_not_be_empty),
                String.valueOf(field.getError()));

        validator.validate("alice");
        // After a valid name the error is null, not an empty string.
        assertNull(field.getError());
    }
}
