/*
 * Base for validators that check a text value and may report the result on an attached view;
 * subclasses implement validate and may override onValidated, whose default does nothing.
 */
package com.ralnevia.android;

import android.content.Context;
import android.view.View;

import com.ralnevia.android.signup.ValidateResult;

public abstract class FieldValidator<V extends View> {

    protected Context context;
    protected V view;

    protected FieldValidator(Context context) {
        this.context = context;
    }


    public FieldValidator setView(V view) {
        this.view = view;
        return this;
    }

    public abstract ValidateResult validate(String text);

    protected void onValidated(V view, ValidateResult result){}
}
