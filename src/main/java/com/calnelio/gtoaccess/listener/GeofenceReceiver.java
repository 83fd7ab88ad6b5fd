package com.calnelio.gtoaccess.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnelio.gtoaccess.service.GeofenceTransitionsJobIntentService;

/**
 * Receives the geofence transition broadcast from the geofencing client and hands it to
 * GeofenceTransitionsJobIntentService.
 */
public class GeofenceReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
