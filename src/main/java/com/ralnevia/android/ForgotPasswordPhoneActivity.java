/*
 * Collects a region and phone number, keeping phoneValid current on every keystroke and region
 * change through the shared validator. A click with a valid number records both values and asks
 * the server for a reset code; the activity is itself the Retrofit callback, and on success hands
 * number and region to SignupSession and opens the code step, otherwise it shows an error
 * snackbar.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.signup.SignupSession;
import com.ralnevia.android.signup.SignupSmsActivity;
import com.ralnevia.android.signup.ValidateResult;
import com.ralnevia.android.util.UiUtils;
import com.ralnevia.android.widget.CountryRegionSpinner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Forgot password, first step: the account's region and phone number. The server sends a reset
 * code to that number (is_reset = 1), which SignupSmsActivity then checks.
 */
public class ForgotPasswordPhoneActivity extends MainActivity2 implements TextWatcher,
        View.OnClickListener, TextView.OnEditorActionListener,
        CountryRegionSpinner.OnCountryRegionChangedListener, Callback<Response> {

    private ImageButton nextButton;
    private CountryRegionSpinner regionSpinner;
    private TextInputLayout phoneLayout;
    private EditText phoneInput;

    private String phoneNumber;
    private String regionCode;

    /**
     * Written only by onCountryRegionSelected; false until the first valid input, so a click on an
     * untouched form shows the error.
     */
    private boolean phoneValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the same form as the sign-up phone step
        setContentView(R.layout.activity_signup_phone);
        setTitle(R.string.title_activity_forgot_password);
        nextButton = (ImageButton) findViewById(R.id.signup_next);
        regionSpinner = (CountryRegionSpinner) findViewById(R.id.signup_region);
        phoneLayout = (TextInputLayout) findViewById(R.id.signup_phone_layout);
        phoneInput = (EditText) findViewById(R.id.signup_phone_input);
        regionSpinner.setOnCountryRegionChangedListener(this);
        phoneInput.addTextChangedListener(this);
        phoneInput.setOnEditorActionListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (phoneValid) {
            // Number and region are copied at the click, so what success stores is what was sent
            // even if the user edits the field while waiting.
            phoneNumber = phoneInput.getText().toString();
            regionCode = regionSpinner.getPhoneCountryRegion().getIsoCountryCode();
            // The activity is the callback, so the answer comes to success or failure below.
            ApiClient.create().getApi().sendVerification(regionCode, phoneNumber, null, 1, this);
            setLoadingVisible(true);
        } else {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.match_phone_number_error));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit re-runs the same check as a region change, so validity always matches the
        // field's current text.
        onCountryRegionSelected();
    }

    @Override
    public void onCountryRegionSelected() {
        // Calls before the input field is set are ignored.
        if (phoneInput != null) {
            ValidateResult result = PhoneNumberValidator.getInstance(this)
                    .setCountryRegion(regionSpinner.getPhoneCountryRegion())
                    .setView(phoneLayout)
                    .validate(phoneInput.getText().toString());
            // Any result other than no error leaves the number invalid.
            phoneValid = result == ValidateResult.VALIDATE_RESULT_NO_ERROR;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done on the keyboard acts as the next button, so the same validity check and error
            // apply; returning false leaves the editor's own handling of the action in place.
            nextButton.performClick();
        }
        return false;
    }

    @Override
    public void success(Response response, Response rawResponse) {
        RemarkProtos.EnumResponse enumResponse =
                new ProtoResponse<RemarkProtos.EnumResponse>(response).parseBody(RemarkProtos.EnumResponse.class);
        setLoadingVisible(false);
        if (enumResponse.code == RemarkProtos.SUCCESS) {
            SignupSession.getInstance().setPhoneNumber(phoneNumber);
            // SignupSession carries the number and region on to the reset step, which sends them
            // with the code.
            SignupSession.getInstance().setLocation(regionCode);
            SignupSmsActivity.startPasswordReset(this);
        } else {
            UiUtils.showErrorSnackbar(findViewById(android.R.id.content), enumResponse.code);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        setLoadingVisible(false);
        // Errors with no HTTP response, such as a lost connection, only hide the loading state.
        if (error != null && error.getResponse() != null) {
            UiUtils.showHttpErrorSnackbar(findViewById(android.R.id.content),
                    error.getResponse().getStatus());
        }
    }

    public static void start(Context context) {
        // A null context opens nothing.
        if (context != null) {
            context.startActivity(new Intent(context, ForgotPasswordPhoneActivity.class));
        }
    }
}
