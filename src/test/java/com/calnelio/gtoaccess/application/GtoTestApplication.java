package com.calnelio.gtoaccess.application;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnelio.gtoaccess.database.SiteDbHelper;

import config.AppConfig;
import stubs.backend.BackendServer;

/**
 * GtoApplication for Robolectric, which builds a new application for every test in one process:
 * the Firebase apps of the previous test are dropped before this one's start, as a new process
 * would not have them,
 * and a fresh stand-in backend (stubs/backend/data.txt) is started on this machine, its address
 * given to the app through the backend URL setting before the app starts; a run given that
 * setting (a separately started backend, README) keeps it and starts none. The static database
 * helper keeps Sites.db open past a test, so its rows are dropped, as on a fresh install, and
 * JobIntentService's cached enqueuers are dropped with the last application's JobScheduler. The
 * screens a test leaves open are paused, stopped and destroyed when its application ends, so their
 * listeners leave the app's process-wide managers as they would with the process.
 */
public class GtoTestApplication extends GtoApplication
{
    public static BackendServer backend;
    /** The backend URL setting the run was given, read before any test sets it. */
    private static final String GIVEN_BACKEND_URL = System.getProperty(AppConfig.BACKEND_URL_PROPERTY);

    private final Set<Activity> created = new LinkedHashSet<>(), started = new LinkedHashSet<>(),
            resumed = new LinkedHashSet<>();

    @Override
    protected void attachBaseContext(Context base)
    {
        FirebaseApp.clearInstancesForTest();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate()
    {
        if (GtoApplication.getAppContext() != null) {
            SiteDbHelper.getInstance().delete(null, null);
        }
        try {
            // JobIntentService keeps each service's enqueuer, and with it the last application's JobScheduler.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            if (backend != null) {
                backend.stop();
            }
            if (GIVEN_BACKEND_URL == null) {
                backend = new BackendServer(new File("stubs/backend/data.txt"));
                System.setProperty(AppConfig.BACKEND_URL_PROPERTY, "wss://localhost:" + backend.start(0) + "/Connection");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // On a device the manifest's FirebaseInitProvider does this before Application.onCreate;
        // Robolectric starts no content providers.
        FirebaseApp.initializeApp(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { created.add(a); }
            public void onActivityStarted(Activity a) { started.add(a); }
            public void onActivityResumed(Activity a) { resumed.add(a); }
            public void onActivityPaused(Activity a) { resumed.remove(a); }
            public void onActivityStopped(Activity a) { started.remove(a); }
            public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            public void onActivityDestroyed(Activity a) { created.remove(a); }
        });
        super.onCreate();
    }

    @Override
    public void onTerminate()
    {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity a : new ArrayList<>(resumed)) instrumentation.callActivityOnPause(a);
        for (Activity a : new ArrayList<>(started)) instrumentation.callActivityOnStop(a);
        for (Activity a : new ArrayList<>(created)) instrumentation.callActivityOnDestroy(a);
        super.onTerminate();
    }
}
