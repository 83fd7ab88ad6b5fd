/*
 * Sends the Firebase push token to the server for the logged in user and records whether the
 * server accepted it. start uses the token saved in shared preferences, or asks Firebase for one
 * when none is saved. registerToken then attaches tokenStatusListener to AppChannelManager and
 * hands the token to the CMP handler. The listener saves the registration status from the server's
 * reply and removes itself through the main-thread handler that start creates, so start must have
 * run before a reply arrives.
 */
package com.calnelio.gtoaccess.notification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.channel.CloudEventAdapter;
import app.channel.ServiceRegistry;

/**
 * Registers the push token with the server.
 */
public class GcmRegistration
{
    //--- fields ---------------------------------

    private static Handler handler;

    /**
     * A reply whose message is OK, in any case, marks the token registered. Anything else,
     * including a null message, marks it unregistered.
     */
    private static CloudEventAdapter tokenStatusListener = new CloudEventAdapter()
    {
        @Override
        public void notificationRegistrationTokenStatus(String phpsCloudAddr, String status, final String message)
        {
            Log.d("GcmRegistration", "notificationRegistrationTokenStatus " + message + " " + status);

            if ((message != null) && message.equalsIgnoreCase("OK"))
            {
                GtoApplication.saveGcmRegistrationStatus(true);
            }
            else
            {
                GtoApplication.saveGcmRegistrationStatus(false);
            }

            // Remove this listener
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removal is posted to the main thread instead of being done inside this
                    // callback. The same listener instance is added again on the next
                    // registration.
                    AppChannelManager.getInstance().removeListener(tokenStatusListener);
                }
            });
        }
    };

    /**
     * Sends the push token to the server when a user is logged in.
     * @param token firebase device token
     */
    private static void registerToken(String token)
    {
        Log.d("GcmRegistration", "FCM Registration");
        Log.d("GcmRegistration", "FCM Registration Token received");
        // Both a logged-in email and a password are required. Otherwise nothing is sent and the
        // saved registration status is left unchanged.
        if ((GtoApplication.getLoggedInEmail() == null) ||
            (GtoApplication.getLoggedInPassword() == null))
        {
            Log.d("GcmRegistration", "onPostExecute: No logged in user, do nothing with the FCM token");
        }
        else
        {
            // Need to register the push token with the server.
            AppChannelManager.getInstance().addListener(tokenStatusListener);

            // The token is sent with type GCM, and the outcome arrives later through
            // tokenStatusListener.
            ServiceRegistry.getCmpHandler().setNotificationRegistrationToken(token, "GCM");
            Log.d("GcmRegistration", "onPostExecute: logged in user, sending the FCM token");
        }
    }

    public static void start()
    {
        String pushToken = GtoApplication.getSharedPreferences().getString("prefs_push_token", null);

        // A new main-looper handler is created on every call, and tokenStatusListener relies on it
        // having been set.
        handler = new Handler(Looper.getMainLooper());

        if (pushToken != null)
        {
            registerToken(pushToken);
        }
        else
        {
            Log.d("GcmRegistration", "Querying FCM token");
            // Firebase is queried only when no token was saved. A failed or empty result is logged
            // or ignored, and nothing is registered.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
            {
                @Override
                public void onComplete(Task<InstanceIdResult> task)
                {
                    if (!task.isSuccessful())
                    {
                        Log.w("GcmRegistration", "FCM token query failed", task.getException());
                        return;
                    }
                    InstanceIdResult result = task.getResult();
                    if (result != null)
                    {
                        registerToken(result.getToken());
                    }
                }
            });
        }
    }

}
