/*
 * Runs one login request at a time in the background and hands its integer result to a single
 * callback. The singleton holds the application context, the device id read once when it is built,
 * the running task and the current callback. loginWithUsername and loginWithPhone start a
 * LoginTask only when none is running. The task calls the token API and, on success, fills
 * SignupSession with the credentials, token and user data. onPostExecute clears the task and
 * callback before it delivers the code, so the callback may start another login at once.
 */
package com.ralnevia.android.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.ralnevia.android.NtpClient;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.LanguageInterceptor;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.signup.SignupSession;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.Md5Util;
import com.ralnevia.android.util.RemarkUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginManager {

    private static final String TAG = LoginManager.class.getSimpleName();

    private static LoginManager instance;

    /**
     * Creates the instance lazily on the first call; the context passed on any later call is
     * ignored.
     */
    public static LoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager(context);
        }
        return instance;
    }

    private Context context;

    private LoginTask task;
    private LoginCallback callback;

    public interface LoginCallback {
        void onLoginStarted();
        void onLoginResult(int result);
    }

    private String imei;

    private LoginManager(Context context) {
        // Keeps the application context rather than the caller's, because the singleton lives
        // longer than any one screen.
        this.context = context.getApplicationContext();
        // Without the phone-state permission, imei stays null, and that null is passed as the
        // device id to every task this instance creates.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED){
            TelephonyManager tm = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }
    }

    /**
     * True from the moment a login starts until onPostExecute or onCancelled clears the task.
     */
    public boolean isLoggingIn() {
        return task != null;
    }

    /**
     * Drops the given callback if the running login still holds it, so a screen that is going
     * away gets no result; the login itself goes on.
     */
    public static void removeCallback(LoginCallback callback) {
        if (instance != null && instance.callback == callback) {
            instance.callback = null;
        }
    }

    /**
     * Does nothing while another login is running, and this callback is then never stored or
     * called. The password is hashed with Md5Util before it goes into the task; location and phone
     * are sent as null.
     */
    public void loginWithUsername(String email, String password, LoginCallback callback) {
        if (task == null) {
            task = new LoginTask(email, Md5Util.md5(password), null, null,imei);
            this.callback = callback;
            task.execute((Void) null);
        }
    }

    /**
     * Same flow as loginWithUsername, but sends phone and location with a null email, so a
     * successful phone login stores a null username in SignupSession.
     */
    public void loginWithPhone(String phoneNumber, String location, String password, LoginCallback callback) {
        if (task == null) {
            task = new LoginTask(null, Md5Util.md5(password), location, phoneNumber, imei);
            this.callback = callback;
            task.execute((Void) null);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, Integer> {

        private final String email;
        private final String password;
        private final String location;
        private final String phone;

        private final String imei;

        LoginTask(String email, String password, String location, String phone, String imei) {
            this.email = email;
            this.password = password;
            this.location = location;
            this.phone = phone;
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the callback can show
            // progress before the network call begins.
            if (callback != null) {
                callback.onLoginStarted();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Response response = null;
            try {
                response = ApiClient.createWithInterceptor(new LanguageInterceptor()).getApi()
                        .createToken(email, password, location, phone, imei);
            } catch (RetrofitError error) {

                // A server error answer returns its HTTP status unchanged; for example, a 500
                // reply makes the callback receive 500.
                if (error.getResponse() != null) {
                    return error.getResponse().getStatus();
                }
                // result code for an invalid system time
                if (!NtpClient.isSystemTimeValid()) {
                    return 65535;
                }
            }

            if (response != null) {
                RemarkProtos.EnumResponse enumResponse =
                        new ProtoResponse<>(response).parseBody(RemarkProtos.EnumResponse.class);
                switch (enumResponse.code) {
                    case RemarkProtos.SUCCESS:
                        // The stored password is the MD5 hash held by the task, not the typed
                        // text; the token comes from the response message field.
                        SignupSession.getInstance().setUsername(email);
                        SignupSession.getInstance().setPassword(password);
                        SignupSession.getInstance().setLocation(location);
                        SignupSession.getInstance().setToken(enumResponse.message);
                        SignupSession.getInstance().setPerson(enumResponse.user);
                        SignupSession.getInstance().setLoginTime(enumResponse.time);
                        SignupSession.getInstance().setFirstLanding(false);
                        SignupSession.getInstance().setMqttClientId(enumResponse.clientId);
                        SignupSession.getInstance().setConnectedToMqtt(true);
                        Logger.debug(TAG, enumResponse.user.isFriend + " time " + enumResponse.time);
                        RemarkUtils.onLoginSuccess(context, enumResponse);
                        break;
                    default:

                }
                Logger.debug(TAG, enumResponse.code + "");
                // Codes other than SUCCESS are returned as they are, with no session writes.
                return enumResponse.code;
            }
            return 10;
        }


        @Override
        protected void onPostExecute(Integer result) {
            // Clears the task and callback before calling out, so isLoggingIn is already false
            // inside onLoginResult and a later login cannot reuse this callback.
            task = null;
            LoginCallback resultCallback = callback;
            callback = null;
            if (resultCallback != null) {
                resultCallback.onLoginResult(result);
            }
        }

        @Override
        protected void onCancelled() {
            task = null;
            callback = null;
        }
    }
}
