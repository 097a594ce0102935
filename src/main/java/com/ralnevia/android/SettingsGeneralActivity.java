/*
 * Builds the general settings screen from the pref_general XML and routes its clicks through the
 * PreferenceWrapper enum, whose constants pair a preference key with click and change handlers and
 * are grouped between zero-key marker constants. In onCreate, bindPreferences gives every key in
 * the general group the one shared dispatcher, which finds the matching constant by key and runs
 * its click handler. Policy list changes go through setPolicyValue, which sends the edited
 * combined policy to the server and stores it only on success. The screen also listens for a local
 * forced-logout broadcast while started, and offers a manual logout that disconnects messaging,
 * clears the session in the background, then opens login.
 */
package com.ralnevia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.login.LoginSelectActivity;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.meta.PrivacySettings;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkPreferences;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.web.RemarkWebViewActivity;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsGeneralActivity extends PreferenceBaseActivity {

    private static final String TAG = SettingsGeneralActivity.class.getSimpleName();

    /**
     * Created with the activity, so it posts to that thread's looper; logoutReceiver uses it to
     * run the notification and dialog work there.
     */
    final Handler handler = new Handler();

    /**
     * Constant order matters: bindPreferences walks ordinals strictly between a START and an END
     * marker, so a new setting must be placed inside its group's markers to be bound. Markers
     * carry key 0 and null listeners, and the dispatcher skips them.
     */
    public enum PreferenceWrapper {
        PREFERENCE_WRAPPER_GENERAL_START(0, null, null),
        /**
         * Clicking does nothing of its own; the change handler forwards the chosen value to
         * setPolicyValue and returns true so the preference accepts it.
         */
        PREFERENCE_WRAPPER_FOLLOW_POLICY(R.string.pref_key_follow_policy,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return false;
                    }
                },
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        setPolicyValue((ListPreference) preference, (String) newValue);
                        return true;
                    }
                }),
        PREFERENCE_WRAPPER_CHAT_POLICY(R.string.pref_key_chat_policy,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return false;
                    }
                },
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        setPolicyValue((ListPreference) preference, (String) newValue);
                        return true;
                    }
                }),
        /**
         * Opens the about screen when the preference has a context; otherwise nothing happens.
         */
        PREFERENCE_WRAPPER_ABOUT_REMARK(R.string.pref_key_about_remark,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean res = false;
                        if (preference != null && preference.getContext() != null) {
                            SettingsAboutActivity.start(preference.getContext());
                            res = true;
                        }
                        return res;
                    }
                },
                null),
        /**
         * The context is cast to Activity because the dialog and the later finish() need one; this
         * holds only when the preference lives in an activity.
         */
        PREFERENCE_WRAPPER_LOGOUT(R.string.pref_key_logout,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (preference != null && preference.getContext() != null) {
                            SettingsGeneralActivity.showLogoutDialog((Activity) preference.getContext());
                        }
                        // The returned value is not used by the dispatcher, which reports true for
                        // any matched key.
                        return false;
                    }
                },
                null),
        PREFERENCE_WRAPPER_GENERAL_END(0, null, null),

        /**
         * Second group, bound only when bindPreferences is called with these two markers.
         */
        PREFERENCE_WRAPPER_ABOUT_REMARK_START(0, null, null),
        PREFERENCE_WRAPPER_FEEDBACK(R.string.pref_key_feedback,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean res = false;
                        if (preference != null && preference.getContext() != null) {
                            FeedbackActivity.start(preference.getContext());
                            res = true;
                        }
                        return res;
                    }
                },
                null),
        PREFERENCE_WRAPPER_ABOUT_US(R.string.pref_key_about_us,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean res = false;
                        if (preference != null && preference.getContext() != null) {
                            RemarkWebViewActivity.launch(preference.getContext(),
                                    preference.getContext().getString(R.string.about_us_url));
                            res = true;
                        }
                        return res;
                    }
                },
                null),
        PREFERENCE_WRAPPER_PRIVACY(R.string.pref_key_privacy,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean res = false;
                        if (preference != null && preference.getContext() != null) {
                            RemarkWebViewActivity.launch(preference.getContext(),
                                    preference.getContext().getString(R.string.privacy_url));
                            res = true;
                        }
                        return res;
                    }
                },
                null),
        PREFERENCE_WRAPPER_TERMS_OF_SERVICE(R.string.pref_key_terms_of_service,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        boolean res = false;
                        if (preference != null && preference.getContext() != null) {
                            RemarkWebViewActivity.launch(preference.getContext(),
                                    preference.getContext().getString(R.string.terms_of_service_url));
                            res = true;
                        }
                        return res;
                    }
                },
                null),
        PREFERENCE_WRAPPER_ABOUT_REMARK_END(0, null, null);

        /**
         * String resource id of the preference key; 0 marks a group boundary.
         */
        private int prefKeyResId;
        private Preference.OnPreferenceClickListener clickListener;
        private Preference.OnPreferenceChangeListener changeListener;

        public int getPrefKeyResId() {
            return prefKeyResId;
        }

        public Preference.OnPreferenceClickListener getClickListener() {
            return clickListener;
        }

        public Preference.OnPreferenceChangeListener getChangeListener() {
            return changeListener;
        }

        PreferenceWrapper(int prefKeyResId,
                          Preference.OnPreferenceClickListener clickListener,
                          Preference.OnPreferenceChangeListener changeListener) {
            this.prefKeyResId = prefKeyResId;
            this.clickListener = clickListener;
            this.changeListener = changeListener;
        }

        /**
         * Every preference in the range gets the same click listener, while each constant's own
         * change listener is attached only when non-null. Each key in the range must exist in the
         * loaded preference XML, since the result of findPreference is used without a null check.
         */
        public static void bindPreferences(PreferenceBaseActivity activity,
                                           PreferenceWrapper start, PreferenceWrapper end,
                                           Preference.OnPreferenceClickListener clickListener) {
            // For the general group START has ordinal 0 and END ordinal 5, so i runs 1 to 4:
            // follow policy, chat policy, about, logout.
            for (int i = start.ordinal() + 1; i < end.ordinal(); i++) {
                Preference preference = activity.findPreference(
                        activity.getString(PreferenceWrapper.values()[i].getPrefKeyResId()));
                preference.setOnPreferenceClickListener(clickListener);
                if (PreferenceWrapper.values()[i].getChangeListener() != null)
                    preference.setOnPreferenceChangeListener(
                            PreferenceWrapper.values()[i].getChangeListener());
            }
        }

        // Forwards a click to the wrapper whose key matches the clicked preference
        private static Preference.OnPreferenceClickListener dispatchClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Compares the clicked preference's key with each constant's resolved key string;
                // the first match runs its click handler and stops the scan, and an unmatched key
                // returns false.
                boolean result = false;
                for (PreferenceWrapper preferenceWrapper : PreferenceWrapper.values()) {
                    if (preferenceWrapper.getPrefKeyResId() == 0)
                        continue;
                    if (preference.getContext().getString(preferenceWrapper.getPrefKeyResId()).equals(preference.getKey())) {
                        preferenceWrapper.getClickListener().onPreferenceClick(preference);
                        result = true;
                        break;
                    }
                }
                return result;
            }
        };

        public static Preference.OnPreferenceClickListener getDispatchClickListener() {
            return dispatchClickListener;
        }

        /**
         * Does nothing when the chosen value equals the current one, so reselecting the same entry
         * sends no request.
         */
        private static void setPolicyValue(final ListPreference listPreference, final String s) {
            if (!listPreference.getValue().equals(s)) {
                // The value is shown right away. The stored policy and the summary change only
                // after the server accepts, so a failed request leaves the list value out of step
                // with the summary.
                listPreference.setValue(s);
                final Context context = listPreference.getContext();
                // Works on a copy of the stored combined policy, which is replaced only after a
                // successful response. The list entry values must parse as longs, or parseLong
                // throws.
                final PrivacySettings privacySettings = new PrivacySettings(
                        RemarkPreferences.getInstance(context).getLong("privacy_settings", 0L));
                // Only the policy matching this preference's key is changed; the other part of the
                // combined value keeps its stored setting.
                if (listPreference.getKey().equals(context.getString(R.string.pref_key_follow_policy))) {
                    privacySettings.setFollowPolicy(Long.parseLong(s));

                } else if (listPreference.getKey().equals(context.getString(R.string.pref_key_chat_policy))) {
                    privacySettings.setChatPolicy(Long.parseLong(s));
                }

                //asynchronous call
                ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi()
                        .updatePrivacySettings(privacySettings.getCombinedPolicy(), new Callback<Response>() {
                    @Override
                    public void success(Response response, Response rawResponse) {
                        RemarkProtos.EnumResponse body = response == null ? null
                                : new ProtoResponse<RemarkProtos.EnumResponse>(response).parseBody(RemarkProtos.EnumResponse.class);
                        // A missing body or a nonzero code is treated as rejection and nothing is
                        // stored. failure likewise changes nothing.
                        if (body == null || body.code != RemarkProtos.SUCCESS)
                            return;
                        // After storing, the summary is set to the label at the same index as the
                        // matching entry value; if no entry value equals s, the summary stays as
                        // it was.
                        RemarkPreferences.getInstance(context).putLong("privacy_settings", privacySettings.getCombinedPolicy());
                        for (int i = 0; i < listPreference.getEntryValues().length; i++) {
                            if (listPreference.getEntryValues()[i].equals(s)) {
                                listPreference.setSummary(listPreference.getEntries()[i]);
                                break;
                            }
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });

            }
        }

        /**
         * Sets the value and summary directly, with no server call and nothing stored; onCreate
         * uses it to show the saved policies. If the key is not found nothing happens, and a value
         * matching no entry leaves the summary unchanged.
         */
        public void setListPreferenceValue(PreferenceBaseActivity activity, int policyResId, String s) {
            ListPreference listPreference =
                    (ListPreference) activity.findPreference(activity.getString(policyResId));
            if (listPreference != null) {
                listPreference.setValue(s);
                for (int i = 0; i < listPreference.getEntryValues().length; i++) {
                    if (listPreference.getEntryValues()[i].equals(s)) {
                        listPreference.setSummary(listPreference.getEntries()[i]);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the forced-logout broadcast: clears all notifications, then shows a dialog that
     * cannot be cancelled, so the only way out is the acknowledge button, which resets the
     * force_logout flag, opens login and closes this screen.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    android.support.v4.app.NotificationManagerCompat.from(context).cancelAll();

                    new AlertDialog.Builder(SettingsGeneralActivity.this, R.style.ForceLogoutAlertDialog)
                            .setTitle(R.string.logout)
                            .setMessage(R.string.logout_force_tip)
                            .setPositiveButton(R.string.logout_force_acknowledge, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    RemarkPreferences.getInstance(SettingsGeneralActivity.this).putBoolean("force_logout", false);
                                    LoginSelectActivity.launch(SettingsGeneralActivity.this);
                                    finish();
                                }
                            })
                            .setCancelable(false).show();
                }
            });


        }
    };

    /**
     * Masks out the size bits of screenLayout; only the xlarge bucket or above passes, so a large
     * screen returns false.
     */
    private static boolean isLargeScreen(Context context) {
        return ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Preferences must be loaded from XML before bindPreferences, because binding looks each key
     * up in the loaded hierarchy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        addPreferencesFromResource(R.xml.pref_general);
        PreferenceWrapper.bindPreferences(this,
                PreferenceWrapper.PREFERENCE_WRAPPER_GENERAL_START,
                PreferenceWrapper.PREFERENCE_WRAPPER_GENERAL_END,
                PreferenceWrapper.getDispatchClickListener());
        // The stored combined policy defaults to 0 when nothing has been saved yet.
        PrivacySettings privacySettings = new PrivacySettings(
                RemarkPreferences.getInstance(this).getLong("privacy_settings", 0L));
        PreferenceWrapper.PREFERENCE_WRAPPER_FOLLOW_POLICY.setListPreferenceValue(this,
                R.string.pref_key_follow_policy, privacySettings.getFollowPolicyLabel(this));
        PreferenceWrapper.PREFERENCE_WRAPPER_CHAT_POLICY.setListPreferenceValue(this,
                R.string.pref_key_chat_policy, privacySettings.getChatPolicyLabel(this));
        // Clears the pending sync request each time this screen is created.
        SyncState.getInstance().setSyncRequested(false);
        if (SyncState.getInstance().isSyncing()) {
            // Once the list is laid out, put an "updating" badge beside the sync entry
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The badge is added only if the list already has children after the
                            // 800 ms delay; if the rows are not yet laid out, no badge appears.
                            ListView list = getListView();
                            if (list != null) {
                                if (list.getChildCount() > 0) {

                                    List<TextView> textViews =
                                            ViewUtils.findViewsOfType(list, TextView.class);
                                    for (TextView textView : textViews) {
                                        // Rows are matched by their visible title text, so each
                                        // TextView showing the sync_data string gets a badge
                                        // beside it in its parent.
                                        if (textView.getText().toString().equals(getString(R.string.sync_data))) {
                                            final ViewGroup parent = (ViewGroup) textView.getParent();
                                            TextView statusView = new TextView(textView.getContext());
                                            statusView.setBackgroundResource(R.drawable.shape_rounded_rect);
                                            statusView.setText(R.string.updating);
                                            statusView.setGravity(Gravity.CENTER);
                                            statusView.setPadding(getResources().getDimensionPixelSize(R.dimen.list_item_padding),
                                                    0,
                                                    getResources().getDimensionPixelSize(R.dimen.list_item_padding),
                                                    0);
                                            // In a RelativeLayout the badge is pinned to the right
                                            // edge and centred vertically; any other parent simply
                                            // appends it with wrap-content size.
                                            if (parent instanceof RelativeLayout) {
                                                RelativeLayout.LayoutParams layoutParams = new
                                                        RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                                parent.addView(statusView, layoutParams);
                                            } else {
                                                parent.addView(statusView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                            }


                                        }
                                    }


                                }
                            }

                        }
                    }, 800);

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so forced logout broadcasts are received
        // whenever the screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver,
                new IntentFilter("com.ralnevia.android.local.force.logout"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    /**
     * The up arrow closes this screen; all other items go to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    /**
     * Two-pane layout is used only on extra-large screens, per isLargeScreen.
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    /**
     * Starts the screen only when an activity resolves for the intent; otherwise the call does
     * nothing.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsGeneralActivity.class);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }


    /**
     * Confirm runs logout before dismissing the dialog; cancel only dismisses it.
     */
    private static void showLogoutDialog(final Activity activity) {
        new AlertDialog.Builder(activity, R.style.WarningAlertDialog)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.logout_force_acknowledge, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(activity);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Messaging is disconnected on the calling thread first; the session is then cleared in the
     * background, and onPostExecute, back on the UI thread, opens login and finishes the given
     * activity.
     */
    private static void logout(final Activity activity) {
        MessageManager.getInstance(activity).disconnect();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                RemarkUtils.logout(activity);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                LoginSelectActivity.launch(activity);
                activity.finish();
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
        // lets this task run alongside others; older versions use execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

}
