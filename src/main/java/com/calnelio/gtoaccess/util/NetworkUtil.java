/*
 * Static Android helpers that read the current Wi-Fi signal level and network name, check the
 * frequency band and check connectivity; each call asks the system services again and keeps no
 * state.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkUtil
{
    public static int getWifiLevel(Context context)
    {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // calculateSignalLevel maps the RSSI of the current connection to a bucket from 0 to 4.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);  //5 = number of levels
    }

    public static String getWifiName(Context context)
    {
        String wifiName = "";

        if (context == null || context.getApplicationContext() == null)
        {
            Log.e("NetworkUtil", "Context or Application Context is null");
        } else
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null && wifiManager.getConnectionInfo() != null)
            {
                wifiName = wifiManager.getConnectionInfo().getSSID();
            }

            // A null SSID, one containing "unknown ssid", or one of two characters or fewer counts
            // as no name, so a bare pair of quotes yields an empty string.
            if (wifiName != null && !wifiName.contains("unknown ssid") && (wifiName.length() > 2))
            {
                if (wifiName.startsWith("\"") && wifiName.endsWith("\""))
                {
                    // Strips the surrounding quotes, e.g. "\"Home\"" becomes Home.
                    wifiName = wifiName.subSequence(1, wifiName.length() - 1).toString();
                }
            } else
            {
                wifiName = "";
            }
        }

        return wifiName;
    }

    public static boolean is5GHz(int freq)
    {
        // Exclusive bounds in MHz: 5180 gives true, while 4900 and 5900 give false.
        return freq > 4900 && freq < 5900;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
        {
            return false;
        } else
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // No active network, or one not yet connected, counts as unavailable.
            return networkInfo != null && networkInfo.isConnected();
        }
    }
}
