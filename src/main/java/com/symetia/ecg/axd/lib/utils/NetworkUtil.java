/*
 * Sorts the active connection into none, Wi-Fi, a mobile generation or unknown, using
 * ConnectivityManager's active network info. Only Wi-Fi and mobile are told apart, so any other
 * connected type, Ethernet for example, comes back as unknown. A missing ConnectivityManager is
 * treated like having no network.
 */
package com.symetia.ecg.axd.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    public enum NetWorkType {
        NET_NONE, NET_WIFI, NET_2_G, NET_3_G, NET_4_G, NET_UNKNOWN
    }

    /**
     * The type of the active network, with mobile networks sorted by their radio technology.
     */
    public static NetWorkType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected, for example one still connecting, counts
        // as none.
        if (info == null || !info.isConnected()) {
            return NetWorkType.NET_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetWorkType.NET_WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetWorkType.NET_UNKNOWN;
        }
        // The mobile subtype picks the generation. For example, HSPAP maps to 3G and LTE maps to
        // 4G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetWorkType.NET_2_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetWorkType.NET_3_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetWorkType.NET_4_G;
            // Any subtype not listed, such as NR or an unknown subtype, gives unknown rather than
            // a guessed generation.
            default:
                return NetWorkType.NET_UNKNOWN;
        }
    }
}
