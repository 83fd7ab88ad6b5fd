/*
 * Robolectric tests of the profile screen, opened from the main menu as the logged-in owner.
 * myProfile returns the starting intent rather than an activity, so a test can open it twice or
 * drive it through an ActivityController. The tests edit the name, change the e-mail through its
 * confirmation page, try password changes that fail and one that succeeds, check that a non-US
 * postcode is not checked as a zip code, and let answers arrive while the screen is stopped
 * (awayUntilAnswered). The 2000dp height lets the profile list lay out the rows that the tests
 * reach with getChildAt.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static com.calnelio.gtoaccess.activity.MemberJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.MainMenuFragment;
import com.calnelio.gtoaccess.manager.UserManager;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.channel.ServiceRegistry;
import config.AppConfig;

/** The user's profile, from the main menu against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProfileJobsTest {

    /**
     * Runs after each test so that the next test's login starts without a session.
     */
    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    /** Logs the owner in from the app's start and opens "My profile" from the main menu. */
    static Intent myProfile() throws Exception {
        // Logs the owner in and selects "My profile"; the intent the main screen starts is
        // returned unopened.
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        main.onMainMenuFragmentInteraction(MainMenuFragment.ITEM_MY_PROFILE);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * row finds the list row showing the label; its position is worked out from the view, so the
     * click reaches the same handler a tap would.
     */
    static void tapRow(MyProfileActivity screen, String label) throws InterruptedException {
        ListView list = screen.findViewById(R.id.lv_my_profile);
        View r = row(list, label);
        list.performItemClick(r, list.getPositionForView(r), 0);
    }

    /**
     * Sets the field's text directly.
     */
    static void type(MyProfileActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The user leaves the app before the answer arrives, and comes back once it has. */
    static void awayUntilAnswered(ActivityController<MyProfileActivity> controller) throws InterruptedException {
        // Pause and stop leave the screen in the background while settle lets the pending answer
        // come in; restart and resume then bring it back, so its handling on return is what the
        // tests check.
        controller.pause().stop();
        settle();
        controller.restart().resume();
    }

    @Test
    public void profileIsShownItsEditsSentAndANewEmailConfirmed() throws Exception {
        Intent intent = myProfile();
        MyProfileActivity screen = open(MyProfileActivity.class, intent);
        waitFor(() -> shows(screen.findViewById(R.id.lbl_my_name), "Olivia Owner"));
        // The first-name row is the one showing "Olivia"; IME_ACTION_DONE on it submits the edit,
        // and the header then shows "Liv Owner".
        EditText first = row(screen.findViewById(R.id.lv_my_profile), "Olivia").findViewById(R.id.txt_name);
        first.setText("Liv");
        first.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> shows(screen.findViewById(R.id.lbl_my_name), "Liv Owner"));

        // Shown again from the backend's copy alone.
        UserManager.getInstance().setUserProfile(null);
        MyProfileActivity again = open(MyProfileActivity.class, intent);
        waitFor(() -> shows(again.findViewById(R.id.lbl_my_name), "Liv Owner"));

        // Opens the e-mail form and waits until it has been swapped in.
        tapRow(again, again.getString(R.string.change_email));
        waitFor(() -> again.findViewById(R.id.btn_change_email) != null);
        type(again, R.id.txt_email, "olivia@example.org");
        again.findViewById(R.id.btn_change_email).performClick();
        // The confirmation page is recognised by its done button.
        waitFor(() -> again.findViewById(R.id.btn_done) != null);
        // The confirmation texts name the current address (OWNER) and the new one.
        assertEquals(again.getString(R.string.message_confirm_email, OWNER), ((TextView) again.findViewById(R.id.lbl_description)).getText().toString());
        assertEquals(again.getString(R.string.message_confirm_email2, "olivia@example.org"),
                ((TextView) again.findViewById(R.id.lbl_confirm_email_2)).getText().toString());
        again.findViewById(R.id.btn_done).performClick();
        // Done returns to the profile list, which now shows account_with_email with the new
        // address.
        waitFor(() -> again.findViewById(R.id.lv_my_profile) != null
                && shows(again.findViewById(R.id.lv_my_profile), again.getString(R.string.account_with_email, "olivia@example.org")));
    }

    @Test
    public void passwordChangeRefusesAWrongOldOrWeakNewPasswordAndSavesTheNewOne() throws Exception {
        MyProfileActivity screen = open(MyProfileActivity.class, myProfile());
        tapRow(screen, screen.getString(R.string.change_password));
        waitFor(() -> screen.findViewById(R.id.button_change_password) != null);

        // The forgot-password label opens AppConfig's forgot-password URL with ACTION_VIEW.
        screen.findViewById(R.id.lbl_forgot_password).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.getInstance().forgotPasswordUrl, browser.getDataString());

        // Each try holds the old password, the new one, and the name of the error string expected:
        // a wrong old password gives change_password_failure, and the right one with "pass123"
        // gives change_password_failure2.
        String[][] tries = {{"not-my-pass1", "new-pass12", "change_password_failure"}, {OWNER_PASSWORD, "pass123", "change_password_failure2"}};
        for (String[] t : tries) {
            type(screen, R.id.txt_old_password, t[0]);
            type(screen, R.id.txt_new_password, t[1]);
            type(screen, R.id.txt_confirm_password, t[1]);
            screen.findViewById(R.id.button_change_password).performClick();
            // The expected message is looked up by resource name at run time, so the table can
            // hold names rather than ids.
            String message = screen.getString(screen.getResources().getIdentifier(t[2], "string", screen.getPackageName()));
            waitFor(() -> shows(screen.findViewById(R.id.ll_error), message));
        }

        // The old-password field still holds OWNER_PASSWORD from the last try, so only the new
        // password is typed again.
        type(screen, R.id.txt_new_password, "new-pass12");
        type(screen, R.id.txt_confirm_password, "new-pass12");
        screen.findViewById(R.id.button_change_password).performClick();
        waitFor(() -> screen.getString(R.string.change_password_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> screen.findViewById(R.id.lv_my_profile) != null);
        // After success the app's logged-in password is the new one, and the screen returns to the
        // list without finishing.
        assertEquals("new-pass12", GtoApplication.getLoggedInPassword());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPostalCodeOutsideTheUnitedStatesIsNotCheckedAsAZipCode() throws Exception {
        MyProfileActivity screen = open(MyProfileActivity.class, myProfile());
        waitFor(() -> shows(screen.findViewById(R.id.lbl_my_name), "Olivia Owner"));
        // Row 4 is the country, row 8 the zip or postal code.
        ListView list = screen.findViewById(R.id.lv_my_profile);
        Spinner country = list.getChildAt(4).findViewById(R.id.sp_spinner);
        // setSelection with false selects "United Kingdom" by its index in arr_countries without
        // animating.
        country.setSelection(Arrays.asList(screen.getResources().getStringArray(R.array.arr_countries)).indexOf("United Kingdom"), false);
        // The wait ends once the selection has reached the stored profile.
        waitFor(() -> "United Kingdom".equals(UserManager.getInstance().getUserProfile().getCountry()));
        settle();

        EditText zip = list.getChildAt(8).findViewById(R.id.txt_name);
        zip.setText("SW1A 1AA");
        // With a UK country, "SW1A 1AA" is accepted without an error on the field.
        assertNull(zip.getError());
    }

    @Test
    public void aPasswordChangeAnsweredWhileTheAppIsLeftIsSavedAndShownOnReturn() throws Exception {
        // Built with a controller so the test can pause, stop, restart and resume the screen;
        // setup brings it to resumed.
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class, myProfile()).setup();
        MyProfileActivity screen = controller.get();
        tapRow(screen, screen.getString(R.string.change_password));
        waitFor(() -> screen.findViewById(R.id.button_change_password) != null);
        type(screen, R.id.txt_old_password, OWNER_PASSWORD);
        type(screen, R.id.txt_new_password, "new-pass12");
        type(screen, R.id.txt_confirm_password, "new-pass12");
        screen.findViewById(R.id.button_change_password).performClick();
        awayUntilAnswered(controller);
        // The new password is saved even though the answer came while the screen was stopped, and
        // the success toast appears on return.
        assertEquals("new-pass12", GtoApplication.getLoggedInPassword());
        waitFor(() -> screen.getString(R.string.change_password_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anEmailChangeAnsweredWhileTheAppIsLeftIsConfirmedOnReturn() throws Exception {
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class, myProfile()).setup();
        MyProfileActivity screen = controller.get();
        tapRow(screen, screen.getString(R.string.change_email));
        waitFor(() -> screen.findViewById(R.id.btn_change_email) != null);
        type(screen, R.id.txt_email, "olivia@example.org");
        screen.findViewById(R.id.btn_change_email).performClick();
        awayUntilAnswered(controller);
        // The confirmation page must be shown on return even though the answer arrived while the
        // screen was stopped.
        waitFor(() -> screen.findViewById(R.id.btn_done) != null);
    }
}
