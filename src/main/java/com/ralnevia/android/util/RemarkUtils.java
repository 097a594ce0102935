/*
 * Collects app-wide helpers: styled text for old platform versions, package and response-code
 * checks, an SSL context trusting one certificate, duration and name formatting, conversation ids,
 * and the steps run on login and logout. onLoginSuccess and logout move session state through
 * preferences, per-user databases, the signup and user sessions and the messaging connection.
 */
package com.ralnevia.android.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralnevia.android.Analytics;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.UserDatabaseContext;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.RemarkActions;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.message.MessageContentProvider;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.mqtt.MqttClientIdSync;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.signup.SignupSession;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RemarkUtils {

	private static final String TAG = RemarkUtils.class.getSimpleName();

	public static Spanned getStyledResourceText(Context context, int id) {
		// Only API 10 and below get the accent color, through an HTML font tag; newer versions
		// return the text unstyled. toHexString of an opaque color such as 0xFF3F51B5 gives
		// "ff3f51b5", and substring(2) drops the alpha to leave "3f51b5".
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return Html.fromHtml("<font color='#" + Integer.toHexString(context.getResources().getColor(R.color.text_accent)).substring(2)+"'>" + context.getResources().getString(id) + "</font>");
		} else {
			return new SpannedString(context.getResources().getString(id));
		}
	}

	public static Spanned getStyledText(Context context, String text) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return Html.fromHtml("<font color='#" + Integer.toHexString(context.getResources().getColor(R.color.text_accent)).substring(2)+"'>" + text + "</font>");
		} else {
			return new SpannedString(text);
		}
	}

	public static boolean isPackageInstalled(Context context, String packagename) {
		boolean installed = false;
		// Null arguments or an unknown package give false; true needs the returned info to name
		// the same package.
		if (context != null && packagename != null) {
			PackageManager packageManager = context.getPackageManager();
			try {
				PackageInfo info = packageManager.getPackageInfo(packagename, 0);
				if (info != null) {
					installed = info.packageName.equals(packagename);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return installed;
	}

	public static int getResponseCode(Response response) {
		// Returns the parsed EnumResponse code, or 0 when the response is null or parseBody yields
		// null.
		int value = 0;
		if (response != null) {
			RemarkProtos.EnumResponse enumResponse = new ProtoResponse<RemarkProtos.EnumResponse>(response).parseBody(RemarkProtos.EnumResponse.class);
			if (enumResponse != null) {
				value = enumResponse.code;
			}
		}
		return value;
	}

	/**
	 * Load CA and create SSLContext
	 */
	public static SSLContext createSslContext(InputStream cert) throws Exception {
		// Load CAs from an InputStream
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		// The stream must hold one X.509 certificate; it is read but not closed here, so the
		// caller keeps ownership.
		Certificate ca = cf.generateCertificate(cert);
		X509Certificate crl = (X509Certificate) ca;
		Logger.debug(TAG, "ca = " + crl.getSubjectDN());

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers are given, so no client certificate is offered; the trust managers
		// accept only chains leading to the loaded certificate, and any failure propagates.
		context.init(null, tmf.getTrustManagers(), null);

		return context;
	}

	public static String formatDuration(Context context, long duration) {
		String resultString = String.valueOf(0);
		int type = 0;
		// Duration is in seconds: below 60 it is shown as is, below 3600 in whole minutes,
		// otherwise in whole hours, each rounded down. 125 gives "2" with type 1 and 3700 gives
		// "1" with type 2, which the fallback turns into "2m" and "1h".
		if (duration < 60) {
			resultString = String.valueOf(duration);
			type = 0;
		} else if (duration < 60 * 60){
			resultString = String.valueOf(duration / 60);
			type = 1;
		} else {
			resultString = String.valueOf(duration / (60 * 60));
			type = 2;
		}
		String[] durationArray = null;
		if (context != null) {
			// The array must list the seconds, minutes and hours formats in that order, since type
			// indexes it directly.
			durationArray = context.getResources().getStringArray(R.array.remark_date_short_states);
		} else {
			durationArray = new String[] {"%ss", "%sm", "%sh"};
		}
		resultString = String.format(durationArray[type], resultString);
		return resultString;
	}

	public static String getDisplayName(RemarkProtos.Person person) {
		if (person != null) {
			// For the current user the session's own person is used, not the argument, and a
			// non-empty nickname wins; another person's nickname must also be non-blank after
			// trimming. Otherwise the username is returned.
			if (UserSession.isCurrentUser(person)) {
				return (UserSession.person.nickname != null && !TextUtils.isEmpty(UserSession.person.nickname)) ? UserSession.person.nickname : UserSession.person.username;
			} else {
				return (person.nickname != null && !TextUtils.isEmpty(person.nickname.trim())) ? person.nickname : person.username;
			}
		} else {
			return null;
		}
	}

	public static String getConversationId(RemarkProtos.Person actor) {
		if (actor != null && !UserSession.isCurrentUser(actor)) {
			// The smaller id goes first, so both sides get the same id: 42 and 7 give "7_42"
			// whichever is the actor. Null or the current user gives null.
			return String.valueOf(Math.min(actor.id, UserSession.person.id)) + "_" + String.valueOf(Math.max(actor.id, UserSession.person.id));
		}
		return null;
	}

	public static void scheduleStartPushService(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A one-shot alarm fires the broadcast two seconds ahead on the elapsed-realtime clock,
		// waking the device. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
		// a repeated call replaces the pending alarm.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 2000,
				PendingIntent.getBroadcast(context,
						0,
						new Intent("com.ralnevia.android.intent.action.START_PUSH_SERVICE"),
						PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void onLoginSuccess(Context context, RemarkProtos.EnumResponse enumResponse) {
		//set activation user id
		RemarkPreferences.getInstance(context).putLong("activated_user_id", enumResponse.user.id);
		RemarkDbHelper.switchToActivatedUserDatabase(context);

		RemarkDbHelper.saveLoginSettings(context, SignupSession.getInstance());

		UserSession.loadUser(context);
		RemarkActions.getInstance().fetchUsers(context);

		// A login connects at once; a new user connects through the client id sync.
		if (SignupSession.getInstance().isConnectedToMqtt()) {
			MessageManager.getInstance(context).connect();
		} else {
			MqttClientIdSync.start(context);
		}

		Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_GENERAL, Analytics.AnalyticsAction.ANALYTICS_ACTION_LOGIN);
	}

	public static void logout(Context context) {
		if (context == null || UserSession.userId == null) return;
		String phoneId;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneId = telephonyManager.getDeviceId();
			// The token is unregistered only when phone state may be read; both callbacks are
			// empty, so the result is ignored and logout goes on at once.
			ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi().unregisterToken(phoneId, new Callback<Response>() {
				@Override public void success(Response response, Response rawResponse) {
				}

				@Override public void failure(RetrofitError error) {

				}
			});
		}
		NotificationManagerCompat.from(context).cancelAll();

		RemarkDbHelper.clearLoginSettings(context);
		Fresco.getImagePipeline().clearMemoryCaches();
		// The user id is read here, before UserSession.clear() further down.
		final UserDatabaseContext userDatabaseContext = new UserDatabaseContext(context, UserSession.userId);
		// dummy.db serves only to locate the per-user database folder; when that folder is missing
		// it is created and the app-wide remark.db and message.db are copied in.
		if (!userDatabaseContext.getDatabasePath("dummy.db").getParentFile().exists()) {
			userDatabaseContext.getDatabasePath("dummy.db").getParentFile().mkdirs();
			FileUtils.copyFile(context.getDatabasePath("remark.db"), userDatabaseContext.getDatabasePath("remark.db"), false);
			FileUtils.copyFile(context.getDatabasePath("message.db"), userDatabaseContext.getDatabasePath("message.db"), false);
			Logger.debug(TAG, "backup for previous old version");
		}
		//clear activation user id
		RemarkPreferences.getInstance(context).putLong("activated_user_id", 0L);
		RemarkContentProvider.resetDatabase(context);
		MessageContentProvider.resetDatabase(context);
		SignupSession.getInstance().clear();
		UserSession.clear();

		MessageManager.getInstance(context).disconnect();
		Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_GENERAL, Analytics.AnalyticsAction.ANALYTICS_ACTION_LOGOUT);
	}
}
