/*
 * Lists the outcomes of the username, password and phone-number checks, each paired with the
 * string resource of its error message, and can write that message onto a TextInputLayout.
 * VALIDATE_RESULT_NO_ERROR carries -1 instead of a resource, and showError treats that as a signal
 * to clear the error.
 */
package com.ralnevia.android.signup;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.ralnevia.android.R;

public enum ValidateResult {
    /**
     * -1 stands for "no message", not a resource ID.
     */
    VALIDATE_RESULT_NO_ERROR(-1),
    VALIDATE_RESULT_USERNAME_ERROR_EMPTY(R.string.screen1_error_username_can_not_be_empty),
    VALIDATE_RESULT_USERNAME_ERROR_ASCII(R.string.screen1_error_username_is_not_ascii),
    VALIDATE_RESULT_USERNAME_ERROR_TOO_SHORT(R.string.screen1_error_username_is_too_short),
    VALIDATE_RESULT_USERNAME_ERROR_TOO_LONG(R.string.screen1_error_username_is_too_long),
    VALIDATE_RESULT_USERNAME_ERROR_INVALID_CHARACTER(R.string.screen1_error_username_is_has_invalid_characters),
    VALIDATE_RESULT_USERNAME_ERROR_START_WITH_ALPHABET(R.string.screen1_error_username_must_start_with),
    VALIDATE_RESULT_PASSWORD_ERROR_LENGTH(R.string.screen1_error_password_is_too_short),
    VALIDATE_RESULT_PASSWORD_ERROR_ALPHABET_NUMERIC(R.string.screen1_error_password_mustalphabetic),
    VALIDATE_RESULT_PHONE_NUMBER_ERROR_INVALID(R.string.screen2_error_phone_number_is_illegal);

    private int messageResId;

    ValidateResult(int messageResId) {
        this.messageResId = messageResId;
    }

    public int getMessageResId() {
        return messageResId;
    }

    public void showError(Context context, TextInputLayout layout) {
        // Does nothing if the layout or context is null.
        if (layout != null && context != null) {
            // For VALIDATE_RESULT_NO_ERROR, removes the error text and turns off error display
            // instead of looking up a string.
            if (getMessageResId() == -1) {
                layout.setError(null);
                layout.setErrorEnabled(false);
            } else {
                layout.setError(context.getString(getMessageResId()));
            }
        }
    }
}
