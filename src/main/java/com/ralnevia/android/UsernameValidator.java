/*
 * Checks a username against an ordered list of rules, returns the first one broken and shows that
 * result on the attached text input layout if one is set. One shared instance is kept, so the view
 * set last is the one that gets updated.
 */
package com.ralnevia.android;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;

import com.ralnevia.android.signup.ValidateResult;

public class UsernameValidator extends FieldValidator<TextInputLayout> {

    private static UsernameValidator instance;

    protected UsernameValidator(Context context) {
        super(context);
    }

    @Override
    public UsernameValidator setView(TextInputLayout view) {
        super.setView(view);
        return this;
    }

    @Override
    public ValidateResult validate(String username) {
        ValidateResult result;
        // Order matters because each check assumes the earlier ones passed; for example "1ab"
        // passes the ASCII, length and character checks, then fails only because it does not start
        // with a letter.
        if(TextUtils.isEmpty(username)){
            result =  ValidateResult.VALIDATE_RESULT_USERNAME_ERROR_EMPTY;
        }else if(!username.matches("\\A\\p{ASCII}*\\z")){
            result =  ValidateResult.VALIDATE_RESULT_USERNAME_ERROR_ASCII;
        }else if(username.length() < 3){
            result =  ValidateResult.VALIDATE_RESULT_USERNAME_ERROR_TOO_SHORT;
        }else if(username.length() > 15){
            result =  ValidateResult.VALIDATE_RESULT_USERNAME_ERROR_TOO_LONG;
        }else if(username.matches(".*[^a-zA-Z0-9._\\-].*")){
            result =  ValidateResult.VALIDATE_RESULT_USERNAME_ERROR_INVALID_CHARACTER;
        }else if(username.matches("^[^a-zA-Z].*")){
            result =  ValidateResult.VALIDATE_RESULT_USERNAME_ERROR_START_WITH_ALPHABET;
        }else {
            result = ValidateResult.VALIDATE_RESULT_NO_ERROR;
        }
        onValidated(view, result);
        return result;
    }

    @Override
    protected void onValidated(TextInputLayout view, ValidateResult result) {
        super.onValidated(view, result);
        if(view == null || result == null){
            return;
        }
        result.showError(context, view);
    }

    public static UsernameValidator getInstance(Context context){
        if(instance == null){
            instance = new UsernameValidator(context);
        }
        return instance;
    }
}
