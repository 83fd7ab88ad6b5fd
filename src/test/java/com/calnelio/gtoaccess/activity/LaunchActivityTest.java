package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelio.gtoaccess.application.GtoApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.channel.ServiceRegistry;

/** The app's start at its launcher activity, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /** The release notes of this version were seen at an earlier start. */
    @Before
    public void releaseNotesSeen() throws Exception {
        GtoApplication.getSharedPreferences().edit().putString("prefs_key_current_version",
                GtoApplication.getAppContext().getPackageManager().getPackageInfo(GtoApplication.getAppContext().getPackageName(), 0).versionName).commit();
    }

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void withoutStoredCredentialsItOpensTheWelcomePage() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(launch.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rememberedCredentialsLogInAndLandOnTheSites() throws Exception {
        GtoApplication.saveRememberMe(true);
        GtoApplication.saveEmailAndUserId("owner@example.com", "owner-pass1", "44D2844A-CBEB-4060-9564-D80F7CCE8CC7");

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(launch::isFinishing);

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GtoApplication.isLoggedIn());
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        waitFor(() -> shows(main.getWindow().getDecorView(), "Home"));
    }

    /** Whether a shown TextView under the view holds the text. */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
