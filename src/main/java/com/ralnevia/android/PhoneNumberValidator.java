/*
 * Checks phone-number text against a chosen country region using libphonenumber, and accepts only
 * numbers it classes as mobile or fixed-line-or-mobile. Callers set the region on the shared
 * instance through the chained setter, then call validate. validate passes its result to the bound
 * view through onValidated, except when the text cannot be parsed as digits. While no region is
 * set, any non-empty text passes.
 */
package com.ralnevia.android;

import android.content.Context;
import android.support.design.widget.TextInputLayout;

import com.ralnevia.android.meta.PhoneCountryRegion;
import com.ralnevia.android.signup.ValidateResult;
import com.ralnevia.android.util.Logger;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber.CountryCodeSource;

public class PhoneNumberValidator extends FieldValidator<TextInputLayout> {
    private static final String TAG = PhoneNumberValidator.class.getSimpleName();

    /**
     * The one shared validator, so a region set by one caller stays in place for every later
     * caller.
     */
    private static PhoneNumberValidator instance;

    /**
     * Null until setCountryRegion is called; while it is null, validate skips the libphonenumber
     * check.
     */
    private PhoneCountryRegion countryRegion;

    protected PhoneNumberValidator(Context context) {
        super(context);
    }

    @Override
    public ValidateResult validate(String text) {
        ValidateResult validateResult = ValidateResult.VALIDATE_RESULT_NO_ERROR;
        // Null or empty text is invalid, and this result still reaches onValidated below.
        if (text == null || text.length() <= 0) {
            validateResult = ValidateResult.VALIDATE_RESULT_PHONE_NUMBER_ERROR_INVALID;
        } else {
            if (countryRegion != null) {
                Logger.debug(TAG, text + " " + countryRegion.getIsoCountryCode() + " " + countryRegion.getPhoneCountryCode());
                PhoneNumber phoneNumber = new PhoneNumber();
                try {
                    // Long.parseLong accepts only an optional sign and digits, so "555-1234" or
                    // "+44..." throws, while "0123" parses as 123 and drops the leading zero.
                    phoneNumber.setNationalNumber(Long.parseLong(text));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    validateResult = ValidateResult.VALIDATE_RESULT_PHONE_NUMBER_ERROR_INVALID;
                    // Returns early, so onValidated is not called and the view shows no error for
                    // unparsable text.
                    return validateResult;
                }
                phoneNumber.setCountryCode(countryRegion.getPhoneCountryCode());
                phoneNumber.setCountryCodeSource(CountryCodeSource.FROM_NUMBER_WITHOUT_PLUS_SIGN);
                // libphonenumber classifies the number by combining the region's country code with
                // the national number.
                PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(phoneNumber);
                // Any other type, such as FIXED_LINE or UNKNOWN, is rejected.
                if (type == PhoneNumberType.MOBILE || type == PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                    validateResult = ValidateResult.VALIDATE_RESULT_NO_ERROR;
                } else {
                    validateResult = ValidateResult.VALIDATE_RESULT_PHONE_NUMBER_ERROR_INVALID;
                }
            }
        }
        // view is the field held by FieldValidator.
        onValidated(view, validateResult);
        return validateResult;
    }

    @Override
    protected void onValidated(TextInputLayout view, ValidateResult result) {
        super.onValidated(view, result);
        // Display is skipped when no view is bound.
        if (view != null && result != null) {
            result.showError(context, view);
        }
    }

    /**
     * Returns this so calls can chain, as in
     * getInstance(ctx).setCountryRegion(region).validate(text).
     */
    public PhoneNumberValidator setCountryRegion(PhoneCountryRegion countryRegion) {
        this.countryRegion = countryRegion;
        return this;
    }

    /**
     * Lazily created single instance holding the application context; the method is not
     * synchronized.
     */
    public static PhoneNumberValidator getInstance(Context context) {
        // The context argument is used only on the first call; later calls ignore it.
        if (instance == null) {
            instance = new PhoneNumberValidator(context.getApplicationContext());
        }
        return instance;
    }
}
