/*
 * Collects a code through one transparent EditText laid over four TextView boxes. Each text change
 * copies the characters into the boxes in order, and filling the fourth box reports the whole text
 * to the completion listener. The IME done action also reports it when exactly four characters are
 * present. setCode fills the input from outside. setErrorEnable switches every box to the error or
 * normal drawable and shows or hides the soft keyboard to match.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevia.android.R;
import com.nineoldandroids.view.ViewHelper;

public class SmsVerifyView extends FrameLayout implements TextView.OnEditorActionListener {
    private Drawable filledDrawable;
    private Drawable normalDrawable;
    private Drawable errorDrawable;
    private EditText codeInput;
    private TextView[] holders;

    private OnInputCompleteListener inputCompleteListener;

    public SmsVerifyView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public SmsVerifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SmsVerifyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().
                obtainStyledAttributes(attrs, R.styleable.SmsVerifyView, defStyle, 0);


        // Each of these drawables is null when its attribute is not set.
        filledDrawable = typedArray.getDrawable(R.styleable.SmsVerifyView_holder_background_code_set);
        normalDrawable = typedArray.getDrawable(R.styleable.SmsVerifyView_holder_background);
        errorDrawable = typedArray.getDrawable(R.styleable.SmsVerifyView_holder_background_error);
        typedArray.recycle();
        // Inflating with attach true adds the layout's children to this FrameLayout, which is what
        // lets initViews find the boxes and the input.
        LayoutInflater.from(context).inflate(R.layout.layout_sms_verify_view, this, true);
        initViews();
    }

    private void initViews() {
        TextView holder_1 = (TextView) findViewById(R.id.holder_1);
        TextView holder_2 = (TextView) findViewById(R.id.holder_2);
        TextView holder_3 = (TextView) findViewById(R.id.holder_3);
        TextView holder_4 = (TextView) findViewById(R.id.holder_4);
        this.holders = new TextView[]{holder_1, holder_2, holder_3, holder_4};
        codeInput = (EditText) findViewById(R.id.code_input);
        // At alpha 0 the EditText still takes focus and input, so the user sees only the boxes.
        ViewHelper.setAlpha(codeInput, 0.0F);
        codeInput.setOnEditorActionListener(this);
        codeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof EditText){
                    EditText e = (EditText) v;
                    // Keeps the cursor at the end, so typing appends and deleting removes the last
                    // character, matching the boxes.
                    e.setSelection(e.getText().length());
                }
            }
        });
        codeInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && v instanceof EditText) {
                    EditText e = (EditText) v;
                    e.setSelection(e.getText().length());
                }
            }
        });

        codeInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // j walks the text and i the boxes in step, so box i shows character i;
                        // boxes beyond the text length are cleared.
                        int j = 0;
                        for (int i = 0; i < holders.length; i++) {
                            if (s != null && j < s.length()) {
                                holders[i].setText(String.valueOf(s.toString().charAt(j)));
                                // These fixed resources are used on each change, while setCode and
                                // setErrorEnable use the attribute drawables.
                                holders[i].setBackgroundResource(R.drawable.bg_holder_selected);
                                // Fires when the fourth box gets a character, so any text of four
                                // or more characters reports; the listener gets the full text, not
                                // just the four shown.
                                if (j == holders.length - 1 && inputCompleteListener != null) {
                                    inputCompleteListener.onInputComplete(s.toString());
                                }
                                j++;
                            } else {
                                holders[i].setText("");
                                holders[i].setBackgroundResource(R.drawable.bg_holder);
                            }
                        }
                    }
                }
        );
    }

    public OnInputCompleteListener getInputCompleteListener() {
        return inputCompleteListener;
    }

    public void setInputCompleteListener(OnInputCompleteListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done reports only a complete code; returning false otherwise leaves the action to the
        // default editor handling.
        if (actionId == EditorInfo.IME_ACTION_DONE
                && !TextUtils.isEmpty(v.getText())
                && codeInput.getText().length() == holders.length && inputCompleteListener != null) {
            inputCompleteListener.onInputComplete(getCurrentInputContent());
            return true;
        }
        return false;
    }

    private String getCurrentInputContent() {
        String v = "";
        if (codeInput != null) {
            v = codeInput.getText().toString();
        }
        return v;
    }


    public void setCode(String code) {
        if (code != null && code.length() == holders.length) {
            // Only codes of exactly four characters are accepted; setText runs the watcher, which
            // already reports to the listener before the boxes get the filled drawable.
            codeInput.setText(code);
            for (TextView textView : holders) {
                textView.setBackgroundDrawable(filledDrawable);
            }
        }
    }

    public void setErrorEnable(boolean isEnable) {
        for (TextView textView : holders) {
            if (isEnable) {
                textView.setBackgroundDrawable(errorDrawable);
            } else {
                textView.setBackgroundDrawable(normalDrawable);
            }
        }

        if (isEnable) {
            showKeyboard(codeInput);
        } else {
            hideKeyboard(codeInput);
        }
    }

    /**
     * 显示键盘
     */
    private void showKeyboard(View view) {
        if (view != null) {
            view.requestFocus();
            // requestFocusFromTouch also puts the view in focus while the device is in touch mode.
            view.requestFocusFromTouch();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public interface OnInputCompleteListener {
        void onInputComplete(String v);
    }

}
