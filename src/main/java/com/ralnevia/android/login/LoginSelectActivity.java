/*
 * Entry screen that offers either logging in or signing up. launch starts it as the root of a
 * fresh task. onCreate shows the shortcut dialog and wires both buttons to onClick. When the
 * "force_logout" preference is set, it also cancels every app notification and shows a notice.
 * Only that notice's button clears the flag, so a notice dismissed any other way appears again on
 * the next onCreate.
 */
package com.ralnevia.android.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.R;
import com.ralnevia.android.ShortcutHelper;
import com.ralnevia.android.signup.SignupUserInfoActivity;
import com.ralnevia.android.util.RemarkPreferences;

public class LoginSelectActivity extends MainActivity2 implements View.OnClickListener {

    public static void launch(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, LoginSelectActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK exists from Honeycomb on and only takes effect together
            // with NEW_TASK; older versions get just NEW_TASK, which a non-activity context also
            // needs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starts nothing when no activity resolves, which avoids ActivityNotFoundException; a
            // null context is skipped as well.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_select);

        ShortcutHelper.showShortcutDialog(this);

        Button loginBtn = (Button) findViewById(R.id.button_log_in);
        Button signupBtn = (Button) findViewById(R.id.button_sign_up);

        loginBtn.setOnClickListener(this);
        signupBtn.setOnClickListener(this);

        showForceLogoutDialog();
    }

    private void showForceLogoutDialog() {
        // A missing preference reads as false, so no dialog appears.
        boolean forceLogout = RemarkPreferences.getInstance(getApplicationContext())
                .getBoolean("force_logout", false);
        if (forceLogout) {
            NotificationManagerCompat.from(this).cancelAll();
            new AlertDialog.Builder(this, R.style.Dialog_No_Border)
                    .setTitle(R.string.login_dialog_title)
                    .setMessage(R.string.login_dialog_message)
                    .setPositiveButton(R.string.login_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RemarkPreferences.getInstance(getApplicationContext()).putBoolean("force_logout", false);
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        // Log in opens LoginActivity and sign up opens SignupUserInfoActivity; other ids are
        // ignored.
        switch (v.getId()) {
            case R.id.button_log_in:
                LoginActivity.start(this);
                break;
            case R.id.button_sign_up:
                SignupUserInfoActivity.launch(this);
                break;
        }
    }
}
