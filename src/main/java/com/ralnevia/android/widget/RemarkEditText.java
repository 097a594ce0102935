/*
 * Forwards each of the three standard view constructors to AppCompatEditText unchanged and adds no
 * behaviour, so layouts can inflate it with or without a default style attribute.
 */
package com.ralnevia.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The app's EditText: the editor's caption and the base of ScaleEditText.
 */
public class RemarkEditText extends AppCompatEditText {

    public RemarkEditText(Context context) {
        super(context);
    }

    public RemarkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemarkEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
