/*
 * Groups TelephonyManager network type codes into generations so that a code from the platform can
 * be classed as 3G or 4G, and checks whether the active network is Wi-Fi. Each constant owns an
 * array of codes, and isThreeG and isFourG scan their generation's array for an exact match.
 */
package com.ralnevia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public enum NetworkType {


    TELEPHONY_NETWORK_TYPE_2G(new int[]{TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE}), //2G
    /**
     * Codes that depend on a platform release are chosen by SDK check. Below that release the slot
     * holds -1, so only an argument of -1 could match it.
     */
    TELEPHONY_NETWORK_TYPE_3G(new int[]{TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? TelephonyManager.NETWORK_TYPE_EHRPD : -1,
            TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? TelephonyManager.NETWORK_TYPE_HSPAP : -1,
            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_UMTS}), //3G
    TELEPHONY_NETWORK_TYPE_4G(new int[]{
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? TelephonyManager.NETWORK_TYPE_LTE : -1,
    }), // 4G
    TELEPHONY_NETWORK_TYPE_UNKNOWN(new int[]{TelephonyManager.NETWORK_TYPE_UNKNOWN});

    /**
     * getNetworkTypes returns this array itself, so callers share it with the enum constant.
     */
    private int[] networkTypes;

    private NetworkType(final int[] networkTypes) {
        this.networkTypes = networkTypes;
    }

    public int[] getNetworkTypes() {
        return networkTypes;
    }

    public static boolean isThreeG(final int networkType) {
        for (int networkTypeThreeG : NetworkType.TELEPHONY_NETWORK_TYPE_3G.getNetworkTypes()) {
            if (networkTypeThreeG == networkType) {
                return true;
            }
        }

        return false;
    }

    public static boolean isFourG(final int networkType) {
        for (int networkTypeFourG : NetworkType.TELEPHONY_NETWORK_TYPE_4G.getNetworkTypes()) {
            if (networkTypeFourG == networkType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false for a null context, no active network, an active network that is not
     * connected, or a network of any type other than Wi-Fi.
     */
    public static boolean isWifiConnected(final Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetInfo != null && activeNetInfo.isConnected()
                    && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }

        return false;
    }
}
