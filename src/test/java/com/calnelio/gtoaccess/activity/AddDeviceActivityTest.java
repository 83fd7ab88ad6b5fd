/*
 * Drives AddDeviceActivity under Robolectric in two ways. The first test feeds a failed
 * provisioning result straight through AppChannelManager. The second runs end to end: from the
 * main screen's last device-list row, through choosing a network and entering its password, to a
 * device served by an AccessPointServer, and then reads the new device back from SiteManager once
 * the add screen's result reaches NavigationActivity. The logged-in state, the access-point URL
 * property and the app's managers live beyond one test, so the @After method logs out and clears
 * the property.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.application.GtoTestApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.channel.ServiceRegistry;
import config.AppConfig;
import stubs.backend.AccessPointServer;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    /**
     * Site id on the backend that the second test looks up in SiteManager to find the added
     * device.
     */
    static final String HOME = "5362D0C6-E1BC-4AD1-BB91-22E691325760";

    @After
    public void logOut() {
        // The handler comes from the static ServiceRegistry, so a session left open here would
        // carry into the next test.
        ServiceRegistry.getCmpHandler().logoutUser();
        // Only the second test sets this property; clearing it keeps that test's localhost URL out
        // of later tests.
        System.clearProperty(AppConfig.ACCESS_POINT_URL_PROPERTY);
    }

    @Test
    public void aDeviceRefusingTheNetworkKeepsTheScreenOpen() {
        // Sets the logged-in flag directly with no backend login. This test needs no session
        // because it supplies the provisioning result by hand.
        GtoApplication.setIsLoggedIn(true);
        ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        AddDeviceActivity activity = controller.get();

        // Chooses the network "Home" as the Wi-Fi list fragment would report it; the toast checked
        // below must name this SSID.
        activity.onSelectWiFiNetworkFragmentInteraction(2, "Home", null);
        // A false result with an empty message is the refusal case. The screen must answer with a
        // toast and not finish.
        AppChannelManager.getInstance().deviceProvisioningResult(false, "");

        assertEquals(activity.getString(R.string.change_wifi_ssid_password_all_failed, "Home"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        controller.pause();  // its listeners stay with the app's managers, which outlive a test
    }

    @Test
    public void aNewDeviceReachedThroughItsAccessPointJoinsTheSiteAndIsNamedInTheToast() throws Exception {
        // Serves the new device "Side gate" over the GtoTestApplication backend. Its last argument
        // mirrors the HomeWiFi scan result below: SSID, WPA2 and -48.
        AccessPointServer accessPoint = new AccessPointServer(GtoTestApplication.backend, "Side gate", "GATE", "Gate", "HomeWiFi,WPA2,-48");
        // start(0) binds a free port and returns it, so the app is pointed at this server over wss
        // on that port.
        System.setProperty(AppConfig.ACCESS_POINT_URL_PROPERTY, "wss://localhost:" + accessPoint.start(0) + "/Connection");
        // Office has the stronger signal (-40 against -48), yet only HomeWiFi is expected in the
        // network list later.
        shadowOf((WifiManager) GtoApplication.getAppContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeWiFi", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -48, 2437),
                ShadowScanResult.newInstance("Office", "00:11:22:33:44:66", "[WPA2-PSK-CCMP]", -40, 5180)));
        // Starts from remembered owner credentials, so the main screen logs in by itself;
        // page(...) is reached before the device list is read.
        ActivityController<NavigationActivity> main = Robolectric.buildActivity(NavigationActivity.class,
                startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID)).setup();
        page(main.get());

        ListView devices = main.get().findViewById(R.id.device_list);
        // The last row of the device list is the add-device entry, which starts AddDeviceActivity
        // for a result.
        devices.getAdapter().getView(devices.getAdapter().getCount() - 1, null, devices).performClick();
        Intent addDevice = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Paused while the add screen is in front, and resumed only after the result is handed
        // back, as when one activity covers another.
        main.pause();
        AddDeviceActivity screen = open(AddDeviceActivity.class, addDevice);
        ListView networks = screen.findViewById(R.id.lv_networks);
        waitFor(() -> shows(networks, "HomeWiFi"));
        assertFalse(shows(networks, "Office"));
        // A WPA2 network at -48 must draw the full-strength locked icon.
        ImageView signal = networks.getChildAt(0).findViewById(R.id.iv_icon);
        assertTrue(signal.isShown());
        assertEquals(R.drawable.wifi_100_percent_locked_header, shadowOf(signal.getDrawable()).getCreatedFromResId());

        // Picks the first and only listed network, then Next asks for its password in an
        // AlertDialog whose custom view is the EditText.
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        screen.findViewById(R.id.btn_next).performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("home-pass1");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the device has joined the site through the access point.
        waitFor(screen::isFinishing);

        // Robolectric does not pass a finished activity's result back by itself, so the result
        // intent is delivered to the main screen by hand before it resumes and shows the toast.
        shadowOf(main.get()).receiveResult(addDevice, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        main.resume();
        assertEquals(screen.getString(R.string.device_added, "Side gate"), ShadowToast.getTextOfLatestToast());
        // The device must also be in the site configuration held by SiteManager, not only named in
        // the toast.
        assertTrue(SiteManager.getInstance().getSite(HOME).getSiteConfiguration().getDevices().stream().anyMatch(d -> "Side gate".equals(d.getName())));
        accessPoint.stop();
    }
}
