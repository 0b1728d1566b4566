/*
 * Decides whether to show two Wi-Fi warnings, and only does so on devices whose name matches a
 * blacklist entry. checkNeedWiFiFlightModeWarning returns true when airplane mode is off, and
 * checkNeedWifiLocationWarning returns true when Wi-Fi scanning is always available.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

public class DeviceCompat {
    private static final String TAG = "DeviceCompat";

    /**
     * Matched by case-sensitive substring against the name from Tools.getDeviceName.
     */
    private static String[] WIFI_POWER_SAVE_BUG_BLACKLIST = {
            "Samsung"
    };

    static boolean checkNeedWiFiFlightModeWarning(Activity activity) {
        boolean containsSamsung = false;
        String device = Tools.getDeviceName();
        for (String dvc : WIFI_POWER_SAVE_BUG_BLACKLIST) {
            if (device.contains(dvc)) {
                containsSamsung = true;
                break;
            }
        }
        if(containsSamsung) {
            // A missing setting reads as 0, which counts as airplane mode off and so asks for the
            // warning.
            final boolean airplane_mode_on = android.provider.Settings.Global.getInt(activity.getContentResolver(),
                    android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            if(!airplane_mode_on){
                return true;
            }
        }
        return false;
    }

    static boolean checkNeedWifiLocationWarning(Activity activity) {
        boolean containsSamsung = false;
        String device = Tools.getDeviceName();
        for (String dvc : WIFI_POWER_SAVE_BUG_BLACKLIST) {
            if (device.contains(dvc)) {
                containsSamsung = true;
                break;
            }
        }
        if(containsSamsung) {
            final WifiManager wifiManager =
                    (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With "scan always available" on, Wi-Fi keeps scanning even while turned off; that
            // case triggers the warning.
            if(wifiManager.isScanAlwaysAvailable()){
                return true;
            }
        }
        return false;
    }
}
