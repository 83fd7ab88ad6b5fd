/*
 * Sends named events to Firebase Analytics through the instance for the given context, with an
 * optional bundle of parameters.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs app events to Firebase Analytics.
 */
public class FirebaseHelper
{
    public static void logEvent(Context context, String event)
    {
        // Passes a null bundle, so the event is logged without parameters.
        logEvent(context, event, null);
    }

    public static void logEvent(Context context, String event, Bundle params)
    {
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }
}
