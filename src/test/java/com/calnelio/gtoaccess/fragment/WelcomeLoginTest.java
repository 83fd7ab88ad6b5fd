package com.calnelio.gtoaccess.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calnelio.gtoaccess.activity.FteActivity;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.util.AndroidChannelSocketFactory;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import app.channel.ServiceRegistry;
import config.AppConfig;
import stubs.backend.BackendServer;

/**
 * The login form of WelcomeActivity against the stand-in backend (stubs/backend/data.txt) on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLoginTest {

    private BackendServer server;
    private WelcomeActivity activity;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(new File("stubs/backend/data.txt"));
        System.setProperty(AppConfig.BACKEND_URL_PROPERTY, "wss://localhost:" + server.start(0) + "/Connection");
        AppConfig.setActiveConfig(AppConfig.getActiveConfig().name);
        ServiceRegistry.setSocketFactory(new AndroidChannelSocketFactory(RuntimeEnvironment.getApplication()));
        ServiceRegistry.getCmpHandler().setBackendConnectionInfo(new URI(AppConfig.getActiveConfig().url));
        // A push token this device already holds, so the login registers it without asking Firebase.
        GtoApplication.getSharedPreferences().edit().putString(GtoApplication.PREFS_PUSH_TOKEN, "push-token-1").commit();
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @After
    public void stopBackend() throws Exception {
        ServiceRegistry.getCmpHandler().logoutUser();
        server.stop();
    }

    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.txt_name)).setText(email);
        ((EditText) activity.findViewById(R.id.txt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void welcomedLoginIsStoredAndLeavesForTheFirstTimeScreen() throws Exception {
        logIn("owner@example.com", "owner-pass1");
        waitFor(() -> activity.isFinishing());

        assertEquals("44D2844A-CBEB-4060-9564-D80F7CCE8CC7", GtoApplication.getLoggedInUserId());
        assertEquals("owner@example.com", GtoApplication.getLastUsedEmails().get(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FteActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logIn("owner@example.com", "not-the-password");
        String refused = activity.getString(R.string.invalid_login);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyPasswordOrEmailIsRefusedByTheForm() {
        logIn("owner@example.com", "");

        assertEquals(activity.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        WelcomeFragment form = (WelcomeFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_welcome_fragment");
        assertFalse(form.isProgressBarVisible());

        ShadowToast.reset();
        logIn("", "owner-pass1");
        assertEquals(activity.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isProgressBarVisible());
    }
}
