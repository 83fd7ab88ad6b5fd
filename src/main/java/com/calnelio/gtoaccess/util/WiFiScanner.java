/*
 * A Handler that runs repeated Wi-Fi scans by posting message 0 to itself: each handled message
 * calls startScan and posts itself again 10 seconds later. pause stops the loop, resume starts it,
 * forceScan runs a scan at once, and three failed starts in a row show a toast and end the loop
 * until resume or forceScan is called.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.gtoaccess.entrematic.R;

//Requests a Wi-Fi scan every 10 seconds.
public class WiFiScanner extends Handler
{
    private int failedScanCount = 0;
    private WifiManager wifiManager = null;
    Context context = null;

    /**
     * super() binds the handler to the Looper of the constructing thread, so it must be created on
     * a thread that has one.
     */
    public WiFiScanner(Context context, WifiManager wifiManager)
    {
        super();

        this.setWiFiManager(context, wifiManager);
    }

    public void forceScan()
    {
        // Drops the pending delayed scan first so two loops never run side by side.
        this.removeMessages(0);
        sendEmptyMessage(0);
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0:
                if (wifiManager == null)
                {
                    break;
                }

                if (wifiManager.startScan())
                {
                    failedScanCount = 0;
                } else
                {
                    failedScanCount++;

                    // Give up after 3 consecutive failures.
                    if (failedScanCount >= 3)
                    {
                        failedScanCount = 0;

                        if (context != null)
                        {
                            Toast.makeText(context, R.string.failed_to_start_wifi_scan, Toast.LENGTH_LONG).show();
                        }

                        break;
                    }
                }

                // Reschedules itself; pause removes this message to end the loop.
                sendEmptyMessageDelayed(0, 10000);

                break;
        }
    }

    public void pause()
    {
        failedScanCount = 0;
        removeMessages(0);
    }

    public void resume()
    {
        // Starts the loop only if no scan is queued, so repeated calls do not stack loops.
        if (!this.hasMessages(0))
        {
            this.sendEmptyMessage(0);
        }
    }

    public void setWiFiManager(Context context, WifiManager wifiManager)
    {
        this.context = context;
        this.wifiManager = wifiManager;
    }
}
