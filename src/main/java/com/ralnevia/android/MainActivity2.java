/*
 * Base activity that shows a loading dialog and snackbars for its subclasses and reacts to two
 * app-local broadcasts. One broadcast shows a snackbar and the other forces a logout. The receiver
 * is registered in onCreate and unregistered in onDestroy. Between onStart and onStop the activity
 * keeps a Flurry session open and reports the subclass's name to Analytics. On each resume it
 * checks connectivity in the background and offers a settings shortcut when offline. Volume key
 * presses are also forwarded to VideoPlayerController.
 */
package com.ralnevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.ralnevia.android.login.LoginSelectActivity;
import com.ralnevia.android.medialoader.VideoPlayerController;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkPreferences;
import com.ralnevia.android.widget.LoadingDialog;

public class MainActivity2 extends AppCompatActivity {
	private static final String logTag = MainActivity2.class.getSimpleName();

	protected LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Created once per activity. setLoadingVisible shows it and hides it.
		loadingDialog = new LoadingDialog(this);

		IntentFilter filter = new IntentFilter("com.ralnevia.android.local.broadcast.show.snackbar");
		filter.addAction("com.ralnevia.android.local.force.logout");

		LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
	}

	protected void showNoNetworkSnackbar() {
		Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.no_network, Snackbar.LENGTH_SHORT)
				.setAction(R.string.action_settings, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						// Settings are opened only if some activity can handle the intent, so a
						// missing settings screen cannot crash the tap.
						if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
							v.getContext().startActivity(intent);
						}
					}
				});
		snackbar.setActionTextColor(getResources().getColor(R.color.text_accent));
		snackbar.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		// getClassName() gives the runtime subclass's name, so each screen reports under its own
		// name.
		Analytics.sendScreen(getClassName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		new NetworkCheckTask().execute(null, null, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only ACTION_DOWN is handled. A held key sends repeated ACTION_DOWN events, so the
		// controller hears about each one. The event always goes on to super, so the default
		// volume handling still runs.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			Logger.debug(logTag, "dispatch key event " + event.getKeyCode());
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_DOWN://音量减
			case KeyEvent.KEYCODE_VOLUME_UP: { //音量增
				VideoPlayerController.sendVolumeChange(this);
			}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	protected void enableHomeButton() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Checks isShowing first, so repeated calls neither show the dialog twice nor dismiss one that
	 * is hidden.
	 */
	public void setLoadingVisible(boolean isVisible) {
		if (isVisible) {
			if (loadingDialog != null && !loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	}

	public LoadingDialog getLoadingDialog() {
		return loadingDialog;
	}

	public void showSnackbar(int messageRes, int actionRes, final View.OnClickListener callback) {
		Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), messageRes, Snackbar.LENGTH_SHORT);
		// -1 means no action button. A null callback gets a no-op listener, so the button still
		// closes the snackbar.
		if (actionRes != -1) {
			snackbar.setActionTextColor(getResources().getColor(R.color.text_accent))
					.setAction(actionRes, callback == null ? new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					} : callback);
		}
		snackbar.show();
	}

	/**
	 * sendBroadcastSync delivers to the registered receivers on the calling thread before
	 * returning, so the snackbar is built on that thread. The action intent is optional.
	 */
	public static void sendSnackbarBroadcast(Context context, int messageRes, int actionRes, Intent actionIntent) {
		Intent intent = new Intent("com.ralnevia.android.local.broadcast.show.snackbar");
		intent.putExtra("com.ralnevia.android.local.broadcast.show.snackbar.hint.res.extra", messageRes);
		intent.putExtra("com.ralnevia.android.local.broadcast.show.snackbar.action.res.extra", actionRes);
		if (actionIntent != null) {
			intent.putExtra("com.ralnevia.android.local.broadcast.show.snackbar.action.intent.extra", actionIntent);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
	}

	protected BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "com.ralnevia.android.local.broadcast.show.snackbar":
				// Missing extras fall back to the default notice title and action label.
				showSnackbar(intent.getIntExtra("com.ralnevia.android.local.broadcast.show.snackbar.hint.res.extra", R.string.dialog_notice_title),
						intent.getIntExtra("com.ralnevia.android.local.broadcast.show.snackbar.action.res.extra", R.string.snackbar_action_default), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the action launches the attached intent only if it
								// exists and resolves. Otherwise the tap just closes the snackbar.
								if (intent.hasExtra("com.ralnevia.android.local.broadcast.show.snackbar.action.intent.extra")) {
									Intent actionIntent = intent.getParcelableExtra("com.ralnevia.android.local.broadcast.show.snackbar.action.intent.extra");
									if (actionIntent != null) {
										if (actionIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
											v.getContext().startActivity(actionIntent);
										}
									}
								}
							}
						});
				break;
			case "com.ralnevia.android.local.force.logout":
				// Posted to the handler so the dialog is shown on that handler's thread after the
				// receiver returns.
				handler.post(new ForceLogoutTask(MainActivity2.this));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created during activity construction, so it posts to the main thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancels every notification, then shows a dialog that cannot be cancelled. The only way out
	 * is OK, which clears the force_logout preference, opens the login screen and finishes this
	 * activity.
	 */
	protected class ForceLogoutTask implements Runnable {

		private Context context;

		public ForceLogoutTask(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			android.support.v4.app.NotificationManagerCompat.from(context).cancelAll();
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ForceLogoutAlertDialog);
			builder.setTitle(R.string.dialog_notice_title).setMessage(R.string.logout_force_tip).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RemarkPreferences.getInstance(MainActivity2.this).putBoolean("force_logout", false);
					LoginSelectActivity.launch(MainActivity2.this);
					finish();
				}
			}).setCancelable(false).show();
		}
	}

	public String getClassName() {
		return getClass().getSimpleName();
	}

	protected class NetworkCheckTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// A null NetworkInfo means no active network, and it is treated the same as a
			// disconnected one.
			if (ni == null || !ni.isConnected()) {
				// This runs on the AsyncTask background thread, so the snackbar is shown from the
				// main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNoNetworkSnackbar();
					}
				});
			}
			return null;
		}
	}
}
