/*
 * Collects a username and password for a new account and submits them. The username is first
 * checked locally by UsernameValidator. If that passes, a server availability request is sent, and
 * its reply arrives through this activity's own Callback methods. The password is checked only
 * locally. Each accepted value is copied into SignupSession, and the flags usernameValid and
 * passwordValid gate the submit button. Submitting sends the session username, an MD5 hash of the
 * session password and the current time in seconds; a success reply moves on to
 * SignupPhoneActivity.
 */
package com.ralnevia.android.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.NtpClient;
import com.ralnevia.android.PasswordValidator;
import com.ralnevia.android.R;
import com.ralnevia.android.TextLinkHelper;
import com.ralnevia.android.UsernameValidator;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Md5Util;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupUserInfoActivity extends MainActivity2 implements View.OnClickListener, View.OnFocusChangeListener, Callback<Response> {
    private static final String TAG = SignupUserInfoActivity.class.getSimpleName();

    private EditText usernameInput;
    private EditText passwordInput;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private ProgressBar progressBar;
    private ImageButton submitButton;

    /**
     * Both start false. usernameValid turns true only on a successful server reply, never from
     * local validation alone.
     */
    private boolean usernameValid = false;
    private boolean passwordValid = false;

    /**
     * username follows the latest text even when it is invalid, and it is what checkUsername
     * sends. The session gets it only after the server accepts it.
     */
    private String username;
    private String password;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup_user_info);

        usernameInput = (EditText) findViewById(R.id.screen1_edit_text_username);
        passwordInput = (EditText) findViewById(R.id.screen1_edit_text_password);
        usernameLayout = (TextInputLayout) findViewById(R.id.screen1_text_input_layout_username);
        passwordLayout = (TextInputLayout) findViewById(R.id.screen1_text_input_layout_password);
        progressBar = (ProgressBar) findViewById(R.id.signup_progress_bar);

        submitButton = (ImageButton) findViewById(R.id.button_submit);
        submitButton.setOnClickListener(this);

        TextView termsTextView = (TextView) findViewById(R.id.screen1_text_view_term_of_service);
        termsTextView.setMovementMethod(TextLinkHelper.getInstance(this));
        termsTextView.setText(Html.fromHtml(getString(R.string.screen1_text_view_screen1_term_of_service)));

        usernameInput.setOnFocusChangeListener(this);
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Must be stored before validateUsername runs, because the availability request
                // sends this field rather than the Editable.
                username = s.toString();
                validateUsername(s);
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validatePassword(s);
            }
        });

        // Prefills the fields when the user comes back to this screen. The session holds a
        // username only after the server accepted it, and a password only after it passed local
        // validation.
        if (SignupSession.getInstance().getUsername() != null) {
            usernameInput.setText(SignupSession.getInstance().getUsername());
            usernameInput.setSelection(usernameInput.length());
            username = SignupSession.getInstance().getUsername();
            validateUsername(usernameInput.getText());
        }

        if (SignupSession.getInstance().getPassword() != null) {
            // setText fires the password TextWatcher, which runs validatePassword and so restores
            // passwordValid without any extra call.
            passwordInput.setText(SignupSession.getInstance().getPassword());
        }

        enableHomeButton();
    }

    private void validatePassword(Editable password) {
        PasswordValidator validator = PasswordValidator.getInstance(this).setView(passwordLayout);
        ValidateResult result = validator.validate(password.toString());
        // Only a passing password reaches the session, stored as both password and confirmation. A
        // failing edit clears passwordValid, so submit is blocked, but the last good value stays
        // in the session.
        if (result == ValidateResult.VALIDATE_RESULT_NO_ERROR) {
            this.password = password.toString();
            SignupSession.getInstance().setPassword(this.password);
            SignupSession.getInstance().setConfirmPassword(this.password);
            passwordValid = true;
        } else {
            passwordValid = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_submit:
                // Both flags must be true. Otherwise showErrors marks the failing fields and no
                // request is sent.
                if (usernameValid && passwordValid) {
                    setLoadingVisible(true);
                    // Hashes the session copy rather than the field text; the two match because
                    // each passing validation writes the session.
                    String passwordHash = Md5Util.md5(SignupSession.getInstance().getPassword());
                    ApiClient.create().getApi().signUp(SignupSession.getInstance().getUsername(), passwordHash,
                            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), new Callback<Response>() {
                                public void handleSignupResponse(Response t, Response response) {
                                    // Acts only on SUCCESS and USER_ALREADY_EXISTS; any other code
                                    // just hides the loading indicator.
                                    switch (RemarkUtils.getResponseCode(t)) {
                                        case RemarkProtos.SUCCESS:
                                            SignupPhoneActivity.start(SignupUserInfoActivity.this);
                                            break;
                                        case RemarkProtos.USER_ALREADY_EXISTS:
                                            showSnackbar(R.string.error_user_is_registered, R.string.snackbar_action_log_in, null);
                                            break;
                                    }
                                    setLoadingVisible(false);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    setLoadingVisible(false);
                                    // The HTTP status snackbar appears only when a response
                                    // exists; errors that produced no response skip it.
                                    if (error != null && error.getResponse() != null)
                                        UiUtils.showHttpErrorSnackbar(findViewById(android.R.id.content), error.getResponse().getStatus());

                                    // The request carries the device clock's time. When NtpClient
                                    // reports the system time as invalid, a snackbar broadcast
                                    // offers a shortcut to the date settings.
                                    if (!NtpClient.isSystemTimeValid()) {
                                        sendSnackbarBroadcast(SignupUserInfoActivity.this,
                                                R.string.error_system_clock_is_wrong, R.string.snackbar_action_fix,
                                                new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                                    }
                                }

                                @Override
                                public void success(Response t, Response response) {
                                    handleSignupResponse(t, response);
                                }
                            });

                } else {
                    showErrors();
                }
                break;
        }
    }

    private void showErrors() {
        if (!usernameValid) {
            // An empty field gets the "can not be empty" message, and any other rejected text gets
            // the generic "illegal" message.
            if (TextUtils.isEmpty(usernameInput.getText())) {
                usernameLayout.setError(getString(R.string.screen1_error_username_can_not_be_empty));
            } else {
                usernameLayout.setError(getString(R.string.screen1_error_username_is_illegal));
            }
        }
        if (!passwordValid) {
            passwordLayout.setError(getString(R.string.screen1_error_password_is_illegal));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.screen1_edit_text_username:
                if (hasFocus) {
                    // Clears the error while the user edits. When focus leaves, the current text
                    // is validated again, which may start a new server check.
                    usernameLayout.setError(null);
                } else {
                    username = ((EditText) v).getText().toString();
                    validateUsername(((EditText) v).getText());
                }
                break;
        }
    }

    private void validateUsername(Editable editable) {
        UsernameValidator validator = UsernameValidator.getInstance(this).setView(usernameLayout);
        ValidateResult result = validator.validate(editable.toString());
        // Passing locally is not enough. The flag stays false and the spinner shows until the
        // server reply reaches success or failure in this activity.
        if (result == ValidateResult.VALIDATE_RESULT_NO_ERROR) {
            usernameValid = false;
            progressBar.setVisibility(View.VISIBLE);
            ApiClient.create().getApi().checkUsername(username, this);
        } else {
            usernameValid = false;
        }
    }

    @Override
    public void success(Response t, Response response) {
        checkUsernameResponse(t, response);
    }

    public void checkUsernameResponse(Response t, Response response) {
        // The reply body is parsed as an EnumResponse, and its code decides the outcome.
        RemarkProtos.EnumResponse enumResponse = new ProtoResponse<>(t).parseBody(RemarkProtos.EnumResponse.class);
        switch (enumResponse.code) {
            case RemarkProtos.SUCCESS:
                usernameLayout.setError(null);
                usernameLayout.setErrorEnabled(false);
                // The only path that writes the username into the session and sets usernameValid
                // to true.
                SignupSession.getInstance().setUsername(username);
                usernameValid = true;
                break;
            case RemarkProtos.USER_ALREADY_EXISTS:
                usernameLayout.setError(getString(R.string.screen1_error_username_is_taken));
                usernameValid = false;
                break;
        }
        // Any other code leaves usernameValid false and the error text unchanged; the spinner is
        // hidden in every case.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void failure(RetrofitError error) {
        // Only hides the spinner. usernameValid stays false, so submit shows errors until a later
        // check succeeds.
        progressBar.setVisibility(View.GONE);
    }

    public static void launch(Context context) {
        // A null context is ignored and nothing starts.
        if (context != null)
            context.startActivity(new Intent(context, SignupUserInfoActivity.class));
    }
}
