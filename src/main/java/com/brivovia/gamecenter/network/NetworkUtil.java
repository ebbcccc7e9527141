/*
 * Sorts the device's active connection into a NetworkState by checking, in order, the active
 * network info from ConnectivityManager, its type, the system default proxy host and finally the
 * mobile subtype.
 */
package com.brivovia.gamecenter.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkUtil {

    /**
     * Never returns null: no active or no connected network gives UNAVAILABLE, every non-mobile
     * network counts as WIFI, and a mobile network with a default proxy gives NET_2G_WAP.
     */
    @SuppressWarnings("deprecation")
    public static NetworkState getNetworkState(Context context) {
        // Stays null if the service lookup throws, so a failure there also ends in UNAVAILABLE.
        NetworkInfo info = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                info = cm.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info == null || !info.isConnected()) {
            return NetworkState.UNAVAILABLE;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkState.WIFI;
        }
        // The proxy check runs before the subtype switch, so a proxied mobile network is WAP
        // whatever its speed.
        if (!TextUtils.isEmpty(Proxy.getDefaultHost())) {
            return NetworkState.NET_2G_WAP;
        }
        // Only these five subtypes count as 2G; any other subtype, including an unknown one, falls
        // to NET_3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkState.NET_2G;
            default:
                return NetworkState.NET_3G;
        }
    }
}
