/*
 * End-to-end Robolectric tests that drive the app's backend handlers for connection, site
 * management, device control and event history. They run against a backend server on loopback,
 * loaded from a data file, through the app's TLS socket factory. Every listener callback is
 * recorded as a list whose first element names the callback, and each list goes onto a blocking
 * queue. A test calls a handler and then polls the queue for the matching callback, dropping any
 * others. Before each test the server starts on a free port, the active config's URL is overridden
 * and the listeners are registered; afterwards the session is logged out, the device cache
 * cleared, the listeners removed and the server stopped.
 */
package app.channel;

import static org.junit.Assert.*;

import android.app.Application;
import app.channel.AcpHandler.DeviceAction;
import app.channel.SiteManagementListener.ChangeUserPasswordStatus;
import app.channel.SiteManagementListener.DeleteSiteResult;
import app.channel.SiteManagementListener.InviteStatus;
import app.channel.SiteManagementListener.UpdateUserProfileStatus;
import app.model.PendingInvitee;
import app.model.SiteConfiguration;
import app.model.SiteListEntry;
import app.model.SiteMember;
import app.model.UserProfile;
import com.calnelio.gtoaccess.util.AndroidChannelSocketFactory;
import config.AppConfig;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.backend.BackendServer;

/**
 * Each backend job of the app, through its own handlers (as its managers call them), against the
 * stand-in backend (stubs/backend, data in stubs/backend/data.txt) on loopback over the app's TLS
 * socket factory.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * Accounts, passwords and user ids as held in the data file; callback values are compared
     * against these.
     */
    static final String OWNER = "owner@example.com", OWNER_PW = "owner-pass1", OWNER_ID = "44D2844A-CBEB-4060-9564-D80F7CCE8CC7";
    static final String MEMBER = "member@example.com", MEMBER_PW = "member-pass1", MEMBER_ID = "B4157692-A629-4939-833F-A1BDCC9BDF83";
    static final String SITE = "5362D0C6-E1BC-4AD1-BB91-22E691325760";
    /**
     * Device ids of the single site in the data file, one for each sub-device type checked below.
     */
    static final String GDO = "E4182AA7-5F15-4931-A8E8-6A93421877C9", GATE = "A4878D46-574F-4F94-A4F9-05069C0A286D",
            LIGHT = "6E3724C8-6119-451F-B767-09472CCB21F4", OUTLET = "92175F4C-86EA-473E-A34F-7B34C38CDBCF";

    /**
     * Handlers are taken from ServiceRegistry; listeners added to them in startBackend are removed
     * in stopBackend, so they do not pile up across tests.
     */
    private final ConnectionManager cmp = ServiceRegistry.getCmpHandler();
    private final SiteManagementProtocol smp = ServiceRegistry.getSmpHandler();
    private final AcpHandler acp = ServiceRegistry.getAcpHandler();
    private final HistoryService erp = ServiceRegistry.getErpHandler();
    /**
     * Unbounded queue, filled from whichever thread delivers a callback and drained by the test
     * thread.
     */
    private final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
    private BackendServer server;

    /**
     * Stores the callback name and its arguments as one list, e.g. [siteCreated, userId, Cabin,
     * siteId], so tests read arguments by index.
     */
    private void record(Object... call) { calls.add(Arrays.asList(call)); }

    private final CloudEventAdapter cloud = new CloudEventAdapter() {
        @Override public void userWelcomedToBackend(String email, String userId, boolean confirmed, List ids, List names, List stamps) {
            // Keeps email, user id, confirmed flag, site ids and site names; the stamps are not
            // recorded.
            record("welcome", email, userId, confirmed, ids, names);
        }
        @Override public void goodbye(DisconnectReason reason) { record("goodbye", reason); }
        @Override public void notificationRegistrationTokenStatus(String token, String platform, String status) {
            record("token", token, platform, status);
        }
    };
    private final SiteListener sites = new SiteListener() {
        @Override public void siteList(List<SiteListEntry> list) { record("siteList", list); }
        @Override public void siteConfig(SiteConfiguration site) { record("siteConfig", site); }
        @Override public void siteCreated(String userID, String siteName, String siteID) { record("siteCreated", userID, siteName, siteID); }
        @Override public void deleteSiteResult(String siteID, DeleteSiteResult status) { record("deleteSiteResult", siteID, status); }
        // userID is not recorded, so index 3 holds the invite id and index 4 the status.
        @Override public void inviteStatusChanged(String siteID, String email, String inviteID, InviteStatus status, String userID) {
            record("inviteStatus", siteID, email, inviteID, status);
        }
        @Override public void userProfile(UserProfile user) { record("userProfile", user); }
        // siteID is not recorded, so index 1 holds the status.
        @Override public void updateUserProfileResult(String siteID, UpdateUserProfileStatus status) { record("profileResult", status); }
        @Override public void changeUserPasswordResult(ChangeUserPasswordStatus status) { record("passwordResult", status); }
        @Override public void userAccountCreated(String email, String userID) { record("userCreated", email, userID); }
        @Override public void deviceDetails(String siteID, String deviceID, String sendingDeviceID, String profileID, String profileVersion,
                String serialNumber, String deviceConfig, String ssid, String bssid, String mac, String ip, String build, String buildDate) {
            // Only site, device, profile id, profile version and device config are recorded, in
            // that order.
            record("deviceDetails", siteID, deviceID, profileID, profileVersion, deviceConfig);
        }
    };
    private final DeviceStateListener states = new DeviceStateListener() {
        @Override public void deviceState(String site, String device, long esn, AcpHandler.ReportMode mode,
                                          HashMap<String, List<AcpHandler.StateValue>> values) {
            // Records the whole report: index 3 is the event number and index 5 maps each
            // sub-device type to its state values.
            record("deviceState", site, device, esn, mode, values);
        }
    };
    private final EventHistoryListener history = new EventHistoryListener() {
        @Override public void receivedEventHistory(String siteId, String deviceId, List reports) { record("history", siteId, deviceId, reports); }
    };

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(new File("stubs/backend/data.txt"));
        // The URL property must be set before setActiveConfig runs, because that call copies it
        // into the active config.
        System.setProperty(AppConfig.BACKEND_URL_PROPERTY, "wss://localhost:" + server.start(0) + "/Connection");
        AppConfig.setActiveConfig(AppConfig.getActiveConfig().name);
        // As GtoApplication.onCreate does: network checker, TLS socket factory, backend URL, device id.
        ServiceRegistry.setNetworkChecker(new ServiceRegistry.NetworkStatusProvider() {
            @Override public ServiceRegistry.NetworkType getType() { return ServiceRegistry.NetworkType.Cellular; }
            @Override public boolean isOnline() { return true; }
        });
        ServiceRegistry.setSocketFactory(new AndroidChannelSocketFactory(RuntimeEnvironment.getApplication()));
        cmp.setBackendConnectionInfo(new URI(AppConfig.getActiveConfig().url));
        // A fixed device id, so the app presents the same identity to the backend in every test.
        cmp.setThisDeviceId("0B11E000-0000-4000-8000-000000000001");
        cmp.addListener(cloud);
        smp.addListener(sites);
        // deliver registers the state listener, and stopBackend removes it with removeListener.
        acp.deliver(states);
        erp.addHistoryListener(history);
    }

    @After
    public void stopBackend() throws Exception {
        // As GtoApplication.logout does.
        cmp.logoutUser();
        // Clears the Device cache so state from one test does not show in the next.
        device.gate.Device.clearCache();
        cmp.removeListener(cloud);
        smp.removeListener(sites);
        acp.removeListener(states);
        erp.removeHistoryListener(history);
        server.stop();
        // With the property gone, later setActiveConfig calls no longer override the URL.
        System.clearProperty(AppConfig.BACKEND_URL_PROPERTY);
    }

    /** The next callback of that name within the time (others before it are dropped), or null. */
    private List<Object> poll(String name, long millis) throws InterruptedException {
        // One deadline for the whole search, so dropped callbacks do not stretch the wait: with
        // 5000 ms and a non-matching callback after 1 s, 4 s remain for the next poll.
        long end = System.currentTimeMillis() + millis;
        // Once the deadline has passed, poll no longer waits and only returns what is already
        // queued.
        for (List<Object> c; (c = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (c.get(0).equals(name)) return c;
        return null;
    }

    private List<Object> await(String name) throws InterruptedException {
        // Five seconds per callback; when none arrives, the test fails with the callback's name.
        List<Object> c = poll(name, 5000);
        assertNotNull("no " + name + " callback", c);
        return c;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 50 checks, 100 ms apart, about five seconds, before the final assert.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private List<Object> logIn(String email, String password) throws InterruptedException {
        // The test relies on setting credentials to start the login; the welcome callback confirms
        // it.
        cmp.setLoggedInUser(email, password);
        return await("welcome");
    }

    private SiteConfiguration config(String siteId) throws InterruptedException {
        smp.requestSiteConfig(siteId);
        // Index 1 of the recorded siteConfig call is the configuration.
        return (SiteConfiguration) await("siteConfig").get(1);
    }

    private Map<String, Object> values(List<AcpHandler.StateValue> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys become the enum names, e.g. Open_B, so reports compare as strings; LinkedHashMap
        // keeps the order of the report.
        for (AcpHandler.StateValue v : list) m.put(v.getKey().name(), v.getValue());
        return m;
    }

    @Test
    public void logInIsWelcomedWithUserIdConfirmedFlagAndSites() throws Exception {
        // The welcome holds the email, the user id and the confirmed flag, then the site ids and
        // site names as lists.
        assertEquals(Arrays.asList("welcome", OWNER, OWNER_ID, true, Arrays.asList(SITE), Arrays.asList("Home")), logIn(OWNER, OWNER_PW));
    }

    @Test
    public void wrongPasswordIsSentAwayAndLoggedOut() throws Exception {
        cmp.setLoggedInUser(OWNER, "wrong-pass");
        // A bad password ends in goodbye with InvalidLogin, after which the credentials are
        // cleared.
        assertEquals(CloudListener.DisconnectReason.InvalidLogin, await("goodbye").get(1));
        waitFor(() -> !cmp.hasCredentials());
    }

    @Test
    public void afterLogoutNothingReachesTheBackend() throws Exception {
        logIn(OWNER, OWNER_PW);
        cmp.logoutUser();
        assertFalse(cmp.hasCredentials());
        // Sent after logout; no siteList may arrive within one second.
        smp.requestSiteList();
        assertEquals("Backend", cmp.getBackendDescription());
        assertNull(poll("siteList", 1000));
    }

    @Test
    public void siteListNamesTheMembersSites() throws Exception {
        // Index 3 is the confirmed flag, which is false for this account.
        assertEquals(false, logIn(MEMBER, MEMBER_PW).get(3));
        smp.requestSiteList();
        List<SiteListEntry> list = (List<SiteListEntry>) await("siteList").get(1);
        assertEquals(1, list.size());
        assertEquals(SITE, list.get(0).getSiteId());
        assertEquals("Home", list.get(0).getSiteName());
        // Sequence number 1, as stored in the data file.
        assertEquals(1, list.get(0).getSequenceNumber());
    }

    @Test
    public void siteConfigHoldsMembersDevicesLocationInvitationAndImage() throws Exception {
        logIn(OWNER, OWNER_PW);
        SiteConfiguration site = config(SITE);
        assertEquals(OWNER_ID, site.findOwnerUser().getGuid());
        assertEquals(2, site.getUsers().size());
        assertEquals(SiteMember.AccessLevel.Visible, site.findUserByName(MEMBER_ID).getAccess(GATE));
        assertEquals(4, site.getDevices().size());
        // The primary name lists the sub-devices of the device.
        assertEquals("GDO,Light", site.findDeviceByName(GDO).getPrimaryName());
        assertEquals("Acme Installers", site.findDeviceByName(GDO).getInstallerName());
        assertEquals("HomeWiFi", site.getLocations().get(0).getSsid());
        assertEquals("carl@example.com", site.getInvitations().get(0).getName());
        assertNotNull(site.findImageByGuid("7A74CC77-6E51-45EF-AEC8-FE475262A380"));
    }

    @Test
    public void siteConfigUpdateComesBackWithTheNewSequence() throws Exception {
        logIn(OWNER, OWNER_PW);
        SiteConfiguration site = config(SITE);
        site.findDeviceByName(GATE).setName("Back gate");
        // The update is answered through siteConfig with the stored configuration.
        smp.updateSiteConfig(site);
        SiteConfiguration updated = (SiteConfiguration) await("siteConfig").get(1);
        // The update raises the site sequence from 1 to 2.
        assertEquals(2, updated.getSequence());
        assertEquals("Back gate", updated.findDeviceByName(GATE).getName());
    }

    @Test
    public void createdSiteIsOwnedByItsCreator() throws Exception {
        logIn(OWNER, OWNER_PW);
        smp.createSite(OWNER_ID, "Cabin");
        List<Object> created = await("siteCreated");
        assertEquals("Cabin", created.get(2));
        // Index 3 of siteCreated is the new site id, which is read back to check its owner.
        assertEquals(OWNER_ID, config((String) created.get(3)).findOwnerUser().getGuid());
    }

    @Test
    public void ownerDeletesAnEmptySite() throws Exception {
        logIn(OWNER, OWNER_PW);
        smp.createSite(OWNER_ID, "Shed");
        String id = (String) await("siteCreated").get(3);
        smp.deleteSite(id, false);
        assertEquals(Arrays.asList("deleteSiteResult", id, DeleteSiteResult.SiteDeleted), await("deleteSiteResult"));
        smp.requestSiteList();
        // Back to one entry, so the created site is gone.
        assertEquals(1, ((List) await("siteList").get(1)).size());
    }

    @Test
    public void memberCannotDeleteTheOwnersSite() throws Exception {
        logIn(MEMBER, MEMBER_PW);
        smp.deleteSite(SITE, true);
        // Index 2 is the delete status.
        assertEquals(DeleteSiteResult.SiteNotDeleted_NotSiteOwner, await("deleteSiteResult").get(2));
    }

    @Test
    public void memberQuitsTheSite() throws Exception {
        logIn(MEMBER, MEMBER_PW);
        smp.quitSite(SITE);
        // Quitting is answered with the updated site configuration, which no longer lists the
        // member.
        SiteConfiguration site = (SiteConfiguration) await("siteConfig").get(1);
        assertNull(site.findUserByName(MEMBER_ID));
        smp.requestSiteList();
        assertTrue(((List) await("siteList").get(1)).isEmpty());
    }

    @Test
    public void invitedUserIsPendingInTheSite() throws Exception {
        logIn(OWNER, OWNER_PW);
        // Permissions are sent as comma-separated deviceId:level pairs; true marks the invitee as
        // an administrator.
        smp.inviteUser(SITE, "Nina", "New", "nina@example.com", true, GATE + ":Visible," + GDO + ":Operable");
        List<Object> status = await("inviteStatus");
        assertEquals(InviteStatus.Pending, status.get(4));
        // Index 1, because the data file already holds one invitation at index 0.
        PendingInvitee invitee = config(SITE).getInvitations().get(1);
        // The invite id from the status callback is the guid of the pending invitee.
        assertEquals(status.get(3), invitee.getGuid());
        assertEquals("nina@example.com", invitee.getName());
        assertTrue(invitee.isAdministrator());
        assertEquals(SiteMember.AccessLevel.Visible, invitee.getPermission(GATE));
    }

    @Test
    public void userProfileIsReadAndUpdated() throws Exception {
        logIn(OWNER, OWNER_PW);
        // Passing null asks for the logged-in user's own profile.
        smp.requestUserProfile(null);
        UserProfile profile = (UserProfile) await("userProfile").get(1);
        assertEquals(OWNER, profile.getEmail());
        assertEquals("Olivia", profile.getFirstName());
        profile.setCity("Springfield, IL");
        smp.updateUserProfile(profile);
        assertEquals(UpdateUserProfileStatus.Success, await("profileResult").get(1));
        smp.requestUserProfile(null);
        assertEquals("Springfield, IL", ((UserProfile) await("userProfile").get(1)).getCity());
    }

    @Test
    public void passwordChangeChecksTheOldPassword() throws Exception {
        logIn(MEMBER, MEMBER_PW);
        smp.changeUserPassword("not-my-pass", "new-pass-22");
        // A wrong old password fails and leaves the password unchanged, so the next call with the
        // right one still succeeds.
        assertEquals(ChangeUserPasswordStatus.Failed_InvalidOldPassword, await("passwordResult").get(1));
        smp.changeUserPassword(MEMBER_PW, "new-pass-22");
        assertEquals(ChangeUserPasswordStatus.Success, await("passwordResult").get(1));
        cmp.logoutUser();
        // Logging in again with the new password shows that the change took effect.
        assertEquals(MEMBER_ID, logIn(MEMBER, "new-pass-22").get(2));
    }

    @Test
    public void newUserIsCreatedBeforeLoginAndLogsIn() throws Exception {
        // Runs before any login, so creating a user needs no session.
        smp.createUser("nora@example.com", "nora-pass1", "Nora", "New", "", "1.0");
        String id = (String) await("userCreated").get(2);
        assertFalse(id.isEmpty());
        // The id returned on creation is the one the later welcome reports.
        assertEquals(id, logIn("nora@example.com", "nora-pass1").get(2));
    }

    @Test
    public void deviceDetailsComeFromTheDevice() throws Exception {
        logIn(OWNER, OWNER_PW);
        smp.requestDeviceDetails(GDO);
        assertEquals(Arrays.asList("deviceDetails", SITE, GDO, "GDO", "1", "GDO,Light"), await("deviceDetails"));
    }

    @Test
    public void deviceStateReportHasTheFullKeySetOfEachSubDeviceType() throws Exception {
        logIn(OWNER, OWNER_PW);
        Map<String, Object> keys = new TreeMap<>();
        for (String device : new String[] { GDO, GATE, LIGHT, OUTLET }) {
            acp.requestDeviceState(device);
            List<Object> report = await("deviceState");
            // Indices 1, 2 and 4 are site, device and report mode; index 3, the event number, is
            // left out.
            assertEquals(Arrays.asList(SITE, device, AcpHandler.ReportMode.Report), Arrays.asList(report.get(1), report.get(2), report.get(4)));
            // The TreeMap keyed by sub-device type sorts the types, and each key set keeps the
            // order of the report, so the string below is stable.
            for (Map.Entry<String, List<AcpHandler.StateValue>> e : ((HashMap<String, List<AcpHandler.StateValue>>) report.get(5)).entrySet())
                keys.put(e.getKey(), values(e.getValue()).keySet());
        }
        assertEquals("{GDO=[Open_B, Open_P, VcnMode_B, UOpDis_B, BeamBlk_B, Event_B], Gate=[Open_B, Open_P, VcnMode_B, UOpDis_B, BeamBlk_B, Event_B], "
                + "Light=[On_B, On_P, Event_B], Outlet=[On_B, Event_B]}", keys.toString());
    }

    @Test
    public void operatedDeviceChangesStateAndReportsAnEvent() throws Exception {
        logIn(OWNER, OWNER_PW);
        // Each row holds device id, sub-device type, action, action value, state key to check and
        // expected value; e.g. dimming the light to 40 must report On_P 40.
        Object[][] operations = {
            { GDO, "GDO", DeviceAction.Open, 0, "Open_P", 100 },
            { GDO, "GDO", DeviceAction.Close, 0, "Open_B", false },
            { GDO, "GDO", DeviceAction.EnableVacationMode, 0, "VcnMode_B", true },
            { GATE, "Gate", DeviceAction.Open, 0, "Open_B", true },
            { LIGHT, "Light", DeviceAction.On, 0, "On_B", true },
            { LIGHT, "Light", DeviceAction.DimPercent, 40, "On_P", 40 },
            { OUTLET, "Outlet", DeviceAction.Off, 0, "On_B", false },
        };
        for (Object[] op : operations) {
            acp.operateDevice((String) op[0], (String) op[1], (DeviceAction) op[2], (Integer) op[3]);
            List<Object> event = await("deviceState");
            // An operation is answered with an Event-mode report, not a Report-mode one.
            assertEquals(AcpHandler.ReportMode.Event, event.get(4));
            Map<String, Object> state = values(((HashMap<String, List<AcpHandler.StateValue>>) event.get(5)).get(op[1]));
            assertEquals(op[5], state.get(op[4]));
            // Event_B true marks the report as following an operation.
            assertEquals(true, state.get("Event_B"));
        }
    }

    @Test
    public void eventHistoryListsTheOperationsNewestFirst() throws Exception {
        logIn(OWNER, OWNER_PW);
        acp.operateDevice(GDO, "GDO", DeviceAction.Open, 0);
        await("deviceState");
        acp.operateDevice(GDO, "GDO", DeviceAction.Close, 0);
        // The close event's number, which the newest history entry must carry.
        long closeEsn = (Long) await("deviceState").get(3);
        erp.requestHistory(SITE, GDO, 10);
        List<Object> h = await("history");
        assertEquals(Arrays.asList(SITE, GDO), h.subList(1, 3));
        List<HistoryService.EventReport> reports = (List<HistoryService.EventReport>) h.get(3);
        // Exactly the two operations made in this test, with the close first.
        assertEquals(2, reports.size());
        HistoryService.EventReport last = reports.get(0);
        assertEquals(closeEsn, last.eventNumber);
        // source holds the event code and eventType holds the acting user's id.
        assertEquals(Arrays.asList("ACP", "GDO", "E.CLOSE", OWNER_ID), Arrays.asList(last.category, last.value, last.source, last.eventType));
        // extra begins with the state after the close.
        assertTrue(last.extra.startsWith("Open_B:false,Open_P:0,"));
        assertEquals("E.OPEN", reports.get(1).source);
    }

    @Test
    public void notificationTokenIsRegistered() throws Exception {
        logIn(OWNER, OWNER_PW);
        cmp.setNotificationRegistrationToken("fcm-token-1", "GCM");
        // The server answers OK and echoes back the token and the platform.
        assertEquals(Arrays.asList("token", "fcm-token-1", "GCM", "OK"), await("token"));
    }

    @Test
    public void keepaliveEchoIsAnsweredBeforeLogin() throws Exception {
        // Sent without a login, before any session exists.
        ServiceRegistry.getEchoHandler().sendEcho("keepalive", 2);
        // The connection description's counters must reach one sent and two received.
        waitFor(() -> cmp.getBackendDescription().endsWith("TX: 1 RX: 2"));
    }

    @Test
    public void adminLogFromTheBackendIsPrinted() throws Exception {
        logIn(OWNER, OWNER_PW);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures the output through an autoflushing PrintStream; the finally block restores
        // System.out even when the wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            server.adminLog("Backend maintenance at 22:00");
            waitFor(() -> printed.toString().contains("Backend maintenance at 22:00"));
        } finally {
            System.setOut(out);
        }
    }
}
