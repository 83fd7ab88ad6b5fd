/*
 * Drives the login form of WelcomeActivity. A good login finishes the activity, stores the user id
 * and email in GtoApplication and starts FteActivity. A wrong password ends in the invalid-login
 * toast. An empty field gets the same toast straight from the form, with no progress bar left
 * showing. Each test builds a fresh activity after marking release notes seen, and logs out
 * afterwards.
 */
package com.calnelio.gtoaccess.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calnelio.gtoaccess.Screens;
import com.calnelio.gtoaccess.activity.FteActivity;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import app.channel.ServiceRegistry;

/**
 * The login form of WelcomeActivity against the stand-in backend (stubs/backend/data.txt) on
 * loopback, which the app reaches through its own start.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLoginTest {

    private WelcomeActivity activity;

    @Before
    public void openWelcomePage() throws Exception {
        // Marked before the activity is built, so release notes do not come up ahead of the login
        // form.
        Screens.releaseNotesSeen();
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    /**
     * Fills name and password and taps login without waiting; callers wait for or assert the
     * outcome.
     */
    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.txt_name)).setText(email);
        ((EditText) activity.findViewById(R.id.txt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void welcomedLoginIsStoredAndLeavesForTheFirstTimeScreen() throws Exception {
        logIn("owner@example.com", "owner-pass1");
        // Finishing the welcome activity is the sign that the login went through.
        Screens.waitFor(() -> activity.isFinishing());

        assertEquals("44D2844A-CBEB-4060-9564-D80F7CCE8CC7", GtoApplication.getLoggedInUserId());
        assertEquals("owner@example.com", GtoApplication.getLastUsedEmails().get(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FteActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logIn("owner@example.com", "not-the-password");
        String refused = activity.getString(R.string.invalid_login);
        // Waited for, since the refusal only comes after the backend answers.
        Screens.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyPasswordOrEmailIsRefusedByTheForm() {
        logIn("owner@example.com", "");

        // No wait here: the toast is already shown when the click returns, with no backend round
        // trip.
        assertEquals(activity.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        WelcomeFragment form = (WelcomeFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_welcome_fragment");
        assertFalse(form.isProgressBarVisible());

        // Reset so the next assert can only match a toast from the second attempt.
        ShadowToast.reset();
        logIn("", "owner-pass1");
        assertEquals(activity.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isProgressBarVisible());
    }
}
