package com.calnelio.gtoaccess.service;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calnelio.gtoaccess.listener.GeofenceReceiver;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.channel.AbstractDeviceStateListener;
import app.channel.AcpHandler;
import app.channel.CloudEventAdapter;
import app.channel.ServiceRegistry;
import app.model.SiteConfiguration;

/** Geofences: registered per garage door, a transition asks to operate the fenced door, boot adds them again. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {
    static final String SITE = "5362D0C6-E1BC-4AD1-BB91-22E691325760", GARAGE = "E4182AA7-5F15-4931-A8E8-6A93421877C9",
            GATE = "A4878D46-574F-4F94-A4F9-05069C0A286D", SHED = "3F1C2B7A-9D4E-4C61-8A2B-5E6F7A8B9C0D";

    @Before
    public void noFences() {
        GeofencingClient.FENCES.clear();
    }

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    /** The owner, logged in from the app's start, has geotriggers on for the garage door (as SetupGeotriggersFragment saves them). */
    static Application geotriggersOn() throws Exception {
        startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID);
        waitFor(() -> SiteManager.getInstance().getSite(SITE) != null && SiteManager.getInstance().getSite(SITE).isCellsInitialized());
        settle();  // the further configurations the start asks for have come
        SiteManager.getInstance().saveHomeDeviceLocalData();  // as the site view does once a device is operated
        return fenceOn(GARAGE);
    }

    /** Geotriggers on for a garage door; the site config coming back fences it. */
    static Application fenceOn(String door) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("NOTIFICATIONS_SHARED_LOCATION", Context.MODE_PRIVATE).edit().putBoolean(door + "GDO_ON_ARRIVE", true)
                .putBoolean(door + "GDO_ON_EXIT", true).putBoolean(door + "GDO_ASK_WHEN_ACTIVATING", true).commit();
        DeviceManager.getInstance().getHomeDeviceLocal(SITE, door, 0).setGeofenceStatus(true);
        ServiceRegistry.getSmpHandler().requestSiteConfig(SITE);
        waitFor(() -> GeofencingClient.FENCES.containsKey(door));
        return app;
    }

    @Test
    public void aTransitionAsksToOperateTheFencedDoor() throws Exception {
        Application app = geotriggersOn();
        assertEquals(1, GeofencingClient.FENCES.size());

        // Play services sends the arrival to the fences' PendingIntent; the receiver queues the job.
        GeofencingClient.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, GARAGE);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent event = sent.get(sent.size() - 1);
        assertEquals(GeofenceReceiver.class.getName(), event.getComponent().getClassName());

        // The job logs in again and asks for the fenced door's state; a state report of another device
        // arriving first (the gate's, right behind the welcome) must not answer for it.
        ServiceRegistry.getCmpHandler().addListener(new CloudEventAdapter() {
            @Override
            public void userWelcomedToBackend(String email, String userId, boolean newUser, List sites, List names, List orders) {
                ServiceRegistry.getCmpHandler().removeListener(this);
                AccessControlManager.getInstance().deviceState(SITE, GATE, 0, AcpHandler.ReportMode.Report, new HashMap<>());
            }
        });
        Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get().onHandleWork(event);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification headsUp = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.door_open_geofence_notification, "Garage"), headsUp.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("OPEN", headsUp.actions[0].title.toString());

        // OPEN operates the door; DISMISS tells which door's opening was dismissed.
        openOpensTheGarage(headsUp);
        headsUp.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.door_opening_dismissed_geofence_notification, "Garage"),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void bootAddsTheFencesAgain() throws Exception {
        Application app = geotriggersOn();
        GeofencingClient.FENCES.clear();  // as after a restart

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GeofencingClient.FENCES.get(GARAGE).toString().contains("39.781700, -89.650100 150m"));
    }

    @Test
    public void anArrivalAtTwoFencedDoorsPromptsForEach() throws Exception {
        Application app = geotriggersOn();
        // A second garage door, the shed's, joins the site with its fence at the same place.
        SiteConfiguration config = SiteManager.getInstance().getSite(SITE).getSiteConfiguration();
        ServiceRegistry.getSmpHandler().updateSiteConfig(SiteConfiguration.parse(config.toText() + "HDev-4:" + SHED
                + ",Shed,GDO,1,E6B9F254-148E-47D3-9E97-E5BC6D229CEB,GDO\r\nDevOpts-4:0,0,-89.6501,39.7817,150,0,,,,,,0\r\n"));
        waitFor(() -> DeviceManager.getInstance().getHomeDeviceLocal(SITE, SHED, 0) != null);
        fenceOn(SHED);

        GeofencingClient.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, GARAGE, SHED);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get().onHandleWork(sent.get(sent.size() - 1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);

        // One prompt per door, and the garage's OPEN opens the garage.
        Map<String, Notification> prompts = new HashMap<>();
        for (Notification headsUp : shadowOf(notifications).getAllNotifications())
            prompts.put(headsUp.extras.getString(Notification.EXTRA_TEXT), headsUp);
        String garage = app.getString(R.string.door_open_geofence_notification, "Garage");
        assertEquals(Set.of(garage, app.getString(R.string.door_open_geofence_notification, "Shed")), prompts.keySet());
        openOpensTheGarage(prompts.get(garage));
    }

    @Test
    public void aFenceSwitchedOffIsNotAddedAgainWithAnotherDoorsFence() throws Exception {
        geotriggersOn();
        SiteConfiguration config = SiteManager.getInstance().getSite(SITE).getSiteConfiguration();
        ServiceRegistry.getSmpHandler().updateSiteConfig(SiteConfiguration.parse(config.toText() + "HDev-4:" + SHED
                + ",Shed,GDO,1,E6B9F254-148E-47D3-9E97-E5BC6D229CEB,GDO\r\nDevOpts-4:0,0,-89.6501,39.7817,150,0,,,,,,0\r\n"));
        waitFor(() -> DeviceManager.getInstance().getHomeDeviceLocal(SITE, SHED, 0) != null);
        fenceOn(SHED);

        // Geotriggers off for the garage; the site config coming back fences only the shed.
        DeviceManager.getInstance().getHomeDeviceLocal(SITE, GARAGE, 0).setGeofenceStatus(false);
        ServiceRegistry.getSmpHandler().requestSiteConfig(SITE);
        settle();
        assertEquals(Set.of(SHED), GeofencingClient.FENCES.keySet());
    }

    /** The prompt's OPEN button opens the garage door at the backend. */
    static void openOpensTheGarage(Notification headsUp) throws Exception {
        final boolean[] open = {false};
        AbstractDeviceStateListener door = new AbstractDeviceStateListener() {
            @Override
            public void deviceState(String siteId, String deviceId, long esn, AcpHandler.ReportMode mode, HashMap values) {
                open[0] |= GARAGE.equals(deviceId) && String.valueOf(values.get("GDO")).contains("Open_B=true");
            }
        };
        AccessControlManager.getInstance().addListener(door, true);
        headsUp.actions[0].actionIntent.send();
        waitFor(() -> open[0]);
        AccessControlManager.getInstance().removeListener(door);
    }
}
