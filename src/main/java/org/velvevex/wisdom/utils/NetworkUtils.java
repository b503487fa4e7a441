/*
 * Answers three connectivity questions from Android system services and settings: whether
 * connected Wi-Fi is active, whether Wi-Fi is switched on, and whether airplane mode is on. Each
 * call reads the system again, and a missing system service gives false.
 */
package org.velvevex.wisdom.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class NetworkUtils {

    /**
     * True when the active network is Wi-Fi and connected.
     */
    public static boolean hasWifiConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no default network, which gives false.
        return activeNetwork != null
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                && activeNetwork.isConnected();
    }

    /**
     * True when Wi-Fi is switched on in the settings, connected or not.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // If the setting is not found, the default 0 applies, so airplane mode counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
