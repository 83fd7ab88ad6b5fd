/*
 * Listens for connectivity broadcasts, sorts the current network into NoNetwork, WiFi or Cellular,
 * and passes each change, with the WiFi SSID, to the handler returned by
 * ServiceRegistry.getCmpHandler(). The last reported type and SSID are kept in static fields, so
 * they persist across receiver instances for the life of the process, and a broadcast that repeats
 * the last state is dropped. While connected, nothing is reported unless GtoApplication has both a
 * logged-in email and password. A NoNetwork state is reported either way. getNetworkType gives
 * other package code the same classification without reporting.
 */
package com.calnelio.gtoaccess.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BaseBundle;
import android.util.Log;

import com.calnelio.gtoaccess.util.NetworkUtil;

import java.util.Set;

import app.channel.ServiceRegistry;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    /**
     * Stays false until the first report, so the first broadcast is forwarded even when its type
     * and SSID match the stored defaults.
     */
    private static boolean hasReported;
    private static ServiceRegistry.NetworkType lastNetworkType = ServiceRegistry.NetworkType.Unknown;
    private static String lastWifiName = "";

    static ServiceRegistry.NetworkType getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return classifyNetwork(info);
    }

    private static ServiceRegistry.NetworkType classifyNetwork(NetworkInfo info) {
        // A null NetworkInfo means there is no active network; an unavailable or not yet connected
        // one counts the same.
        if (info == null || !info.isAvailable() || !info.isConnected()) return ServiceRegistry.NetworkType.NoNetwork;
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return ServiceRegistry.NetworkType.WiFi;
        } else {
            return ServiceRegistry.NetworkType.Cellular;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action and all extras are only logged; none of them are read except
        // EXTRA_NO_CONNECTIVITY below.
        BaseBundle extra = intent.getExtras();
        String tag = "ConnectivityChange";
        Log.d(tag, "action: " + intent.getAction());
        if (extra != null) {
            final Set<String> keys = extra.keySet();
            for (final String key : keys) {
                Log.d(tag, "key [" + key + "]: " + extra.get(key));
            }
        } else {
            Log.d(tag, "no extras");
        }

        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        ServiceRegistry.NetworkType networkType = classifyNetwork(info);

        // The broadcast flag wins over the live query, so a network still returned by
        // getActiveNetworkInfo is reported as NoNetwork when the flag is set.
        if (noConnectivity) {
            networkType = ServiceRegistry.NetworkType.NoNetwork;
        }

        // The SSID stays "" off WiFi, so moving from WiFi "A" to Cellular changes both the type
        // and lastWifiName.
        String ssid = "";
        if (networkType == ServiceRegistry.NetworkType.WiFi) {
            ssid = NetworkUtil.getWifiName(context);
        }
        // Example: on WiFi with no stored email the change is ignored and the stored state is
        // kept, so it is reported once login data exists and another broadcast arrives.
        if (networkType != ServiceRegistry.NetworkType.NoNetwork &&
            (GtoApplication.getLoggedInEmail() == null || GtoApplication.getLoggedInPassword() == null)) {
            Log.d(tag, "Ignoring network connection change as email or password are null");
        } else if (!hasReported || (lastNetworkType != networkType) || (!lastWifiName.equals(ssid))) {
            // don't spam CMP with network connection updates if there are no changes
            Log.d(tag, "Inform CMP network connectivity is: " + networkType + (networkType == ServiceRegistry.NetworkType.WiFi ? (" SSID: " + ssid) : ""));
            ServiceRegistry.getCmpHandler().networkConnectivityChanged(networkType, ssid);
            // The stored state is updated only after the handler call returns, so if that call
            // throws, the next broadcast tries again.
            hasReported = true;
            lastNetworkType = networkType;
            lastWifiName = ssid;
        }
    }
}
