package com.calnelio.gtoaccess.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.gtoaccess.entrematic.R;

import app.channel.AcpHandler;
import app.channel.ServiceRegistry;

/**
 *
 * User Input Broadcast receiver a.k.a UserInputNotificationReceiver receives
 * onReceive:
 * If the user presses OPEN: Acp will be called to open the door.
 * If the user presses CLOSE: Acp will be called to close the door.
 * If the user presses DISMISS: a notification that the opening was dismissed is displayed.
 *
 */
public class UserInputNotificationReceiver extends BroadcastReceiver {
    /**
     * Passed to operateDevice as the device type for both OPEN and CLOSE.
     */
    private final String deviceType = "GDO";
    private Context context;

    /**
     * Cancel the Headsup Notification
     */
    private void cancelNotification() {
        // cancelAll removes every notification this app has posted, not only the heads-up one.
        Log.d("NotificationBroadCast", "cancelNotification: REMOVING HEADS UP NOTIFICATION");

        // This is the only place the context field is set, and it is set from the application
        // context. The context passed to onReceive is never stored.
        if (context == null) {
            context = GtoApplication.getAppContext();
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Log an analytics event for the user initiated action. Not logged for the dismissed notification
     * @param doorAction "OPEN" or "CLOSE"
     */
    private void logDoorEvent(String doorAction) {
        // Any action other than OPEN, ignoring case, is logged as a close. Only the open event
        // carries the User_ID bundle.
        Bundle bundle = new Bundle();
        bundle.putString("User_ID", GtoApplication.getLoggedInUserId());
        if (doorAction.toString().equalsIgnoreCase("OPEN")) {
            FirebaseHelper.logEvent(GtoApplication.getAppContext(), "door_open_geofence",
                    bundle);
        } else {
            FirebaseHelper.logEvent(GtoApplication.getAppContext(), "door_close_geofence");
        }
    }

    /**
     * Perform door Open or Close Action
     * @param deviceId
     * @param action "OPEN" or "CLOSE"
     * @param deviceName
     */
    private void handleGeofenceAction(String deviceId, String action, String deviceName) {
        String logMessage;
        if (action.equalsIgnoreCase("OPEN")) {
            logMessage = this.context.getString(R.string.door_opening_attempt_geofence_notification);
            MessageHandler.getInstance().sendNotification(String.format(logMessage, deviceName));
            ServiceRegistry.getAcpHandler().operateDevice(deviceId, this.deviceType,
                    AcpHandler.DeviceAction.Open, 0);
        } else if (action.equalsIgnoreCase("CLOSE")) {
            logMessage = this.context.getString(R.string.door_closing_attempt_geofence_notification);
            MessageHandler.getInstance().sendNotification(String.format(logMessage, deviceName));
            ServiceRegistry.getAcpHandler().operateDevice(deviceId, this.deviceType,
                    AcpHandler.DeviceAction.Close, 0);
        }
        // Runs for any action, so an action that is neither OPEN nor CLOSE still logs a close
        // event.
        logDoorEvent(action);
    }

    /**
     * Handle Open option
     * @param deviceId
     * @param deviceName
     */
    private void handleDoorOpen(String deviceId, String deviceName) {
        // Unlike handleGeofenceAction, this path logs no analytics event.
        MessageHandler.getInstance().sendNotification(String.format(context.getString(
                R.string.door_opening_attempt_geofence_notification), deviceName));
        ServiceRegistry.getAcpHandler().operateDevice(deviceId, this.deviceType,
                AcpHandler.DeviceAction.Open, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Must run first: it sets the context field that the open and DISMISS messages read.
        cancelNotification();

        // The DEVICE_ID extra is the geofence request id. It is also used as the home device id
        // for the name lookup.
        final String geofenceId = intent.getStringExtra("DEVICE_ID");
        final String deviceName = SiteManager.getInstance().getHomeDevice(geofenceId).getName();

        // Actions other than OPEN, CLOSE and DISMISS match no case and do nothing beyond the
        // cancel above.
        switch (intent.getAction()) {
            case "OPEN":
                Log.d("NotificationBroadCast", "GET ACTION = OPEN");
                handleDoorOpen(geofenceId, deviceName);
                logDoorEvent(intent.getAction());
                break;
            case "CLOSE":
                Log.d("NotificationBroadCast", "onReceive: GET ACTION = CLOSE");
                handleGeofenceAction(geofenceId, intent.getAction(), deviceName);
                break;
            case "DISMISS":
                Log.d("NotificationBroadCast", "GET ACTION = DISMISS");
                MessageHandler.getInstance().sendNotification(String.format(this.context.getString(
                        R.string.door_opening_dismissed_geofence_notification), deviceName));
                break;
        }

    }
}
