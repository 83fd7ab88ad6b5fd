package com.calnelio.gtoaccess.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.debug.GtoLog;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.notification.MessageHandler;
import com.gtoaccess.entrematic.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import device.gate.Device;
import device.gate.DeviceGroup;
import app.model.NamedEntity;
import app.channel.AbstractDeviceStateListener;
import app.channel.AcpHandler;
import app.channel.CloudEventAdapter;
import app.channel.CloudListener;
import app.channel.ServiceRegistry;

/**
 * A {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GeofenceTransitionsJobIntentService extends JobIntentService {
    /**
     * These per-geofence settings are fields, and each loop iteration in handleGeofenceEvent
     * overwrites them, so each listener reads the final copies made for its own geofence.
     */
    private boolean notifyOnArrive,notifyOnExit, askWhenActivating;
    private AbstractDeviceStateListener accessControlListener;
    private String geofenceId;
    private final String deviceType = "GDO";
    private final String notificationsPrefsName = "NOTIFICATIONS_SHARED_LOCATION";
    private final String onExitKey = "GDO_ON_EXIT";
    private final String onArriveKey = "GDO_ON_ARRIVE";
    private final String askWhenActivatingKey = "GDO_ASK_WHEN_ACTIVATING";
    /**
     * Set by onHandleWork and read later by handleGeofenceEvent, once the backend welcomes the
     * user.
     */
    private Intent pendingIntent = null;
    private volatile CountDownLatch welcomeLatch;


    public GeofenceTransitionsJobIntentService() { }


    /**
     * Static method to enqueue new job.
     */
    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects the same job id for every enqueue of this class.
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, 575, work);
    }

    /**
     * Iterates through state values to find door status
     * @param deviceValues status values reported from device
     * @return 1 if the door is open, 0 if it is closed, -1 if no status was found
     */
    private int findDoorStatus(HashMap deviceValues) {

        // Only the first Open_B value under a GDO key counts, e.g. {GDO: [Open_B=true]} gives 1.
        // Other keys and state types are skipped. Keys must be Strings and the Open_B value a
        // Boolean, or the casts throw.
        int status = -1;
        if (deviceValues != null && deviceValues.size() > 0) {

            Set<Map.Entry> entrySet = deviceValues.entrySet();
            for (Map.Entry entry : entrySet) {

                String deviceType = (String)entry.getKey();
                if (deviceType.equalsIgnoreCase("GDO")) {
                    List<AcpHandler.StateValue> stateValueList = (List<AcpHandler.StateValue>)entry.getValue();
                    if (stateValueList != null) {

                        for(AcpHandler.StateValue stateValue : stateValueList) {

                            switch (stateValue.getKey()) {

                                case Open_B:
                                    status = (boolean) stateValue.getValue() ? 1 : 0;
                                    Log.i("GeofenceReceiver", " status is " + (status == 1 ? true : false));
                                    return status;
                            }
                        }
                    }
                }
            }
        }

        return status;
    }

    /**
     * Use saved credentials to log in. Returns true if credentials have been found in SharedPrefs,
     * otherwise returns false.
     */
    private boolean loginWithSavedCredentials() {
        // True means a login was requested, not that it succeeded; the outcome arrives through
        // channelListener. Both the email and the password must be stored.
        boolean returnVal = false;
        SharedPreferences savedCredentials = getApplication().getSharedPreferences(
                "gto_shared_preferences", MODE_PRIVATE);
        String email = savedCredentials.getString("prefs_key_logged_in_eamil", null);
        String password = savedCredentials.getString("prefs_key_logged_in_password", null);

        if (email != null && password != null) {
            ServiceRegistry.getCmpHandler().setLoggedInUser(email, password);
            returnVal = true;
        }

        return returnVal;
    }

    /**
     * Handles the geofence event from the pending intent passed in
     */
    private void handleGeofenceEvent() {
        // Get the Intent that started this method and extract the GeofencingEvent
        GeofencingEvent event = GeofencingEvent.fromIntent(pendingIntent);

        // Runs from the welcome callback. The event comes from pendingIntent, which onHandleWork
        // stored before the login.
        GtoLog.writeToFile("GeofenceTransitionsJIS onReceive: geofencingEvent received " + event.getTriggeringGeofences());

        if (event.hasError()) {
            int errorCode = event.getErrorCode();
            // Error codes not listed below keep this generic message.
            String errorMessage = getApplicationContext().getString(R.string.geofence_unknown_geofence_error);

            switch (errorCode) {

                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    errorMessage = getApplicationContext().getString(R.string.geofence_unavailable_error);
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    errorMessage = getApplicationContext().getString(R.string.geofence_too_many_fences_error);
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    errorMessage = getApplicationContext().getString(R.string.geofence_too_many_pending_intents_error);
                    break;
            }

            GtoLog.writeToFile("GeofenceTransitionsJIS GeofenceReceive error = " + errorMessage);

            // An event with an error carries no triggering geofences
            pendingIntent = null;
            return;
        }

        // Get the transition type.
        int geofenceTransition = event.getGeofenceTransition();

        List geofenceList = event.getTriggeringGeofences();


        // Keys are the geofence id plus a suffix, e.g. id "g1" reads "g1GDO_ON_ARRIVE". A missing
        // key reads as false, so no heads-up is sent.
        SharedPreferences savedGeofenceSettings =
                getApplicationContext().getSharedPreferences(notificationsPrefsName, Context.MODE_PRIVATE);

        for (Object geofence : geofenceList) {

            geofenceId = ((Geofence) geofence).getRequestId();
            notifyOnArrive = savedGeofenceSettings.getBoolean(geofenceId + onArriveKey, false);
            notifyOnExit = savedGeofenceSettings.getBoolean(geofenceId + onExitKey, false);
            askWhenActivating = savedGeofenceSettings.getBoolean(geofenceId + askWhenActivatingKey, false);

            // Final copies so the anonymous listener can capture them.
            final int transitionType = geofenceTransition;
            final String fenceId = geofenceId;
            final boolean onArrive = notifyOnArrive, onExit = notifyOnExit, ask = askWhenActivating;

            Bundle params = new Bundle();
            params.putString("User_ID", GtoApplication.getLoggedInUserId());

            // The listener handles the first state report of the fenced device, then unregisters
            // itself.
            accessControlListener = new AbstractDeviceStateListener() {

                @Override
                public void deviceState(String siteId, String deviceId, long stateNum,
                                        AcpHandler.ReportMode reportMode, HashMap deviceValues) {

                    super.deviceState(siteId, deviceId, stateNum, reportMode, deviceValues);

                    if (!deviceId.equalsIgnoreCase(fenceId)) {
                        return;
                    }

                    AccessControlManager.getInstance().removeListener(this);

                    // Find the current door status from the reported values.
                    int doorStatus = findDoorStatus(deviceValues);
                    NamedEntity geofence = SiteManager.getInstance()
                            .getHomeDevice(deviceId);

                    // On arrival: offer to open the door unless it is known to be open
                    if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        // check setting to see if user should be notifying on arrival
                        if (ask && onArrive) {
                            String message = getString(R.string.door_open_geofence_notification,
                                    geofence.getName());
                            // An unknown (-1) or closed (0) status both prompt to open.
                            if (doorStatus == -1 || doorStatus == 0)
                                MessageHandler.getInstance().sendHeadsUpNotification(fenceId, "OPEN", message);
                        }
                    }

                    // On exit: offer to close the door unless it is known to be closed
                    else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        // check setting to see if user should be notifying on exit
                        if (onExit && ask) {
                            String message = getString(R.string.door_close_geofence_notification,
                                    geofence.getName());
                            // An unknown (-1) or open (1) status both prompt to close.
                            if (doorStatus == -1 || doorStatus == 1) {
                                MessageHandler.getInstance().sendHeadsUpNotification(fenceId, "CLOSE", message);
                            }
                        }
                    } else {
                        GtoLog.writeToFile("GeofenceTransitionsJIS " + getApplicationContext().getString(R.string.geofence_invalid_transition_type,
                                transitionType));

                    }
                }
            };

            // A separate listener is registered for each triggering geofence.
            AccessControlManager.getInstance().addListener(accessControlListener, false);

            // Geofence could be a device which is not a Group type; only groups are refreshed.
            Device d = Device.findById(geofenceId);
            // Only a DeviceGroup is asked to refresh. For other devices the listener waits for the
            // next state report that arrives.
            if (d instanceof DeviceGroup) {
                ((DeviceGroup) d).requestRefresh();
            }

        }

        pendingIntent = null;
    }


    /**
     * Removes itself on goodbye or welcome, so each registration handles at most one welcome.
     */
    private CloudEventAdapter channelListener = new CloudEventAdapter() {

        @Override
        public void goodbye(CloudListener.DisconnectReason disconnectReason) {
            AppChannelManager.getInstance().removeListener(channelListener);
            welcomeLatch.countDown();
        }

        @Override
        public void userWelcomedToBackend(String s, String s1, boolean b, List list, List list1, List list2) {
            AppChannelManager.getInstance().removeListener(channelListener);
            // Handle the geofence event once the user is welcomed to the backend.
            try {
                handleGeofenceEvent();
            } finally {
                welcomeLatch.countDown();
            }
            GtoLog.writeToFile("userWelcomedToBackend from JobIntentService");
        }
    };


    @Override
    protected void onHandleWork(Intent intent) {

        welcomeLatch = new CountDownLatch(1);
        // Add event listener to AppChannelManager
        AppChannelManager.getInstance().addListener(channelListener);

        // Must be stored before the login call, because the welcome callback reads it through
        // handleGeofenceEvent.
        pendingIntent = intent;

        // onHandleWork waits after requesting the login until the geofence is handled in the
        // welcome callback or a goodbye arrives. Without saved credentials nothing is handled, and
        // channelListener is removed.
        if (!loginWithSavedCredentials()) {
            GtoLog.writeToFile("Log in failed from JobIntentService");
            AppChannelManager.getInstance().removeListener(channelListener);
            pendingIntent = null;
            return;
        }
        try {
            welcomeLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


}
