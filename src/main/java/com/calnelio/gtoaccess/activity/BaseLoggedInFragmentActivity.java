package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;

/**
 * Base of the screens that need a logged-in user. Without one, onCreate opens the welcome page and
 * finishes, so subclasses check isFinishing() right after super.onCreate.
 */
public class BaseLoggedInFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!GtoApplication.isLoggedIn()) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same check as BaseLoggedInFragment: a recorded goodbye sends the user to the welcome page.
        AppChannelManager.returnToWelcomePageIfNecessary();
    }
}
