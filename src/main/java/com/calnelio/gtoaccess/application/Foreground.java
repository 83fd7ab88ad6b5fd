/*
 * Counts the app's started activities through application lifecycle callbacks and notifies
 * listeners only when that count moves from 0 to 1 or from 1 to 0. One instance lives in a static
 * field. init and get(Context) create and register it; the no-argument get returns null until one
 * of them has run. Listeners sit in a copy-on-write list, so a listener may unbind during a
 * notification without disturbing the loop.
 */
package com.calnelio.gtoaccess.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether any activity of the app is started, and tells listeners when the app comes to the
 * foreground (first activity started) or goes to the background (last activity stopped).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks
{
    public interface Listener
    {
        void onBecameForeground();

        void onBecameBackground();
    }

    public interface Binding
    {
        void unbind();
    }

    /**
     * Each call to init replaces this instance and registers the new one with the application.
     */
    private static Foreground instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Started activities not yet stopped; lifecycle callbacks update it on the main thread.
     */
    private int started;

    public static Foreground init(Application application)
    {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public static Foreground get(Context context)
    {
        if (instance == null)
        {
            init((Application) context.getApplicationContext());
        }
        return instance;
    }

    public static Foreground get()
    {
        return instance;
    }

    public boolean isForeground()
    {
        return started > 0;
    }

    /**
     * Adding the same listener twice puts it in the list twice, and one unbind then removes only
     * one of the entries.
     */
    public Binding addListener(final Listener listener)
    {
        listeners.add(listener);
        return new Binding()
        {
            @Override
            public void unbind()
            {
                listeners.remove(listener);
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Only the 0 to 1 step notifies. Moving from activity A to B starts B before A stops, so
        // the count goes 1, 2, 1 and no listener fires.
        if (++started == 1)
        {
            for (Listener listener : listeners)
            {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // The guard keeps the count at zero when a stop arrives without a matching start, such as
        // for an activity started before registration.
        if (started > 0 && --started == 0)
        {
            for (Listener listener : listeners)
            {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
