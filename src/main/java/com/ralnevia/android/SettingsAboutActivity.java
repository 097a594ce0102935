/*
 * Shows the about preferences from settings_about and binds the range between the about start and
 * end constants to the shared click listener from SettingsGeneralActivity.PreferenceWrapper. The
 * home button closes the screen.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class SettingsAboutActivity extends PreferenceBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        addPreferencesFromResource(R.xml.settings_about);

        // bind preference
        SettingsGeneralActivity.PreferenceWrapper.bindPreferences(this,
                SettingsGeneralActivity.PreferenceWrapper.PREFERENCE_WRAPPER_ABOUT_REMARK_START,
                SettingsGeneralActivity.PreferenceWrapper.PREFERENCE_WRAPPER_ABOUT_REMARK_END,
                SettingsGeneralActivity.PreferenceWrapper.getDispatchClickListener());
    }

    /**
     * A null context starts nothing.
     */
    public static void start(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, SettingsAboutActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Home finishes this screen directly; every other item goes to the default handler, and its
     * result is returned.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onMenuItemSelected(featureId, item);
                break;
        }

        return handled;
    }


}
