/*
 * Checks password length and shows the outcome on a TextInputLayout through a single shared
 * instance. validate computes the result, then onValidated lets the base class react and asks the
 * result to show its error on the view set through setView.
 */
package com.ralnevia.android;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.ralnevia.android.signup.ValidateResult;

public class PasswordValidator
        extends FieldValidator<TextInputLayout> {

    private static PasswordValidator instance;

    protected PasswordValidator(final Context context) {
        super(context);
    }

    @Override
    public PasswordValidator setView(final TextInputLayout view) {
        super.setView(view);
        return this;
    }

    @Override
    public ValidateResult validate(final String value) {
        ValidateResult result;

        // Valid lengths are 6 to 15 characters inclusive: a 5-character value fails, 15 passes, 16
        // fails, and null fails.
        if (value != null
                && value.length() >= 6
                && value.length() <= 15) {
            result = ValidateResult.VALIDATE_RESULT_NO_ERROR;
        } else {
            result = ValidateResult.VALIDATE_RESULT_PASSWORD_ERROR_LENGTH;
        }

        onValidated(view, result);

        return result;
    }

    @Override
    protected void onValidated(final TextInputLayout view,
                               final ValidateResult result) {
        super.onValidated(view, result);

        if (view != null
                && result != null) {
            result.showError(context, view);
        }
    }

    /**
     * The first caller's context is kept; later calls get that same instance whatever context they
     * pass.
     */
    public static PasswordValidator getInstance(final Context context) {
        if (instance == null) {
            instance = new PasswordValidator(context);
        }

        return instance;
    }
}
