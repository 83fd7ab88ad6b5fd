/*
 * Robolectric tests of the sign-up fragment against a backend server that starts on a free local
 * port and reads its accounts from a data file. Before each test, the active config and the
 * connection manager are pointed at that server, the fragment is hosted in a minimal activity that
 * records what the fragment hands on, and the name fields are filled. Each test then types
 * passwords and clicks next, or checks whether the button is enabled. Asynchronous results are
 * awaited by alternately sleeping and draining the main looper, where the fragment's callbacks
 * arrive.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calnelio.gtoaccess.util.AndroidChannelSocketFactory;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import app.channel.ServiceRegistry;
import config.AppConfig;
import stubs.backend.BackendServer;

/**
 * The sign-up form against the stand-in backend (stubs/backend/data.txt) on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountFragmentTest {

    /**
     * Records the fragment's callback as one string of action, user name and password, so a single
     * equality check covers all three.
     */
    public static class Host extends FragmentActivity implements CreateAccountFragment.CreateAccountFragmentListener {
        String handedOn;

        @Override
        public void onCreateAccountFragmentInteraction(int action, String userName, String password) {
            handedOn = action + " " + userName + " " + password;
        }
    }

    private BackendServer server;
    private Host host;

    @Before
    public void showForm() throws Exception {
        server = new BackendServer(new File("stubs/backend/data.txt"));
        // start(0) lets the server pick a free port and returns it; the property overrides the
        // backend URL.
        System.setProperty(AppConfig.BACKEND_URL_PROPERTY, "wss://localhost:" + server.start(0) + "/Connection");
        // Re-selecting the current config is what copies the overriding URL into it.
        AppConfig.setActiveConfig(AppConfig.getActiveConfig().name);
        ServiceRegistry.setSocketFactory(new AndroidChannelSocketFactory(RuntimeEnvironment.getApplication()));
        // The connection manager takes its URL from the active config, now overridden.
        ServiceRegistry.getCmpHandler().setBackendConnectionInfo(new URI(AppConfig.getActiveConfig().url));

        host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CreateAccountFragment.newInstance("new@example.com")).commitNow();
        ((EditText) host.findViewById(R.id.txt_first_name)).setText("Nina");
        ((EditText) host.findViewById(R.id.txt_last_name)).setText("New");
    }

    @After
    public void stopBackend() throws Exception {
        // Logs out before the server stops, so no session from this test carries over to the next.
        ServiceRegistry.getCmpHandler().logoutUser();
        server.stop();
    }

    private void passwords(String password, String confirmation) {
        ((EditText) host.findViewById(R.id.txt_password)).setText(password);
        ((EditText) host.findViewById(R.id.txt_confirm_password)).setText(confirmation);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds; each round runs the work queued on the
        // main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void createdAccountIsHandedOnWithItsCredentials() throws Exception {
        passwords("new-pass1", "new-pass1");
        host.findViewById(R.id.btn_next).performClick();

        waitFor(() -> host.handedOn != null);
        // Action 1, with the email given to newInstance as the user name and the typed password.
        assertEquals("1 new@example.com new-pass1", host.handedOn);
    }

    @Test
    public void emailAlreadyInUseShowsTheFailure() throws Exception {
        ((EditText) host.findViewById(R.id.txt_email)).setText("owner@example.com");
        passwords("other-pass1", "other-pass1");
        host.findViewById(R.id.btn_next).performClick();

        TextView error = (TextView) host.findViewById(R.id.lbl_error);
        waitFor(() -> host.getString(R.string.create_account_failure).equals(error.getText().toString()));
        // The host was never called, so nothing was handed on.
        assertEquals(null, host.handedOn);
    }

    @Test
    public void createWaitsForAValidConfirmedPassword() {
        passwords("secret", "secret");
        // Enablement is checked right after setText, with no waiting; a password without a digit
        // keeps the button disabled.
        assertFalse("no digit", host.findViewById(R.id.btn_next).isEnabled());

        passwords("secret1", "secret2");
        assertFalse("not confirmed", host.findViewById(R.id.btn_next).isEnabled());

        passwords("secret1", "secret1");
        assertTrue(host.findViewById(R.id.btn_next).isEnabled());
    }
}
