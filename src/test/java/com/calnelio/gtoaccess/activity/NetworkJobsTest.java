/*
 * Tests ManageNetworksActivity, reached from the main menu after a remembered owner login. Its
 * list shows each network followed by that network's devices. The tests inject DEVICE_DETAILS
 * reports through SiteManager.deviceDetails to move devices between networks. They then check list
 * rows, toasts, fragment arguments and the site records kept by GtoTestApplication.backend. Some
 * tests remove a device from the local site configuration before the backend answers, and check
 * that taps and network changes still use the network's current devices.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calnelio.gtoaccess.application.GtoTestApplication;
import com.calnelio.gtoaccess.fragment.MainMenuFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.channel.ServiceRegistry;
import app.model.SiteConfiguration;

/** Manage networks, from the main menu, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    static final String HOME = "5362D0C6-E1BC-4AD1-BB91-22E691325760";
    static final String GARAGE = "E4182AA7-5F15-4931-A8E8-6A93421877C9", GATE = "A4878D46-574F-4F94-A4F9-05069C0A286D",
            LIGHT = "6E3724C8-6119-451F-B767-09472CCB21F4", PUMP = "92175F4C-86EA-473E-A34F-7B34C38CDBCF";

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    private static ManageNetworksActivity openManageNetworks() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        waitFor(() -> shows(main.getWindow().getDecorView(), "Home"));
        main.onMainMenuFragmentInteraction(MainMenuFragment.ITEM_MANAGE_NETWORKS);
        ManageNetworksActivity screen = open(ManageNetworksActivity.class, shadowOf(main).getNextStartedActivity());
        // Both the HomeWiFi network and the Pump device row must be on screen before the screen is
        // used.
        waitFor(() -> shows(networks(screen), "HomeWiFi") && shows(networks(screen), "Pump"));
        // The devices' own DEVICE_DETAILS answers to the screen's requests arrive first.
        settle();
        return screen;
    }

    private static ListView networks(ManageNetworksActivity screen) {
        return screen.findViewById(R.id.lv_networks);
    }

    /** The list row showing the text. */
    private static View row(ListView list, String text) {
        // Unlike a plain search, a missing row fails the test at once; the return after fail is
        // never reached.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        fail(text);
        return null;
    }

    private static void tap(ListView list, String text) throws Exception {
        View row = row(list, text);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Idling after the item click lets the form the tap opens be added before callers fill it
        // in.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A DEVICE_DETAILS report of the network a device is on. */
    private static void details(String deviceId, String ssid, String bssid) {
        // Only the device id, SSID and BSSID are given; the device id fills two positions and
        // every other field is an empty string.
        SiteManager.getInstance().deviceDetails("", deviceId, deviceId, "", "", "", "", ssid, bssid, "", "", "", "");
    }

    /** Changes the network of the row's devices to the SSID. */
    private static void changeNetwork(ManageNetworksActivity screen, String network, String ssid) throws Exception {
        tap(networks(screen), network);
        ((EditText) screen.findViewById(R.id.txt_ssid)).setText(ssid);
        ((EditText) screen.findViewById(R.id.txt_password)).setText("new-pass1");
        screen.findViewById(R.id.btn_update).performClick();
        // The success toast naming the new SSID marks the change as done.
        waitFor(() -> screen.getString(R.string.change_wifi_ssid_password_success, ssid).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The list's row labels, networks followed by their devices. */
    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        // Adapter items are read rather than child views, so rows outside the laid-out area are
        // included in the order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void theOwnerEditsANetworksLocationAndMovesItsDevicesToANewNetwork() throws Exception {
        ManageNetworksActivity screen = openManageNetworks();

        // The first icon of a network row opens its location form, marked by txt_address
        // appearing.
        row(networks(screen), "HomeWiFi").findViewById(R.id.iv_icon_first).performClick();
        waitFor(() -> screen.findViewById(R.id.txt_address) != null);
        ((EditText) screen.findViewById(R.id.txt_address)).setText("2 Main St");
        screen.findViewById(R.id.btn_update).performClick();
        waitFor(() -> screen.getString(R.string.update_location_success).equals(ShadowToast.getTextOfLatestToast()));
        // The new address is read back through SiteManager by the id of a device on that network.
        assertEquals("2 Main St", SiteManager.getInstance().getSiteLocation(GARAGE).getAddress());

        waitFor(() -> shows(networks(screen), "HomeWiFi"));
        tap(networks(screen), "HomeWiFi");
        ((EditText) screen.findViewById(R.id.txt_ssid)).setText("NewNet");
        ((EditText) screen.findViewById(R.id.txt_password)).setText("new-pass1");
        screen.findViewById(R.id.btn_update).performClick();
        waitFor(() -> screen.getString(R.string.change_wifi_ssid_password_success, "NewNet").equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> shows(networks(screen), "NewNet") && !shows(networks(screen), "HomeWiFi"));
        // The backend's record of the new location keeps the old one's country.
        waitFor(() -> GtoTestApplication.backend.siteRecord(HOME, "Locn-1") != null);
        // Records are split on commas; the field at index 6 of the new record "Locn-1" must equal
        // that of "Locn-0".
        assertEquals(GtoTestApplication.backend.siteRecord(HOME, "Locn-0").split(",")[6],
                GtoTestApplication.backend.siteRecord(HOME, "Locn-1").split(",")[6]);
    }

    @Test
    public void twoNetworkChangesLeaveEachNewNetworkWithItsOwnDevices() throws Exception {
        ManageNetworksActivity screen = openManageNetworks();
        // Reporting the light on "Attic" gives it a network row of its own, separate from
        // HomeWiFi's devices.
        details(LIGHT, "Attic", "AA:BB:CC:DD:EE:FF");
        waitFor(() -> shows(networks(screen), "Attic"));
        changeNetwork(screen, "Attic", "NewNet");
        // The backend's answer with the site's configuration arrives before the next change.
        settle();
        changeNetwork(screen, "HomeWiFi", "Other");
        // Each network is followed by its own devices: NewNet holds only the porch light, and
        // Other holds the pump, gate and garage that were on HomeWiFi.
        waitFor(() -> rows(networks(screen)).equals(Arrays.asList("NewNet", "Porch light", "Other", "Pump", "Front gate", "Garage")));
    }

    @Test
    public void aNetworkChangeNoDeviceAnswersEndsAfterAMinuteWithTheFailureMessage() throws Exception {
        ManageNetworksActivity screen = openManageNetworks();
        tap(networks(screen), "HomeWiFi");
        ((EditText) screen.findViewById(R.id.txt_ssid)).setText("NewNet");
        ((EditText) screen.findViewById(R.id.txt_password)).setText("new-pass1");
        // With the backend stopped no device answers; 61 seconds of looper time go one second past
        // the one-minute limit, after which the all-failed toast is expected.
        GtoTestApplication.backend.stop();
        screen.findViewById(R.id.btn_update).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(screen.getString(R.string.change_wifi_ssid_password_all_failed, "NewNet"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceRowShowsNoIconsOfTheDeviceItsRowShowedBefore() throws Exception {
        ManageNetworksActivity screen = openManageNetworks();
        // The garage (two icons) moves up the list; the pump (none) takes its row.
        details(GARAGE, "Attic", "AA:BB:CC:DD:EE:FF");
        waitFor(() -> shows(networks(screen), "Attic"));

        // Both icons of the reused row must be hidden for the pump, with nothing left from the
        // garage that showed there before.
        assertEquals(View.GONE, row(networks(screen), "Pump").findViewById(R.id.iv_icon_first).getVisibility());
        assertEquals(View.GONE, row(networks(screen), "Pump").findViewById(R.id.iv_icon_second).getVisibility());
    }

    @Test
    public void theNetworkOfADeviceJustRemovedFromTheSiteIsChanged() throws Exception {
        ManageNetworksActivity screen = openManageNetworks();
        details(LIGHT, "Attic", "AA:BB:CC:DD:EE:FF");
        waitFor(() -> shows(networks(screen), "Attic"));
        // Removed as the device screen does before the backend answers; the pump's report redraws the list.
        SiteConfiguration home = SiteManager.getInstance().getSiteFromDeviceId(LIGHT).getSiteConfiguration();
        // The light leaves only the local configuration; the pump's report below makes the list
        // redraw without it.
        home.getDevices().remove(home.findDeviceByName(LIGHT));
        details(PUMP, "HomeWiFi", "00:11:22:33:44:55");
        // Attic now shows the no-devices row, yet changing its network below must still reach the
        // success toast.
        waitFor(() -> shows(networks(screen), screen.getString(R.string.no_devices_in_list)));

        changeNetwork(screen, "Attic", "NewNet");
    }

    @Test
    public void devicesReportedOnAnotherNetworkMoveThereAndTapsKeepToTheirOwnNetwork() throws Exception {
        ManageNetworksActivity screen = openManageNetworks();
        ListView list = networks(screen);

        details(GARAGE, "Attic", "AA:BB:CC:DD:EE:FF");
        waitFor(() -> shows(list, "Attic"));
        // Reporting the garage back on HomeWiFi leaves Attic empty, so its row must disappear.
        details(GARAGE, "HomeWiFi", "00:11:22:33:44:55");
        waitFor(() -> !shows(list, "Attic"));

        // The light moves to the attic and is then removed from the site, as the device screen does
        // before the backend answers: its network is left without devices.
        details(LIGHT, "Attic", "AA:BB:CC:DD:EE:FF");
        SiteConfiguration home = SiteManager.getInstance().getSiteFromDeviceId(LIGHT).getSiteConfiguration();
        home.getDevices().remove(home.findDeviceByName(LIGHT));
        details(PUMP, "HomeWiFi", "00:11:22:33:44:55");
        waitFor(() -> shows(list, screen.getString(R.string.no_devices_in_list)));
        tap(list, "HomeWiFi");

        // Tapping HomeWiFi must hand its current devices, in list order pump, gate, garage, to the
        // update fragment; the removed light must not be among them.
        assertEquals(Arrays.asList(PUMP, GATE, GARAGE), screen.getSupportFragmentManager()
                .findFragmentByTag("tag_update_network_fragment").getArguments().getStringArrayList("device_ids"));
    }
}
