/*
 * Exercises WelcomeActivity's login and sign-up forms through its real views. Text is set into
 * EditTexts by resource id, buttons are clicked and the main looper idled, and results are read
 * from fragments found by tag, dialogs, started intents and GtoApplication's shared preferences.
 * Two tests hold the monitor of GtoTestApplication.backend so the UI can be checked while a
 * request is still unanswered, or while the activity is stopped. Each test ends with a logout so
 * the next one starts logged out.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.application.GtoTestApplication;
import com.calnelio.gtoaccess.fragment.WelcomeFragment;
import com.calnelio.gtoaccess.view.DropdownListView;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.channel.ServiceRegistry;

/** The login and sign-up forms of WelcomeActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    private static WelcomeActivity welcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private static void type(WelcomeActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Idling after the click runs the fragment transactions and posted work the click starts
     * before the caller looks for them. Replies from the backend may arrive later, which is why
     * callers still use waitFor.
     */
    private static void click(WelcomeActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockedAccountShowsTheLockedDialog() throws Exception {
        WelcomeActivity activity = welcome();
        type(activity, R.id.txt_name, "locked@example.com");
        type(activity, R.id.txt_password, "locked-pass1");
        click(activity, R.id.btn_login);

        FragmentManager fragments = activity.getSupportFragmentManager();
        // The locked dialog only appears once the backend has replied, so the tag is polled rather
        // than checked once after the click.
        waitFor(() -> fragments.findFragmentByTag("tag_login_dialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("tag_login_dialog")).getDialog();
        // android.R.id.message is the standard AlertDialog message view; its text must equal the
        // locked_account_alert string.
        assertEquals(activity.getString(R.string.locked_account_alert), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A locked account goes no further, so the welcome screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void slowWelcomeIsCompletedByTheTardyDialog() throws Exception {
        WelcomeActivity activity = welcome();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The stand-in answers nothing while the test holds it.
        synchronized (GtoTestApplication.backend) {
            type(activity, R.id.txt_name, OWNER);
            type(activity, R.id.txt_password, OWNER_PASSWORD);
            click(activity, R.id.btn_login);
            // Fifteen seconds of looper time pass while the backend cannot reply. By then the
            // tardy-login dialog must be shown and the welcome fragment's progress bar hidden.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

            assertNotNull(fragments.findFragmentByTag("tag_tardy_login_dialog"));
            assertFalse(((WelcomeFragment) fragments.findFragmentByTag("tag_welcome_fragment")).isProgressBarVisible());
        }
        // Leaving the synchronized block lets the held reply through; the login then completes and
        // the activity finishes.
        waitFor(activity::isFinishing);

        assertEquals(OWNER_ID, GtoApplication.getLoggedInUserId());
        // With no saveFteCreateSite(false) call, as the next test makes, this login lands on
        // FteActivity rather than NavigationActivity.
        assertEquals(FteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastUsedEmailsAreOfferedAndRememberMeIsKept() throws Exception {
        // Two saved logins with the owner's saved last, so the owner's email is prefilled and the
        // member's is expected in second place of the dropdown.
        GtoApplication.saveEmailAndUserId(MEMBER, MEMBER_PASSWORD, "B4157692-A629-4939-833F-A1BDCC9BDF83");
        GtoApplication.saveEmailAndUserId(OWNER, OWNER_PASSWORD, OWNER_ID);
        // Without this call the login would go to FteActivity, as in the tardy test, instead of
        // NavigationActivity.
        GtoApplication.saveFteCreateSite(false);
        WelcomeActivity activity = welcome();
        DropdownListView emails = (DropdownListView) activity.findViewById(R.id.dlv_email);
        assertEquals(OWNER, emails.getText().toString());

        emails.showDropdownList(0);
        // The dropdown is a PopupWindow; Robolectric's getLatestPopupWindow gives its content
        // view, where lbl_second holds the second saved email.
        TextView second = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lbl_second);
        assertEquals(MEMBER, second.getText().toString());
        second.performClick();
        type(activity, R.id.txt_password, MEMBER_PASSWORD);
        ((CheckBox) activity.findViewById(R.id.cb_remember_me)).setChecked(false);
        click(activity, R.id.btn_login);
        waitFor(activity::isFinishing);

        assertEquals(NavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(GtoApplication.getSharedPreferences().getBoolean("prefs_key_remember_me", true));
        assertNotEquals(MEMBER_PASSWORD, GtoApplication.getSharedPreferences().getString(GtoApplication.PREFS_KEY_LOGGED_IN_PASSWORD, null));
        // A fresh WelcomeActivity reads the saved preferences back: the checkbox stays unchecked
        // and the last used email, the member's, is prefilled.
        activity = welcome();
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_remember_me)).isChecked());
        assertEquals(MEMBER, ((DropdownListView) activity.findViewById(R.id.dlv_email)).getText().toString());
    }

    /** Opens sign-up, accepts the terms and fills the account form; the last name is "New". */
    private static void fillSignUp(WelcomeActivity activity, String email, String firstName, String password) throws Exception {
        click(activity, R.id.btn_sign_up);
        // The email is typed before btn_accept and the other fields after it, so each field is
        // filled while its screen is showing.
        type(activity, R.id.txt_email, email);
        click(activity, R.id.btn_accept);
        type(activity, R.id.txt_first_name, firstName);
        type(activity, R.id.txt_last_name, "New");
        type(activity, R.id.txt_password, password);
        type(activity, R.id.txt_confirm_password, password);
    }

    @Test
    public void signUpAcceptsTheTermsCreatesTheAccountAndFillsTheLogin() throws Exception {
        WelcomeActivity activity = welcome();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Sign-up first shows the terms fragment; Back must return to a visible welcome fragment
        // without starting sign-up.
        click(activity, R.id.btn_sign_up);
        assertNotNull(fragments.findFragmentByTag("tag_terms_conditions"));
        click(activity, R.id.btn_back);
        assertTrue(fragments.findFragmentByTag("tag_welcome_fragment").isVisible());

        fillSignUp(activity, "nina@example.com", "Nina", "nina-pass1");
        click(activity, R.id.btn_next);
        waitFor(() -> fragments.findFragmentByTag("tag_confirm_email") != null);
        // btn_done starts a new WelcomeActivity. Opening it with that intent checks that the new
        // account's email and password arrive prefilled and can log in.
        click(activity, R.id.btn_done);

        Intent login = shadowOf(activity).getNextStartedActivity();
        WelcomeActivity again = open(WelcomeActivity.class, login);
        assertEquals("nina@example.com", ((DropdownListView) again.findViewById(R.id.dlv_email)).getText().toString());
        assertEquals("nina-pass1", ((EditText) again.findViewById(R.id.txt_password)).getText().toString());
        click(again, R.id.btn_login);
        waitFor(again::isFinishing);
        assertTrue(GtoApplication.isLoggedIn());
    }

    @Test
    public void accountCreatedWhileTheAppIsAwayGoesOnToConfirmOnReturn() throws Exception {
        // The controller is kept so the activity's lifecycle can be driven step by step below.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        fillSignUp(activity, "nora@example.com", "Nora", "nora-pass1");
        // The stand-in answers only once the user has switched away.
        synchronized (GtoTestApplication.backend) {
            click(activity, R.id.btn_next);
            // The request goes out while the activity is resumed, but its reply can only come
            // after pause() and stop() have run.
            controller.pause().stop();
        }
        settle();
        // After the activity is restarted and resumed, the confirm-email fragment must appear, so
        // a reply that came while stopped still leads on to confirmation.
        controller.restart().resume();

        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_confirm_email") != null);
    }
}
