/*
 * Runs the phone-number login screen: the country spinner and PhoneNumberValidator keep phoneValid
 * current as the number or region changes, while the button is enabled whenever both fields hold
 * text. A permitted login sends the number, the region's ISO code and the password to
 * LoginManager, whose callback turns result codes into field errors, a snackbar or the home
 * screen. The callback is kept so onDestroy can remove it.
 */
package com.ralnevia.android.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralnevia.android.ForgotPasswordPhoneActivity;
import com.ralnevia.android.MainActivity;
import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.PhoneNumberValidator;
import com.ralnevia.android.R;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.signup.ValidateResult;
import com.ralnevia.android.util.RemarkUtils;
import com.ralnevia.android.util.UiUtils;
import com.ralnevia.android.widget.CountryRegionSpinner;

public class LoginPhoneActivity extends MainActivity2 implements TextWatcher, View.OnClickListener,
    CountryRegionSpinner.OnCountryRegionChangedListener {

  private CountryRegionSpinner countrySpinner;
  private EditText phoneField;
  private EditText passwordField;
  private TextInputLayout phoneLayout;
  private Button loginButton;
  private LoginManager.LoginCallback loginCallback;

  /**
   * Set only from PhoneNumberValidator results. attemptPhoneLogin returns early while it is false,
   * even though the login button ignores it.
   */
  private boolean phoneValid = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_phone);

    countrySpinner = (CountryRegionSpinner) findViewById(R.id.country_spinner);
    phoneField = (EditText) findViewById(R.id.phone);
    phoneLayout = (TextInputLayout) findViewById(R.id.phone_text_input_layout);
    passwordField = (EditText) findViewById(R.id.phone_password);
    loginButton = (Button) findViewById(R.id.button_phone_login);
    // A region change revalidates the current number through onCountryRegionSelected.
    countrySpinner.setOnCountryRegionChangedListener(this);
    Button loginWithName = (Button) findViewById(R.id.button_with_username);
    // Finishes this screen instead of starting LoginActivity, so the user returns to whatever
    // screen is below.
    loginWithName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    Button forgotPasswordButton = (Button) findViewById(R.id.button_phone_forgot_password);
    forgotPasswordButton.setOnClickListener(this);

    passwordField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Password edits call this; phone edits call it after running the validation.
        updateLoginButtonState();
      }
    });

    phoneField.addTextChangedListener(this);
    // Nothing here calls updateLoginButtonState at startup, so the button keeps its layout-defined
    // state until the first edit.
    loginButton.setOnClickListener(this);
  }

  /**
   * Same as the username screen: request code 0 when READ_PHONE_STATE is missing, then
   * onRequestPermissionsResult makes the attempt.
   */
  private void checkPermissionAndLogin() {
    int permissionCheck = ActivityCompat.checkSelfPermission((Context) this, Manifest.permission.READ_PHONE_STATE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
              .READ_PHONE_STATE},
          0);
    } else {
      attemptPhoneLogin();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Any answer to request code 0, granted or refused, goes on to attemptPhoneLogin.
    switch (requestCode) {
      case 0:
        attemptPhoneLogin();
        break;
    }
  }

  /**
   * Enabled only when both fields hold text, e.g. a number with an empty password disables it;
   * phoneValid plays no part here.
   */
  private void updateLoginButtonState() {
    if (TextUtils.isEmpty(passwordField.getText()) || TextUtils.isEmpty(phoneField.getText())) {
      loginButton.setEnabled(false);
    } else {
      loginButton.setEnabled(true);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.menu_login_with_phone, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  /**
   * Unlike LoginActivity.start, it also checks that the intent resolves to an activity before
   * starting it.
   */
  public static void start(Context context) {
    if (context != null) {
      Intent intent = new Intent(context, LoginPhoneActivity.class);
      if (intent.resolveActivity(context.getPackageManager()) != null) {
        context.startActivity(intent);
      }
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_phone_login:
        checkPermissionAndLogin();
        break;
      case R.id.button_phone_forgot_password:
        ForgotPasswordPhoneActivity.start(LoginPhoneActivity.this);
        break;
      default:
        break;
    }
  }

  private void attemptPhoneLogin() {

    // Returns early when a login is running or the phone number is invalid; otherwise it goes on
    // to login.
    if (LoginManager.getInstance(this).isLoggingIn() || !phoneValid) {
      return;
    }

    // Reset errors.
    phoneField.setError(null);
    passwordField.setError(null);

    // Store values at the time of the login attempt.
    String phoneNumber = phoneField.getText().toString();
    // The ISO code of the spinner's current region goes as the location code, next to the number
    // as typed.
    String locationCode = countrySpinner.getPhoneCountryRegion().getIsoCountryCode();
    String password = passwordField.getText().toString();

    // Stored in the field while being passed, so onDestroy can unregister it.
    LoginManager.getInstance(this).loginWithPhone(phoneNumber, locationCode, password, loginCallback = new LoginManager.LoginCallback() {
      @Override
      public void onLoginStarted() {
        setLoadingVisible(true);
      }

      @Override
      public void onLoginResult(int code) {
        // Unlike the username screen, loading is hidden after the switch, so on success it is
        // still shown when home is launched.
        switch (code) {
          case RemarkProtos.SUCCESS:
            MainActivity.launchHome(LoginPhoneActivity.this);
            finish();
            break;
          // Both codes mark the password field but, unlike USER_NOT_EXISTS, leave focus where it
          // is.
          case RemarkProtos.PASSWORD_NOT_MATCH:
          case RemarkProtos.LOGIN_FAILED:
            passwordField.setError(getString(R.string.wrong_password));
            passwordField.setError(RemarkUtils.getStyledText(LoginPhoneActivity.this,
                UiUtils.getErrorMessage(LoginPhoneActivity.this, code)));
            break;
          case RemarkProtos.USER_NOT_EXISTS:
            phoneField.setError(RemarkUtils.getStyledResourceText(LoginPhoneActivity.this, R.string.error_invalid_account));
            phoneField.requestFocus();
            break;
          // Code 65535 raises a snackbar whose action opens the system date settings.
          case 65535:
            sendSnackbarBroadcast(LoginPhoneActivity.this, R.string.time_error_snackbar_message,
                R.string.set, new Intent(Settings.ACTION_DATE_SETTINGS));
            break;
          default:
            UiUtils.showHttpErrorSnackbar(findViewById(android.R.id.content), code);
            break;
        }
        setLoadingVisible(false);
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters the last callback handed to LoginManager, or null if no attempt got that far.
    LoginManager.removeCallback(loginCallback);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Validates the whole number against the spinner's current region, passing phoneLayout to the
    // validator; only VALIDATE_RESULT_NO_ERROR sets phoneValid.
    ValidateResult result = PhoneNumberValidator.getInstance(this).setCountryRegion(countrySpinner
        .getPhoneCountryRegion()).setView(phoneLayout).validate(s.toString());
    phoneValid = result == ValidateResult.VALIDATE_RESULT_NO_ERROR;
    updateLoginButtonState();
  }

  @Override
  public void onCountryRegionSelected() {
    // Guards against a call before phoneField is assigned; unlike afterTextChanged, it leaves the
    // login button as it is.
    if (phoneField != null) {
      ValidateResult result = PhoneNumberValidator.getInstance(this).setCountryRegion(countrySpinner
          .getPhoneCountryRegion()).setView(phoneLayout).validate(phoneField
          .getText().toString());
      phoneValid = result == ValidateResult.VALIDATE_RESULT_NO_ERROR;
    }
  }
}
