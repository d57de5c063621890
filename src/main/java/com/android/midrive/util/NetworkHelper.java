package com.android.midrive.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the state of the active network from ConnectivityManager.
 */
public class NetworkHelper {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when some network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when a network is connected that the flags allow: a mobile network only with
     * mobileAllowed, a roaming one only with roamingAllowed. (false, true) means Wi-Fi (or any
     * other non-mobile network) only.
     */
    public static boolean isNetworkAvailable(Context context, boolean mobileAllowed,
            boolean roamingAllowed) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE && !mobileAllowed) {
            return false;
        }
        return roamingAllowed || !info.isRoaming();
    }

    /**
     * True when the connected network is a mobile one.
     */
    public static boolean isMobile(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
