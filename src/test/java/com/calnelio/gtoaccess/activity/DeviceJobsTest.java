/*
 * Exercises the device screen (DeviceViewActivity) and the site page's device list for remembered
 * owner and member sessions, against the backend held by GtoTestApplication. Most tests open the
 * site page in NavigationActivity and click an icon on a list row. They then wait for the device
 * screen's RecyclerView rows and act through its view holders. Results are checked both in the
 * app's managers (SiteManager, DeviceManager, FavoriteUtil) and in the records the backend stores.
 * The battery test builds CellData and the warnings adapter alone, with no screen. The session and
 * DeviceListAdapter's static maintenance switch outlive a test, so both are reset after each one.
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;


import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.calnelio.gtoaccess.adapter.DeviceViewRecyclerAdapter;
import com.calnelio.gtoaccess.adapter.DeviceViewRecyclerAdapter.ViewHolderConnectedDevice;
import com.calnelio.gtoaccess.adapter.DeviceViewRecyclerAdapter.ViewHolderMainDevice;
import com.calnelio.gtoaccess.application.GtoTestApplication;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.channel.AcpHandler;
import app.channel.ServiceRegistry;

/** The device screen, opened from the site page, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Device ids on the owner's site. GDO is the garage door in row 0, and OUTLET is the pump in
     * row 3 that one test removes.
     */
    static final String GDO = "E4182AA7-5F15-4931-A8E8-6A93421877C9", OUTLET = "92175F4C-86EA-473E-A34F-7B34C38CDBCF";

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
        // Putting off the maintenance notice leaves this static false; setting it back lets the
        // next test see the notice again.
        DeviceListAdapter.mShowMaintenance = true;
    }

    /** The device screen of the site page's list row, opened by its info icon. */
    static DeviceViewActivity deviceScreen(String email, String password, String userId, int row) throws Exception {
        // Remembered credentials make NavigationActivity log in by itself before the site page is
        // read.
        NavigationActivity main = open(NavigationActivity.class, startRemembered(email, password, userId));
        SiteViewFragment page = page(main);
        ListView list = page.getView().findViewById(R.id.device_list);
        // A row built by getView with no recycled view is clicked directly; its info icon starts
        // the device screen just as the laid-out row's would.
        list.getAdapter().getView(row, null, list).findViewById(R.id.img_info).performClick();
        GtoApplication.saveFteDevice(false);  // its first-use picture was seen at an earlier start
        // The device screen is built from the intent the main screen started.
        return open(DeviceViewActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The device screen's rows, once laid out. */
    static DeviceViewRecyclerAdapter rows(DeviceViewActivity screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.rv_device_view);
        // More than one child means rows past the first are laid out; only then is the adapter's
        // set of holders worth reading.
        waitFor(() -> list.getChildCount() > 1);
        return (DeviceViewRecyclerAdapter) list.getAdapter();
    }

    /**
     * Returns the first holder of the given class, or throws an AssertionError naming the class,
     * so a missing row fails the test.
     */
    static <T> T holder(DeviceViewRecyclerAdapter rows, Class<T> type) {
        for (RecyclerView.ViewHolder h : rows.getDeviceViewHolders())
            if (type.isInstance(h)) return type.cast(h);
        throw new AssertionError(type.getSimpleName());
    }

    @Test
    public void theOwnerRenamesFavouritesOperatesDimsAndHidesAndTheEditsAreSent() throws Exception {
        DeviceViewActivity screen = deviceScreen(OWNER, OWNER_PASSWORD, OWNER_ID, 0);
        DeviceViewRecyclerAdapter rows = rows(screen);
        // Suppliers look the holder up again on each call, so a holder rebound after a status
        // update is still found.
        Supplier<ViewHolderMainDevice> door = () -> holder(rows, ViewHolderMainDevice.class);
        Supplier<ViewHolderConnectedDevice> light = () -> holder(rows, ViewHolderConnectedDevice.class);
        // The backend's starting state: the door Closed and the light Off.
        waitFor(() -> "Closed".contentEquals(door.get().getDeviceStatus().getText()) && "Off".contentEquals(light.get().getDeviceStatus().getText()));

        Site site = SiteManager.getInstance().getSite(0);

        // Rename: the new name goes out in the site's configuration and comes back.
        screen.findViewById(R.id.ll_device_name).performClick();
        EditText name = screen.findViewById(R.id.txt_device_name);
        name.setText("Big door");
        // IME_ACTION_DONE submits the name as the keyboard's Done key would.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits until the backend's HDev-0 record for the site holds the new name, and only then
        // checks the copies in the app and on screen.
        waitFor(() -> GtoTestApplication.backend.siteRecord(site.getSiteId(), "HDev-0").contains("Big door"));
        assertEquals("Big door", site.getHomeDevice(GDO).getName());
        assertTrue(shows(screen.findViewById(R.id.lbl_device_name), "Big door"));

        screen.findViewById(R.id.iv_favorite).performClick();
        // The favourite is checked straight after the click, with no wait.
        assertTrue(FavoriteUtil.isFavoriteDevice(site.getSiteId(), GDO));

        // Vacation mode, then the door itself.
        screen.findViewById(R.id.iv_vacation_mode).performClick();
        // Vacation mode is waited for in the door's cell data, which the status update changes.
        waitFor(() -> door.get().getBubbleView().getCellData().isVacationMode());
        // A single tap on the door's cell operates it, turning Closed into Open.
        rows.onSingleTap(door.get().getBubbleView().getCellData());
        waitFor(() -> "Open".contentEquals(door.get().getDeviceStatus().getText()));

        // The dimmer.
        light.get().getSlider().setProgress(40);
        // setProgress does not end a drag, so the listener's onStopTrackingTouch is called by hand
        // to send the level. A level of 40 must read "On, dimmed to 40%".
        shadowOf(light.get().getSlider()).getOnSeekBarChangeListener().onStopTrackingTouch(light.get().getSlider());
        waitFor(() -> shows(light.get().itemView, "On, dimmed to 40%"));

        // Hiding the light on the site is sent when leaving.
        String shown = GtoTestApplication.backend.siteRecord(site.getSiteId(), "Site");
        light.get().getShowDevice().setChecked(false);
        screen.onBackPressed();
        waitFor(() -> !shown.equals(GtoTestApplication.backend.siteRecord(site.getSiteId(), "Site")));
    }

    @Test
    public void theActivityTabShowsTheHistoryAndTheTechInfo() throws Exception {
        // The door is opened first so the history has an "opened" entry to show.
        DeviceViewActivity screen = deviceScreen(OWNER, OWNER_PASSWORD, OWNER_ID, 0);
        DeviceViewRecyclerAdapter rows = rows(screen);
        Supplier<ViewHolderMainDevice> door = () -> holder(rows, ViewHolderMainDevice.class);
        waitFor(() -> "Closed".contentEquals(door.get().getDeviceStatus().getText()));
        rows.onSingleTap(door.get().getBubbleView().getCellData());
        waitFor(() -> "Open".contentEquals(door.get().getDeviceStatus().getText()));

        screen.findViewById(R.id.action_activity).performClick();
        // The activity tab starts a second DeviceViewActivity, which is built from the intent the
        // first screen started.
        DeviceViewActivity activity = open(DeviceViewActivity.class, shadowOf(screen).getNextStartedActivity());
        RecyclerView list = activity.findViewById(R.id.rv_device_view);
        waitFor(() -> list.getChildCount() > 1);
        // Looked up once the rows are laid out; the header is clicked only after the history
        // shows.
        View techInfo = list.findViewById(R.id.iv_tech_info);

        // The history arrives after the rows were laid out and is put above the tech-info header.
        waitFor(() -> shows(list, "garage door") && shows(list, "opened") && shows(list, "by Olivia Owner"));

        // The header opens the tech info right below it, filled from the device's details.
        techInfo.performClick();
        // The header's holder is found from the clicked view. The tech info must then be at the
        // next adapter position and show the device's build number.
        RecyclerView.ViewHolder header = list.findContainingViewHolder(techInfo);
        waitFor(() -> {
            // Looked up again on each poll because positions shift while rows are inserted.
            RecyclerView.ViewHolder next = list.findViewHolderForAdapterPosition(header.getAdapterPosition() + 1);
            return next != null && shows(next.itemView, "Build number: 1.0");
        });
    }

    @Test
    public void batteryWarningsTellLowFromCriticallyLowAndReplaceSoonFromNow() {
        // A CellData built outside any screen; the default local data is assigned so the adapter
        // can read its state values.
        CellData door = new CellData(GDO, "1", "GDO");
        DeviceManager.assignDefaultHomeDeviceLocalData(door);
        // Built on the application context, with no activity.
        ViewHolderMainDevice.ErrorAndWarningListAdapter warnings = new ViewHolderMainDevice.ErrorAndWarningListAdapter(RuntimeEnvironment.getApplication());

        // Level 1 with condition 1 must give "low" and "soon". Level 2 with condition 2 must give
        // "critically low" and "now".
        door.getDeviceStateValues().put(AcpHandler.StatusKey.BatLvl_I, 1);
        door.getDeviceStateValues().put(AcpHandler.StatusKey.BatCond_I, 1);
        // getData rebuilds the list from the current values; the second call gives exactly two
        // rows again, not four.
        warnings.getData(door);
        assertEquals(Arrays.asList("Battery level low", "Replace battery soon"), texts(warnings));

        door.getDeviceStateValues().put(AcpHandler.StatusKey.BatLvl_I, 2);
        door.getDeviceStateValues().put(AcpHandler.StatusKey.BatCond_I, 2);
        warnings.getData(door);
        assertEquals(Arrays.asList("Battery level critically low", "Replace battery now"), texts(warnings));
    }

    /**
     * Inflates each row of the adapter into a throwaway FrameLayout parent and reads its warning
     * label, in adapter order.
     */
    static List<String> texts(BaseAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(((TextView) adapter.getView(i, null, new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.lbl_error_warning)).getText().toString());
        return texts;
    }

    @Test
    public void theMaintenanceNoticeCallsOrVisitsTheInstallerAndIsPutOffOrDismissed() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        SiteViewFragment page = page(main);
        ListView list = page.getView().findViewById(R.id.device_list);
        Site site = page.mSite;
        // Each call builds a fresh row 0 and clicks its maintenance icon. It then runs the posted
        // work and returns the dialog that opened.
        Supplier<AlertDialog> notice = () -> {
            list.getAdapter().getView(0, null, list).findViewById(R.id.img_maint).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return (AlertDialog) ShadowDialog.getLatestDialog();
        };

        AlertDialog dialog = notice.get();
        String message = ((TextView) dialog.findViewById(R.id.maint_dialog_message)).getText().toString();
        // The message must name the installer and the model from the device's data; the assertion
        // prints the message when it fails.
        assertTrue(message, message.contains("Acme Installers") && message.contains("GDO-500"));
        dialog.findViewById(R.id.btn_maint_call).performClick();
        // Call must dial the installer's number and Web must open its site; the same dialog is
        // used again afterwards.
        assertEquals("tel:555-0100", shadowOf(main).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.btn_maint_web).performClick();
        assertEquals("http://www.installer.example", shadowOf(main).getNextStartedActivity().getDataString());

        // Later: the reminder leaves the list, the device still needs maintenance.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(site.getHomeDevice(GDO).getDoesNeedMaintenance());
        waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.img_maint).getVisibility() == View.GONE);

        // Dismissed after a configuration arrived while the notice was open: the flag is cleared in
        // the site's configuration, at the backend too.
        DeviceListAdapter.mShowMaintenance = true;
        AlertDialog open = notice.get();
        // The device object currently held; a new site configuration replaces it, which the wait
        // below detects by identity.
        Object shown = site.getHomeDevice(GDO);
        // Asks for the site configuration again while the notice is open, so the dismissal has to
        // apply to the newer configuration.
        ServiceRegistry.getSmpHandler().requestSiteConfig(site.getSiteId());
        waitFor(() -> site.getHomeDevice(GDO) != shown);
        open.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Field 1 of the backend's DevOpts-0 record, split on commas, must become "0", and the
        // local maintenance flag must be false.
        waitFor(() -> "0".equals(GtoTestApplication.backend.siteRecord(site.getSiteId(), "DevOpts-0").split(",")[1])
                && !site.getHomeDevice(GDO).getDoesNeedMaintenance());
    }

    @Test
    public void theMaintenanceNoticeOutlivesATurnOfTheScreenAndIsStillDismissed() throws Exception {
        // Built through its controller so that it can be recreated, as on a turn of the screen.
        ActivityController<NavigationActivity> main = Robolectric.buildActivity(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID)).setup();
        ListView list = page(main.get()).getView().findViewById(R.id.device_list);
        Site site = SiteManager.getInstance().getSite(0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_maint).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity. The latest dialog afterwards must still
        // send the dismissal to the backend.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "0".equals(GtoTestApplication.backend.siteRecord(site.getSiteId(), "DevOpts-0").split(",")[1]));
    }

    @Test
    public void theOwnerRemovesTheDeviceAfterConfirming() throws Exception {
        // Row 3 is the pump, which the owner is allowed to remove.
        DeviceViewActivity screen = deviceScreen(OWNER, OWNER_PASSWORD, OWNER_ID, 3);
        RecyclerView list = screen.findViewById(R.id.rv_device_view);
        rows(screen);
        // The remove button sits further down the list and may be bound after the first rows, so
        // it is waited for.
        waitFor(() -> list.findViewById(R.id.btn_remove_device) != null);
        list.findViewById(R.id.btn_remove_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(screen::isFinishing);
        // The toast names the removed device, and the site must no longer hold it.
        assertEquals("Pump has been removed.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, SiteManager.getInstance().getSite(0).getHomeDevice(OUTLET));
    }

    @Test
    public void aLongPressChangesTheGateTypeKeptInTheLocalData() throws Exception {
        // Row 1 is the gate, whose type is changed here.
        DeviceViewActivity screen = deviceScreen(OWNER, OWNER_PASSWORD, OWNER_ID, 1);
        DeviceViewRecyclerAdapter rows = rows(screen);
        CellData gate = holder(rows, ViewHolderMainDevice.class).getBubbleView().getCellData();
        String siteId = SiteManager.getInstance().getSite(0).getSiteId();
        // Favouring the gate stores the site's device data, which the type then joins.
        screen.findViewById(R.id.iv_favorite).performClick();

        // The long press opens a type picker, and the icon in its sliding section picks the gate
        // type.
        screen.onLongPress(gate);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.inc_sliding).findViewById(R.id.iv_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CellView.DeviceType.GATE, gate.mDeviceType);
        // The type must be on the cell data and also in the local data stored for this site and
        // device.
        assertEquals(CellView.DeviceType.GATE, DeviceManager.getInstance().getHomeDeviceLocal(siteId, gate.getDeviceId(), 0).getType());
    }

    @Test
    public void aMemberIsNotOfferedTheRenameAgainAfterAPause() throws Exception {
        // Signs in as the site's member, whose id comes from SiteJobsTest.
        NavigationActivity main = open(NavigationActivity.class, startRemembered(MEMBER, MEMBER_PASSWORD, SiteJobsTest.MEMBER_ID));
        ListView list = page(main).getView().findViewById(R.id.device_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_info).performClick();
        GtoApplication.saveFteDevice(false);
        ActivityController<DeviceViewActivity> screen = Robolectric.buildActivity(DeviceViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // A member's device screen hides the rename icon, and a pause followed by a resume must
        // not show it again.
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.iv_edit_device_name).getVisibility());

        screen.pause().resume();
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.iv_edit_device_name).getVisibility());
    }
}
