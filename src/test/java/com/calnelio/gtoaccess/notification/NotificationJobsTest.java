/*
 * Tests how device events reach the user as notifications. It covers Firebase push messages
 * handled by CustomGcmListenerService, registering a new token, device events read from the
 * history and posted per device switch, the garage's idle auto-close, and the intents and actions
 * on posted notifications. Switches are written straight into the NOTIFICATIONS_SHARED_LOCATION
 * preferences under keys of device id plus type. posted() reads back the texts of every
 * notification from the shadow NotificationManager. Tests that hinge on delayed requests poll with
 * waitRunning, which advances the main looper's clock. The After step also turns the garage's
 * automatic events off, so its idle close does not carry into another test.
 */
package com.calnelio.gtoaccess.notification;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.calnelio.gtoaccess.activity.LaunchActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AutomaticEventsManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.google.firebase.messaging.RemoteMessage;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.channel.AcpHandler;
import app.channel.ServiceRegistry;
import app.model.Device;
import app.model.SiteConfiguration;

/** Push messages, the push token, and notifications of device events read from the history. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * The site and its devices; the garage id doubles as the garage door's id in the other tests.
     */
    static final String SITE = "5362D0C6-E1BC-4AD1-BB91-22E691325760", GARAGE = "E4182AA7-5F15-4931-A8E8-6A93421877C9",
            PORCH_LIGHT = "6E3724C8-6119-451F-B767-09472CCB21F4", GATE = "A4878D46-574F-4F94-A4F9-05069C0A286D";

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
        // Turns off the garage's automatic events that garageClosesWhenIdle switches on.
        AutomaticEventsManager.getInstance().setAutomaticEventsStatus(GARAGE, false);
    }

    static void ownerLoggedIn() throws Exception {
        startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID);
        // Logged in counts only once the site is known and its cells are initialized.
        waitFor(() -> SiteManager.getInstance().getSite(SITE) != null && SiteManager.getInstance().getSite(SITE).isCellsInitialized());
    }

    /**
     * commit rather than apply, so the switch is written before the next step reads it.
     */
    static void notificationSwitch(String key, boolean on) {
        RuntimeEnvironment.getApplication().getSharedPreferences("NOTIFICATIONS_SHARED_LOCATION", Context.MODE_PRIVATE)
                .edit().putBoolean(key, on).commit();
    }

    /** The texts of the posted notifications. */
    static List<String> posted() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        return texts;
    }

    /** Like Screens.waitFor, letting the main looper's clock run, for the delayed history request. */
    static void waitRunning(BooleanSupplier done) throws InterruptedException {
        // Worked example: up to 100 rounds, each sleeping 50 ms of real time and advancing 250 ms
        // of looper time. That is at most about 5 s real and 25 s simulated before the final
        // assert fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aPushMessageIsShownWhenItsDeviceSwitchIsOnAndANewTokenIsRegistered() throws Exception {
        ownerLoggedIn();
        CustomGcmListenerService service = Robolectric.buildService(CustomGcmListenerService.class).create().get();
        String message = "Garage's garage door opened by Olivia Owner";

        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("message", message).build());
        notificationSwitch(GARAGE + "GDO", false);
        // The first message is posted because the switch is still on; the second comes after the
        // garage's GDO switch is turned off and is dropped, leaving exactly one.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("message", message).build());
        assertEquals(List.of(message), posted());

        service.onNewToken("push-token-1");
        // The new token counts as registered once GtoApplication reports the registration status.
        waitFor(GtoApplication::getGcmRegistrationStatus);
    }

    /** The owner on the main screen, the garage door closing itself when left open (as its config sets it; 0 min here). */
    static void garageClosesWhenIdle() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        waitFor(() -> shows(main.getWindow().getDecorView(), "Home"));
        settle();  // the site config, which sets the garage's idle close, has come
        AutomaticEventsManager.getInstance().setAutomaticEventsStatus(GARAGE, true);
        // An idle time of "0 min" lets the close follow the opening without delay.
        AutomaticEventsManager.getInstance().updateIdleTime("0 min", GARAGE);
    }

    @Test
    public void aDeviceEventIsReadFromTheHistoryAndNotifiedPerDeviceSwitch() throws Exception {
        garageClosesWhenIdle();
        notificationSwitch(PORCH_LIGHT + "LIGHT", false);

        // The porch light goes on with its switch off, so it must add nothing to the two garage
        // texts.
        ServiceRegistry.getAcpHandler().operateDevice(PORCH_LIGHT, "Light", AcpHandler.DeviceAction.On, 0);
        ServiceRegistry.getAcpHandler().operateDevice(GARAGE, "GDO", AcpHandler.DeviceAction.Open, 0);
        // Each event's news asks the history; the garage's opening is notified, and its closing after
        // the idle time too; the porch light's switch is off.
        waitRunning(() -> posted().size() == 2);
        assertEquals(List.of("Garage's garage door opened by Olivia Owner", "Garage's garage door closed by Olivia Owner"), posted());
    }

    /**
     * After the garage's idle close is changed as the automatic timings screen saves it, an
     * opening is notified and nothing closes the door.
     */
    private static void theDoorStaysOpenAfter(Consumer<Device> change) throws Exception {
        garageClosesWhenIdle();
        // This configuration object is changed in place and sent. The wait ends when the site
        // holds a different object, the one that came back.
        SiteConfiguration sent = SiteManager.getInstance().getSite(SITE).getSiteConfiguration();
        change.accept(sent.findDeviceByName(GARAGE));
        ServiceRegistry.getSmpHandler().updateSiteConfig(sent);
        waitFor(() -> SiteManager.getInstance().getSite(SITE).getSiteConfiguration() != sent);

        ServiceRegistry.getAcpHandler().operateDevice(GARAGE, "GDO", AcpHandler.DeviceAction.Open, 0);
        waitRunning(() -> posted().size() == 1);
        // Worked example: 40 rounds of 250 ms of looper time give 10 simulated seconds for an idle
        // close to show up, and none may.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(List.of("Garage's garage door opened by Olivia Owner"), posted());
    }

    @Test
    public void idleCloseSwitchedOffLeavesTheDoorOpen() throws Exception {
        theDoorStaysOpenAfter(garage -> garage.setAutoCloseDoorIdle(false));
    }

    @Test
    public void idleCloseSetToNeverLeavesTheDoorOpen() throws Exception {
        // The app's "never" string is used as the idle time, as the timings screen would store it.
        theDoorStaysOpenAfter(garage -> garage.setCloseDoorIdleTime(RuntimeEnvironment.getApplication().getString(R.string.min_never)));
    }

    @Test
    public void eachNotificationOpensTheApp() throws Exception {
        ownerLoggedIn();
        MessageHandler.getInstance().sendNotification("Garage's garage door opened by Olivia Owner");
        MessageHandler.getInstance().sendNotification("Garage's garage door closed by Olivia Owner");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Each content intent is fired in turn and must start LaunchActivity; each check takes one
        // started intent.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            n.contentIntent.send();
            assertEquals(LaunchActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachHeadsUpKeepsItsOwnDoor() throws Exception {
        ownerLoggedIn();
        // Prompts for two fenced doors, as the geofence job sends them.
        MessageHandler.getInstance().sendHeadsUpNotification(GARAGE, "OPEN", "You are arriving. Open Garage?");
        MessageHandler.getInstance().sendHeadsUpNotification(GATE, "OPEN", "You are arriving. Open Front gate?");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // posted() walks the same list in the same order, so the index of the garage's text picks
        // the garage's notification.
        Notification garage = shadowOf(manager).getAllNotifications().get(posted().indexOf("You are arriving. Open Garage?"));

        // Fires action 1 of the garage's prompt. Afterwards the only notification left is the
        // notice that the garage will not be opened.
        garage.actions[1].actionIntent.send();  // DISMISS
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Garage will not be opened."), posted());
    }
}
