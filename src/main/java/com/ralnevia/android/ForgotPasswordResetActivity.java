/*
 * Finishes a password reset: a click validates the new password and, if it passes, sends region
 * and number from SignupSession, the code from the intent, the password's MD5 and the time in
 * seconds. The activity is the Retrofit callback; on success it returns to the login screen,
 * otherwise it shows an error snackbar.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.login.LoginActivity;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.signup.SignupSession;
import com.ralnevia.android.signup.ValidateResult;
import com.ralnevia.android.util.Md5Util;
import com.ralnevia.android.util.UiUtils;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Forgot password, last step: a new password for the account of the phone number kept in
 * SignupSession, sent with the verified code. On success the login screen comes back.
 */
public class ForgotPasswordResetActivity extends MainActivity2 implements View.OnClickListener,
        Callback<Response> {

    /**
     * The intent key under which start stores the verified code that onClick sends.
     */
    private static final String EXTRA_VCODE = "vcode";

    private TextInputLayout passwordLayout;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_reset);
        setTitle(R.string.title_activity_forgot_password);
        passwordLayout = (TextInputLayout) findViewById(R.id.reset_password_layout);
        passwordInput = (EditText) findViewById(R.id.reset_password_input);
        Button submitButton = (Button) findViewById(R.id.reset_password_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String password = passwordInput.getText().toString();
        ValidateResult result = PasswordValidator.getInstance(this).setView(passwordLayout).validate(password);
        // Any other result sends nothing; the user corrects the field and clicks again.
        if (result == ValidateResult.VALIDATE_RESULT_NO_ERROR) {
            // Region and number are the values the phone step stored, and the code is the one
            // passed to start. The time goes as whole seconds: 1500000000999 ms becomes
            // 1500000000.
            ApiClient.create().getApi().resetPassword(SignupSession.getInstance().getLocation(),
                    SignupSession.getInstance().getPhoneNumber(), getIntent().getStringExtra(EXTRA_VCODE),
                    Md5Util.md5(password), TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), this);
            setLoadingVisible(true);
        }
    }

    @Override
    public void success(Response response, Response rawResponse) {
        RemarkProtos.EnumResponse enumResponse =
                new ProtoResponse<RemarkProtos.EnumResponse>(response).parseBody(RemarkProtos.EnumResponse.class);
        setLoadingVisible(false);
        if (enumResponse.code == RemarkProtos.SUCCESS) {
            // The toast is shown before the screen changes and stays visible over the login
            // screen.
            Toast.makeText(this, R.string.password_reset_done, Toast.LENGTH_SHORT).show();
            // back to the login screen that the flow started from, closing the screens above it
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // Closes this screen even when no login screen lies below it for CLEAR_TOP to return
            // to.
            finish();
        } else {
            UiUtils.showErrorSnackbar(findViewById(android.R.id.content), enumResponse.code);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        setLoadingVisible(false);
        // Only answers with an HTTP status get a snackbar; otherwise the loading state just goes
        // away and the form stays.
        if (error != null && error.getResponse() != null) {
            UiUtils.showHttpErrorSnackbar(findViewById(android.R.id.content),
                    error.getResponse().getStatus());
        }
    }

    public static void start(Context context, String vcode) {
        // A null context opens nothing.
        if (context != null) {
            context.startActivity(new Intent(context, ForgotPasswordResetActivity.class)
                    .putExtra(EXTRA_VCODE, vcode));
        }
    }
}
