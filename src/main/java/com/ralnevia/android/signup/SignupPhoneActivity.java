/*
 * Collects a phone number and country region for signup and asks the server to send an SMS
 * verification code. Each text edit and each region change runs PhoneNumberValidator against the
 * current region and caches the outcome in phoneValid. The next button reads that cached value
 * instead of validating again. On a valid tap the number and region are kept in fields and the
 * request goes out with this activity as the Retrofit callback; only a SUCCESS reply copies them
 * into SignupSession and opens SignupSmsActivity. Server error codes and HTTP failures are shown
 * as snackbars.
 */
package com.ralnevia.android.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.PhoneNumberValidator;
import com.ralnevia.android.R;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.UiUtils;
import com.ralnevia.android.widget.CountryRegionSpinner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupPhoneActivity extends MainActivity2
        implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener, CountryRegionSpinner.OnCountryRegionChangedListener,
        Callback {

    private static final String TAG = SignupPhoneActivity.class.getSimpleName();

    private ImageButton nextButton;
    private CountryRegionSpinner regionSpinner;
    private TextInputLayout phoneLayout;
    private EditText phoneInput;

    /**
     * Captured at send time, so edits made while the request is in flight do not change what
     * SignupSession receives on success.
     */
    private String phoneNumber;
    private String regionCode;

    /**
     * False until the first validation, so a number that looks valid cannot be sent until
     * afterTextChanged or onCountryRegionSelected has run.
     */
    private boolean phoneValid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_phone);
        nextButton = (ImageButton) findViewById(R.id.signup_next);
        regionSpinner = (CountryRegionSpinner) findViewById(R.id.signup_region);
        phoneLayout = (TextInputLayout) findViewById(R.id.signup_phone_layout);
        phoneInput = (EditText) findViewById(R.id.signup_phone_input);
        // The watcher is added before the stored number is put into the field, so that setText
        // triggers afterTextChanged and a prefilled number is validated at once.
        phoneInput.addTextChangedListener(this);
        phoneInput.setOnEditorActionListener(this);
        nextButton.setOnClickListener(this);

        String defaultPhoneNumber = SignupSession.getInstance().getPhoneNumber();
        // Only a non-empty number stored in the session replaces the field's text.
        if (defaultPhoneNumber != null && !TextUtils.isEmpty(SignupSession.getInstance().getPhoneNumber())) {
            phoneInput.setText(SignupSession.getInstance().getPhoneNumber());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signup_next:
                if (phoneValid) {
                    phoneNumber = phoneInput.getText().toString();
                    regionCode = regionSpinner.getPhoneCountryRegion().getIsoCountryCode();
                    // The fourth argument is null here, where the SMS screen's resend passes 1 for
                    // a password reset.
                    ApiClient.create().getApi().sendVerification(regionCode, phoneNumber,
                            SignupSession.getInstance().getUsername(), null, this);
                    // The loading view stays up until success or failure hides it.
                    setLoadingVisible(true);
                } else {
                    // An invalid number sends nothing and puts the error on the input layout
                    // instead.
                    phoneLayout.setErrorEnabled(true);
                    phoneLayout.setError(getString(R.string.match_phone_number_error));
                }
                break;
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
        ValidateResult result = PhoneNumberValidator.getInstance(this)
                .setCountryRegion(regionSpinner.getPhoneCountryRegion())
                .setView(phoneLayout).validate(s.toString());
        // Only VALIDATE_RESULT_NO_ERROR counts as valid; the validator is also handed phoneLayout
        // through setView.
        phoneValid = result == ValidateResult.VALIDATE_RESULT_NO_ERROR;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The keyboard's done action runs the same path as the next button; returning false
            // leaves the event unconsumed.
            nextButton.performClick();
        }
        return false;
    }

    @Override
    public void success(Object o, Response response) {
        // The untyped Retrofit callback hands over the body object, which is cast back to a
        // Response for parsing.
        handleSignupResponse((Response) o, response);
    }

    public void handleSignupResponse(Response response, Response rawResponse) {
        ProtoResponse<RemarkProtos.EnumResponse> protoResponse = new ProtoResponse<>(response);
        RemarkProtos.EnumResponse enumResponse = protoResponse.parseBody(RemarkProtos.EnumResponse.class);
        Logger.debug(TAG, "return code " + enumResponse.code);

        // Codes not listed here show nothing, but the loading view is still hidden below.
        switch (enumResponse.code) {
            case RemarkProtos.PHONE_NUMBER_ALREADY_EXISTS:
            case RemarkProtos.USER_ALREADY_EXISTS:
            case RemarkProtos.PLEASE_WAIT_A_MINUTE:
                //error
                UiUtils.showErrorSnackbar(findViewById(android.R.id.content), enumResponse.code);
                break;
            case RemarkProtos.SUCCESS:
                // These are the values captured in onClick; SignupSmsActivity later reads them to
                // verify the code and to resend it.
                SignupSession.getInstance().setPhoneNumber(phoneNumber);
                SignupSession.getInstance().setLocation(regionCode);
                SignupSmsActivity.startSignup(this);
                break;
        }
        setLoadingVisible(false);
    }

    @Override
    public void failure(RetrofitError error) {
        setLoadingVisible(false);
        // With no HTTP response, as with a network error, the loading view is hidden but no
        // message is shown.
        if (error == null || error.getResponse() == null) {
            return;
        }
        UiUtils.showHttpErrorSnackbar(findViewById(android.R.id.content),
                error.getResponse().getStatus());
    }

    public static void start(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, SignupPhoneActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCountryRegionSelected() {
        // Guarded so that a region change before onCreate has found the input does nothing.
        if (phoneInput != null) {
            ValidateResult result = PhoneNumberValidator.getInstance(this)
                    .setCountryRegion(regionSpinner.getPhoneCountryRegion())
                    .setView(phoneLayout)
                    .validate(phoneInput.getText().toString());
            phoneValid = result == ValidateResult.VALIDATE_RESULT_NO_ERROR;
        }
    }
}
