package com.calnelio.gtoaccess.application;

import com.google.firebase.FirebaseApp;

/**
 * GtoApplication for Robolectric, which builds a new application for every test in one process:
 * the Firebase apps of the previous test are dropped first, as a new process would not have them.
 */
public class GtoTestApplication extends GtoApplication
{
    @Override
    public void onCreate()
    {
        FirebaseApp.clearInstancesForTest();
        super.onCreate();
    }
}
