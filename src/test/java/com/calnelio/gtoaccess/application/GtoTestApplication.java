package com.calnelio.gtoaccess.application;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

import config.AppConfig;
import stubs.backend.BackendServer;

/**
 * GtoApplication for Robolectric, which builds a new application for every test in one process:
 * the Firebase apps of the previous test are dropped before this one's start, as a new process
 * would not have them,
 * and a fresh stand-in backend (stubs/backend/data.txt) is started on this machine, its address
 * given to the app through the backend URL setting before the app starts.
 */
public class GtoTestApplication extends GtoApplication
{
    public static BackendServer backend;

    @Override
    protected void attachBaseContext(Context base)
    {
        FirebaseApp.clearInstancesForTest();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate()
    {
        try {
            if (backend != null) {
                backend.stop();
            }
            backend = new BackendServer(new File("stubs/backend/data.txt"));
            System.setProperty(AppConfig.BACKEND_URL_PROPERTY, "wss://localhost:" + backend.start(0) + "/Connection");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // On a device the manifest's FirebaseInitProvider does this before Application.onCreate;
        // Robolectric starts no content providers.
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
