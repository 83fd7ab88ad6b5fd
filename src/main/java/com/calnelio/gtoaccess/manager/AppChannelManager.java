/*
 * Relays cloud channel callbacks from the CMP handler to registered CloudListeners and adds
 * app-wide reactions to a few of them. The single instance registers itself with ServiceRegistry's
 * CMP handler when first obtained; each callback logs, then calls every listener from a snapshot
 * list. On goodbye, unless some listener registered with allowDefaultHandler false, the reason is
 * kept in the static lastGoodbye and can log the user out and bring up WelcomeActivity. An Open
 * backend channel, while logged in and in the foreground, makes every known site request its
 * device states, and a welcome for the logged-in user updates SiteManager's stored sites.
 */
package com.calnelio.gtoaccess.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.channel.CloudListener;
import app.channel.ServiceRegistry;
import app.channel.WifiNetwork;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.model.Site;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that forwards cloud channel callbacks to the registered listeners.
 */
public class AppChannelManager implements CloudListener {
    /**
     * Keys are listeners, values their allowDefaultHandler flag; every access locks on this map.
     */
    private final Map listeners = new HashMap();

    // Last received goodbye causes the app to reset back to the welcome screen
    private static CloudListener.DisconnectReason lastGoodbye =
            CloudListener.DisconnectReason.None;

    /**
     * INSTANCE is built on the first getInstance call, which is also when this object joins the
     * CMP handler's listeners.
     */
    private static abstract class InstanceHolder {
        private static final AppChannelManager INSTANCE = new AppChannelManager();
    }

    public static AppChannelManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AppChannelManager() {
        ServiceRegistry.getCmpHandler().addListener(this);
    }

    /**
     * Registers with true, so this listener never blocks the default goodbye handling.
     */
    public void addListener(CloudListener listener) {
        addListener(listener, true);
    }

    /**
     * A listener already present keeps its first flag; a repeat call is ignored.
     */
    public void addListener(CloudListener listener, boolean allowDefaultHandler) {
        synchronized (listeners) {
            if (!listeners.containsKey(listener))
                listeners.put(listener, allowDefaultHandler);
        }
    }

    public void removeListener (CloudListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Callbacks iterate this copy, so a listener may remove itself or others during a callback
     * without disturbing the loop.
     */
    private List listenerList() {
        synchronized (listeners) {
            return new ArrayList(listeners.keySet());
        }
    }

    /**
     * Copy of keys and flags, read after a callback to decide whether default handling runs.
     */
    private Map listenerMap() {
        synchronized (listeners) {
            return new HashMap(listeners);
        }
    }

    // Request all sites to get their state
    private void requestAllSiteStates() {
        // Each site id from SiteManager is resolved and asked to request the state of all its
        // devices; used after the backend channel opens.
        for (final String siteId : SiteManager.getInstance().getSiteIds()) {
            final Site site = SiteManager.getInstance().getSite(siteId);
            site.requestStateForAllDevicesInSite();
        }
    }

    /**
     * The reason is stored before any check, so it stays pending even when nobody is logged in and
     * can be acted on by a later returnToWelcomePageIfNecessary. When logged in, LoginChanged also
     * forgets the saved email and logs out, four other reasons only drop the password, and any
     * remaining reason returns early with session and password untouched, though lastGoodbye stays
     * set.
     */
    public static void handleReceivedGoodbye(final CloudListener.DisconnectReason reason) {
        Log.d("AppChannelManager", "handleReceivedGoodbye: " + reason);

        AppChannelManager.lastGoodbye = reason;
        if (GtoApplication.isLoggedIn()) {
            switch (reason) {
                case LoginChanged:
                    // The logged-in email is read here, before logout runs.
                    GtoApplication.clearSavedEmail(GtoApplication.getLoggedInEmail());
                    GtoApplication.logout();
                    break;

                case InvalidLogin:
                case PasswordChanged:
                case ClientLogout:
                case AccountLockedOut:
                    break;

                // Example: a reason outside the five listed keeps the user logged in and skips the
                // welcome screen.
                default:
                    // Don't return to welcome screen
                    return;
            }

            // Don't hang on to the password
            GtoApplication.clearLoggedInPassword();

            // In the background nothing navigates yet; lastGoodbye stays set, so a later call to
            // returnToWelcomePageIfNecessary does the move.
            if (GtoApplication.isAppInForeground()) {
                AppChannelManager.returnToWelcomePageIfNecessary();
            }
        }
    }

    /**
     * Does nothing and returns false when no goodbye is pending or the login screen is skipped, in
     * which case lastGoodbye is kept. Otherwise it starts WelcomeActivity with the reason, resets
     * lastGoodbye to None and returns true, so one goodbye leads to at most one navigation.
     */
    public static boolean returnToWelcomePageIfNecessary() {
        if (AppChannelManager.lastGoodbye== CloudListener.DisconnectReason.None) {
            return false;
        }

        // We do not return to the welcome page if the login screen is skipped.
        if (GtoApplication.skipLoginScreen()) {
            return false;
        }

        final Context ourContext = GtoApplication.getAppContext();
        final Intent welcomeScreen = new Intent(ourContext, WelcomeActivity.class);
        // NEW_TASK is needed because the start comes from the application context, not an
        // activity; with CLEAR_TASK the old task is emptied so back cannot reach the logged-in
        // screens.
        welcomeScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Reasons not listed here are passed as an empty string.
        final String returnToWelcome = (AppChannelManager.lastGoodbye == CloudListener.DisconnectReason.InvalidLogin)  ?
                "InvalidLogin":
                (AppChannelManager.lastGoodbye == CloudListener.DisconnectReason.LoginChanged) ?
                        "LoginChanged" :
                        (AppChannelManager.lastGoodbye == CloudListener.DisconnectReason.PasswordChanged) ?
                                "PasswordChanged" :
                                (AppChannelManager.lastGoodbye == CloudListener.DisconnectReason.ClientLogout) ?
                                        "ClientLogout" :
                                        (AppChannelManager.lastGoodbye == CloudListener.DisconnectReason.AccountLockedOut) ?
                                                "AccountLockedOut" :
                                                "";
        // Example: PasswordChanged sends the extra "PasswordChanged"; any reason outside the five
        // named sends an empty string.
        welcomeScreen.putExtra("ReturnToWelcome", returnToWelcome);
        ourContext.startActivity(welcomeScreen);

        // Cleared only after the activity is started, so a pending reason is consumed once.
        AppChannelManager.lastGoodbye = CloudListener.DisconnectReason.None;
        return true;
    }

    @Override
    public void backendChannelStateChanged(CloudListener.ChannelState channelState, String s) {
        Log.d("AppChannelManager", "backendChannelStateChanged: " + channelState + " " + s);

        // Listeners are notified before the app's own reaction below.
        for (CloudListener l : (List<CloudListener>) listenerList())
            l.backendChannelStateChanged(channelState, s);

        // Other channel states, or a logged-out or background app, are only forwarded to
        // listeners.
        if (GtoApplication.isLoggedIn()) {
            if (GtoApplication.isAppInForeground()) {
                switch (channelState) {
                    case Open:
                        // Request an update of all cell values
                        requestAllSiteStates();
                        break;
                }
            }
        }
    }

    /**
     * Like the pass-through callbacks that follow, this only logs and forwards to every listener,
     * with no default handling.
     */
    @Override
    public void deviceAccessPointInfo(String profileNumber, List<WifiNetwork> accessPoints) {
        Log.d("AppChannelManager", "deviceAccessPointInfo: device " + profileNumber + " can see the following networks:");
        for (WifiNetwork ap : accessPoints)
            Log.d("AppChannelManager", "  " + ap);

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.deviceAccessPointInfo(profileNumber, accessPoints);
    }

    @Override
    public void deviceChannelStateChanged(String profileNumber, CloudListener.ChannelState channelState, String s) {
        Log.d("AppChannelManager", "Device (" + profileNumber + ") channel: "
                + channelState + (s.length() == 0 ? "" : ": " + s));

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.deviceChannelStateChanged(profileNumber, channelState, s);
    }

    @Override
    public void deviceFoundForProvisioning(String profileNumber, String profileId, String siteId, List<WifiNetwork> accessPoints) {
        Log.d("AppChannelManager", "deviceFoundForProvisioning: " + profileNumber + " profile ID: "
                + profileId + " member of site: " + (siteId.length() == 0 ? "<none>" : siteId) + " access points: " + accessPoints);

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.deviceFoundForProvisioning(profileNumber, profileId, siteId, accessPoints);
    }

    @Override
    public void deviceNotFoundForProvisioning() {
        Log.d("AppChannelManager", "deviceNotFoundForProvisioning");

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.deviceNotFoundForProvisioning();
    }

    @Override
    public void deviceOffline(String profileNumber, CloudListener.UpdateKind updateKind) {
        Log.d("AppChannelManager", "deviceOffline: (" + updateKind + "): " + profileNumber);

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.deviceOffline(profileNumber, updateKind);
    }

    @Override
    public void deviceProvisionResult(String profileNumber, String siteId) {
        Log.d("AppChannelManager", "deviceProvisionResult: device " + profileNumber + " in site " + siteId);

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.deviceProvisionResult(profileNumber, siteId);
    }

    @Override
    public void deviceProvisioningResult(boolean attemptingToConnect, String site) {
        Log.d("AppChannelManager", "deviceProvisioningResult: device "
                + (attemptingToConnect ? "is" : "is not") + " attempting connection to the given AP");

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.deviceProvisioningResult(attemptingToConnect, site);
    }

    @Override
    public void deviceRespondedToProbe(String serialNumber, String profileId, boolean isRegisteredMember, CloudListener.OtaState otaState) {
        Log.d("AppChannelManager","Received probe response from: " + serialNumber + " / " + profileId +
                " site member: " + isRegisteredMember + " OTA state: " + otaState);

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.deviceRespondedToProbe(serialNumber, profileId, isRegisteredMember, otaState);
    }

    @Override
    public void goodbye(CloudListener.DisconnectReason reason) {
        Log.d("AppChannelManager", "goodbye: " + reason);

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.goodbye(reason);

        // Example: listeners A(true) and B(false) skip handleReceivedGoodbye, so lastGoodbye is
        // untouched; with no listeners it always runs.
        if (!listenerMap().containsValue(false)) {
            handleReceivedGoodbye(reason);
        }
    }

    @Override
    public void networkConnectivityChanged(ServiceRegistry.NetworkType networkType, String networkName) {
        Log.d("AppChannelManager", "networkConnectivityChanged: now " +
                networkType + (networkType == ServiceRegistry.NetworkType.WiFi ?
                " SSID: " + networkName : ""));

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.networkConnectivityChanged(networkType, networkName);
    }

    @Override
    public void notificationRegistrationTokenStatus(String serialNumber, String profile, String regToken) {
        Log.d("AppChannelManager", "notificationRegistrationTokenStatus(" + serialNumber + "," + profile + ") = " + regToken);

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.notificationRegistrationTokenStatus(serialNumber, profile, regToken);
    }

    @Override
    public void userWelcomedToBackend(String userId, String username, boolean confirmed, List<String> siteIds, List<String> siteNames, List<Long> siteOrderIDs) {
        Log.d("AppChannelManager", "User " + userId + " (" + username + ") welcomed, email "
                 + (confirmed ?  "confirmed" : "not confirmed") + ", member of " + siteIds.size() + " sites");
        // The three lists are read by the same index, so siteNames and siteOrderIDs must have at
        // least as many entries as siteIds.
        for (int i = 0; i < siteIds.size(); i++)
            Log.d("AppChannelManager", "  Site " + siteIds.get(i) + " \"" + siteNames.get(i) + "\" " + siteOrderIDs.get(i));

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.userWelcomedToBackend(userId, username, confirmed, siteIds, siteNames, siteOrderIDs);

        // The username is compared case-insensitively with the logged-in user id; a welcome for
        // anyone else is only forwarded.
        if (username.equalsIgnoreCase(GtoApplication.getLoggedInUserId())) {
            Log.d( "AppChannelManager", "User logged in.  Calling into updateDatabaseFromCMPWelcomeMessage" );
            SiteManager.getInstance().updateDatabaseFromCMPWelcomeMessage(username, siteIds, siteNames, siteOrderIDs);
        }
    }

    @Override
    public void userWelcomedToDevice(String userToken, String devId) {
        Log.d("AppChannelManager", "User welcomed to device (" + userToken + ") (" + devId + ")");

        for (CloudListener l : (List<CloudListener>) listenerList())
            l.userWelcomedToDevice(userToken, devId);
    }

}
