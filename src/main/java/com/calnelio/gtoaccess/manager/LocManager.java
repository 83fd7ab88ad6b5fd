/*
 * Keeps the platform geofences for garage devices in step with site configuration, and offers
 * fused location polling. Site-config and backend-welcome callbacks post updateSiteData to the
 * main thread. updateSiteData walks every site's devices, matches each to its operable garage
 * CellData and feeds addDevice. addDevice records the device in two in-memory maps and in
 * SharedPreferences, then either rebuilds geofenceList and re-registers it through addGeofences or
 * removes the device's geofence. geofenceList, the maps and the cached PendingIntent are shared by
 * these paths. Polling needs setListener before startPolling, and onDestroy undoes the listener
 * registration done in the constructor.
 */
package com.calnelio.gtoaccess.manager;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.channel.CloudEventAdapter;
import app.channel.SiteListener;
import app.channel.SiteManagementListener;
import app.model.Device;
import app.model.SiteConfiguration;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.debug.GtoLog;
import com.calnelio.gtoaccess.listener.GeofenceReceiver;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as connection callbacks on apiClient; the polling methods read connection state
 * directly through apiClient.isConnected() rather than tracking it from these callbacks.
 */
public class LocManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "LocManager";
    /**
     * Separates the fields of the per-device value string stored in prefs; see geofenceValue for
     * the layout.
     */
    private static final String GEOFENCE_KEY_DELIM = "|";
    /**
     * The per-device pref key is this prefix plus the device id, and its value is the string built
     * by geofenceValue.
     */
    private static final String GEOFENCE_PREFS_KEY_PREFIX = "prefs_key_geofence_";
    /**
     * Holds the set of device ids that currently have a stored geofence value; saveGeofenceId and
     * removeGeofenceId keep it in step with the per-device keys.
     */
    private static final String GEOFENCE_PREFS_KEY_SET = "prefs_key_geofence_set";
    private Context context;

    FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Passed as is to each GeofencingRequest built by buildGeofencingRequest.
     */
    private static int initialTrigger;

    /**
     * Receives fused location updates between startPolling and stopPolling; stays null until
     * setListener is called.
     */
    private LocationCallback locationListener;
    /**
     * Stays null when Play services are not available, and the polling methods then skip their
     * connection check and go straight to fusedLocationClient.
     */
    private GoogleApiClient apiClient;

    private GeofencingClient geofencingClient;
    /**
     * Built lazily and cached, so adding geofences and bulk-removing them use the same
     * PendingIntent.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Raw list of Geofence objects with at most one per device id; the whole list is sent on each
     * addGeofences call.
     */
    private ArrayList geofenceList;
    private SharedPreferences prefs;

    /* keeps track of the device geofence location, radius and open/close flags */
    private class GeofenceEntry {
        String deviceId;
        String friendlyName;
        Location location;
        float radius;
        GeofenceInfo info;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GeofenceEntry that = (GeofenceEntry) o;

            // Two entries are equal when coordinates, radius and both flags match; deviceId and
            // friendlyName are ignored, so entries for different devices at the same spot with the
            // same settings compare equal. Both location and info must be non-null.
            return  (this.location.getLatitude() == that.location.getLatitude()) &&
                    (this.location.getLongitude() == that.location.getLongitude()) &&
                    (this.radius == that.radius) &&
                    (this.info.openOnArrival.equals(that.info.openOnArrival)) &&
                    (this.info.closeOnLeave.equals(that.info.closeOnLeave));
        }
    }

    /* there's one of these per device with the device's geofence configured */
    private class GeofenceInfo {
        CellData cellData;
        Site site;
        Boolean openOnArrival;
        Boolean closeOnLeave;

        /**
         * Flags start as false rather than null; addDevice then overwrites them from the CellData.
         */
        public GeofenceInfo() {
            closeOnLeave = openOnArrival = false;
        }
    }

    /* Map deviceId -> GeofenceInfo */
    private final Map<String, GeofenceInfo> geofenceInfoByDevice = new HashMap<>();

    /**
     * Maps a device id to the GeofenceEntry last built by addDevice; it is filled and cleared
     * together with geofenceInfoByDevice.
     */
    private Map<String, GeofenceEntry> geofenceEntryByDevice = new HashMap<>();

    //Listen to site updates to update geofence for each device
    private SiteListener siteListener = new SiteListener() {
        @Override
        public void inviteStatusChanged(String surl, String inviteeEmailAddress, String inviteeId, SiteManagementListener.InviteStatus status, String userId) {
            //Not implemented yet
        }

        @Override
        public void siteConfig(SiteConfiguration siteConfig) {
            // The callback may arrive off the main thread, so the rebuild is posted to the main
            // looper and the unsynchronized maps and geofenceList are changed from there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateSiteData();
                }
            });
        }
    };

    private CloudEventAdapter userListener = new CloudEventAdapter() {
        @Override
        public void userWelcomedToBackend(String email, String userId, boolean newUser, List sites, List siteDatas, List devices) {
            // Makes the same hop to the main thread as siteListener; the welcome payload is
            // ignored and the data is reread from SiteManager.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateSiteData();
                }
            });
        }
    };

    public LocManager(Context context) {
        this.context = context;
        geofenceList = new ArrayList();
        geofencePendingIntent = null;

        geofencingClient = LocationServices.getGeofencingClient(context);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // These registrations are undone only by onDestroy; until then both singletons keep a
        // reference to this instance.
        SiteManager.getInstance().addListener(siteListener);
        AppChannelManager.getInstance().addListener(userListener);
        prefs = GtoApplication.getSharedPreferences();
        // 0: Google Play services available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
            // Connecting is asynchronous; until it completes, startPolling, stopPolling and
            // queryLocationAvailability return without doing anything.
            buildApiClient();
            if (apiClient != null) {
                apiClient.connect();
            }
        }
    }

    @Override
    protected void finalize() {
        // Only empties the in-memory maps; registered geofences and prefs stay as they are.
        clearGeofenceMaps();
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /* When a geofence is created by this business logic, be sure it's saved in our geofence
    * tracking datatstructures */
    private void addDevice(Site site, CellData cellData, double lat, double lon, int radius) {
        Log.d(TAG, "addDevice called");
        GtoLog.writeToFile(TAG + " addDevice called");

        GeofenceEntry ge = new GeofenceEntry();
        ge.deviceId = cellData.getDeviceId();
        ge.friendlyName = cellData.mFriendlyName;
        ge.location = new Location("");
        ge.location.setLatitude(lat);
        ge.location.setLongitude(lon);
        ge.radius = radius;

        // save info we need to know when a geofence event occurs
        GeofenceInfo geofenceInfo = new GeofenceInfo();
        geofenceInfo.site = site;
        geofenceInfo.cellData = cellData;
        geofenceInfo.openOnArrival = cellData.mGeofenceOpenGarageOnArrival;
        geofenceInfo.closeOnLeave = cellData.mGeofenceCloseGarageOnLeave;
        ge.info = geofenceInfo;

        // null location vs. legit 0, 0 location??? I guess I'll use radius = -1 to decide
        if (ge.radius == -1) {
            // A radius of -1 marks a device with no geofence location. Nothing is recorded in the
            // maps or prefs, and any existing platform geofence for it is left alone.
            return;
        }

        // Save info to internal data structure for when geofence events come in
        geofenceInfoByDevice.put(cellData.getDeviceId(), geofenceInfo);
        // Both maps are updated even when the device is disabled or has radius 0, so they also
        // hold devices whose geofence is removed further down. A second call for the same id
        // replaces the earlier objects.
        geofenceEntryByDevice.put(ge.deviceId, ge);

        // Save most recent settings in prefs
        final String key = geofencePrefKey(cellData.getDeviceId());
        // The pref is written only when it is missing or differs from the new value, so
        // re-applying unchanged settings causes no write.
        String value = prefs.getString(key, null);
        if (value == null) {
            value = geofenceValue(cellData.getDeviceId(), lat, lon, radius);
            prefs.edit().putString(key, value).apply();
            saveGeofenceId(cellData.getDeviceId());
        } else {
            final String newValue = geofenceValue(cellData.getDeviceId(), lat, lon, radius);
            if (!value.equals(newValue)) {
                prefs.edit().putString(key, newValue).apply();
                saveGeofenceId(cellData.getDeviceId());
            }
        }

        /*
        * device.mGeofenceStatus says enable/disable the thing.
        * If geofencing is disabled for a device, or its radius is not positive,
        * its geofence is removed and its saved settings are cleared. */
        if (cellData.mGeofenceStatus) {
            // Only a positive radius is registered; with radius 0 the device is handled like a
            // disabled one.
            if (radius > 0) {
                // Replaces this device's Geofence in geofenceList, then sends the whole list
                // again, which also re-registers every other device's geofence.
                populateGeofenceList(cellData.getDeviceId(), lat, lon, radius);
                addGeofences();
            } else {
                removeGeofence(cellData.getDeviceId());
                // putString with null removes the key, so the next enabled pass writes the value
                // afresh.
                prefs.edit().putString(key, null).apply();
                removeGeofenceId(cellData.getDeviceId());
            }
        } else {
            // Platform removal is asynchronous and its result is only logged; the maps keep this
            // device's entries.
            removeGeofence(cellData.getDeviceId());

            // clear prefs
            prefs.edit().putString(key, null).apply();
            removeGeofenceId(cellData.getDeviceId());
        }
    }

    private void saveGeofenceId(final String deviceId) {
        Set<String> currentSet = prefs.getStringSet(GEOFENCE_PREFS_KEY_SET, null);
        if (currentSet == null) {
            currentSet = new HashSet<>();
        } else {
            // the set returned by SharedPreferences must not be modified
            currentSet = new HashSet<>(currentSet);
        }
        // HashSet ignores duplicates, so saving an id that is already present writes back an
        // unchanged set.
        currentSet.add(deviceId);
        prefs.edit().putStringSet(GEOFENCE_PREFS_KEY_SET, currentSet).apply();
    }

    private synchronized void buildApiClient() {
        // Registers this object for connection callbacks; this runs only when Play services report
        // available.
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void clearGeofenceMaps() {
        geofenceEntryByDevice.clear();
        geofenceInfoByDevice.clear();
    }

    private String geofencePrefKey(final String deviceId) {
        return GEOFENCE_PREFS_KEY_PREFIX + deviceId;
    }

    /**
     * Fields are joined with the delimiter, e.g. device "g1" at 40.5, -74.25 with radius 100 gives
     * "g1|40.5|-74.25|100". Coordinates use Double.toString, so very small values appear in
     * exponent form, such as 1.0E-4.
     */
    private String geofenceValue(final String deviceId, final Double lat, final Double lon, final int rad) {
        return deviceId + GEOFENCE_KEY_DELIM + lat + GEOFENCE_KEY_DELIM + lon + GEOFENCE_KEY_DELIM + rad;
    }

    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }

        Intent intent = new Intent(context, GeofenceReceiver.class);
        // FLAG_MUTABLE lets the location service attach the transition details when it fires the
        // broadcast to GeofenceReceiver.
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return geofencePendingIntent;
    }

    // builds GeofencingRequest
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(initialTrigger);
        // The request always carries the whole geofenceList, not just the device that changed most
        // recently.
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    private void removeGeofenceId(final String deviceId) {
        Set<String> currentSet = prefs.getStringSet(GEOFENCE_PREFS_KEY_SET, null);
        if (currentSet == null) {
            return;  // nothing to do here
        }
        // the set returned by SharedPreferences must not be modified
        currentSet = new HashSet<>(currentSet);
        currentSet.remove(deviceId);
        // An empty set is stored as null, which removes the key instead of keeping an empty set.
        if (currentSet.size() == 0) {
            currentSet = null;
        }
        prefs.edit().putStringSet(GEOFENCE_PREFS_KEY_SET, currentSet).apply();
    }

    /**
     * Removes the geofence whose request id is the device id, from the client and from geofenceList.
     */
    private void removeGeofence(final String deviceId) {
        // The local scan stops at the first match because populateGeofenceList keeps at most one
        // Geofence per device id. The platform removal below is issued even when no local match
        // was found.
        for (Geofence geofence : (ArrayList<Geofence>) geofenceList) {
            if (geofence.getRequestId().equals(deviceId)) {
                geofenceList.remove(geofence);
                break;
            }
        }
        List<String> deviceList = new ArrayList<>();
        deviceList.add(deviceId);
        geofencingClient.removeGeofences(deviceList).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    GtoLog.writeToFile(TAG + " removeGeofence task succeeded! Geofence removed for device = " + deviceId);
                }
                else {
                    GtoLog.writeToFile(TAG + " removeGeofence task failed with error "  + task.getException());
                }
            }
        });
    }

    private void updateGeofenceFlags(final String deviceId, final Boolean openOnArrival, final Boolean closeOnLeave) {
        // Matches on the CellData's device id, which is the same id addDevice uses as the map key.
        // When no entry exists, as after a radius of -1, nothing changes.
        for (Map.Entry<String, GeofenceInfo> f : geofenceInfoByDevice.entrySet()) {
            if (f.getValue().cellData.getDeviceId().equals(deviceId)) {
                f.getValue().openOnArrival = openOnArrival;
                f.getValue().closeOnLeave = closeOnLeave;
                break;
            }
        }
    }

    /*
     * Add the created GeofenceRequest
     */
    public void addGeofences() {
        // Registration is asynchronous; its result is only logged and nothing is retried on
        // failure.
        if (geofenceList != null) {
            Log.i("GeofenceReceiver", "Adding Geofences " + geofenceList.toString());
        }

        geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent())
            .addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        GtoLog.writeToFile(TAG + " addGeofences task succeeded!");
                        // A fresh request is built just for logging, so it shows geofenceList as
                        // it is at completion time.
                        GtoLog.writeToFile(TAG + " geofences added = " + buildGeofencingRequest().getGeofences());

                        Log.i("GeofenceReceiver", "Adding Geofences Success");
                    }
                    else {
                        GtoLog.writeToFile(TAG + " addGeofences task failed with error "  + task.getException());

                        Log.i("GeofenceReceiver", "Adding Geofences Fail " + task.getException());
                    }
                }
            });
    }

    public void onDestroy() {
        // Detaches from both singletons and disconnects the client; registered geofences and prefs
        // are kept.
        clearGeofenceMaps();
        SiteManager.getInstance().removeListener(siteListener);
        AppChannelManager.getInstance().removeListener(userListener);
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /* add geofence to geofenceList, replacing any geofence the list already has for the device */
    public void populateGeofenceList(String mDeviceId, double lat, double lon, int radius) {
        // Request ids here are always device ids, since this method is the only place in the class
        // that builds Geofence objects.
        for (Geofence geofence : (ArrayList<Geofence>)geofenceList) {
            if (geofence.getRequestId().equals(mDeviceId)) {
                geofenceList.remove(geofence);
                break;
            }
        }

        // An expiration of -1 is the library's never-expire value, so the fence stays until it is
        // removed.
        Geofence g = new Geofence.Builder()
                .setRequestId(mDeviceId)
                .setCircularRegion(lat, lon, radius)
                .setExpirationDuration(-1L)
                .setTransitionTypes(3) // enter | exit transitions
                .build();
        geofenceList.add(g);
    }

    public void queryLocationAvailability(OnCompleteListener listener) {
        // When a client exists but is not yet connected, the listener is never invoked; without
        // Play services the fused client is asked directly.
        if (apiClient != null && !apiClient.isConnected()) {
            return;
        }
        fusedLocationClient.getLocationAvailability().addOnCompleteListener(listener);
    }

    public void removeAllGeofences() {
        // Removes everything registered with the shared PendingIntent, which covers all geofences
        // added through addGeofences. The maps and prefs keep their entries, so a later
        // updateSiteData re-adds enabled devices.
        geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            GtoLog.writeToFile(TAG + " removeGeofences task succeeded!");
                        }
                        else {
                            GtoLog.writeToFile(TAG + " removeGeofences task failed with error "  + task.getException());
                        }
                    }
                });
        if (geofenceList != null) {
            // The local list is cleared right away, before the asynchronous removal reports back.
            geofenceList.clear();
        }
    }

    public void setListener(LocationCallback listener) {
        this.locationListener = listener;
    }

    /**
     * Does nothing while apiClient is connecting; without Play services there is no apiClient and
     * the fused client is asked directly. Updates are delivered on the calling thread's
     * looper, so call this from a thread that has one. Set the listener with setListener first.
     */
    public void startPolling() {
        if (apiClient != null && !apiClient.isConnected()) {
            return;
        }
        // Create the location request to start receiving updates
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(500L);
        locationRequest.setFastestInterval(500L);
        locationRequest.setPriority(100); // high accuracy

        fusedLocationClient.requestLocationUpdates(locationRequest, locationListener, Looper.myLooper());

        Log.d(TAG, "Started Location request");
    }

    public void stopPolling() {
        if (apiClient != null && !apiClient.isConnected()) {
            return;
        }
        // There is nothing to remove when no listener was set.
        if (locationListener != null) {
            fusedLocationClient.removeLocationUpdates(locationListener);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "google onConnected");
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onConnectionSuspended(int i) {
        //Implementation not required
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        //Implementation not required
    }

    public void updateSiteData() {
        SiteManager siteManager = SiteManager.getInstance();
        // Sites are read by index from SiteManager on every call, so each run re-applies the full
        // configuration.
        int sizeSites = siteManager.getNumSites();
        Device device;
        for (int i = 0; i < sizeSites; i++) {
            Site site = siteManager.getSite(i);
            SiteConfiguration siteConfig = site.getSiteConfiguration();
            // Sites with no configuration or no devices are skipped, and the geofences they had
            // before are not touched here.
            if (siteConfig == null || siteConfig.getDevices().size() == 0) {
                continue;
            }
            List<Device> devices = siteConfig.getDevices();
            for (int k = 0; k < devices.size(); k++) {
                device = devices.get(k);
                double lat = 0;
                double lon = 0;
                // Missing or empty coordinates fall back to 0. A non-numeric string makes
                // parseDouble throw, which ends the whole update.
                if (device.getGeofenceLocationLat() != null && !device.getGeofenceLocationLat().isEmpty()) {
                    lat = Double.parseDouble(device.getGeofenceLocationLat());
                }
                if (device.getGeofenceLocationLon() != null && !device.getGeofenceLocationLon().isEmpty()) {
                    lon = Double.parseDouble(device.getGeofenceLocationLon());
                }
                List<CellData> list = site.getCellDataList();
                for (CellData cellData : list) {
                    // Only garages the user may operate get geofences, matched by device GUID. The
                    // geofence size is used as the radius, so -1 means no fence is configured.
                    if (cellData.getDeviceId().equals(device.getGuid()) && cellData.getOperableByUser() && (cellData.mDeviceType == CellView.DeviceType.GARAGE)) {
                        addDevice(site, cellData, lat, lon, device.getGeofenceSize());
                        updateGeofenceFlags(cellData.getDeviceId(), cellData.mGeofenceOpenGarageOnArrival, cellData.mGeofenceCloseGarageOnLeave);
                    }
                }
            }
        }
    }
}
