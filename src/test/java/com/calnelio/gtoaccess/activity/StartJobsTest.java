/*
 * Robolectric tests of app start-up and the screens around it. Each test seeds GtoApplication's
 * saved state (release notes seen, remembered credentials, backend address), drives LaunchActivity
 * or another screen through its lifecycle, and then checks the next started intent, the saved
 * preferences or the shown text. The handler reached through ServiceRegistry and the
 * AppChannelManager singleton live on across tests in one process. For that reason launch() closes
 * the screens it opens, the @After method logs out after each test, and
 * goodbyeReturnsToTheWelcomePageWithItsReason prunes listeners that earlier tests left behind.
 * Timed steps advance the paused main looper with idleFor instead of sleeping.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.application.GtoTestApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import app.channel.ProtocolLog;
import app.channel.ServiceRegistry;
import config.AppConfig;
import stubs.backend.BackendServer;

/** The start of the app, the return to the welcome page, release notes, first-time screen, settings and developer options. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Site and device ids passed to FavoriteUtil in firstFavouriteDeviceIsTheLandingPage and
     * expected back in the landing intent's extras.
     */
    private static final String SITE_ID = "5362D0C6-E1BC-4AD1-BB91-22E691325760", GARAGE_ID = "E4182AA7-5F15-4931-A8E8-6A93421877C9";

    /**
     * The handler from ServiceRegistry is static, so it outlives the per-test application; logging
     * out here keeps one test's session from reaching the next.
     */
    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    /** Runs LaunchActivity until it leaves, closes it as the system does, and returns where it went. */
    private static Intent launch() throws InterruptedException {
        // setup() runs create, start and resume; the one-second idle lets delayed main-looper work
        // posted during start-up run before the wait for the activity to finish.
        ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(c.get()::isFinishing);
        // Closing the finished activity takes its listeners out of the process-wide managers;
        // without this they would linger into later tests, as dropListenersOfEarlierTests
        // describes for screens left open.
        c.pause().stop().destroy();
        // getNextStartedActivity consumes the intent recorded on this LaunchActivity's shadow, so
        // each call returns the start made by its own launch.
        return shadowOf(c.get()).getNextStartedActivity();
    }

    private static void remember(String email, String password, String userId) {
        // With remember-me set and credentials stored, LaunchActivity tries a login with them
        // instead of stopping at the welcome page.
        GtoApplication.saveRememberMe(true);
        GtoApplication.saveEmailAndUserId(email, password, userId);
    }

    /** Points the app at a server on this machine other than the stand-in backend. */
    private static void backendAt(ServerSocket server) {
        // getLocalPort gives the port the system picked for port 0, so several such servers can
        // run without clashing; the address keeps the wss scheme and /Connection path of the
        // backend URL the test application sets.
        GtoApplication.setBackendConnectionInfoAndDeviceId("wss://localhost:" + server.getLocalPort() + "/Connection");
    }

    @Test
    public void refusedRememberedLoginLogsOutToTheWelcomePage() throws Exception {
        // A wrong password is refused by the backend; the launch must end on the welcome page,
        // logged out, with the stored email and password wiped.
        releaseNotesSeen();
        remember(OWNER, "an-old-password1", OWNER_ID);

        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
        assertFalse(GtoApplication.isLoggedIn());
        assertNull(GtoApplication.getLoggedInEmail());
        assertNull(GtoApplication.getSharedPreferences().getString(GtoApplication.PREFS_KEY_LOGGED_IN_PASSWORD, null));
    }

    @Test
    public void unansweredLoginIsRetriedThenTheWelcomePageOpens() throws Exception {
        releaseNotesSeen();
        remember(OWNER, OWNER_PASSWORD, OWNER_ID);
        // Port 0 picks a free port; the server never calls accept, so the app's connection waits
        // in the backlog of 50 and no reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            backendAt(silent);
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

            // Advancing the main looper 45 seconds runs the retries posted in that time; the
            // activity must still be trying then, and by 105 seconds in all it must have given up
            // and opened the welcome page.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15 + 30));
            assertFalse(launch.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertTrue(launch.isFinishing());
            assertEquals(WelcomeActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loginLeftDuringItsRetriesGetsThemAllAgainOnReturn() throws Exception {
        releaseNotesSeen();
        remember(OWNER, OWNER_PASSWORD, OWNER_ID);
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            backendAt(silent);
            ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class).setup();
            // The stop and return come 45 seconds in; after the return a further 45 seconds pass,
            // the same point at which the launch in the test above is still retrying, and the
            // activity must still not be finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15 + 30));
            // pause, stop, restart and resume on the same instance match the app being sent to the
            // background and brought back.
            c.pause().stop().restart().resume();

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15 + 30));
            assertFalse(c.get().isFinishing());
        }
    }

    @Test
    public void unreachableBackendShowsItsError() throws Exception {
        releaseNotesSeen();
        remember(OWNER, OWNER_PASSWORD, OWNER_ID);
        try (ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The thread accepts each connection and closes it at once, so the app reaches the
            // port but loses its connection; accept throws once try-with-resources closes the
            // socket, which ends the loop and the thread.
            new Thread(() -> {
                try {
                    while (true) refusing.accept().close();
                } catch (IOException e) {
                    // closed
                }
            }).start();
            backendAt(refusing);
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

            String error = launch.getString(R.string.connection_timeout);
            // The error text appears only after the connection attempt fails, so the test waits
            // for it instead of checking once; the warning icon must also be visible and the
            // activity must stay open.
            waitFor(() -> error.contentEquals(((TextView) launch.findViewById(R.id.tv_error)).getText()));
            assertEquals(View.VISIBLE, launch.findViewById(R.id.iv_warning).getVisibility());
            assertFalse(launch.isFinishing());
        }
    }

    @Test
    public void changedVersionShowsTheReleaseNotesFirst() throws Exception {
        GtoApplication.setIsLoggedIn(false);  // as in a new process: an earlier test's login is in the static
        // On a first start the launch opens the release notes, and dismissing them while logged
        // out leads to the welcome page.
        ReleaseNotesActivity notes = open(ReleaseNotesActivity.class, launch());
        notes.findViewById(R.id.notes_ok_button).performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());

        // Storing a different version under the key makes the next launch see a changed version
        // again, so the notes show once more; this time credentials are remembered and OK leads on
        // to NavigationActivity.
        GtoApplication.getSharedPreferences().edit().putString("prefs_key_current_version", "0.9.9").commit();
        remember(OWNER, OWNER_PASSWORD, OWNER_ID);
        notes = open(ReleaseNotesActivity.class, launch());
        notes.findViewById(R.id.notes_ok_button).performClick();
        assertEquals(NavigationActivity.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstFavouriteDeviceIsTheLandingPage() throws Exception {
        releaseNotesSeen();
        remember(OWNER, OWNER_PASSWORD, OWNER_ID);
        // With no favourite set the launch opens NavigationActivity; the test waits until the text
        // "Home", the name later passed with the favourite, is shown.
        NavigationActivity main = open(NavigationActivity.class, launch());
        waitFor(() -> shows(main.getWindow().getDecorView(), "Home"));
        FavoriteUtil.setFavoriteDevice(null, null, SITE_ID, "Home", GARAGE_ID);

        // The second launch goes straight to DeviceViewActivity, with the favourite's site and
        // device ids and the landing_page flag set.
        Intent landing = launch();
        assertEquals(DeviceViewActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(SITE_ID, landing.getStringExtra("site_id"));
        assertEquals(GARAGE_ID, landing.getStringExtra("device_id"));
        assertTrue(landing.getBooleanExtra("landing_page", false));
    }

    /**
     * Activities of earlier tests were built but never paused, as the system would have done, so
     * their listeners linger in the AppChannelManager singleton; those that turned the default
     * goodbye handling off would hide it from this test.
     */
    private static void dropListenersOfEarlierTests() throws Exception {
        // Reads the private listeners map by reflection; removeIf on its values view deletes the
        // matching entries from the map itself, here those whose value is Boolean.FALSE.
        Field listeners = AppChannelManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Map<?, ?>) listeners.get(AppChannelManager.getInstance())).values().removeIf(Boolean.FALSE::equals);
    }

    @Test
    public void goodbyeReturnsToTheWelcomePageWithItsReason() throws Exception {
        dropListenersOfEarlierTests();
        releaseNotesSeen();
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.invalid_login);
        // Each pair is a goodbye reason and the toast expected on the welcome page: invalid_login
        // for three reasons, account_locked for AccountLockedOut, and none for ClientLogout, where
        // the latest toast must be null.
        String[][] reasons = {{"InvalidLogin", invalid}, {"LoginChanged", invalid}, {"PasswordChanged", invalid},
                {"ClientLogout", null}, {"AccountLockedOut", RuntimeEnvironment.getApplication().getString(R.string.account_locked)}};
        for (String[] reason : reasons) {
            remember(OWNER, OWNER_PASSWORD, OWNER_ID);
            // launch() returns the remembered login's next intent, and building NavigationActivity
            // from it gives a logged-in main screen for the goodbye to reach.
            ActivityController<NavigationActivity> main = Robolectric.buildActivity(NavigationActivity.class, launch()).setup();
            GtoTestApplication.backend.goodbye(OWNER, reason[0]);
            // peekNextStartedActivity leaves the intent in place, so the next line can take it
            // once it has arrived.
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The test waits until the handler has no user id, so the next pass's login starts
            // from a logged-out handler.
            waitFor(() -> ServiceRegistry.getCmpHandler().getUserId() == null);
            assertEquals(reason[0], back.getStringExtra(WelcomeActivity.RETURN_TO_WELCOME_REASON_EXTRA));

            // Clears toasts from earlier passes, so a null toast for ClientLogout means that none
            // was shown in this pass.
            ShadowToast.reset();
            ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, back).setup();
            // reason[0] serves as the failure message and names the goodbye that failed.
            assertEquals(reason[0], reason[1], ShadowToast.getTextOfLatestToast());
            // Both screens are closed so their listeners take no part in the next pass.
            main.pause().stop().destroy();
            welcome.pause().stop().destroy();
        }
    }

    @Test
    public void firstTimeScreenLeadsToTheSites() {
        // FteActivity is opened directly, as seen by a logged-in user; Done must open
        // NavigationActivity flagged navigation_from_fte, clear the create-site flag and finish.
        GtoApplication.setIsLoggedIn(true);
        FteActivity fte = Robolectric.buildActivity(FteActivity.class, new Intent(RuntimeEnvironment.getApplication(), FteActivity.class)).setup().get();
        fte.findViewById(R.id.btn_done).performClick();

        Intent next = shadowOf(fte).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("navigation_from_fte", false));
        assertFalse(GtoApplication.getFteCreateSite());
        assertTrue(fte.isFinishing());
    }

    @Test
    public void settingsSwitchesAreSavedAndReadBack() {
        // Turning both switches off and closing the screen saves them: the overlay switch writes
        // prefs_key_fte_create_site and prefs_key_fte_device, the add-device switch one key, and
        // with the overlay off leaving starts no screen.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((CompoundButton) settings.get().findViewById(R.id.cb_add_device)).setChecked(false);
        ((CompoundButton) settings.get().findViewById(R.id.cb_overlay)).setChecked(false);
        settings.pause().stop().destroy();
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        assertFalse(GtoApplication.getSharedPreferences().getBoolean("prefs_key_add_device_tutorial", true));
        assertFalse(GtoApplication.getSharedPreferences().getBoolean("prefs_key_fte_create_site", true));
        assertFalse(GtoApplication.getSharedPreferences().getBoolean("prefs_key_fte_device", true));

        // A new SettingsActivity must show both switches off, read back from the saved
        // preferences.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(((CompoundButton) settings.get().findViewById(R.id.cb_add_device)).isChecked());
        assertFalse(((CompoundButton) settings.get().findViewById(R.id.cb_overlay)).isChecked());

        // The first-time overlay switched on again shows on leaving, and returns here when done.
        ((CompoundButton) settings.get().findViewById(R.id.cb_overlay)).setChecked(true);
        settings.pause().stop().destroy();
        // Leaving with the overlay on starts FteActivity; its Done starts nothing and only
        // finishes, returning to the screen beneath.
        FteActivity fte = open(FteActivity.class, shadowOf(settings.get()).getNextStartedActivity());
        fte.findViewById(R.id.btn_done).performClick();
        assertNull(shadowOf(fte).getNextStartedActivity());
        assertTrue(fte.isFinishing());
    }

    @Test
    public void developerOptionsSwitchTheServerAndTheLog() throws Exception {
        // Credentials are remembered so that the restarted app can log in on the chosen server at
        // the end of the test.
        remember(OWNER, OWNER_PASSWORD, OWNER_ID);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.onWelcomeFragmentInteraction(2);
        DeveloperOptionsActivity options = open(DeveloperOptionsActivity.class, shadowOf(welcome).getNextStartedActivity());

        Spinner servers = (Spinner) options.findViewById(R.id.sp_servers);
        // The spinner holds one entry per AppConfig configuration, in the same order, starting
        // with the first one's name.
        assertEquals(AppConfig.getAll().length, servers.getCount());
        assertEquals(AppConfig.getAll()[0].name, servers.getItemAtPosition(0));

        // A single click turns message logging off, both in the saved setting and in ProtocolLog's
        // flag.
        options.findViewById(R.id.cb_log_messages).performClick();
        assertFalse(GtoApplication.getLogMessages());
        assertFalse(ProtocolLog.enabled);

        options.findViewById(R.id.btn_send_log).performClick();
        // The started intent wraps the mail in EXTRA_INTENT, as a chooser does; the inner send
        // must be addressed to the current configuration's support email.
        Intent mail = shadowOf(options).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(AppConfig.getCurrent().supportEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The chosen server (here the one the setting points at: a second stand-in backend) is
        // where the restarted app logs in.
        BackendServer other = new BackendServer(new File("stubs/backend/data.txt"));
        try {
            // start(0) returns the second server's port; once it is the backend URL and the test
            // application's backend is stopped, the new server is the only one a login can reach.
            System.setProperty(AppConfig.BACKEND_URL_PROPERTY, "wss://localhost:" + other.start(0) + "/Connection");
            GtoTestApplication.backend.stop();
            releaseNotesSeen();
            options.findViewById(R.id.btn_enable_backend).performClick();
            Intent restart = shadowOf(options).getNextStartedActivity();
            // The restart intent carries SERVER_CHANGED, and a LaunchActivity built from it must
            // log in and move on to NavigationActivity.
            assertTrue(restart.getBooleanExtra(DeveloperOptionsActivity.SERVER_CHANGED, false));

            ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, restart).setup();
            waitFor(launch.get()::isFinishing);
            assertEquals(NavigationActivity.class.getName(), shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName());
            assertTrue(GtoApplication.isLoggedIn());
            launch.pause().stop().destroy();
        } finally {
            // Stopped in finally so that a failed assertion does not leave the second server
            // running for later tests.
            other.stop();
        }
    }
}
