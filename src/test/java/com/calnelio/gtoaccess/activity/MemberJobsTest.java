/*
 * Drives the member and invitation screens reached from SiteMenuActivity for site "Home", with the
 * owner logged in anew in each test through siteMenu(). Helpers find list rows by their shown
 * text, tap them to get the intent the menu starts, and open that intent as the next screen. State
 * is read back from SiteManager through home(), and the tests treat a new configuration object,
 * rather than changed content, as the backend's answer. The h2000dp qualifier gives a tall screen,
 * so the rows the tests look for are laid out as ListView children.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.model.PendingInvitee;
import app.model.SiteConfiguration;
import app.model.SiteMember;
import app.model.SiteMember.AccessLevel;

/** Members, invitations and permissions, from the site menu against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MemberJobsTest {
    /**
     * Ids that assertions compare access levels and removals against; rows themselves are always
     * found by their shown names.
     */
    static final String SITE = "5362D0C6-E1BC-4AD1-BB91-22E691325760", MAX = "B4157692-A629-4939-833F-A1BDCC9BDF83",
            GDO = "E4182AA7-5F15-4931-A8E8-6A93421877C9", GATE = "A4878D46-574F-4F94-A4F9-05069C0A286D",
            LIGHT = "6E3724C8-6119-451F-B767-09472CCB21F4", PUMP = "92175F4C-86EA-473E-A34F-7B34C38CDBCF";

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    static Site site(String name) {
        // A linear search for the first site with that name. It returns null until the sites have
        // loaded, and the waitFor conditions rely on that.
        for (String id : SiteManager.getInstance().getSiteIds())
            if (name.equals(SiteManager.getInstance().getSite(id).getSiteName())) return SiteManager.getInstance().getSite(id);
        return null;
    }

    static SiteConfiguration home() {
        // Fetched fresh on each call and never cached, so comparing two results shows whether a
        // newer configuration has replaced the older one.
        return SiteManager.getInstance().getSite(SITE).getSiteConfiguration();
    }

    /** Logs the owner in from the app's start and opens the site menu of "Home" as its site page does. */
    static ActivityController<SiteMenuActivity> siteMenu() throws Exception {
        open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        // The menu is built only once SiteManager knows both site "Home" and its configuration.
        waitFor(() -> site("Home") != null && home() != null);
        return Robolectric.buildActivity(SiteMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SiteMenuActivity.class).putExtra("site_id", SITE)).setup();
    }

    /** The shown list row holding the text, or null. */
    static View find(ListView list, String text) {
        // Only laid-out children are checked, so null means the text is not on screen right now,
        // not that the list lacks it.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    static View row(ListView list, String text) throws InterruptedException {
        // The row is searched again after the wait because the lambda's result is not kept.
        waitFor(() -> find(list, text) != null);
        return find(list, text);
    }

    /** Taps a row of the site menu and returns the intent it starts. */
    static Intent tap(SiteMenuActivity menu, String label) throws InterruptedException {
        ListView list = menu.findViewById(R.id.lv_site_menu);
        View r = row(list, label);
        // performItemClick with the row's adapter position fires the list's item-click listener as
        // a real tap would; the intent it starts is then read from the shadow.
        list.performItemClick(r, list.getPositionForView(r), 0);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Clicks a switch of a member screen row and waits for the site config the backend sends back. */
    static void toggle(ListView list, String label, int id) throws InterruptedException {
        // Configs still on their way would re-bind the rows under the tap: let them arrive first.
        for (SiteConfiguration seen = null; seen != home(); ) {
            // The loop ends only when two reads taken 6 × 50 ms = 300 ms apart return the same
            // configuration, with the main looper idled between sleeps so arriving configs are
            // applied.
            seen = home();
            for (int i = 0; i < 6; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // This reference is taken just before the click, so the wait below ends on the first new
        // configuration, the backend's answer to the click.
        SiteConfiguration before = home();
        row(list, label).findViewById(id).performClick();
        waitFor(() -> home() != before);
    }

    static boolean checked(ListView list, String label, int id) {
        // Casting to Checkable serves both the checkboxes and the role radio buttons.
        return ((Checkable) find(list, label).findViewById(id)).isChecked();
    }

    @Test
    public void roleAndPermissionChangesAreSentAndShownBack() throws Exception {
        // The intent comes from tapping Max's row in the menu; opening it launches
        // MemberViewActivity as the menu would.
        MemberViewActivity screen = open(MemberViewActivity.class, tap(siteMenu().get(), "Max Member"));
        ListView list = screen.findViewById(R.id.lv_member_view);

        // Unlisted devices are Operable: Max starts with all but the gate operable.
        toggle(list, "Front gate", R.id.cb_operate_device);
        // Making the gate operable leaves every device operable, so the "All devices" operate box
        // must turn checked.
        waitFor(() -> AccessLevel.Operable == home().findUserByName(MAX).getAccess(GATE));
        waitFor(() -> checked(list, "All devices", R.id.cb_operate_device));
        // Clearing view on "All devices" must make every device Invisible for Max and untick both
        // view on the light and operate on "All devices".
        toggle(list, "All devices", R.id.cb_view_device);
        waitFor(() -> AccessLevel.Invisible == home().findUserByName(MAX).getAccess(LIGHT));
        waitFor(() -> AccessLevel.Invisible == home().findUserByName(MAX).getAccess(GATE));
        waitFor(() -> !checked(list, "Porch light", R.id.cb_view_device) && !checked(list, "All devices", R.id.cb_operate_device));
        // Ticking view on the porch light alone gives it Visible only: viewable but not operable.
        toggle(list, "Porch light", R.id.cb_view_device);
        waitFor(() -> AccessLevel.Visible == home().findUserByName(MAX).getAccess(LIGHT));
        waitFor(() -> checked(list, "Porch light", R.id.cb_view_device) && !checked(list, "Porch light", R.id.cb_operate_device));

        // Making Max an administrator must give him Operable on the GDO device and switch the
        // radio pair to admin.
        toggle(list, "Admin", R.id.rb_administrator);
        waitFor(() -> home().findUserByName(MAX).isAdministrator());
        waitFor(() -> AccessLevel.Operable == home().findUserByName(MAX).getAccess(GDO));
        waitFor(() -> checked(list, "Admin", R.id.rb_administrator) && !checked(list, "Admin", R.id.rb_user));
    }

    /** Clicks the member screen's remove button, ticks "all sites" if asked, and confirms. */
    static void remove(MemberViewActivity screen, boolean allSites) throws InterruptedException {
        // The remove button sits in the list row labelled "Remove", so that row is found first.
        row(screen.findViewById(R.id.lv_member_view), "Remove").findViewById(R.id.btn_remove_member).performClick();
        // The confirmation shows asynchronously, so the wait runs until the latest dialog is a
        // showing AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The all-sites checkbox is in the dialog's own view and is ticked only when asked.
        if (allSites) dialog.findViewById(R.id.cb_remove_from_all_sites).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The member screen finishes once the removal is done.
        waitFor(screen::isFinishing);
    }

    @Test
    public void memberIsRemovedFromAllSitesAfterRecreationAndAnInvitationWithItsDialog() throws Exception {
        SiteMenuActivity menu = siteMenu().get();
        // A second site of the owner's with Max as a member.
        ServiceRegistry.getSmpHandler().createSite(OWNER_ID, "Cabin");
        // The new site is awaited by name, as its id is not known to the test.
        waitFor(() -> site("Cabin") != null);
        SiteConfiguration cabin = site("Cabin").getSiteConfiguration();
        // Max is added to Cabin's configuration locally and then sent. The wait ends once a newer
        // Cabin configuration lists him, which shows the backend has stored him.
        cabin.getUsers().add(new SiteMember(new String[]{MAX, "Max Member", "0", "0", ""}));
        ServiceRegistry.getSmpHandler().updateSiteConfig(cabin);
        waitFor(() -> site("Cabin").getUser(MAX) != null && site("Cabin").getSiteConfiguration() != cabin);

        ActivityController<MemberViewActivity> member = Robolectric.buildActivity(MemberViewActivity.class, tap(menu, "Max Member")).setup();
        // recreate() destroys and rebuilds the member screen, so the removal runs on a screen
        // rebuilt from saved state.
        member.recreate();
        remove(member.get(), true);
        // With all sites ticked, Max must leave both Home and Cabin.
        waitFor(() -> home().findUserByName(MAX) == null && site("Cabin").getUser(MAX) == null);
        waitFor(() -> shows(menu.getWindow().getDecorView(), "carl@example.com") && !shows(menu.getWindow().getDecorView(), "Max Member"));

        // The invitation's row opens the same member screen; removing it for this site only must
        // leave Home with no invitations.
        remove(open(MemberViewActivity.class, tap(menu, "carl@example.com")), false);
        waitFor(() -> home().getInvitations().isEmpty());
    }

    /** Opens the invite screen as the site menu does, fills in the form's first step and taps Next. */
    static InviteMemberActivity form(SiteMenuActivity menu, String first, String last, String email) {
        InviteMemberActivity screen = open(InviteMemberActivity.class, new Intent(menu, InviteMemberActivity.class).putExtra("site_id", SITE));
        ((EditText) screen.findViewById(R.id.txt_first_name)).setText(first);
        ((EditText) screen.findViewById(R.id.txt_last_name)).setText(last);
        ((EditText) screen.findViewById(R.id.txt_email)).setText(email);
        // Next is clicked without idling; callers either idle or wait for the step they expect.
        screen.findViewById(R.id.btn_next).performClick();
        return screen;
    }

    /** The invite screen at its permissions step. */
    static InviteMemberActivity invite(SiteMenuActivity menu, String first, String last, String email) throws InterruptedException {
        InviteMemberActivity screen = form(menu, first, last, email);
        // lv_all_devices only exists at the permissions step, so its presence marks that the form
        // advanced.
        waitFor(() -> screen.findViewById(R.id.lv_all_devices) != null);
        return screen;
    }

    @Test
    public void theFormRefusesAnInviteeWithoutALastName() throws Exception {
        InviteMemberActivity screen = form(siteMenu().get(), "Nina", "", "nina@example.com");
        // With an empty last name the form must not advance: the permissions list stays absent and
        // the empty-name error is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, screen.findViewById(R.id.lv_all_devices));
        assertTrue(shows(screen.findViewById(R.id.ll_error), screen.getString(R.string.new_member_name_empty)));
    }

    @Test
    public void invitationWithItsPermissionsReturnsTheNameToTheSiteMenusToast() throws Exception {
        ActivityController<SiteMenuActivity> menu = siteMenu();
        InviteMemberActivity screen = invite(menu.get(), "Nina", "New", "nina@example.com");
        ListView list = screen.findViewById(R.id.lv_all_devices);
        // Invitees start with every device operable, as the light's Operable result below shows.
        // These clicks turn the gate down to Visible and the pump to Invisible.
        row(list, "Front gate").findViewById(R.id.cb_operate_device).performClick();
        row(list, "Pump").findViewById(R.id.cb_view_device).performClick();
        // A site config before Send is no answer to the invitation.
        boolean[] answered = {false};
        // A configuration asked for before Send reaches this listener. The screen must still be
        // open after it arrives, so not every configuration counts as the answer to the
        // invitation.
        SiteListener after = new SiteListener() {
            @Override
            public void siteConfig(SiteConfiguration config) {
                answered[0] = true;
            }
        };
        SiteManager.getInstance().addListener(after);
        ServiceRegistry.getSmpHandler().requestSiteConfig(SITE);
        waitFor(() -> answered[0]);
        SiteManager.getInstance().removeListener(after);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btn_send_invitation).performClick();
        waitFor(screen::isFinishing);
        PendingInvitee nina = home().getInvitations().get(1);
        assertEquals("nina@example.com", nina.getName());
        assertEquals(AccessLevel.Visible, nina.getPermission(GATE));
        assertEquals(AccessLevel.Invisible, nina.getPermission(PUMP));
        assertEquals(AccessLevel.Operable, nina.getPermission(LIGHT));

        // The invite screen's result is handed to the menu by hand, between pause and resume. The
        // toast must then name the invitee as "Nina New".
        menu.pause();
        menu.get().onActivityResult(InviteMemberActivity.REQUEST_CODE_INVITE_MEMBER, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        menu.resume();
        assertEquals(menu.get().getString(R.string.invitation_sent, "Nina New"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedInvitationReturnsToTheFormWithItsMessage() throws Exception {
        // Max Member's email already belongs to the site, so the backend refuses this invitation.
        InviteMemberActivity screen = invite(siteMenu().get(), "Max", "Member", "member@example.com");
        // Clearing view on "All devices" leaves no device visible, which triggers the confirmation
        // below.
        row(screen.findViewById(R.id.lv_all_devices), "All devices").findViewById(R.id.cb_view_device).performClick();
        screen.findViewById(R.id.btn_send_invitation).performClick();
        // No device visible: the send is confirmed in a dialog first.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String message = screen.getString(R.string.invite_error_user_already_in_site);
        // After the refusal the form's error label must appear with the already-in-site message;
        // lbl_error does not exist until then.
        waitFor(() -> screen.findViewById(R.id.lbl_error) != null && shows(screen.findViewById(R.id.ll_error), message));
        assertFalse(screen.isFinishing());
        // The email typed before the refusal is kept in the form.
        assertEquals("member@example.com", ((EditText) screen.findViewById(R.id.txt_email)).getText().toString());
    }

    /** A touch at x, y of the site menu's list, as its swipe listener gets it. */
    static void touch(ListView list, int action, float x, float y) {
        int[] origin = new int[2];
        list.getLocationOnScreen(origin);
        // x and y are offsets inside the list and are added to its location on screen. The
        // listener is then called directly, so only the list's own touch listener sees the event.
        MotionEvent event = MotionEvent.obtain(0, 0, action, origin[0] + x, origin[1] + y, 0);
        shadowOf(list).getOnTouchListener().onTouch(list, event);
        event.recycle();
    }

    @Test
    public void theSwipedDeviceIsRemovedThoughTheRowsMovedWhileTheDialogWasOpen() throws Exception {
        SiteMenuActivity menu = siteMenu().get();
        ListView list = menu.findViewById(R.id.lv_site_menu);
        View gate = row(list, "Front gate");
        // y is the vertical middle of the gate's row and width its full width, so both touches
        // stay within that row.
        float y = (gate.getTop() + gate.getBottom()) / 2f, width = gate.getWidth();
        // A drag from 10 px inside the right edge to the middle, one second of looper time, then a
        // tap at the right-edge point. The dialog shown afterwards is the one confirmed below.
        touch(list, MotionEvent.ACTION_DOWN, width - 10, y);
        touch(list, MotionEvent.ACTION_MOVE, width / 2, y);
        touch(list, MotionEvent.ACTION_UP, width / 2, y);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_DOWN, width - 10, y);
        touch(list, MotionEvent.ACTION_UP, width - 10, y);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // Meanwhile Max leaves the site, and the rows below his move up.
        SiteConfiguration config = home();
        // Removing Max from the configuration and sending it makes the rows after his move up
        // while the dialog is still open.
        config.getUsers().remove(config.findUserByName(MAX));
        ServiceRegistry.getSmpHandler().updateSiteConfig(config);
        waitFor(() -> home() != config && find(list, "Max Member") == null);

        // Confirming must remove the gate, the device of the swiped row, even though another row
        // now sits at that position; the light must survive.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> home().findDeviceByName(GATE) == null);
        assertTrue(home().findDeviceByName(LIGHT) != null);
    }
}
