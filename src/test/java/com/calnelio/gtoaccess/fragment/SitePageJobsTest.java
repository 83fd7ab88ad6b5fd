/*
 * Exercises the site page (SiteViewFragment) inside NavigationActivity against the BackendServer
 * kept in GtoTestApplication. It covers shown device states, operating devices by double tap, list
 * rows and shortcut rows, offline detection and reconnection, refusals for a member, swipe
 * favourite and remove, group editing, and the site photo upload. Each test logs in as owner or
 * member through startRemembered, gets the page with page(...), and acts either through views or
 * by calling the fragment's handlers and fields such as mSite directly. Robolectric's idle and
 * idleFor advance the main looper, so timed behaviour like operation timeouts runs without real
 * delay. swipeAndTap, touch and dragToNewGroup turn gestures into direct calls on the list's swipe
 * listener and the bubble group.
 */
package com.calnelio.gtoaccess.fragment;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;


import org.robolectric.shadows.ShadowDialog;

import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.application.GtoTestApplication;
import com.calnelio.gtoaccess.dialog.NoPermissionToOperateDeviceFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import app.channel.ServiceRegistry;
import config.AppConfig;
import device.gate.Device;
import device.gate.DeviceGroup;
import stubs.backend.BackendServer;

/** The site page: devices, their states and operation, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SitePageJobsTest {
    /**
     * User id sent with the member's login; in these tests that account is refused operating and
     * removing.
     */
    static final String MEMBER_ID = "B4157692-A629-4939-833F-A1BDCC9BDF83";
    /**
     * Device ids on the test site. Cells are looked up by id plus a cell name, and the garage
     * door's id yields both a "GDO" and a "Light" cell.
     */
    static final String GDO = "E4182AA7-5F15-4931-A8E8-6A93421877C9", GATE = "A4878D46-574F-4F94-A4F9-05069C0A286D",
            LIGHT = "6E3724C8-6119-451F-B767-09472CCB21F4", OUTLET = "92175F4C-86EA-473E-A34F-7B34C38CDBCF";

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    @Test
    public void devicesShowTheirReportedStatesAndAreOperated() throws Exception {
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class,
                startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID)).setup();
        SiteViewFragment page = page(screen.get());
        // Coming back to the page puts no idle device "in action"; the new reports show them closed.
        screen.pause().resume();
        // Checked right after resume, before any new report can arrive, so only state carried over
        // from the first display is seen here.
        for (CellData cell : page.mSite.getCellDataList())
            assertNotEquals(CellView.State.IN_ACTION, cell.getCellViewState());
        List<CellData> cells = page.mSite.getCellDataList();
        // Every cell must reach DEFAULT_CLOSE_OR_OFF, which shows that the resumed page has taken
        // in fresh reports.
        waitFor(() -> cells.stream().allMatch(c -> c.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF));
        CellData gate = page.mSite.getCellData(GATE, "Gate"), door = page.mSite.getCellData(GDO, "GDO"),
                doorLight = page.mSite.getCellData(GDO, "Light"), porchLight = page.mSite.getCellData(LIGHT, "Light");

        // A double tap on the gate's bubble: in action until the device's event shows it open.
        page.onDoubleTap(gate);
        // IN_ACTION is set by onDoubleTap itself, before any backend answer, which is why the
        // assert can follow it directly.
        assertEquals(CellView.State.IN_ACTION, gate.getCellViewState());
        // The operation ends only when the cell reports open and has also left the in-action
        // state.
        waitFor(() -> gate.isOpenOrOn() && gate.getCellViewState() != CellView.State.IN_ACTION);

        // The door's half of its list row.
        ListView list = page.getView().findViewById(R.id.device_list);
        // Row 0 is the garage door. The row is built fresh through getView with no recycled view,
        // and its layout_gdo half is clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_gdo).performClick();
        waitFor(door::isOpenOrOn);

        // All lights on from the action sheet, then off from their shortcut row.
        page.getView().findViewById(R.id.txt_all_devices).performClick();
        // The latest dialog is the action sheet opened by the all-devices link.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_turn_on_all_lights).performClick();
        waitFor(() -> doorLight.isOpenOrOn() && porchLight.isOpenOrOn());
        // The second shortcut row must be the lights row; its off button then switches both lights
        // off.
        View lightsRow = page.getView().findViewById(R.id.inc_shortcut_two);
        assertTrue(shows(lightsRow, "All lights"));
        lightsRow.findViewById(R.id.btn_close_or_off).performClick();
        waitFor(() -> !doorLight.isOpenOrOn() && !porchLight.isOpenOrOn());
    }

    @Test
    public void anOperationLeftUnansweredEndsAtTheStatePollThatFindsTheDeviceOffline() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        SiteViewFragment page = page(main);
        CellData gate = page.mSite.getCellData(GATE, "Gate");
        ListView list = page.getView().findViewById(R.id.device_list);
        // The answers to the page's repeated state requests arrive before the gate goes silent.
        settle();
        GtoTestApplication.backend.unplug(GATE);

        page.onDoubleTap(gate);
        // The wait is split so the operation's end falls in a window: the cell is still IN_ACTION
        // after 19 simulated seconds. After 2 more, 21 in all, the poll has found the gate offline
        // and the cell is back to DEFAULT_CLOSE_OR_OFF.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(CellView.State.IN_ACTION, gate.getCellViewState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Row 1 of the list is the gate; its row text must read Offline too, not only the cell's
        // flag.
        waitFor(() -> gate.isOffline() && shows(list.getAdapter().getView(1, null, list), "Offline"));
        assertEquals(CellView.State.DEFAULT_CLOSE_OR_OFF, gate.getCellViewState());
    }

    @Test
    public void aDeviceBackOnlineNoLongerReadsOfflineInItsRow() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        SiteViewFragment page = page(main);
        CellData gate = page.mSite.getCellData(GATE, "Gate");
        ListView list = page.getView().findViewById(R.id.device_list);
        GtoTestApplication.backend.unplug(GATE);
        ((DeviceGroup) Device.findById(GATE)).requestRefresh();
        waitFor(() -> gate.isOffline() && shows(list.getAdapter().getView(1, null, list), "Offline"));

        // The backend restarts with the gate back on the network, and the page reconnects.
        int port = URI.create(System.getProperty(AppConfig.BACKEND_URL_PROPERTY)).getPort();
        GtoTestApplication.backend.stop();
        // A new server loaded from the data file has the gate connected again; replacing the
        // static field makes later code use it.
        GtoTestApplication.backend = new BackendServer(new File("stubs/backend/data.txt"));
        GtoTestApplication.backend.start(port);
        View overlay = page.getView().findViewById(R.id.overlay_disable);
        // Stopping the old server drops the page's connection and shows the overlay; clicking it
        // is the reconnect.
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        overlay.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !gate.isOffline());
        // Lets the list's views catch up with the cell before row 1 is rebuilt and checked.
        settle();
        assertFalse(shows(list.getAdapter().getView(1, null, list), "Offline"));
    }

    @Test
    public void aMemberWithoutOperatePermissionIsToldSo() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(MEMBER, MEMBER_PASSWORD, MEMBER_ID));
        SiteViewFragment page = page(main);
        CellData gate = page.mSite.getCellData(GATE, "Gate");

        page.onDoubleTap(gate);
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal shows up as a NoPermissionToOperateDeviceFragment among the page's child
        // fragments. The cell stays in its default state rather than IN_ACTION.
        assertTrue(page.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NoPermissionToOperateDeviceFragment));
        assertEquals(CellView.State.DEFAULT_CLOSE_OR_OFF, gate.getCellViewState());
    }

    @Test
    public void aCloseResumedAfterItsRunShowsTheClosedCompletion() {
        // A cell built outside any page; the default local data gives it the timings used below.
        CellData gate = new CellData(GATE, "1", "Gate");
        DeviceManager.assignDefaultHomeDeviceLocalData(gate);
        gate.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
        long now = System.currentTimeMillis();
        // Worked example: with a close time T, the start is now minus T minus 1000 ms, so the
        // close run ended 1000 ms ago. The pulse began a further mTimeClosePulse earlier.
        gate.mAnimationStartTime = now - gate.mTimeClose - 1000;
        gate.mAnimationClosePulseStartTime = gate.mAnimationStartTime - gate.mTimeClosePulse;

        // Resuming on a bubble for this cell must jump to the closed completion rather than
        // restart the closing run.
        SiteViewFragment.resumeDeviceOperationAnimation(new BubbleView(RuntimeEnvironment.getApplication(), gate));

        assertEquals(CellView.State.IN_ACTION_CLOSE_OR_OFF, gate.getCellViewState());
    }

    /** Swipes a row of the page's device list open (left shows remove, right favourite) and taps what it shows. */
    static void swipeAndTap(SiteViewFragment page, int row, boolean left) {
        ListView list = page.getView().findViewById(R.id.device_list);
        // getChildAt counts visible children only, so the adapter row is shifted by the first
        // visible position; the row must be on screen.
        View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        float y = (rowView.getTop() + rowView.getBottom()) / 2f, width = rowView.getWidth();
        // Worked example for a 400 px row: a left swipe drags from x 390 to 200 and taps 390. A
        // right swipe drags from 10 to 210 and taps 10. Either way the tap lands on the side the
        // swipe uncovered.
        float from = left ? width - 10 : 10, to = left ? width / 2 : width / 2 + 10, tap = left ? width - 10 : 10;
        touch(page, list, MotionEvent.ACTION_DOWN, from, y);
        touch(page, list, MotionEvent.ACTION_MOVE, to, y);
        touch(page, list, MotionEvent.ACTION_UP, to, y);
        // One simulated second lets the swiped row settle before the tap on the uncovered button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(page, list, MotionEvent.ACTION_DOWN, tap, y);
        touch(page, list, MotionEvent.ACTION_UP, tap, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a MotionEvent at a point given relative to the list, offset by the list's on-screen
     * origin. It hands the event straight to the fragment's swipe listener instead of dispatching
     * it through the views.
     */
    static void touch(SiteViewFragment page, ListView list, int action, float x, float y) {
        int[] origin = new int[2];
        list.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal for every event, and 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0);
        page.mSwipeDismissListViewTouchListener.onTouch(list, event);
        // Returned to MotionEvent's pool, which obtain draws from.
        event.recycle();
    }

    /**
     * The tall 400 by 1800 dp screen keeps every list row laid out, which swipeAndTap's getChildAt
     * relies on.
     */
    @Test
    @Config(qualifiers = "w400dp-h1800dp")
    public void theOwnerFavouritesRenamesAndRemovesOnTheSitePage() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        SiteViewFragment page = page(main);
        Site site = page.mSite;

        // A right swipe on row 0 uncovers and taps favourite for the garage door.
        swipeAndTap(page, 0, false);
        assertTrue(FavoriteUtil.isFavoriteDevice(site.getSiteId(), GDO));

        page.getView().findViewById(R.id.iv_favorite).performClick();
        // The page's favourite icon makes this site the favourite site in SiteManager.
        assertEquals(site, SiteManager.getInstance().getFavoriteSite());
        // The configuration the favourites sent comes back before the rename dialog opens.
        settle();

        // Rename: the name goes out in the site's configuration and comes back.
        page.getView().findViewById(R.id.layoutSiteName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.txt_site_name)).setText("Cottage");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Read before waiting, so the wait needs a newer configuration back from the backend, not
        // just the name changed locally.
        long sequence = site.getSiteConfiguration().getSequence();
        waitFor(() -> site.getSiteConfiguration().getSequence() > sequence && "Cottage".equals(site.getSiteConfiguration().getName()));

        // Removing the pump, after confirming.
        swipeAndTap(page, 3, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The outlet sits in row 3; removal is done once the site has no home device with its id.
        waitFor(() -> site.getHomeDevice(OUTLET) == null);
    }

    @Test
    @Config(qualifiers = "w400dp-h1800dp")
    public void anOutletRebuiltFromItsStoredDataIsTurnedOnByItsRow() throws Exception {
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class,
                startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID)).setup();
        SiteViewFragment page = page(screen.get());
        // Favouriting the porch light stores the page's cells; coming back rebuilds them from it.
        swipeAndTap(page, 2, false);
        // Lets the stored favourite land before pause and resume, because resuming rebuilds the
        // cells from what was stored.
        settle();
        screen.pause().resume();

        ListView list = page.getView().findViewById(R.id.device_list);
        // Row 3 is the outlet; its layout_gdo half is what operates it.
        list.getAdapter().getView(3, null, list).findViewById(R.id.layout_gdo).performClick();
        CellData pump = page.mSite.getCellData(OUTLET, "Outlet");
        waitFor(pump::isOn);
    }

    @Test
    @Config(qualifiers = "w400dp-h1800dp")
    public void aMemberIsToldOnlyTheOwnerRemovesAndOnlyTheSwipedRowCloses() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(MEMBER, MEMBER_PASSWORD, MEMBER_ID));
        SiteViewFragment page = page(main);
        ListView list = page.getView().findViewById(R.id.device_list);

        // A left swipe on row 1, the gate, uncovers and taps remove, which for a member brings a
        // refusal dialog.
        swipeAndTap(page, 1, true);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(refusal.getWindow().getDecorView(), "Only the site owner can remove devices."));
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // After the refusal is confirmed, the swiped row's content is back at zero translation
        // within half a pixel, and the gate is still on the site.
        assertEquals(0f, list.getChildAt(1).findViewById(R.id.rl_content).getTranslationX(), 0.5f);
        assertTrue(page.mSite.getHomeDevice(GATE) != null);
    }

    /** Drags a bubble onto the group edit's new group, as its drag events do. */
    static void dragToNewGroup(SiteViewGroup bubbles, CellData cell) {
        // Counts up from 0 while the next index has cells, so newGroup ends at the highest k whose
        // k + 1 has none. For example, with cells at index 1 and none at 2, newGroup is 1.
        int newGroup = 0;
        while (bubbles.getCellViewNumber(newGroup + 1) > 0)
            newGroup++;
        // onHasEnoughSpace is asked first and its result is given to onDrop as the first position,
        // the same order the drag events use.
        int first = bubbles.onHasEnoughSpace(cell.mGroup, cell.mPosition, newGroup);
        bubbles.onDrop(cell.mGroup, cell.mPosition, newGroup, first);
    }

    @Test
    public void groupEditMovesBubblesAndIsSavedOrCancelled() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        SiteViewFragment page = page(main);
        SiteViewGroup bubbles = page.getView().findViewById(R.id.svg_site);
        String siteId = page.mSite.getSiteId();

        // The gate, a main device without linked cells, goes to a group of its own; saved.
        page.getView().findViewById(R.id.iv_group_edit).performClick();
        // The group edit button opens the activity's edit bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_group_edit).getVisibility());
        dragToNewGroup(bubbles, page.mSite.getCellData(GATE, "Gate"));
        main.findViewById(R.id.btn_save_group_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving writes the gate's new group, 1, into its local home device data.
        assertEquals(1, DeviceManager.getInstance().getHomeDeviceLocal(siteId, GATE, 0).getGroup());

        // The porch light moved, then cancelled: it stays where it was saved.
        page.getView().findViewById(R.id.iv_group_edit).performClick();
        dragToNewGroup(bubbles, page.mSite.getCellData(LIGHT, "Light"));
        main.findViewById(R.id.btn_cancel_group_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel puts the light back in group 0, keeps the gate's saved group 1, and hides the
        // edit bar.
        assertEquals(0, page.mSite.getCellData(LIGHT, "Light").mGroup);
        assertEquals(1, page.mSite.getCellData(GATE, "Gate").mGroup);
        assertEquals(View.GONE, main.findViewById(R.id.ll_group_edit).getVisibility());
    }

    @Test
    public void aDroppedConnectionIsShownAndRetried() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        SiteViewFragment page = page(main);
        View overlay = page.getView().findViewById(R.id.overlay_disable);

        // Dropping the server's connections must show the page's disabling overlay.
        GtoTestApplication.backend.dropConnections();
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);

        overlay.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tap on the overlay reconnects; success is the overlay gone and the app logged in
        // again.
        waitFor(() -> overlay.getVisibility() == View.GONE && GtoApplication.isLoggedIn());
    }

    @Test
    public void aPickedPhotoIsSentAsTheSitesImageRecord() throws Exception {
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class,
                startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID)).setup();
        NavigationActivity main = screen.get();
        SiteViewFragment page = page(main);
        String siteId = page.mSite.getSiteId();
        File photo = File.createTempFile("house", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 600 by 800 JPEG written to a temp file is what the picked item will resolve to.
            Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri picked = Uri.parse("content://gallery.example/photos/7");
        // The cursor answers any column with the file's path, so the page's lookup of the picked
        // content URI yields the temp file.
        shadowOf(page.getContext().getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return photo.getPath(); }
            @Override public void close() { }
        });
        // Granted up front so the pick is not held back by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        page.getView().findViewById(R.id.homeImageSelect).performClick();
        // The click starts an ACTION_PICK for a result, which is then delivered back carrying the
        // picked URI.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The whole JPEG, scaled to 400 high, reaches the backend in the site's image record.
        waitFor(() -> GtoTestApplication.backend.siteRecord(siteId, "Img-0").startsWith(siteId));
        // The record is comma-separated: field 0 is the site id and field 2 the Base64 JPEG.
        String[] image = GtoTestApplication.backend.siteRecord(siteId, "Img-0").split(",");
        assertEquals(siteId, image[0]);
        byte[] jpeg = Base64.decode(image[2], Base64.DEFAULT);
        // Scaling 600 by 800 to 400 high keeps the aspect ratio: 600 × 400 / 800 = 300 wide.
        assertEquals(300, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // Closed, so that this page, which would now load the photo (Picasso has no context here),
        // hears nothing more.
        screen.pause().stop().destroy();
    }
}
