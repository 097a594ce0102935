/*
 * Verifies the SMS code for either registration or password reset, chosen by an intent extra and
 * kept across recreation in the saved state. On creation it starts a 60 second countdown that
 * keeps the resend button disabled. It also asks for the SMS and phone state permissions and
 * listens for a local broadcast that carries a received code. A completed code goes to verifyPhone
 * along with the number and region that the phone screen left in SignupSession. On SUCCESS a
 * registration runs RegisterTask, which fetches a login token in the background and opens
 * MatchFriendActivity, while a reset moves on to ForgotPasswordResetActivity with the code.
 */
package com.ralnevia.android.signup;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.ralnevia.android.Analytics;
import com.ralnevia.android.ForgotPasswordResetActivity;
import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.R;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.LanguageInterceptor;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.Md5Util;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;
import com.ralnevia.android.widget.SmsVerifyView;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupSmsActivity extends MainActivity2
        implements View.OnClickListener, SmsVerifyView.OnInputCompleteListener, Callback {

    private static final String TAG = SignupSmsActivity.class.getSimpleName();

    private SmsVerifyView codeInput;
    private Button resendButton;

    /**
     * The code last sent for verification, kept so that a SUCCESS reply can store it in
     * SignupSession or pass it to the reset screen.
     */
    private String smsContent;

    private CountdownTimer countdownTimer;

    /**
     * Registration unless the intent extra or saved state says otherwise; it selects the title,
     * the resend argument and what follows a successful check.
     */
    private int activityType = SMS_ACTIVITY_TYPE_REGISTRATION;

    /**
     * Starts true on API 22 and below, where permissions are granted at install, so received codes
     * are filled in without asking.
     */
    private boolean smsPermissionGranted;

    /**
     * Stays null unless READ_PHONE_STATE is granted; RegisterTask sends it with the token request
     * either way.
     */
    private String deviceId;

    private static final int SMS_ACTIVITY_TYPE_REGISTRATION = 0;
    private static final int SMS_ACTIVITY_TYPE_FORGOT_PASSWORD = 1;

    private static final String SAVED_STATE_SMS_ACTIVITY_TYPE = "save_instance_state_sms_activity_type";

    public SignupSmsActivity() {
        smsPermissionGranted = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_sms);
        activityType = getIntent().getIntExtra("sms_activity_type_extra", SMS_ACTIVITY_TYPE_REGISTRATION);
        if (savedInstanceState != null) {
            // When the activity is recreated, the saved state wins over the intent extra.
            activityType = savedInstanceState.getInt(SAVED_STATE_SMS_ACTIVITY_TYPE);
            Logger.debug(TAG,"save instance state " + activityType);
        }
        codeInput = (SmsVerifyView) findViewById(R.id.verify_input);
        resendButton = (Button) findViewById(R.id.verify_resend);
        resendButton.setOnClickListener(this);
        codeInput.setInputCompleteListener(this);
        codeInput.requestFocus();
        if (activityType == SMS_ACTIVITY_TYPE_REGISTRATION) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.title_activity_register);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.title_activity_forgot_password);
            }
        }

        countdownTimer = new CountdownTimer();
        // Started straight away, so resend stays disabled for the first minute after the first
        // code was sent.
        countdownTimer.start();

        requestSmsPermission();
        checkPhoneStatePermission();

        // Paired with the unregister in onDestroy; a code arrives as a string extra on this local
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.ralnevia.android.local.broadcast.vcode"));
    }

    private void checkPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched in onRequestPermissionsResult, which reads the device id
            // once the user grants it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1);
        } else {
            //Permission granted
            readDeviceId();
        }
    }

    private void readDeviceId() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Uses the telephony service, so it is only called once READ_PHONE_STATE is known to be
        // granted.
        deviceId = tm.getDeviceId();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where it overrides the intent's flow type.
        outState.putInt(SAVED_STATE_SMS_ACTIVITY_TYPE, activityType);
        Logger.debug(TAG,"onSaveInstanceState");
    }

    private void requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECEIVE_SMS)) {
                // Request code 0 ties the answer to smsPermissionGranted in
                // onRequestPermissionsResult; until it is granted, received codes are not filled
                // in.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECEIVE_SMS},
                        0);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECEIVE_SMS},
                        0);
            }
        } else {
            //Permission granted
            smsPermissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // An empty result array, as when the request is interrupted, counts as denied.
                smsPermissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    readDeviceId();
                }
        }

    }

    public void fillCode(String code) {
        // A received code is ignored until SMS permission is granted, and a null extra is dropped.
        if (code != null && smsPermissionGranted) {
            codeInput.setCode(code);
        }
    }

    public void setErrorState(int error) {
        if (codeInput != null) {
            // Any code other than SUCCESS marks the input as wrong, including codes that get no
            // snackbar; SUCCESS clears the mark.
            codeInput.setErrorEnable(error != RemarkProtos.SUCCESS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.stop();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
    }

    @Override
    public void onInputComplete(String code) {
        // Saved before the call so that handleVerifyResponse can store or forward the code that
        // was actually sent.
        smsContent = code;
        ApiClient.create().getApi().verifyPhone(SignupSession.getInstance().getLocation(),
                SignupSession.getInstance().getPhoneNumber(), code, this);
        setLoadingVisible(true);
    }

    @Override
    public void success(Object o, Response response) {
        handleVerifyResponse((Response) o, response);
    }

    public void handleVerifyResponse(Response response, Response rawResponse) {
        ProtoResponse<RemarkProtos.EnumResponse> protoResponse = new ProtoResponse<>(response);
        RemarkProtos.EnumResponse enumResponse = protoResponse.parseBody(RemarkProtos.EnumResponse.class);
        // Listed errors get a snackbar; any other code is shown only through setErrorState below.
        switch (enumResponse.code) {
            case RemarkProtos.WRONG_VCODE:
            case RemarkProtos.IS_THIS_PHONE_NUMBER_YOURS:
            case RemarkProtos.USER_NOT_EXISTS:
            case RemarkProtos.VCODE_EXPIRED:
                UiUtils.showErrorSnackbar(findViewById(android.R.id.content), enumResponse.code);
                break;
            case RemarkProtos.SUCCESS:
                SignupSession.getInstance().setVerificationCode(smsContent);
                if (activityType == SMS_ACTIVITY_TYPE_REGISTRATION) {
                    // Registration goes on to fetch a login token in RegisterTask, off the UI
                    // thread.
                    new RegisterTask().execute(null, null, null);
                } else {
                    ForgotPasswordResetActivity.start(SignupSmsActivity.this, smsContent);
                }
                break;
        }
        setErrorState(enumResponse.code);
        setLoadingVisible(false);
    }

    @Override
    public void failure(RetrofitError error) {
        // The message and the error mark appear only when there is an HTTP status; the loading
        // view is hidden in every case.
        if (error != null && error.getResponse() != null) {
            UiUtils.showHttpErrorSnackbar(findViewById(android.R.id.content),
                    error.getResponse().getStatus());
            setErrorState(RemarkProtos.UNKNOWN);
        }
        setLoadingVisible(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify_resend:
                // Restarting the countdown disables resend for another minute; the button is only
                // enabled once the previous countdown has stopped.
                countdownTimer.start();
                // Sends 1 for a password reset and null for registration, the same null the phone
                // screen sends.
                ApiClient.create().getApi().sendVerification(SignupSession.getInstance().getLocation(),
                        SignupSession.getInstance().getPhoneNumber(),
                        SignupSession.getInstance().getUsername(),
                        activityType == SMS_ACTIVITY_TYPE_FORGOT_PASSWORD ? 1 : null,
                        new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                handleResendResponse((Response) o, response);
                            }

                            public void handleResendResponse(Response response, Response rawResponse) {
                                if (response != null && RemarkUtils.getResponseCode(response) == RemarkProtos.SUCCESS) {
                                }
                            }

                            // Resend failures only show the HTTP status, and nothing is shown when
                            // there is no response.
                            @Override
                            public void failure(RetrofitError error) {
                                if (error == null || error.getResponse() == null) {
                                    return;
                                }
                                UiUtils.showHttpErrorSnackbar(findViewById(android.R.id.content),
                                        error.getResponse().getStatus());
                            }
                        });
                break;
        }
    }

    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared again even though the receiver was registered for this action
            // only.
            if (intent.getAction().equals("com.ralnevia.android.local.broadcast.vcode")) {
                String code = intent.getStringExtra("com.ralnevia.android.local.broadcast.extra");
                Logger.debug(TAG, "receive code");
                fillCode(code);
            }
        }
    };

    public static void startSignup(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, SignupSmsActivity.class);
            intent.putExtra("sms_activity_type_extra", SMS_ACTIVITY_TYPE_REGISTRATION);
            context.startActivity(intent);
        }
    }

    public static void startPasswordReset(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, SignupSmsActivity.class);
            intent.putExtra("sms_activity_type_extra", SMS_ACTIVITY_TYPE_FORGOT_PASSWORD);
            context.startActivity(intent);
        }
    }

    /**
     * Counts down the resend wait one second per tick on the thread that created it, which is the
     * UI thread because the activity builds it in onCreate; the Handler only runs posted
     * runnables, so handleMessage returns false.
     */
    protected class CountdownTimer implements Handler.Callback, Runnable {
        private Handler handler = new Handler(this);
        private int elapsed = 0;

        @Override
        public void run() {
            elapsed += 1000;
            // Each tick adds 1000 ms: the first tick shows 59 seconds, the 59th shows 1, and the
            // 60th reaches 0 and stops.
            long second = TimeUnit.MILLISECONDS.toSeconds(60000 - elapsed);
            if (second == 0) {
                stop();
            } else {
                resendButton.setText(String.format(getString(R.string.verify_resend_countdown), second));
                handler.postDelayed(this, 1000);
            }
        }

        public void start() {
            // Resets the count, so every start runs a full minute.
            elapsed = 0;
            resendButton.setEnabled(false);
            handler.postDelayed(this, 1000);
        }

        public void stop() {
            resendButton.setEnabled(true);
            resendButton.setText(R.string.verify_resend);
            // Removes any pending tick so that no further text update follows.
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    }

    protected class RegisterTask extends AsyncTask<Void, Void, Integer> {

        private RetrofitError error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoadingVisible(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Response response;
            try {
                // A blocking call, allowed because doInBackground runs off the UI thread; the
                // password is sent as its MD5 and deviceId may be null.
                response = ApiClient.createWithInterceptor(
                        new LanguageInterceptor()).getApi().createToken(SignupSession.getInstance().getUsername(),
                        Md5Util.md5(SignupSession.getInstance().getPassword()),
                        null, null, deviceId);
            } catch (RetrofitError e) {
                // The error is kept for onPostExecute, where a null result hands it to failure.
                error = e;
                return null;
            }
            ProtoResponse<RemarkProtos.EnumResponse> tokenResponse = new ProtoResponse<>(response);
            RemarkProtos.EnumResponse tokenEnum = tokenResponse.parseBody(RemarkProtos.EnumResponse.class);
            // On SUCCESS the token, user, login time and MQTT client id go into SignupSession
            // before the login hook runs; 0 then tells onPostExecute to continue.
            if (tokenEnum.code == RemarkProtos.SUCCESS) {
                SignupSession.getInstance().setToken(tokenEnum.message);
                SignupSession.getInstance().setPerson(tokenEnum.user);
                SignupSession.getInstance().setLoginTime(tokenEnum.time);
                SignupSession.getInstance().setFirstLanding(true);
                SignupSession.getInstance().setMqttClientId(tokenEnum.clientId);
                SignupSession.getInstance().setConnectedToMqtt(false);
                Logger.debug(TAG, "login token received");
                Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_GENERAL,
                        Analytics.AnalyticsAction.ANALYTICS_ACTION_REGISTER);
                RemarkUtils.onLoginSuccess(SignupSmsActivity.this, tokenEnum);
                return 0;
            }
            // Any other server code is returned so onPostExecute can show it in a snackbar.
            return tokenEnum.code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // failure hides the loading view itself, so returning early skips nothing.
            if (result == null) {
                failure(error);
                return;
            }
            if (result != 0) {
                UiUtils.showErrorSnackbar(findViewById(android.R.id.content), result);
            } else {
                // A successful registration opens the friend matching screen and closes this one.
                MatchFriendActivity.start(SignupSmsActivity.this);
                finish();
            }
            setLoadingVisible(false);
        }
    }
}
