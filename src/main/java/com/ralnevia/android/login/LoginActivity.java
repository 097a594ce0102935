/*
 * Runs the username and password login screen: a logged-in user is sent home, otherwise input is
 * checked locally and passed to LoginManager, whose callback turns result codes into field errors,
 * a snackbar or the home screen. Each attempt first checks READ_PHONE_STATE, asking for it if
 * missing, and the permission answer then makes the attempt. A CursorLoader over saved accounts
 * fills the username dropdown, and onDestroy removes the stored callback from LoginManager.
 */
package com.ralnevia.android.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevia.android.AccountUtils;
import com.ralnevia.android.ForgotPasswordPhoneActivity;
import com.ralnevia.android.MainActivity;
import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkContentProvider;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends MainActivity2 implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

  private static final String TAG = LoginActivity.class.getSimpleName();

  // UI references.
  private AutoCompleteTextView emailField;
  private EditText passwordField;
  private Button loginButton;
  private InputMethodManager inputMethodManager;
  /**
   * Holds the last callback handed to LoginManager so onDestroy can unregister it; it stays null
   * until an attempt passes validation.
   */
  private LoginManager.LoginCallback loginCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // finish() only schedules the end of the activity, so when the user is already logged in the
    // layout and loader setup below still runs.
    boolean loggedIn = AccountUtils.isLoggedIn(this);
    if (loggedIn) {
      MainActivity.launchHome(this);
      finish();
    }

    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    setContentView(R.layout.activity_login);
    // Set up the login form.
    emailField = (AutoCompleteTextView) findViewById(R.id.email);

    // Loader id 0 reads emailField in onCreateLoader, so the field has to be found before this
    // call. At this point the field is empty, so every saved username is loaded.
    getSupportLoaderManager().initLoader(0, null, this);

    passwordField = (EditText) findViewById(R.id.password);
    // The keyboard's login action, or IME_NULL as sent for the Enter key, takes the same path as
    // the login button. Any other action returns false and is left to the default handling.
    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        boolean handled = false;
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
          checkPermissionAndLogin();
          handled = true;
        }
        return handled;
      }
    });

    loginButton = (Button) findViewById(R.id.button_login);
    loginButton.setOnClickListener(this);
    Button loginWithPhone = (Button) findViewById(R.id.button_with_phone);
    Button forgotPasswordButton = (Button) findViewById(R.id.button_phone_forgot_password);
    loginWithPhone.setOnClickListener(this);
    forgotPasswordButton.setOnClickListener(this);
  }

  /**
   * Logs in at once when READ_PHONE_STATE is granted. Otherwise it asks with request code 0, and
   * the attempt waits for onRequestPermissionsResult.
   */
  private void checkPermissionAndLogin() {
    int permissionCheck = ActivityCompat.checkSelfPermission((Context) this, Manifest.permission.READ_PHONE_STATE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
          .READ_PHONE_STATE}, 0);
    } else {
      attemptLogin();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Any answer to request code 0, granted or refused, goes on to attemptLogin; other codes do
    // nothing here.
    switch (requestCode) {
      case 0:
        attemptLogin();
        break;
    }
  }

  public void attemptLogin() {

    // While LoginManager reports a login in progress, a second tap returns before touching the
    // form, so existing error marks stay.
    if (LoginManager.getInstance(this).isLoggingIn()) {
      return;
    }

    // Reset errors.
    emailField.setError(null);
    passwordField.setError(null);

    // Store values at the time of the login attempt.
    String email = emailField.getText().toString();
    String password = passwordField.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // Check for a valid password, if the user entered one.
    if (!TextUtils.isEmpty(password) && !isValidPassword(password)) {
      // Reached only for a non-empty password under 6 characters; an empty one is not flagged and
      // goes to LoginManager as is.
      passwordField.setError(RemarkUtils.getStyledResourceText(this, R.string.error_invalid_password));
      focusView = passwordField;
      cancel = true;
    }

    // Check for a valid username.
    if (TextUtils.isEmpty(email)) {
      // The username is checked after the password, so focusView ends here when both fail, e.g.
      // "ab" with "123" marks both fields and focuses the username.
      emailField.setError(RemarkUtils.getStyledResourceText(this, R.string.error_field_required));
      focusView = emailField;
      cancel = true;
    } else if (!isValidEmail(email)) {
      emailField.setError(RemarkUtils.getStyledResourceText(this, R.string.error_invalid_username));
      focusView = emailField;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // The callback is assigned to the field while being passed, so onDestroy can remove it even
      // if the screen closes mid-login.
      LoginManager.getInstance(this).loginWithUsername(email, password,
          loginCallback = new LoginManager.LoginCallback() {
            @Override
            public void onLoginStarted() {
              setLoadingVisible(true);
            }

            @Override
            public void onLoginResult(int code) {
              // Loading is hidden before the code is examined, so every outcome, success included,
              // ends with it off.
              setLoadingVisible(false);
              switch (code) {
                case RemarkProtos.SUCCESS:
                  MainActivity.launchHome(LoginActivity.this);
                  finish();
                  break;
                // Result codes come from LoginManager; USER_NOT_EXISTS marks the account as the
                // problem, so the error is shown on the username field.
                case RemarkProtos.USER_NOT_EXISTS:
                  emailField.setError(RemarkUtils.getStyledResourceText(LoginActivity.this, R.string.error_invalid_account));
                  emailField.requestFocus();
                  inputMethodManager.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                  break;
                case RemarkProtos.PASSWORD_NOT_MATCH:
                // Both codes map to a message shown on the password field.
                case RemarkProtos.FAILED:
                  passwordField.setError(RemarkUtils.getStyledText(LoginActivity.this,
                      UiUtils.getErrorMessage(LoginActivity.this, code)));
                  passwordField.requestFocus();
                  inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                  break;
                // Code 65535 raises a snackbar through sendSnackbarBroadcast whose action opens
                // the system date settings.
                case 65535:
                  sendSnackbarBroadcast(LoginActivity.this, R.string.time_error_snackbar_message,
                      R.string.set, new Intent(Settings.ACTION_DATE_SETTINGS));
                  break;
                default:
                  UiUtils.showHttpErrorSnackbar(findViewById(android.R.id.content), code);
                  break;
              }
            }
          });
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters the last callback handed to LoginManager, or passes null if no attempt reached
    // it.
    LoginManager.removeCallback(loginCallback);
  }

  private boolean isValidEmail(String username) {
    // Requires 3 or more characters, all ASCII, with \A and \z anchoring the whole input: "bob"
    // passes, "bo" fails on length and "böb" fails the pattern.
    return username.length() >= 3 && username.matches("\\A\\p{ASCII}*\\z");
  }

  private boolean isValidPassword(String password) {
    // Only length counts: 6 characters or more.
    return password.length() >= 6;
  }

  /**
   * Creates the loader for saved usernames; with an empty field, an empty query becomes the pattern
   * "%", matching every saved username.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String query;
    if (TextUtils.isEmpty(emailField.getText())) {
      query = "";
    } else {
      query = emailField.getText().toString();
    }
    Logger.debug(TAG, "query " + query);
    // Queries only the username column with a LIKE prefix, e.g. "al" becomes "al%", matching
    // "alice" and "alan".
    return new CursorLoader(
        this,
        RemarkContentProvider.AccountColumns.contentUri,
        new String[]{"username"},
        "username like ?",
        new String[]{query + "%"},
        null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // With an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is skipped and
    // an empty list still replaces the adapter. A null cursor leaves the old adapter in place.
    List<String> emails = new ArrayList<>();
    if (cursor != null) {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String username = cursor.getString(cursor.getColumnIndex("username"));
        emails.add(username);
        cursor.moveToNext();
      }
      populateAutoComplete(emails);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    emailField.setAdapter(null);
  }

  @Override
  public void onClick(View view) {
    // Phone login opens LoginPhoneActivity on top of this screen, and the login button shares the
    // keyboard action's permission check.
    switch (view.getId()) {
      case R.id.button_with_phone:
        LoginPhoneActivity.start(view.getContext());
        break;
      case R.id.button_login:
        checkPermissionAndLogin();
        break;
      case R.id.button_phone_forgot_password:
        ForgotPasswordPhoneActivity.start(this);
        break;
      default:
        break;
    }
  }


  /**
   * Devices at or below API 10 get the app's own item layout; newer ones get the platform's
   * one-line dropdown item.
   */
  private void populateAutoComplete(List<String> emailAddressCollection) {

    // Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) ? R.layout.autocomplete_textview
            : android.R.layout.simple_dropdown_item_1line,
        emailAddressCollection);

    emailField.setAdapter(adapter);
  }

  /**
   * Does nothing for a null context; unlike LoginPhoneActivity.start, it does not check that the
   * intent resolves.
   */
  public static void start(Context context) {
    if (context != null) {
      Intent intent = new Intent(context, LoginActivity.class);
      context.startActivity(intent);
    }
  }

}
