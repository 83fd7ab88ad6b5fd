/*
 * Shared base fragment: its onResume first runs the framework's resume, then calls
 * AppChannelManager.returnToWelcomePageIfNecessary, so every subclass gets this check on each
 * resume.
 */
package com.calnelio.gtoaccess.fragment;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.calnelio.gtoaccess.manager.AppChannelManager;

public class BaseLoggedInFragment extends Fragment {
    private static final String TAG = "BaseLoggedInFragment";

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        AppChannelManager.returnToWelcomePageIfNecessary();

    }
}
