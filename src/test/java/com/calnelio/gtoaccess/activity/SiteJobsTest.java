/*
 * Robolectric tests of the main screen and its sites, each starting from the app's login. They
 * page through sites, create the first site of a new user through the name dialog, log out while a
 * configuration is pending, and work with the site menu: it lists members, invitations and
 * devices, removes members and invitations, and lets a member leave. Other tests cover the
 * all-devices list, the places screen that picks and removes sites, and reordering sites by drag,
 * checked against the pager and the sites database. rows turns a list into its visible texts, and
 * the menu helpers click rows found by those texts. Sites created by one test are removed by
 * nothing here beyond the logout in @After.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.DragEvent;
import android.view.SurfaceControl;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnelio.gtoaccess.adapter.ReorderSitesRecyclerAdapter;
import com.calnelio.gtoaccess.database.SiteDbHelper;
import com.calnelio.gtoaccess.model.DragInfo;
import com.calnelio.gtoaccess.view.CellView;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.model.SiteConfiguration;

/** The main screen and its sites, from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {
    /**
     * The member's user id, passed with MEMBER and MEMBER_PASSWORD when logging in as the member.
     */
    static final String MEMBER_ID = "B4157692-A629-4939-833F-A1BDCC9BDF83";

    /**
     * Runs after each test so that the next test's login starts without a session.
     */
    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    @Test
    public void mainScreenHasTheDrawerAndPagesThroughTheSites() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        waitFor(() -> shows(main.getWindow().getDecorView(), "Home"));
        // Opens the drawer; the wait needs both the main menu's "Log out" and the owner's name
        // among the drawer members.
        main.findViewById(R.id.iv_drawer_menu).performClick();
        waitFor(() -> shows(main.findViewById(R.id.fl_main_menu), "Log out")
                && shows(main.findViewById(R.id.lv_drawer_members), "Olivia Owner"));

        // A second site, "Cabin", is created through the backend handler rather than through the
        // screens.
        ServiceRegistry.getSmpHandler().createSite(OWNER_ID, "Cabin");
        // The wait needs the site count and the new site's configuration, because the page cannot
        // show the site before the configuration arrives.
        waitFor(() -> SiteManager.getInstance().getNumSites() == 2 && SiteManager.getInstance().getSite(1).getSiteConfiguration() != null);
        // A second main screen opened with site_position 1 must start on page 1, showing "Cabin".
        NavigationActivity second = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(main, NavigationActivity.class).putExtra("site_position", 1)).setup().get();
        ViewPager pager = second.findViewById(R.id.vp_container);
        waitFor(() -> pager.getCurrentItem() == 1 && shows(pager, "Cabin"));
    }

    /** The main screen of a user just signed up, once it asks for the first site's name. */
    static NavigationActivity newUser() throws Exception {
        // The new user's id comes back only through the listener, so it is captured in an array
        // the lambda can fill.
        String[] id = new String[1];
        SiteManager.getInstance().addListener(new SiteListener() {
            @Override
            public void userAccountCreated(String email, String userId) {
                id[0] = userId;
            }
        });
        // The account is created through the backend handler; the wait ends when
        // userAccountCreated has delivered the id.
        ServiceRegistry.getSmpHandler().createUser("nora@example.com", "nora-pass1", "Nora", "New", "", "1.0");
        waitFor(() -> id[0] != null);
        NavigationActivity main = open(NavigationActivity.class, startRemembered("nora@example.com", "nora-pass1", id[0]));
        // A user without a site is asked for the first site's name, and that dialog fragment's
        // appearance ends the wait.
        waitFor(() -> dialog(main) != null);
        return main;
    }

    @Test
    public void withoutASiteTheNameDialogCreatesOneAndItIsShown() throws Exception {
        NavigationActivity main = newUser();

        AlertDialog dialog = (AlertDialog) dialog(main).getDialog();
        ((EditText) dialog.findViewById(R.id.txt_site_name)).setText("Cabin");
        // The positive button creates the site under the typed name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The page is rebuilt for the created site: its name, and the site menu a placeholder lacks.
        View pager = main.findViewById(R.id.vp_container);
        // Besides the name, the site menu icon must be visible, since a placeholder site has none.
        waitFor(() -> SiteManager.getInstance().hasNonDummySite() && shows(pager, "Cabin")
                && pager.findViewById(R.id.iv_site_menu).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theNameDialogsOkIsDisabledAgainWhenTheNameIsCleared() throws Exception {
        AlertDialog dialog = (AlertDialog) dialog(newUser()).getDialog();
        EditText name = dialog.findViewById(R.id.txt_site_name);
        // Typing a name and then clearing it must leave OK disabled.
        name.setText("Cabin");
        name.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * The name dialog is a child fragment of the site container fragment, so it is found through
     * the container's child fragment manager.
     */
    private static DialogFragment dialog(NavigationActivity main) {
        Fragment container = main.getSupportFragmentManager().findFragmentByTag("tag_site_view_container_fragment");
        return (DialogFragment) container.getChildFragmentManager().findFragmentByTag("tag_site_name_dialog_fragment");
    }

    @Test
    public void aConfigurationPostedBeforeLoggingOutFromTheDrawerIsLeft() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        page(main);
        main.findViewById(R.id.iv_drawer_menu).performClick();
        // Idling completes the drawer's opening before the configuration is requested.
        shadowOf(Looper.getMainLooper()).idle();
        // A configuration arrives, and the page posts it to the main thread, where it waits.
        boolean[] posted = {false};
        SiteManager.getInstance().addListener(new SiteListener() {
            @Override
            public void siteConfig(SiteConfiguration config) {
                posted[0] = true;
            }
        });
        ServiceRegistry.getSmpHandler().requestSiteConfig(SiteManager.getInstance().getSite(0).getSiteId());
        // Polls for at most 200 × 50 ms, which is 10 s, until the listener has seen the
        // configuration.
        for (int i = 0; i < 200 && !posted[0]; i++)
            Thread.sleep(50);

        ListView menu = main.findViewById(R.id.fl_main_menu).findViewById(R.id.lv_list);
        // The log-out row is found by its text in the drawer menu's list.
        int logOut = rows(menu).indexOf("Log out");
        menu.performItemClick(menu.getAdapter().getView(logOut, null, menu), logOut, logOut);
        shadowOf(Looper.getMainLooper()).idle();
        // The configuration was delivered and logging out still finishes the screen.
        assertTrue(posted[0] && main.isFinishing());
    }

    /** The site menu of the shown site, opened from its page. */
    static SiteMenuActivity siteMenu(NavigationActivity main) throws InterruptedException {
        // The wait needs the site menu icon and site 0's configuration, since the menu lists what
        // the configuration holds.
        waitFor(() -> main.findViewById(R.id.iv_site_menu) != null && SiteManager.getInstance().getSite(0).getSiteConfiguration() != null);
        main.findViewById(R.id.iv_site_menu).performClick();
        return open(SiteMenuActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The texts of a list's rows. */
    static List<String> rows(ListView list) {
        // Each row is built fresh with getView(i, null, list), so rows that are off screen are
        // included.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row adds the text of each of these three views that is visible and non-empty, in
            // this order, so a row can add more than one text. An index into the result equals the
            // adapter position only if each earlier row added exactly one.
            for (int id : new int[] {R.id.lbl_head_name, R.id.lbl_name, R.id.btn_remove_or_leave_site}) {
                TextView text = row.findViewById(id);
                if (text != null && text.getVisibility() == View.VISIBLE && text.getText().length() > 0)
                    texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The class a click on the menu row with the text starts. */
    static String opens(SiteMenuActivity menu, ListView list, String text) {
        // The clicked position is the text's index in rows, and the class name of the activity it
        // started is returned.
        int row = rows(list).indexOf(text);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theSiteMenuListsMembersInvitationsDevicesAndItsActions() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        SiteMenuActivity menu = siteMenu(main);
        ListView list = menu.findViewById(R.id.lv_site_menu);

        // The menu, in order: the members heading, the members, the pending invitation, the invite
        // row, the devices heading, the devices, add device, and remove site.
        assertEquals(Arrays.asList("Site members", "Olivia Owner", "Max Member", "carl@example.com", "Invite a member",
                "Devices", "Garage", "Front gate", "Porch light", "Pump", "Add device", "Remove site"), rows(list));
        assertEquals(MemberViewActivity.class.getName(), opens(menu, list, "Max Member"));
        assertEquals(InviteMemberActivity.class.getName(), opens(menu, list, "Invite a member"));
        assertEquals(DeviceViewActivity.class.getName(), opens(menu, list, "Front gate"));
        assertEquals(AddDeviceActivity.class.getName(), opens(menu, list, "Add device"));
    }

    @Test
    public void aRemovedMemberOrInvitationIsToldOnceGoneThoughAnEarlierRemovalIsStillListed() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        SiteMenuActivity menu = siteMenu(main);
        ListView list = menu.findViewById(R.id.lv_site_menu);
        // mRemovedMembers is private, so it is reached by reflection to seed an earlier removal
        // that is still listed.
        Field removedMembers = SiteMenuActivity.class.getDeclaredField("mRemovedMembers");
        removedMembers.setAccessible(true);
        // An earlier removal the backend has not carried out: the owner, still listed.
        ((List) removedMembers.get(menu)).add(SiteManager.getInstance().getSite(0).getSiteConfiguration().getUsers().get(0));

        // What the remove dialog's confirm does for the swiped row.
        menu.onSiteMenuDialogFragmentInteraction(true, rows(list).indexOf("Max Member"), 0);
        // The toast text must match exactly, and the row must then be gone from the list.
        waitFor(() -> "Max Member has been removed from the site.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rows(list).contains("Max Member"));

        // The same handler withdraws the invitation, with its own toast.
        menu.onSiteMenuDialogFragmentInteraction(true, rows(list).indexOf("carl@example.com"), 0);
        waitFor(() -> "The invitation of carl@example.com has been withdrawn.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rows(list).contains("carl@example.com"));
    }

    @Test
    public void aMemberLeavesTheSiteFromItsMenu() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(MEMBER, MEMBER_PASSWORD, MEMBER_ID));
        SiteMenuActivity menu = siteMenu(main);
        ListView list = menu.findViewById(R.id.lv_site_menu);
        List<String> rows = rows(list);
        // A member sees only their own entry under "Site members", and the last row offers "Leave
        // site".
        assertEquals(Arrays.asList("Site members", "Max Member", "Devices"), rows.subList(0, 3));
        assertEquals("Leave site", rows.get(rows.size() - 1));

        // The leave button is clicked on a freshly built view of the last adapter row.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.btn_remove_or_leave_site).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming leave finishes the menu with RESULT_OK, and no site other than a placeholder
        // remains.
        waitFor(menu::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        waitFor(() -> !SiteManager.getInstance().hasNonDummySite());
    }

    @Test
    public void allDevicesOpenTheirScreensAndOffersOwnersToAddOne() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        // The device list is built from the site's configuration, so the test waits for it first.
        waitFor(() -> SiteManager.getInstance().getSite(0).getSiteConfiguration() != null);
        main.findViewById(R.id.iv_all_devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.lv_all_devices);
        // The list starts with the site name, "Home", then the devices and an add row.
        waitFor(() -> rows(list).equals(Arrays.asList("Home", "Garage", "Front gate", "Porch light", "Pump", "Add device")));

        int gate = rows(list).indexOf("Front gate");
        list.performItemClick(list.getAdapter().getView(gate, null, list), gate, gate);
        Intent device = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceViewActivity.class.getName(), device.getComponent().getClassName());
        // The device screen receives the gate's id in the device_id extra.
        assertEquals("A4878D46-574F-4F94-A4F9-05069C0A286D", device.getStringExtra("device_id"));
        int add = rows(list).indexOf("Add device");
        list.performItemClick(list.getAdapter().getView(add, null, list), add, add);
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Back closes the device list, and the pager must again show "Home".
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main.findViewById(R.id.vp_container), "Home"));
    }

    /** The owner's main screen once a second site, "Cabin", has been created. */
    static NavigationActivity ownerWithTwoSites() throws Exception {
        // Logs the owner in and creates "Cabin", waiting until both sites are loaded and the
        // second has its configuration.
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        ServiceRegistry.getSmpHandler().createSite(OWNER_ID, "Cabin");
        waitFor(() -> SiteManager.getInstance().getNumSites() == 2 && SiteManager.getInstance().getSite(1).getSiteConfiguration() != null);
        return main;
    }

    @Test
    public void anEmptySitesPageDrawsItsNoDevicesConnectedCell() throws Exception {
        NavigationActivity main = ownerWithTwoSites();
        // A second main screen opened with site_position 1 shows the new, empty site.
        NavigationActivity second = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(main, NavigationActivity.class).putExtra("site_position", 1)).setup().get();
        ViewPager pager = second.findViewById(R.id.vp_container);
        waitFor(() -> pager.getCurrentItem() == 1 && shows(pager, "Cabin"));
        CellView[] cell = new CellView[1];
        // The cell is searched for on each poll and stored in the array the lambda can assign.
        waitFor(() -> (cell[0] = noDeviceCell(pager)) != null);

        List<String> drawn = new ArrayList<>();
        // The Canvas subclass records every drawText string instead of drawing it; the 200 × 200
        // bitmap only gives the canvas a surface.
        cell[0].draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // One of the drawn texts must be "connected".
        assertTrue(drawn.contains("connected"));
    }

    /**
     * Depth-first search of the view tree for the first CellView whose state is
     * NO_DEVICE_CONNECTED; returns null if there is none.
     */
    static CellView noDeviceCell(View view) {
        if (view instanceof CellView && ((CellView) view).getCellData().getCellViewState() == CellView.State.NO_DEVICE_CONNECTED)
            return (CellView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CellView found = noDeviceCell(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void placesPickASiteAndTheOwnerRemovesAnEmptyOne() throws Exception {
        NavigationActivity main = ownerWithTwoSites();
        ViewPager pager = main.findViewById(R.id.vp_container);

        main.findViewById(R.id.iv_places).performClick();
        // Places is started for a result; the intent is kept so the result can be handed back with
        // receiveResult.
        Intent placesIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PlacesViewActivity places = open(PlacesViewActivity.class, placesIntent);
        ListView list = places.findViewById(R.id.lv_places_view);
        // Picking row 1 finishes the places screen, and passing its result back moves the pager to
        // page 1, "Cabin".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(places.isFinishing());
        shadowOf(main).receiveResult(placesIntent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        waitFor(() -> pager.getCurrentItem() == 1 && shows(pager, "Cabin"));

        // Remove: each row's remove control, then the confirmation.
        places = open(PlacesViewActivity.class, new Intent(main, PlacesViewActivity.class));
        ListView removable = places.findViewById(R.id.lv_places_view);
        // btn_remove puts the list into remove mode, and row 1's remove_place control is then
        // clicked.
        places.findViewById(R.id.btn_remove).performClick();
        removable.getAdapter().getView(1, null, removable).findViewById(R.id.remove_place).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog finishes the screen; afterwards only one site is left, and it is
        // "Home".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(places.isFinishing());
        waitFor(() -> SiteManager.getInstance().getNumSites() == 1 && "Home".equals(SiteManager.getInstance().getSite(0).getSiteName()));
    }

    @Test
    public void reorderingSitesByDragMovesThePagesAndIsKept() throws Exception {
        NavigationActivity main = ownerWithTwoSites();
        main.findViewById(R.id.iv_reorder_sites).performClick();
        Intent reorderIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ReorderSitesActivity reorder = open(ReorderSitesActivity.class, reorderIntent);
        RecyclerView list = reorder.findViewById(R.id.rv_reorder_sites);
        // Both rows must be laid out before their positions can be used.
        waitFor(() -> list.getChildCount() == 2);

        // Cabin dragged over Home.
        View home = list.getChildAt(0);
        // The drag carries row 1's item id; the points only fill DragInfo's constructor.
        DragInfo cabin = new DragInfo(list.getAdapter().getItemId(1), new Point(10, 10), new Point(5, 5), new PointF(5, 5));
        ((ReorderSitesRecyclerAdapter) list.getAdapter()).onDrag(list, drag(DragEvent.ACTION_DRAG_LOCATION,
                (home.getLeft() + home.getRight()) / 2f, (home.getTop() + home.getBottom()) / 2f, cabin));
        shadowOf(Looper.getMainLooper()).idle();
        // The reorder reaches SiteManager at once: Cabin is now site 0.
        assertEquals("Cabin", SiteManager.getInstance().getSite(0).getSiteName());

        // The favourite star of a row makes its site the favourite.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), "Home"))
                list.getChildAt(i).findViewById(R.id.iv_favorite).performClick();
        // The star on the Home row makes Home the favourite site.
        assertEquals("Home", SiteManager.getInstance().getFavoriteSite().getSiteName());

        // Passing the reorder screen's result back makes the pager show Cabin on page 0.
        shadowOf(main).receiveResult(reorderIntent, shadowOf(reorder).getResultCode(), shadowOf(reorder).getResultIntent());
        ViewPager pager = main.findViewById(R.id.vp_container);
        waitFor(() -> pager.getCurrentItem() == 0 && shows(pager, "Cabin"));
        Thread.sleep(300);
        // Reads the owner's sites in ascending site_order; try-with-resources closes the cursor.
        // The first row must be Cabin, so the new order was stored.
        try (Cursor stored = SiteDbHelper.getInstance().query(null, "user_guid = ?", new String[] {OWNER_ID}, "site_order ASC")) {
            assertTrue(stored.moveToFirst());
            assertEquals("Cabin", stored.getString(stored.getColumnIndex("site_name")));
        }
    }

    /**
     * DragEvent.obtain with this twelve-parameter signature is not public API, so it is found by
     * reflection. getMethod throws NoSuchMethodException if the platform's signature differs.
     */
    static DragEvent drag(int action, float x, float y, Object localState) throws Exception {
        Method obtain = DragEvent.class.getMethod("obtain", int.class, float.class, float.class, float.class, float.class, int.class,
                Object.class, ClipDescription.class, ClipData.class, SurfaceControl.class,
                Class.forName("com.android.internal.view.IDragAndDropPermissions"), boolean.class);
        // A static call with a null receiver: zero offsets and flags, localState carrying the
        // DragInfo, and no clip, surface or permissions.
        return (DragEvent) obtain.invoke(null, action, x, y, 0f, 0f, 0, localState, null, null, null, null, false);
    }
}
