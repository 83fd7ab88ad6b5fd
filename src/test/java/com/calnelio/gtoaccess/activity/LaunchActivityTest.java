/*
 * Drives the launcher activity under Robolectric from two starting states. With no stored
 * credentials it must finish and start WelcomeActivity. With remembered credentials it must log in
 * and reach NavigationActivity showing "Home". The logout after each test matters because the
 * logged-in state lives in GtoApplication's statics and would otherwise carry into the next test.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnelio.gtoaccess.application.GtoApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.channel.ServiceRegistry;

/** The app's start at its launcher activity, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    @Test
    public void withoutStoredCredentialsItOpensTheWelcomePage() throws Exception {
        releaseNotesSeen();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Advancing the main looper two seconds runs tasks posted with delays up to that time, so
        // a delayed start of the next screen has happened before the finish is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(launch.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rememberedCredentialsLogInAndLandOnTheSites() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));

        assertTrue(GtoApplication.isLoggedIn());
        waitFor(() -> shows(main.getWindow().getDecorView(), "Home"));
    }
}
