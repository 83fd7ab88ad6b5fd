/*
 * Receives Firebase push messages and decides whether to pass their text to MessageHandler for
 * display. The text under the data key message is split at apostrophes, and the part before the
 * first apostrophe is compared with every device name in every site known to SiteManager. For a
 * matching device, the per-device notification setting for lights or garage doors can suppress the
 * message. A new push token is saved to shared preferences and triggers a fresh registration
 * through GcmRegistration.
 */
package com.calnelio.gtoaccess.notification;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;

import java.util.List;

import app.model.Device;
import app.model.NamedEntity;

public class CustomGcmListenerService extends FirebaseMessagingService
{
    //--- fields ---------------------------------

    private final String lightDeviceType = "Light";
    /**
     * These two values are the device type keys passed to MessageHandler when checking a device's
     * notification setting.
     */
    private final String gdoDeviceType = "GDO";

    //--- methods --------------------------------

    @Override
    public void onMessageReceived(RemoteMessage message)
    {

        super.onMessageReceived(message);

        // Messages with no non-empty message entry in the data payload are dropped here.
        if ((message.getData() != null) &&
            (!TextUtils.isEmpty(message.getData().get("message"))))
        {
            this.onMessageReceived(message.getData().get("message"));
        }
    }

    public CustomGcmListenerService()
    {
        super();
    }

    public void onMessageReceived(String message)
    {

        Log.i("CustomGcmListener", "OnMessageReceied " + message);
        // Notifications are sent by default. Only a matching device whose setting is off can clear
        // this flag.
        boolean sendNotification = true;

        String[] parts = message.split("'");
        // If the split gives fewer than two parts, for example when there is no apostrophe, device
        // matching is skipped and the message is sent. For example, text "Front Door' opened"
        // gives the name "Front Door".
        if (parts.length >= 2)
        {
            String devicemsg = parts[0];

            for (int i = 0; i < SiteManager.getInstance().getNumSites(); i++)
            {
                Site site = SiteManager.getInstance().getSite(i);
                if (site != null && site.getSiteConfiguration() != null)
                {
                    List<Device> devices = site.getSiteConfiguration().getDevices();

                    if ((devices != null) && !devices.isEmpty())
                    {
                        for (int j = 0; j < devices.size(); j++)
                        {
                            NamedEntity entity = devices.get(j);
                            if (entity != null)
                            {
                                if (entity.getName() != null)
                                {
                                    // Names are compared exactly, including case. Every match
                                    // overwrites the flag, so when several devices across sites
                                    // match, the last one checked whose message mentions Light or
                                    // Garage decides.
                                    if (devicemsg.equals(entity.getName()))
                                    {
                                        // Light is tested before Garage, so a message containing
                                        // both uses the light setting. A message containing
                                        // neither leaves the flag unchanged.
                                        if (message.contains("Light"))
                                        {
                                            sendNotification = MessageHandler.getInstance().
                                                isDeviceNotificationOn(site, entity.getGuid(), lightDeviceType);
                                        }
                                        else if (message.contains("Garage"))
                                        {
                                            sendNotification = MessageHandler.getInstance().
                                                isDeviceNotificationOn(site, entity.getGuid(), gdoDeviceType);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (sendNotification)
        {
            MessageHandler.getInstance().sendNotification(message);
        }
    }

    public static void onTokenRefresh()
    {
        // Mark the token as not registered and register it again.
        GtoApplication.saveGcmRegistrationStatus(false);
        // The saved status is cleared first, so the token counts as unregistered until the server
        // acknowledges it again.
        GcmRegistration.start();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        // Save the token to shared preferences. It is sent to the server right away if a user
        // is logged in.
        SharedPreferences.Editor editor = GtoApplication.getSharedPreferences().edit();
        editor.putString("prefs_push_token", token);
        // commit writes synchronously, so the start call that follows reads the new token from the
        // same preferences.
        editor.commit();
        onTokenRefresh();
    }
}
