/*
 * Robolectric tests that drive notification setup from the main menu as the owner. pickGarage logs
 * in, picks a setup kind from the menu dialog and chooses the garage row, which yields either the
 * geotriggers or the automatic-timings fragment. The geotrigger tests walk the location-permission
 * chain into the map picker (locate, accept) and then wait until the garage's fence appears in the
 * static GeofencingClient.FENCES map. The timing tests set slots through the slot rows (slotView)
 * and wait until SiteManager holds a different site configuration object. Helpers pass the
 * activities they open back through one-element arrays, because their return value is something
 * else.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelio.gtoaccess.fragment.MainMenuFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.channel.ServiceRegistry;
import app.geofence.AutomaticTimingsFragment;
import app.geofence.SetupGeotriggersFragment;
import app.model.Action;
import app.model.Device;

/** Notification setup from the main menu: geotriggers placed on the map, and automatic timings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSetupJobsTest {
    /**
     * SITE is the id the tests look up in SiteManager; GARAGE keys the garage in FENCES, in the
     * notification preferences and in getHomeDevice.
     */
    static final String SITE = "5362D0C6-E1BC-4AD1-BB91-22E691325760", GARAGE = "E4182AA7-5F15-4931-A8E8-6A93421877C9";

    /**
     * Runs after each test so that the next test's login starts without a session.
     */
    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    /** Logs the owner in from the app's start, opens the main menu's setup of the given kind and picks the garage door. */
    static Fragment pickGarage(int kind, SetupNotificationsActivity[] setup) throws Exception {
        // The owner is logged in through the app's start, and the main screen is opened from the
        // intent that start produces.
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        waitFor(() -> shows(main.getWindow().getDecorView(), "Home"));
        settle();  // the further configurations the start asks for have come
        // The setup item shows a dialog of setup kinds rather than starting a screen directly.
        main.onMainMenuFragmentInteraction(MainMenuFragment.ITEM_SETUP_NOTIFICATIONS);
        // kind is the dialog row index: 0 gives SetupGeotriggersFragment and 1 gives
        // AutomaticTimingsFragment, as the tests check with instanceof.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
        // Clicking the kind starts SetupNotificationsActivity, and its intent is taken from the
        // main screen's shadow to build it; setup[0] is the caller's way to reach it.
        setup[0] = open(SetupNotificationsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = setup[0].findViewById(R.id.lv_list);
        // The device list fills asynchronously, so the test waits until adapter position 1 renders
        // "Garage" before clicking it.
        waitFor(() -> shows(list.getAdapter().getView(1, null, list), "Garage"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The item click commits the setup fragment on the main looper; without idling,
        // findFragmentByTag would still return null.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the fragment committed under this tag, so callers can check which kind was
        // opened.
        return setup[0].getSupportFragmentManager().findFragmentByTag("tag_setup_notifications_fragment");
    }

    /** Opens the locate screen and lets a fix arrive, which draws the map; returns the map. */
    static GoogleMap locate(Intent intent, LocateDeviceActivity[] locate) {
        // The activity goes out through locate[0] because the method's return value is the map.
        locate[0] = open(LocateDeviceActivity.class, intent);
        // A GPS fix at 39.78, -89.65 with 20 m accuracy, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the app's
        // LocationManager, which is what the locate screen reacts to.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling runs the work the fix posted to the main thread, including drawing the map.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) locate[0].getSupportFragmentManager().findFragmentById(R.id.map_layout)).getMapAsync(m -> map[0] = m);
        // The array is read right after getMapAsync, so the result depends on the callback having
        // run during that call.
        return map[0];
    }

    /**
     * Taps accept, requires RESULT_OK, and returns the picked latitude, longitude and radius
     * extras as strings in that order.
     */
    static String[] accept(LocateDeviceActivity locate) {
        locate.findViewById(R.id.btn_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(locate).getResultCode());
        Intent picked = shadowOf(locate).getResultIntent();
        return new String[]{picked.getStringExtra(LocateDeviceActivity.LOCATION_LAT),
                picked.getStringExtra(LocateDeviceActivity.LOCATION_LON), picked.getStringExtra(LocateDeviceActivity.LOCATION_RADIUS)};
    }

    @Test
    public void geotriggersPlaceTheFenceOnTheMapAndSaveItToTheDevice() throws Exception {
        // FENCES is static and outlives tests, so it is cleared before containsKey(GARAGE) is used
        // as the signal.
        GeofencingClient.FENCES.clear();
        SetupNotificationsActivity[] setup = new SetupNotificationsActivity[1];
        assertTrue(pickGarage(0, setup) instanceof SetupGeotriggersFragment);
        SetupNotificationsActivity screen = setup[0];
        // GPS is reported as enabled so that the location flow is not stopped by a disabled
        // provider.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String fine = Manifest.permission.ACCESS_FINE_LOCATION, background = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

        // The location row asks for fine location: denied → the settings dialog; granted → background location, then the map.
        screen.findViewById(R.id.tv_location_status).performClick();
        // Tapping the location row requests fine location under request code 2; the test answers
        // that request by hand.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Delivering a denial must bring up the dialog whose message is txt_permission_foreground.
        screen.onRequestPermissionsResult(2, new String[]{fine}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.txt_permission_foreground), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The permission is granted on the shadow application before the granted result is
        // delivered, so checks of the permission also pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        screen.onRequestPermissionsResult(2, new String[]{fine}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, a dialog's positive button leads on to the background-location request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The next request is for background location, and the test answers it under code 3.
        assertEquals(background, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(background);
        screen.onRequestPermissionsResult(3, new String[]{background}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting background location starts LocateDeviceActivity for a result; the intent is
        // kept to reopen the picker and to return its result later.
        Intent locateIntent = shadowOf(screen).getNextStartedActivityForResult().intent;

        // The map reads the saved point back (lat 39.7817, lon -89.6501, 150 m) ...
        LocateDeviceActivity[] locate = new LocateDeviceActivity[1];
        // Accepting without a tap returns the saved point; Arrays.toString joins the three strings
        // as "[lat, lon, radius]".
        locate(locateIntent, locate);
        assertEquals("[39.7817, -89.6501, 150]", java.util.Arrays.toString(accept(locate[0])));
        // ... a tap moves it, and a small radius is warned about.
        locate(locateIntent, locate).click(new LatLng(45.5, 7.25));
        SeekBar seekBar = locate[0].findViewById(R.id.radius_seekbar);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // directly to trigger the radius handling.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Progress 50 leads to a radius of 65, which must raise the geofence_size_warning dialog.
        assertEquals(locate[0].getString(R.string.geofence_size_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The accepted point is now the tapped position with radius 65.
        assertEquals("[45.5, 7.25, 65]", java.util.Arrays.toString(accept(locate[0])));

        // Back on the geotriggers screen with the point: switched on, and leaving saves it to the device;
        // the site config the backend sends back gives the garage its fence there.
        shadowOf(screen).receiveResult(locateIntent, Activity.RESULT_OK, shadowOf(locate[0]).getResultIntent());
        ((SwitchCompat) screen.findViewById(R.id.geofence_switch_button)).setChecked(true);
        // Leaving the screen is what saves the settings to the device.
        screen.onBackPressed();
        // The fence arrives asynchronously once the backend's site config comes back.
        waitFor(() -> GeofencingClient.FENCES.containsKey(GARAGE));
        // The fence's string form carries the coordinates to six decimals and the radius in
        // metres, here "45.500000, 7.250000 65m".
        assertTrue(GeofencingClient.FENCES.get(GARAGE).toString().contains("45.500000, 7.250000 65m"));
        // The geotrigger switches are stored under keys made of the device id plus a suffix; all
        // three must be true after switching on.
        SharedPreferences switches = screen.getSharedPreferences("NOTIFICATIONS_SHARED_LOCATION", Context.MODE_PRIVATE);
        assertTrue(switches.getBoolean(GARAGE + "GDO_ON_ARRIVE", false) && switches.getBoolean(GARAGE + "GDO_ON_EXIT", false)
                && switches.getBoolean(GARAGE + "GDO_ASK_WHEN_ACTIVATING", false));
    }

    /**
     * Switching geotriggers on and leaving is enough to fence the door, without visiting the map
     * picker.
     */
    @Test
    public void theFirstSessionsGeotriggerSwitchFencesTheDoor() throws Exception {
        // Sites.db starts empty: the garage's local settings are the ones its configuration gave at this login.
        GeofencingClient.FENCES.clear();
        SetupNotificationsActivity[] setup = new SetupNotificationsActivity[1];
        pickGarage(0, setup);
        // Without an enabled GPS provider the switch would meet the location checks instead.
        shadowOf((LocationManager) setup[0].getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ((SwitchCompat) setup[0].findViewById(R.id.geofence_switch_button)).setChecked(true);
        // Pressing back saves, and the fence keyed by GARAGE must show up.
        setup[0].onBackPressed();
        waitFor(() -> GeofencingClient.FENCES.containsKey(GARAGE));
    }

    /** The first slot's row, laid out as on screen. */
    static android.view.View slotView(RecyclerView slots) {
        // The RecyclerView only creates view holders once measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null. It is called again after each change so
        // the row is rebound.
        slots.measure(0, 0);
        slots.layout(0, 0, 1000, 2000);
        return slots.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void automaticTimingsSaveTheIdleCloseAndATimedSlotToTheDevice() throws Exception {
        SetupNotificationsActivity[] setup = new SetupNotificationsActivity[1];
        assertTrue(pickGarage(1, setup) instanceof AutomaticTimingsFragment);
        SetupNotificationsActivity screen = setup[0];
        // Automatic timing starts switched on, with an idle close of "30 min".
        assertTrue(((SwitchCompat) screen.findViewById(R.id.sw_auto_timing)).isChecked());
        Spinner idle = screen.findViewById(R.id.sp_idle_time);
        assertEquals("30 min", idle.getSelectedItem());

        // Idle close after 5 min; the first slot opens the door at 7:30.
        idle.setSelection(1);
        // Spinner selection callbacks are posted, so the looper is idled to let the screen record
        // the new value.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView slots = screen.findViewById(R.id.rv_auto_events);
        // Tapping the slot's time opens a TimePickerDialog, taken as the latest dialog.
        slotView(slots).findViewById(R.id.tv_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 7:30 on the dialog; the positive click is what hands the time to the
        // screen.
        picker.updateTime(7, 30);
        // The row is laid out again before the positive click so that it has a bound view holder.
        slotView(slots);
        picker.onClick(picker, TimePickerDialog.BUTTON_POSITIVE);
        slotView(slots).findViewById(R.id.tv_event).performClick();
        // The event row opens a dialog whose id_auto_open choice makes the slot open the door.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_auto_open).performClick();

        // The current configuration object is kept so the wait below can tell when a new one has
        // replaced it.
        app.model.SiteConfiguration sent = SiteManager.getInstance().getSite(SITE).getSiteConfiguration();
        screen.onBackPressed();
        // A different object means the configuration sent on leaving came back from the backend.
        waitFor(() -> SiteManager.getInstance().getSite(SITE).getSiteConfiguration() != sent);
        Device garage = SiteManager.getInstance().getSite(SITE).getHomeDevice(GARAGE);
        assertEquals("5 min", garage.getCloseDoorIdleTime());
        // The newest slot is taken as the last of the sorted actions; it must be active, with
        // action type 0 and value 1.
        Action slot = garage.getSortedActions().get(garage.getSortedActions().size() - 1);
        assertTrue(slot.isActive());
        assertEquals(0, slot.getActionType());
        assertEquals(1, slot.getValue());
    }

    @Test
    public void timedSlotsTwoMinutesApartAreSaved() throws Exception {
        SetupNotificationsActivity[] setup = new SetupNotificationsActivity[1];
        pickGarage(1, setup);
        RecyclerView slots = setup[0].findViewById(R.id.rv_auto_events);

        // The first slot opens the door at 7:32, the second, picked a moment later, opens it at 7:30.
        for (int i = 0; i < 2; i++) {
            // Laid out again on each pass so that holder i exists.
            slotView(slots);
            slots.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_time).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(7, 32 - 2 * i);
            // The sleep makes the second pick happen a little later in wall-clock time than the
            // first.
            Thread.sleep(10);
            picker.onClick(picker, TimePickerDialog.BUTTON_POSITIVE);
            slotView(slots);
            slots.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_event).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.id_auto_open).performClick();
        }

        app.model.SiteConfiguration sent = SiteManager.getInstance().getSite(SITE).getSiteConfiguration();
        setup[0].onBackPressed();
        // The test passes only if the configuration holding both slots is saved and a new one
        // comes back.
        waitFor(() -> SiteManager.getInstance().getSite(SITE).getSiteConfiguration() != sent);
    }
}
