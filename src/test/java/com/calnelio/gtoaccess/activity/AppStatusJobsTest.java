/*
 * Checks the app-status dialog of WelcomeActivity against an AppStatusServer started by the test
 * application. It covers the update offer, which is dismissed and then repeated as a banner on
 * SettingsActivity, and the expired-version dialog, whose OK opens the store page. The status
 * server speaks HTTPS, so each test first adds the app's CA to the default socket factory of
 * HttpsURLConnection and puts the previous factory back afterwards. The banner flags and the
 * dialog are statics of GtoApplication and are reset after each test. The status URL property and
 * the last server are cleared once the class ends.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calnelio.gtoaccess.application.CustomExpiryDialogClass;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.application.GtoTestApplication;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import config.AppConfig;
import stubs.appstatus.AppStatusServer;

/** The app-status (update/expiry) check of WelcomeActivity against the stand-in status service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStatusJobsTest.StatusTestApplication.class)
public class AppStatusJobsTest {

    /** The app of these tests: a fresh stand-in status service is set as the app-status URL before it starts. */
    public static class StatusTestApplication extends GtoTestApplication {
        /**
         * Static so that each newly created application can stop the previous server. Robolectric
         * creates the application again for each test.
         */
        static AppStatusServer service;

        @Override
        public void onCreate() {
            try {
                if (service != null) service.stop();
                // A new server reads its status from status.txt, so a set() made by one test does
                // not carry into the next.
                service = new AppStatusServer(new File("stubs/appstatus/status.txt"));
                // Set before super.onCreate, so the app started there already sees this localhost
                // URL. The port is the one start(0) picked.
                System.setProperty(AppConfig.APP_STATUS_URL_PROPERTY, "https://localhost:" + service.start(0) + "/status/app_status_service?req=entrematic");
            } catch (Exception e) {
                // Wrapping the checked exception makes a failed start fail application creation,
                // and with it the test.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /**
     * The default factory from before trustTheStandIn, kept so restore() can put it back.
     */
    private SSLSocketFactory platformTrust;

    /**
     * The stand-in's certificate is signed by the app's CA (res/raw/gto_cacert.pem), which is added
     * to the trust of HttpsURLConnection, as on a device whose trust store holds that CA.
     */
    @Before
    public void trustTheStandIn() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, so it holds only the CA added below.
        trust.load(null, null);
        try (InputStream ca = new FileInputStream("src/main/res/raw/gto_cacert.pem")) {
            trust.setCertificateEntry("gto", CertificateFactory.getInstance("X.509").generateCertificate(ca));
        }
        // Trust managers built from this store accept chains ending at that CA, and not at the
        // platform's roots.
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trustManagers.getTrustManagers(), null);
        // Saved before the replacement; restore() puts it back after each test.
        platformTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The banner state lives in statics, which a new process would not have. */
    @After
    public void restore() {
        // Puts the saved factory back so a later test does not inherit the CA-only trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(platformTrust);
        GtoApplication.APP_STATUS_PREF = 1;
        GtoApplication.IS_BANNER_SHOWN = false;
        GtoApplication.cDialog = null;
    }

    @AfterClass
    public static void stopStatusService() {
        // Runs once after all tests of the class; service holds the server of the last application
        // created.
        System.clearProperty(AppConfig.APP_STATUS_URL_PROPERTY);
        StatusTestApplication.service.stop();
    }

    /**
     * Starting WelcomeActivity sets off the status check. The dialog appears later, so this waits
     * until the latest dialog is a CustomExpiryDialogClass2 and returns it.
     */
    private static Dialog statusDialog() throws InterruptedException {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WelcomeActivity.CustomExpiryDialogClass2);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of a TextView inside the dialog by its id.
     */
    private static String text(Dialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    @Test
    public void updateOfferIsADismissableDialogThatTheOtherScreensRepeat() throws Exception {
        Dialog dialog = statusDialog();
        // The status message must appear with the app_name string from the app's resources in it.
        String message = "A new version of " + dialog.getContext().getString(R.string.app_name) + " is available.\nUpdate now to keep opening your gates.";
        assertEquals(message, text(dialog, R.id.versionupgrade_link));
        assertEquals("Dismiss", text(dialog, R.id.btn_dismiss));
        dialog.findViewById(R.id.btn_dismiss).performClick();
        // Dismiss only closes the dialog.
        assertFalse(dialog.isShowing());

        // A site page sets IS_BANNER_SHOWN when the user operates all devices.
        GtoApplication.IS_BANNER_SHOWN = true;
        // A later screen with the banner flag set must show the same message in a
        // CustomExpiryDialogClass; idle() runs the posted work that shows it.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner instanceof CustomExpiryDialogClass && banner.isShowing());
        assertEquals(message, text(banner, R.id.versionupgrade_link));
    }

    @Test
    public void expiredVersionGetsTheQuitDialog() throws Exception {
        // Changed before statusDialog starts WelcomeActivity, so the first status response already
        // carries code 3 and this message.
        StatusTestApplication.service.set("entrematic", 3, "This version of [App Name] has expired.");
        Dialog dialog = statusDialog();
        assertEquals("Quit", text(dialog, R.id.btn_dismiss));
        assertEquals("OK", text(dialog, R.id.btn_ok));

        // Quit ends the process (killProcess, System.exit), which would end the tests too: OK is pressed.
        dialog.findViewById(R.id.btn_ok).performClick();
        // The intent started by OK wraps the store link as EXTRA_INTENT, as Intent.createChooser
        // does. It is read from the shadow of the activity reached through the dialog.
        Intent store = shadowOf(((WelcomeActivity.CustomExpiryDialogClass2) dialog).c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.niceforyou.nicego", store.getDataString());
    }
}
