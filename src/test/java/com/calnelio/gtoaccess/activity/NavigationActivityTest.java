/*
 * Checks NavigationActivity's own routing with the login flag set directly through
 * GtoApplication.setIsLoggedIn, without logging in through the backend. When not logged in it
 * finishes to WelcomeActivity. The logout item clears the flag and starts WelcomeActivity with
 * "ReturnToWelcome" set to "ClientLogout". Back during a group edit broadcasts a cancel instead of
 * leaving. The activities are only created, not started or resumed.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.MainMenuFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.gtoaccess.entrematic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    @Test
    public void withoutLoginItFinishesToTheWelcomePage() {
        GtoApplication.setIsLoggedIn(false);
        // Only create() runs, so the finish and the start of WelcomeActivity already happen during
        // onCreate.
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutReturnsToTheWelcomePage() {
        GtoApplication.setIsLoggedIn(true);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).create().get();

        activity.onMainMenuFragmentInteraction(MainMenuFragment.ITEM_LOGOUT);

        assertFalse(GtoApplication.isLoggedIn());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ClientLogout", started.getStringExtra("ReturnToWelcome"));
    }

    @Test
    public void backDuringGroupEditCancelsItInsteadOfLeaving() {
        GtoApplication.setIsLoggedIn(true);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).create().get();
        // A one-element array lets the anonymous receiver record a value; 0 means no
        // END_GROUP_EDIT broadcast arrived.
        final int[] button = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                button[0] = intent.getIntExtra(SiteViewFragment.EXTRA_BUTTON_PRESSED, 0);
            }
        }, new IntentFilter(SiteViewFragment.END_GROUP_EDIT));

        // Entering group edit must show the ll_group_edit bar, which Back is then expected to
        // hide.
        activity.onSiteViewFragmentInteraction(SiteViewFragment.BUTTON_GROUP_EDIT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_group_edit).getVisibility());
        activity.onBackPressed();
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the receiver
        // only runs after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SiteViewFragment.BUTTON_CANCEL, button[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_group_edit).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
