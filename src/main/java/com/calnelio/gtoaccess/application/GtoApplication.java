/*
 * Keeps the app's process-wide state in static fields that mirror keys in one private
 * SharedPreferences file, and runs start-up in onCreate. onCreate sets the active config, starts
 * foreground tracking, opens the preferences, resets memory with clearData and refills it with
 * loadPreferencesData. It then points the channel handler at the backend and starts an
 * asynchronous site query. The query's background callback fills the site and device managers and
 * sets siteDataLoaded, which wakes threads blocked in waitIsSiteDataLoaded. Each save method
 * writes a static field and its preference key together, and every static method that touches
 * preferences needs onCreate to have run first.
 */
package com.calnelio.gtoaccess.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calnelio.gtoaccess.database.DbAsyncQueryHandler;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.LocManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.util.AndroidChannelSocketFactory;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.gtoaccess.entrematic.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import config.AppConfig;

import device.gate.Device;

import app.channel.ServiceRegistry;
import app.channel.ProtocolLog;
import app.channel.UuidUtil;

/**
 * Application subclass that is also registered with Foreground in onCreate, so it hears foreground
 * and background transitions and passes them on to the channel handler.
 */
public class GtoApplication extends Application implements Foreground.Listener {

    /** Indicates we're running a debug build. */
    public static final boolean DEBUG = false;

    /** Enable showing developer options in the user interface. */
    public static final boolean SHOW_DEVELOPER_OPTIONS = false;

    /** Map the user's currently selected {@link AppConfig} by ordinal. */
    private static final String PREFS_KEY_SERVER_OPTION = "prefs_key_server_option";

    /** Map the user's Remember Me preference. */
    private static final String PREFS_KEY_REMEMBER_ME = "prefs_key_remember_me";

    /** Map the user's fingerprint preference. */
    private static final String PREFS_KEY_FINGERPRINT = "prefs_key_fingerprint";

    /** Map the most recent email address the user logged in with. */
    private static final String PREFS_KEY_LAST_USED_EMAIL = "prefs_key_last_used_eamil";

    /** Map the second most recent email address the user logged in with. */
    private static final String PREFS_KEY_SECOND_LAST_USED_EMAIL = "prefs_key_second_last_used_email";

    /** Map the third most recent email address the user logged in with. */
    private static final String PREFS_KEY_THIRD_LAST_USED_EMAIL = "prefs_key_third_last_used_email";

    /** Map the user's logged-in email */
    public static final String PREFS_KEY_LOGGED_IN_EMAIL = "prefs_key_logged_in_eamil";

    /** Map the user's logged-in password */
    public static final String PREFS_KEY_LOGGED_IN_PASSWORD = "prefs_key_logged_in_password";

    /** Map the user's first time user flag */
    private static final String PREFS_KEY_FTE_CREATE_SITE = "prefs_key_fte_create_site";
    private static final String PREFS_KEY_FTE_DEVICE = "prefs_key_fte_device";
    private static final String PREFS_KEY_ADD_DEVICE_TUTORIAL = "prefs_key_add_device_tutorial";

    /** Map the user's notifictation preferences */
    private static final String PREFS_KEY_USER_ACCEPT_NOTIFY = "prefs_key_user_accept_notify";
    private static final String PREFS_KEY_USER_REMOVED_NOTIFY = "prefs_key_user_removed_notify";

    /** Status of GCM registration to GTO-Access server. */
    private static final String PREFS_KEY_REGISTRATION_STATUS = "prefs_key_registration_status";

    /** Notification ID. */
    private static final String PREFS_KEY_NOTIFICATION_ID = "prefs_key_notification_id";

    /** Map the server's device specific unique id */
    private static final String PREFS_KEY_MOBILE_DEVICE_ID = "prefs_key_mobile_device_id";

    /** Map the user's log messages preference. */
    private static final String PREFS_KEY_LOG_MESSAGES = "prefs_key_log_messages";

    /** Default banner interval. */
    public static int NAG_DURATION = 1;
    /**
     * 60000 milliseconds, which is one minute.
     */
    public static final int NAG_DURATIONINMILIS = 60000;
    public static final String PREFS_BANNER_INTERVAL = "prefs_banner_interval";

    /** Diff between Time Passed for app and server */
    public static final String PREFS_BANNER_INTERVAL_PASSEDTIME = "prefs_banner_interval_diff";

    /** App show banner message or not */
    public static int APP_STATUS_PREF = 1;

    /** App show banner message or not */
    public static final String APP_STATUS = "prefs_banner_appstatus";

    /** App show banner Message */
    public static final String PREFS_BANNER_MESSAGE = "prefs_banner_message";

    /** App store URL */
    public static final String Entermatic_PLAYSTORE = "https://play.google.com/store/apps/details?id=com.niceforyou.nicego";
    public static final String MM_PLAYSTORE = "https://play.google.com/store/apps/details?id=com.niceforyou.nicego";
    public static final String Linear_PLAYSTORE = "https://play.google.com/store/apps/details?id=com.niceforyou.nicego";

    /**
     * Name of the preferences file that onCreate opens with MODE_PRIVATE; every key below lives in
     * this one file.
     */
    public static final String PREFS_NAME = "gto_shared_preferences";
    private static final String PREFS_KEY_LOGGED_IN_USER_ID = "prefs_key_logged_in_user_id";
    public static final String PREFS_PUSH_TOKEN = "prefs_push_token";
    public static final String PREFS_KEY_LOC_MANAGER_FENCE = "prefs_key_geofence_";
    public static final String PREFS_KEY_GEOFENCE_SET = "prefs_key_geofence_set";
    /**
     * Not final: onCreate replaces it with the result of AppConfig.appStatusUrl.
     */
    public static String APP_STATUS_API = "https://api.example/status/app_status_service?req=status";
    public static final String APP_STATUS_API_ENTERMATIC = "https://api.example/status/app_status_service?req=entrematic";
    public static final String APP_STATUS_API_MM = "https://api.example/status/app_status_service?req=mightymule";
    public static final String APP_STATUS_API_LINEAR = "https://api.example/status/app_status_service?req=linear";
    public static final String APP_USER_INFO = "https://api.example/status/user_app_info";

    /**
     * Set to true both in onCreate and in loadPreferencesData.
     */
    public static boolean SHOW_INSTALLER_INFO = false;
    public static AlertDialog dialog = null;

    /**
     * Both this and sharedPreferences stay null until onCreate assigns them, so static helpers
     * called earlier fail on them.
     */
    private static Context appContext;
    private static SharedPreferences sharedPreferences;
    /**
     * Holds at most three emails, most recent first, and mirrors the three last-used email keys;
     * it is a raw List, so reads cast to String.
     */
    private static List lastUsedEmails;
    private static String loggedInEmail;
    private static String loggedInPassword;
    private static String loggedInUserId;
    private static String mobileDeviceId;
    private static boolean rememberMe;
    private static boolean fingerprint;
    private static boolean fteCreateSite;
    private static boolean fteDevice;
    private static boolean addDeviceTutorial;
    private static boolean userAcceptNotify;
    private static boolean userRemovedNotify;

    /** Status of GCM registration to GTO-Access server. */
    private static boolean gcmRegistrationStatus;

    /**
     * Index into AppConfig.getConfigs(); loadPreferencesData resets out-of-range values to 0
     * before using it.
     */
    private static int serverOption;
    private static boolean logMessages;

    /**
     * Monitor shared by notifyWaiters and waitIsSiteDataLoaded; both must synchronize on this same
     * object for wait and notify to pair up.
     */
    private static Object lock = new Object();
    /**
     * Becomes true only through setIsSiteDataLoaded, and clearData resets it to false.
     */
    private static boolean siteDataLoaded;
    private static boolean loggedIn;
    /**
     * Created in onCreate after preferences are loaded; logout and onTerminate check it for null.
     */
    private static LocManager locManager;

    /**
     * openBanner posts to this activity's UI thread, so it must be set before openBanner is
     * called.
     */
    public static Activity GlobalActivity = null;
    public static boolean IS_BANNER_SHOWN = false;
    public static Timer timer;
    public static TimerTask doAsynchronousTask;
    public static Handler handler;
    /**
     * Kept across openBanner calls so that one dialog is reused rather than stacked.
     */
    public static CustomExpiryDialogClass cDialog;

    // Device profile IDs.
    public static final String DEVICE_PROFILE_ID_GDO =
            "A5D1A1A8-0B43-4EC4-B924-A8EB3E8C6D86";
    public static final String DEVICE_PROFILE_ID_GENERIC =
            "C185BCF5-8276-4451-B0B4-A2613C82FC9E";
    public static final String DEVICE_PROFILE_ID_AGO =
            "9DE8EFE6-2A1C-4291-96B3-BE5B45892335";

    /**
     * Five drawables at index 0 to 4, one for each 25 percent step from 0 to 100.
     */
    public static final int WIFI_ICONS[] = {
            R.drawable.wifi_0_percent_primary,
            R.drawable.wifi_25_percent_primary,
            R.drawable.wifi_50_percent_primary,
            R.drawable.wifi_75_percent_primary,
            R.drawable.wifi_100_percent_primary
    };

    public static final int WIFI_ICONS_HEADER[] = {
            R.drawable.wifi_0_percent_header,
            R.drawable.wifi_25_percent_header,
            R.drawable.wifi_50_percent_header,
            R.drawable.wifi_75_percent_header,
            R.drawable.wifi_100_percent_header
    };

    /**
     * For supported location services, these constants define radii (in meters)
     * of a geofence around a user's location.
     */
    public static final int GEOFENCE_OFF_RADIUS = 0;
    /**
     * Radii grow from 20 to 500 meters; the zero radius above is the off value.
     */
    public static final int GEOFENCE_INNER_RADIUS = 20;
    public static final int GEOFENCE_SMALL_RADIUS = 50;
    public static final int GEOFENCE_MEDIUM_RADIUS = 100;
    public static final int GEOFENCE_LARGE_RADIUS = 200;
    public static final int GOEFENCE_FAR_RADIUS = 500;

    /**
     * Wakes every thread blocked in waitIsSiteDataLoaded. notifyAll must run while holding lock's
     * monitor, or it throws IllegalMonitorStateException.
     */
    private static void notifyWaiters()
    {
        synchronized (lock)
        {
            lock.notifyAll();
        }
    };

    /**
     * Writes list slots 0 to 2 to the last, second and third keys and fills any missing slot with
     * an empty string. For example, ["a","b"] stores last="a", second="b" and third="".
     * loadPreferencesData stops reading at the first empty slot.
     */
    private static void saveLastUsedEmails()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int size = lastUsedEmails.size();

        if (size > 2)
        {
            editor.putString(PREFS_KEY_THIRD_LAST_USED_EMAIL, (String)lastUsedEmails.get(2));
            editor.putString(PREFS_KEY_SECOND_LAST_USED_EMAIL, (String)lastUsedEmails.get(1));
        }
        else if (size == 2)
        {
            editor.putString(PREFS_KEY_THIRD_LAST_USED_EMAIL, "");
            editor.putString(PREFS_KEY_SECOND_LAST_USED_EMAIL, (String)lastUsedEmails.get(1));
        }
        else
        {
            editor.putString(PREFS_KEY_THIRD_LAST_USED_EMAIL, "");
            editor.putString(PREFS_KEY_SECOND_LAST_USED_EMAIL, "");
        }

        editor.putString(PREFS_KEY_LAST_USED_EMAIL, lastUsedEmails.size() != 0 ? (String)lastUsedEmails.get(0) : "");
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Resets the in-memory state to first-run defaults without touching stored preferences. It
     * also gives lastUsedEmails a fresh list, which loadPreferencesData then appends to. The
     * defaults here differ from loadPreferencesData's fallbacks; for example, rememberMe is false
     * here but true when its key is absent.
     */
    public static void clearData()
    {
        siteDataLoaded = false;
        lastUsedEmails = new ArrayList<String>();
        loggedInEmail = null;
        loggedInUserId = null;
        loggedInPassword = null;
        rememberMe = false;
        fingerprint = false;
        fteCreateSite = true;
        addDeviceTutorial = true;
        userAcceptNotify = true;
        userRemovedNotify = true;
        gcmRegistrationStatus = false;
        fteDevice = true;
        serverOption = 0;
        ProtocolLog.enabled = true;
        logMessages = true;
        SiteManager.getInstance().clear();
        DeviceManager.getInstance().clear();
        AppChannelManager.getInstance();
    }

    public static void clearLoggedInPassword()
    {
        loggedInPassword = null;
    }

    /**
     * Removes every case-insensitive match of inEmail and stores the list through
     * saveLastUsedEmails. The loop walks backwards so a removal does not shift indexes still to be
     * visited. Null or empty input, or an empty list, writes nothing.
     */
    public static void clearSavedEmail(String inEmail)
    {
        // Remove the email from the saved list of "last used" emails.
        if (inEmail != null && !inEmail.isEmpty())
        {
            for (int n = lastUsedEmails.size() - 1; n >= 0; n--)
            {
                if (inEmail.equalsIgnoreCase((String)lastUsedEmails.get(n)))
                {
                    lastUsedEmails.remove(n);
                }

                saveLastUsedEmails();
            }
        }
    }

    /**
     * Returns true when the installed version is newer than the stored one, on the first call
     * (nothing stored), or when the package lookup fails. It returns false when the two are equal
     * or the installed one is older. Each version must have at least three numeric dot-separated
     * parts. Example: stored "2.3.9", installed "2.10.0": majors match and 3 < 10, so true. A
     * plain string compare would rank "2.3" above "2.10".
     */
    public static boolean compareVerisonNumbers()
    {
        String saved = sharedPreferences.getString("prefs_key_current_version", null);
        String current = "";

        try
        {
            PackageManager manager = getAppContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getAppContext().getPackageName(), 0);
            current = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("GtoApplication", "Error getting versionName.");
            return true;
        }


        if (saved == null)
        {
            sharedPreferences.edit().putString("prefs_key_current_version", current).apply();
            return true;
        }

        // The current version is stored before comparing, so the next call compares against this
        // version and returns true only after a further upgrade.
        sharedPreferences.edit().putString("prefs_key_current_version", current).apply();
        String[] versonnamespref = current.split("\\.");
        String[] versonnames = saved.split("\\.");

            if(Integer.parseInt(versonnames[0])==Integer.parseInt(versonnamespref[0])){
                if(Integer.parseInt(versonnames[1])==Integer.parseInt(versonnamespref[1]))
                {
                    // Patch level decides only when major and minor match: equal gives false,
                    // stored lower gives true.
                    return (Integer.parseInt(versonnames[2])==Integer.parseInt(versonnamespref[2]))? false:((Integer.parseInt(versonnames[2])<Integer.parseInt(versonnamespref[2]))) ? true : false;
                }
                else{
                    return ((Integer.parseInt(versonnames[1])<Integer.parseInt(versonnamespref[1]))) ? true : false;
                }
            }else
            {
                return ((Integer.parseInt(versonnames[0])<Integer.parseInt(versonnamespref[0]))) ? true : false;

            }
    }

    /**
     * Formats R.string.entity_name with the package versionName, using an empty version if the
     * lookup fails, and hands the result to the channel handler as this entity's name.
     */
    private static void setEntityNameWithVersion()
    {
        // Combine app name with version.
        String versionName = "";

        try
        {
            PackageManager manager = appContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    appContext.getPackageName(), 0);
            versionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("GtoApplication", "Error getting versionName.");
            versionName = "";
        }

        String entityName = appContext.getString(R.string.entity_name, versionName);
        ServiceRegistry.getCmpHandler().setThisEntityName(entityName);
    }

    public static boolean getAddDeviceTutorial()
    {
        return addDeviceTutorial;
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static boolean getFingerprint()
    {
        return fingerprint;
    }

    public static boolean getFteCreateSite()
    {
        return fteCreateSite;
    }

    public static boolean getFteDevice()
    {
        return fteDevice;
    }

    public static boolean getGcmRegistrationStatus()
    {
        return gcmRegistrationStatus;
    }

    /**
     * Returns the shared list itself, so a change made by the caller changes the app state;
     * persist it through the save methods.
     */
    public static List<String> getLastUsedEmails()
    {
        return lastUsedEmails;
    }

    public static boolean getLogMessages()
    {
        return logMessages;
    }

    public static LocManager getLocManager()
    {
        return locManager;
    }

    public static String getLoggedInEmail()
    {
        return loggedInEmail;
    }

    public static String getLoggedInPassword()
    {
        return loggedInPassword;
    }

    public static String getLoggedInUserId()
    {
        return loggedInUserId;
    }

    public static String getMobileDeviceId()
    {
        return mobileDeviceId;
    }

    public static boolean getRememberMe()
    {
        return rememberMe;
    }

    public static int getServerOption()
    {
        return serverOption;
    }

    public static SharedPreferences getSharedPreferences()
    {
        return sharedPreferences;
    }

    /**
     * Synchronizing on the preferences object makes concurrent callers get distinct IDs. apply
     * updates the in-memory value immediately, so the next call reads the new counter. The counter
     * starts at 0 when the key is absent, so the first ID is 1.
     */
    public static int getUniqueNotificationID()
    {
        synchronized(sharedPreferences)
        {
            // Get the next available ID.
            int id = sharedPreferences.getInt(PREFS_KEY_NOTIFICATION_ID, 0) + 1;

            // Update the shared preferences with the new ID.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(PREFS_KEY_NOTIFICATION_ID, id);
            editor.apply();

            Log.d("GtoApplication", "NotificationID :  " + id);
            return id;
        }
    }

    public static boolean getUserAcceptNotify()
    {
        return userAcceptNotify;
    }

    public static boolean getUserRemovedNotify()
    {
        return userRemovedNotify;
    }

    /**
     * Delegates to Foreground, which onCreate initializes.
     */
    public static boolean isAppInForeground()
    {
        return Foreground.get().isForeground();
    }

    public static boolean isLoggedIn()
    {
        return loggedIn;
    }

    public static boolean isSiteDataLoaded()
    {
        return siteDataLoaded;
    }

    /**
     * Fills the static fields from preferences. Because it appends to lastUsedEmails, clearData
     * must run first or entries repeat. The password is read only when the password argument is
     * true; otherwise the current in-memory value is kept.
     */
    public static void loadPreferencesData(boolean password)
    {
        // Load the saved Preferences data into memory.
        loggedInEmail = sharedPreferences.getString(PREFS_KEY_LOGGED_IN_EMAIL, null);

        if (password)
        {
            loggedInPassword = sharedPreferences.getString(PREFS_KEY_LOGGED_IN_PASSWORD, null);
        }

        String email = sharedPreferences.getString(PREFS_KEY_LAST_USED_EMAIL, null);

        // The first email saved in the Preferences should match the logged in email - if we're logged in.
        if ((loggedInEmail != null || email != null) && (loggedInEmail == null || !loggedInEmail.equalsIgnoreCase(email)))
        {
            Log.e("GtoApplication", "Error: Logged in email does not match the first email in the list.");
        }

        // The email chain stops at the first empty slot. For example, last="a", second="" and
        // third="c" load as just ["a"].
        if (!TextUtils.isEmpty(email))
        {
            lastUsedEmails.add(email);
            email = sharedPreferences.getString(PREFS_KEY_SECOND_LAST_USED_EMAIL, null);

            if (!TextUtils.isEmpty(email))
            {
                lastUsedEmails.add(email);
                email = sharedPreferences.getString(PREFS_KEY_THIRD_LAST_USED_EMAIL, null);

                if (!TextUtils.isEmpty(email))
                {
                    lastUsedEmails.add(email);
                }
            }
        }

        loggedInUserId = sharedPreferences.getString(PREFS_KEY_LOGGED_IN_USER_ID, null);
        // A missing key defaults rememberMe to true, unlike clearData's false.
        rememberMe = sharedPreferences.getBoolean(PREFS_KEY_REMEMBER_ME, true);
        fingerprint = sharedPreferences.getBoolean(PREFS_KEY_FINGERPRINT, false);
        fteCreateSite = sharedPreferences.getBoolean(PREFS_KEY_FTE_CREATE_SITE, true);
        fteDevice = sharedPreferences.getBoolean(PREFS_KEY_FTE_DEVICE, true);
        addDeviceTutorial = sharedPreferences.getBoolean(PREFS_KEY_ADD_DEVICE_TUTORIAL, true);
        userAcceptNotify = sharedPreferences.getBoolean(PREFS_KEY_USER_ACCEPT_NOTIFY, true);
        userRemovedNotify = sharedPreferences.getBoolean(PREFS_KEY_USER_REMOVED_NOTIFY, true);

        // Get the device ID the server uses.
        mobileDeviceId = sharedPreferences.getString(PREFS_KEY_MOBILE_DEVICE_ID, null);

        // Check for bad/bogus/uninitialized IDs and replace them.
        if (mobileDeviceId == null ||
                mobileDeviceId.equalsIgnoreCase("A7BE1251-75CB-24D0-80D2-81AD634D30C1") ||
                mobileDeviceId.equalsIgnoreCase("9CED0918-8FE7-36D0-802B-AEE41468A959"))
        {
            // A new random ID replaces a missing ID or either listed ID, and it is stored at once
            // so later launches reuse it.
            String id = UUID.randomUUID().toString();
            id = (id != null) ? id : "GTO_Access_Android" + System.currentTimeMillis();
            mobileDeviceId = UuidUtil.uuidFromString(id);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFS_KEY_MOBILE_DEVICE_ID, mobileDeviceId);
            editor.apply();
        }

        // Load the status of GCM registration to GTO-Access server.
        gcmRegistrationStatus = sharedPreferences.getBoolean(PREFS_KEY_REGISTRATION_STATUS, false);

        serverOption = sharedPreferences.getInt(PREFS_KEY_SERVER_OPTION, 0);
        AppConfig[] configs = AppConfig.getConfigs();

        // Reset an out-of-range option to the first config.
        if (serverOption < 0 || serverOption >= configs.length)
        {
            serverOption = 0;
        }

        // Make this the active config.
        AppConfig.setActiveConfig(configs[serverOption].name);
        // The fixed config name set on the next line replaces the one chosen from serverOption
        // above.
        SHOW_INSTALLER_INFO = true;
        AppConfig.setActiveConfig("entrematic-production");
        logMessages = sharedPreferences.getBoolean(PREFS_KEY_LOG_MESSAGES, true);
        // The protocol logging switch follows the stored preference, which defaults to enabled.
        ProtocolLog.enabled = logMessages;

    }

    /**
     * Queries only when loginWithKnownCredentials succeeds and userId is non-null, selecting rows
     * whose user_guid equals userId, ordered by site_order. When either check fails the listener
     * is never called, so siteDataLoaded stays false and an untimed waitIsSiteDataLoaded keeps
     * blocking.
     */
    public static void loadSiteData(String userId, final DbAsyncQueryHandler.AsyncQueryListener listener)
    {
        if (loginWithKnownCredentials())
        {
            if (userId != null)
            {
                DbAsyncQueryHandler asyncQueryHandler = new DbAsyncQueryHandler(listener);

                asyncQueryHandler.query(null, "user_guid = ?", new String[] { userId }, "site_order ASC");
            }
        }
    }

    /**
     * Needs both the in-memory email and password to be non-empty. On success it also registers
     * them with the channel handler as the logged-in user, so calling it has a side effect beyond
     * the check.
     */
    public static boolean loginWithKnownCredentials()
    {
        String email = loggedInEmail;
        String password = loggedInPassword;

        if (email == null || email.isEmpty() || password == null || password.isEmpty())
        {
            return false;
        }

        ServiceRegistry.getCmpHandler().setLoggedInUser(email, password);
        return true;
    }

    /**
     * Always clears the in-memory credentials, geofences, user profile, channel login and the
     * device cache. Stored credentials and banner state are wiped only when fingerprint is off, so
     * with fingerprint on, the email, password and user ID survive for the next launch.
     */
    public static void logout()
    {
        loggedInEmail = null;
        loggedInPassword = null;
        loggedInUserId = null;
        loggedIn = false;

        if (locManager != null)
        {
            locManager.removeAllGeofences();
        }

        // Clear saved data for UserManager profile.
        UserManager.getInstance().setUserProfile(null);

        ServiceRegistry.getCmpHandler().logoutUser();
        Device.clearCache();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if(!getFingerprint()) {
            editor.putString(PREFS_KEY_LOGGED_IN_EMAIL, null);
            editor.putString(PREFS_KEY_LOGGED_IN_PASSWORD, null);
            editor.putString(PREFS_KEY_LOGGED_IN_USER_ID, null);

            // Reset the banner state when the user logs out.
            editor.putInt(PREFS_BANNER_INTERVAL, 5);
            editor.putLong(PREFS_BANNER_INTERVAL_PASSEDTIME, 0);
            editor.putString(PREFS_BANNER_MESSAGE, "");
            editor.putInt(APP_STATUS, 1);
        }
        editor.apply();
    }

    /**
     * Runs on GlobalActivity's UI thread and does nothing when the stored banner message is empty.
     * The first call builds the dialog, with a Quit button when the app status is 3 and Dismiss
     * otherwise. Later calls only re-show that same dialog if it is hidden, so a changed message
     * or status is not applied once cDialog exists. Any exception is printed and swallowed.
     */
    public static void openBanner()
    {
        GlobalActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences();
                int bannerInterval = prefs.getInt(PREFS_BANNER_INTERVAL, NAG_DURATION);
                int appstatus = prefs.getInt(APP_STATUS, 1);
                // Side effect: the static status mirrors the stored value every time a banner is
                // attempted.
                APP_STATUS_PREF = appstatus;
                String bannerMessage = prefs.getString(PREFS_BANNER_MESSAGE, "");
                if (bannerMessage.length() == 0)
                {
                    return;
                }
                try {
                    if (getAppContext() == null)
                    {
                        return;
                    }
                    if (getAppContext() != null) {

                        if (cDialog == null) {

                            // Show banner message
                            if(appstatus==3) {
                                cDialog = new CustomExpiryDialogClass(GlobalActivity, bannerMessage, "Quit", "OK",appstatus);
                            }else {
                                cDialog = new CustomExpiryDialogClass(GlobalActivity, bannerMessage, "Dismiss", "OK",appstatus);
                            }
                            cDialog.setCanceledOnTouchOutside(false);
                            cDialog.show();

                        }else if(!cDialog.isShowing()){
                            cDialog.setCanceledOnTouchOutside(false);
                            cDialog.show();
                        }

                }
                }
                catch (Exception e) {
                    System.out.println("Exception>>>" + e);
                    e.printStackTrace();
                }
            }

        });
    }

    public static void saveAddDeviceTutorial(boolean value)
    {
        addDeviceTutorial = value;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_ADD_DEVICE_TUTORIAL, value);
        editor.apply();
    }

    /**
     * Adds email at the front, removes older case-insensitive copies and trims the list to three
     * before storing it. Example: [b,a,c] with "A" gives [A,b,a,c], then the dedup gives [A,b,c].
     * With "d" and no match, [d,b,a,c] is trimmed to [d,b,a]. An empty or null email does nothing.
     */
    public static void saveEmailAndUserId(String email, String password, String id)
    {
        // If the email was successfully used to log in, then add it to the first of the list of
        // saved "last used" emails.
        if (TextUtils.isEmpty(email))
        {
            return;
        }

        lastUsedEmails.add(0, email);

        // Remove duplicate emails leaving only the most recent occurrence first in the list.
        for (int n = lastUsedEmails.size() - 1; n > 0; n--)
        {
            if (((String)lastUsedEmails.get(0)).equalsIgnoreCase((String)lastUsedEmails.get(n)))
            {
                lastUsedEmails.remove(n);
            }
        }

        // Remove extra emails exceeding the number to save.
        if (lastUsedEmails.size() > 3)
        {
            // A single removal is enough: the list held at most three before the insert, so it
            // holds at most four here.
            lastUsedEmails.remove(3);
        }

        // Save the list of emails inn shared preferences.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        loggedInEmail = email;
        editor.putString(PREFS_KEY_LOGGED_IN_EMAIL, email);
        // The password is always kept in memory but stored only when rememberMe or fingerprint is
        // on.
        loggedInPassword = password;

        if (rememberMe || fingerprint)
        {
            editor.putString(PREFS_KEY_LOGGED_IN_PASSWORD, password);
        }

        loggedInUserId = id;
        editor.putString(PREFS_KEY_LOGGED_IN_USER_ID, id);
        editor.apply();
        // Writes the reordered email list through a second editor once the credential keys are
        // applied.
        saveLastUsedEmails();
    }

    public static void saveFingerprint(boolean enable)
    {
        fingerprint = enable;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_FINGERPRINT, enable);
        editor.apply();
    }

    public static void saveFteCreateSite(boolean enable)
    {
        fteCreateSite = enable;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_FTE_CREATE_SITE, enable);
        editor.apply();
    }

    public static void saveFteDevice(boolean enable)
    {
        fteDevice = enable;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_FTE_DEVICE, enable);
        editor.apply();
    }

    public static void saveGcmRegistrationStatus(boolean enable)
    {
        gcmRegistrationStatus = enable;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_REGISTRATION_STATUS, enable);
        editor.apply();
    }

    public static void saveLogMessages(boolean enable)
    {
        ProtocolLog.enabled = enable;
        logMessages = enable;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_LOG_MESSAGES, enable);
        editor.apply();
    }

    public static void saveRememberMe(boolean enable)
    {
        rememberMe = enable;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_REMEMBER_ME, enable);
        editor.apply();
    }

    /**
     * The raw option is stored as given; only the copy used to pick the active config is clamped,
     * so an out-of-range value activates config 0 now, and loadPreferencesData also resets it to 0
     * later.
     */
    public static void saveServerOption(int option)
    {
        serverOption = option;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREFS_KEY_SERVER_OPTION, option);
        editor.apply();
        AppConfig[] configs = AppConfig.getConfigs();

        if (option < 0 || option >= configs.length)
        {
            option = 0;
        }

        AppConfig.setActiveConfig(configs[option].name);
    }

    public static void saveUserAcceptNotify(boolean enable)
    {
        userAcceptNotify = enable;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_USER_ACCEPT_NOTIFY, enable);
        editor.apply();
    }

    public static void saveUserRemovedNotify(boolean enable)
    {
        userRemovedNotify = enable;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFS_KEY_USER_REMOVED_NOTIFY, enable);
        editor.apply();
    }

    /**
     * Installs the socket factory, then gives the channel handler the backend URI and the device
     * ID. A malformed path is logged and a null URI is passed on. mobileDeviceId must already be
     * loaded, or a null ID is sent.
     */
    public static void setBackendConnectionInfoAndDeviceId(String path)
    {
        // Update backend connection info and device ID.
        ServiceRegistry.setSocketFactory(new AndroidChannelSocketFactory(appContext));
        URI uri = null;

        try
        {
            uri = new URI(path);
        }
        catch (URISyntaxException e)
        {
            Log.e("GtoApplication", "Error creating server URI", e);
        }

        ServiceRegistry.getCmpHandler().setBackendConnectionInfo(uri);
        ServiceRegistry.getCmpHandler().setThisDeviceId(mobileDeviceId);
    }

    public static void setIsLoggedIn(boolean value)
    {
        loggedIn = value;
    }

    public static void setIsSiteDataLoaded(boolean value)
    {
        siteDataLoaded = value;

        // Only the transition to true wakes waiters; setting false leaves them blocked.
        if (value)
        {
            notifyWaiters();
        }
    }

    /**
     * True only when Remember Me is on and the email, password and user ID are all present in
     * memory.
     */
    public static boolean skipLoginScreen()
    {
        return rememberMe && !TextUtils.isEmpty(loggedInEmail) && !TextUtils.isEmpty(loggedInPassword) &&
                !TextUtils.isEmpty(loggedInUserId);
    }

    /**
     * Blocks until site data is loaded. Zero milliseconds waits with no limit; otherwise a
     * nanoTime deadline bounds the total wait. The loop re-checks the flag after every wakeup,
     * including spurious ones. Example: 500 ms, woken after 200 ms with no data, waits again for
     * about 300 ms. On timeout it returns quietly, so callers must check isSiteDataLoaded.
     */
    public static void waitIsSiteDataLoaded(int milliseconds) throws InterruptedException
    {
        synchronized (lock)
        {
            // Multiplying by 1000000L widens to long before the multiply, so large millisecond
            // values do not overflow int.
            long deadline = System.nanoTime() + milliseconds * 1000000L;

            while (!siteDataLoaded)
            {
                if (milliseconds == 0)
                {
                    lock.wait();
                    continue;
                }

                long remaining = (deadline - System.nanoTime()) / 1000000L;

                // Integer division rounds under one millisecond down to 0, and wait(0) would block
                // with no limit, so a remaining value of zero or less must end the loop.
                if (remaining <= 0)
                {
                    break;
                }

                lock.wait(remaining);
            }
        }
    }

    private Foreground.Binding foregroundBinding;

    /**
     * Shared listener for the start-up site query. Each cursor row adds a site and its home-device
     * data. The loaded flag is set even for a null or empty cursor, so waiters are always released
     * once the query returns.
     */
    static final DbAsyncQueryHandler.AsyncQueryListener siteLoadListener = new DbAsyncQueryHandler.AsyncQueryListener()
    {
        @Override
        public void onQueryComplete(Cursor cursor)
        {
            // All logic is done in the background thread.
        }

        @Override
        public void onQueryCompleteBackground(Cursor cursor)
        {
            // Initialize the Site Manager and Device Manager in the background.
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        SiteManager.getInstance().addSiteFromCursor(cursor);
                        DeviceManager.getInstance().createHomeDeviceLocalDataFromCursor(cursor);
                    }
                    while (cursor.moveToNext());
                }
            }

            // Update site data loaded flag to notify waiting threads.
            setIsSiteDataLoaded(true);
        }
    };

    /**
     * MultiDex.install runs in attachBaseContext, before onCreate, so classes in secondary dex
     * files can load during start-up.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Tells the channel handler that the app left the foreground.
     */
    @Override
    public void onBecameBackground()
    {
        ServiceRegistry.getCmpHandler().setForegroundState(false);
    }

    @Override
    public void onBecameForeground()
    {
        ServiceRegistry.getCmpHandler().setForegroundState(true);
    }

    /**
     * Order matters here. Preferences must be opened before clearData and loadPreferencesData.
     * Loading must come before setBackendConnectionInfoAndDeviceId, which reads mobileDeviceId.
     * The site query needs loggedInUserId and the credentials set by that load.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        SHOW_INSTALLER_INFO = true;
        AppConfig.setActiveConfig("entrematic-production");
        APP_STATUS_API = AppConfig.appStatusUrl(APP_STATUS_API_ENTERMATIC);

        Foreground.init(this);
        // The binding is kept so onTerminate can remove this listener.
        foregroundBinding = Foreground.get(this).addListener(this);

        appContext = getApplicationContext();
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Send resources to image assets to emulate getResource() for library.
        ImageAssets.getInstance().setResources(appContext.getResources());

        // Resets state first so loadPreferencesData appends to an empty email list.
        clearData();

        // Load Preferences data into memory.
        loadPreferencesData(true);
        locManager  = new LocManager(getApplicationContext());

        // Set the entity name with the app version.
        setEntityNameWithVersion();

        // isOnline reports whether the app is in the foreground, not whether a network is
        // reachable; getType asks the connectivity receiver for the network type.
        ServiceRegistry.setNetworkChecker(new ServiceRegistry.NetworkStatusProvider() {
            @Override
            public boolean isOnline() {
                return isAppInForeground();
            }

            @Override
            public ServiceRegistry.NetworkType getType() {
                return ConnectivityChangeReceiver.getNetworkType(appContext);
            }
        });
        // The receiver is registered on the application context for the life of the process.
        registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Set the backend URL from the active config and register the device ID.
        setBackendConnectionInfoAndDeviceId(AppConfig.getActiveConfig().url);

        // Load the site and device data.
        loadSiteData(loggedInUserId, siteLoadListener);
        // Starts a separately named Firebase app with its own options next to the default
        // instance.
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId("YOUR_FIREBASE_APP_ID")
                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                .build();
        FirebaseApp.initializeApp(this, options, "gdo-data-app");

    }

    /**
     * Android calls onTerminate only in emulated process environments, so on real devices this
     * cleanup may never run.
     */
    @Override
    public void onTerminate()
    {
        if (locManager != null)
        {
            locManager.onDestroy();
        }

        // Removes the foreground listener added in onCreate before the channel handler logs out
        // and stops probing.
        foregroundBinding.unbind();
        ServiceRegistry.getCmpHandler().logoutUser();
        ServiceRegistry.getCmpHandler().stopDeviceProbing();
    }
}
