/*
 * Prepares the mqtt_client_id setting in RemarkDbHelper and then has MessageManager connect, all
 * on a new thread. With an id stored, or no user logged in, it only connects. Otherwise it stores
 * a provisional id, connects, waits five seconds and asks the server for one, and only a
 * successful reply replaces the stored value.
 */
package com.ralnevia.android.mqtt;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralnevia.android.AccountUtils;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Md5Util;
import com.ralnevia.android.util.RemarkDbHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MqttClientIdSync {

  /**
   * Runs on a new background thread because it sleeps and reads settings; a logged-in user with
   * no client id stored yet gets one, and one who has it connects with it.
   */
  public static void start(final Context context) {
    new Thread() {
      @Override
      public void run() {
        super.run();
        // Read before the login check, so a logged-out user and a stored id both fall to the else
        // branch, which only connects.
        String mqttClientId = RemarkDbHelper.getSetting(context, "mqtt_client_id");
        if (AccountUtils.isLoggedIn(context.getApplicationContext()) && TextUtils.isEmpty(mqttClientId)) {
          // The provisional id is the device's ANDROID_ID followed by Md5Util.md5 of the user id's
          // decimal text, e.g. "42" for user 42.
          mqttClientId = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID) + Md5Util.md5(String.valueOf(UserSession.userId));
          RemarkDbHelper.saveSetting(context, "mqtt_client_id", mqttClientId);
          MessageManager.getInstance(context).connect();
          try {
            // An interrupt only cuts the five-second wait short; the request below still goes out.
            Thread.sleep(5000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // The request is asynchronous, so this thread ends while the reply is still pending.
          ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token))
              .getApi().getMqttClientId(new Callback<Response>() {
                @Override
                public void success(retrofit.client.Response response, retrofit.client.Response rawResponse) {
                  handleResponse(response, rawResponse);
                }

                public void handleResponse(retrofit.client.Response tokenResponse,
                                           retrofit.client.Response retrofitResponse) {
                  ProtoResponse<RemarkProtos.EnumResponse> errorResponse
                      = new ProtoResponse<>(tokenResponse);
                  final RemarkProtos.EnumResponse response = errorResponse
                      .parseBody(RemarkProtos.EnumResponse.class);
                  // On success the server id overwrites the provisional one, and the client
                  // reconnects so it takes effect.
                  if (response != null && response.code == RemarkProtos.SUCCESS) {
                    RemarkDbHelper.saveSetting(context, "mqtt_client_id", response.clientId);
                    MessageManager.getInstance(context).disconnect();
                    MessageManager.getInstance(context).connect();
                  }
                }

                // Failures are ignored, leaving the provisional id stored and in use.
                @Override
                public void failure(RetrofitError retrofitError) {

                }
              });
        } else {
          MessageManager.getInstance(context).connect();
        }
      }
    }.start();
  }
}
