package com.ralnevia.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatSpinner;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralnevia.android.AppConfig;
import com.ralnevia.android.meta.PhoneCountryRegion;
import com.ralnevia.android.util.Logger;

import java.util.Locale;

/**
 * Spinner of phone country regions from AppConfig that preselects the region matching the SIM, or
 * the device locale when no SIM country is known.
 */
public class CountryRegionSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

    private static final String TAG = CountryRegionSpinner.class.getSimpleName();
    private PhoneCountryRegion selectedRegion;

    private OnCountryRegionChangedListener onCountryRegionChangedListener;

    public OnCountryRegionChangedListener getOnCountryRegionChangedListener() {
        return onCountryRegionChangedListener;
    }

    public void setOnCountryRegionChangedListener(OnCountryRegionChangedListener onCountryRegionChangedListener) {
        this.onCountryRegionChangedListener = onCountryRegionChangedListener;
    }

    /**
     * Construct a new spinner with the given context's theme.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public CountryRegionSpinner(Context context) {
        super(context);

        initView(context, null, 0);
    }

    public CountryRegionSpinner(Context context, int mode) {
        super(context, mode);
        initView(context, null, 0);
    }

    /**
     * Construct a new spinner with the given context's theme and the supplied
     * attribute set.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public CountryRegionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    /**
     * Construct a new spinner with the given context's theme, the supplied
     * attribute set, and default style.
     *
     * @param context      The Context the view is running in, through which it can
     *                     access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     */
    public CountryRegionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The adapter and the lookups below read the same AppConfig list, so positions map
        // straight to list indexes.
        setAdapter(new ArrayAdapter<PhoneCountryRegion>(
                context, android.R.layout.simple_spinner_dropdown_item, AppConfig.getInstance(context)
                .getCountryRegions()));
        setOnItemSelectedListener(this);

        // Telephony is skipped in the layout editor, where that service is not usable.
        if (!isInEditMode()) {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String isoCountryCode = tm.getSimCountryIso();
            // An empty SIM country, as with no SIM, falls back to the locale's country code.
            if (TextUtils.isEmpty(isoCountryCode)) {
                isoCountryCode = Locale.getDefault().getCountry();
            }
            int numOfRegion = AppConfig.getInstance(context).getCountryRegions().size();
            // The loop does not stop at a match, so if several regions share a code the last one
            // is selected.
            for (int i = 0; i < numOfRegion; i++) {
                PhoneCountryRegion region = AppConfig.getInstance(context).getCountryRegions().get(i);
                if (isoCountryCode.equalsIgnoreCase(region.getIsoCountryCode())) {
                    // setSelection also fires onItemSelected once a layout happens, which
                    // overwrites selectedRegion from the same list.
                    setSelection(i);
                    selectedRegion = region;
                }
            }
        }
    }

    /**
     * Construct a new spinner with the given context's theme, the supplied
     * attribute set, and default style.
     *
     * @param context      The Context the view is running in, through which it can
     *                     access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     */
    public CountryRegionSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        initView(context, attrs, defStyleAttr);
    }

    public CountryRegionSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
        initView(context, attrs, defStyleAttr);
    }

    public PhoneCountryRegion getPhoneCountryRegion() {
        return selectedRegion;
    }

    public void setPhoneCountryRegion(PhoneCountryRegion phoneCountryRegion) {
        // This stores the region only; the spinner's visible selection is left unchanged.
        this.selectedRegion = phoneCountryRegion;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the AppConfig list, so that list must keep the order it had when
        // the adapter was built.
        selectedRegion = AppConfig.getInstance(getContext()).getCountryRegions().get(position);
        if (onCountryRegionChangedListener != null) {
            onCountryRegionChangedListener.onCountryRegionSelected();
        }
        Logger.debug(TAG, "country region changed " + selectedRegion.toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public interface OnCountryRegionChangedListener {
        void onCountryRegionSelected();
    }
}
