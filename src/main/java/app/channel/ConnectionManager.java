/*
 * Manages the client side of the CMP protocol: login credentials, one keep-alive channel to the
 * backend, the device channels, and an access-point channel used while a device is being
 * provisioned. Incoming CMP messages enter through handleMessage, which picks a handler by command
 * and, for WELCOME, by channel kind or sender ID; each handler reports to every registered
 * CloudListener. Outgoing backend traffic goes through sendMessageToBackend or sendChannelMessage,
 * which open the backend channel on demand. Messages still queued on a dead or replaced channel
 * are moved into pendingMessages and replayed on the next channel, after its login HELLO.
 * credentialsLock guards email, password and user ID, channelLock guards the backend channel and
 * its state, and pendingMessages is its own lock.
 */
package app.channel;

import app.model.Clock;
import app.model.DeviceId;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import websocket.WebSocketClient;

// CMP handler: manages the backend channel, the login credentials, the device channels and the provisioning of devices through their access point.
public final class ConnectionManager extends MessageService {

    /**
     * Guards userEmail, password and userId; hasCredentials, createHelloMessage and the login
     * paths read them only while holding it.
     */
    private final Object credentialsLock = new Object();
    /**
     * Stays unspecified until setThisDeviceId runs, and while unspecified configureChannel sets no
     * Host header; setTargetsHere also copies it into every HELLO.
     */
    private DeviceId thisDeviceId = DeviceId.UNSPECIFIED;
    private String entityName;
    private URI backendUri;
    private String userEmail;
    private String password;
    private String userId;

    /**
     * Last state reported for the backend channel; getBackendState falls back to it only while
     * backendChannel is null.
     */
    private CloudListener.ChannelState backendState = CloudListener.ChannelState.Closed;
    /**
     * The single backend channel, or null when none exists; it is replaced by openBackendChannel
     * and cleared by closeBackendChannel, initiateDeviceProvisioning and channelStateChanged, each
     * under channelLock.
     */
    private KeepAliveChannel backendChannel;
    private final Object channelLock = new Object();

    /**
     * Backend messages saved from closed or replaced channels, waiting for the next backend
     * channel; the list itself serves as their lock.
     */
    private final List pendingMessages = new ArrayList();

    /**
     * Non-null only between initiateDeviceProvisioning and terminateDeviceProvisioning.
     */
    private AccessPointChannel provisioningChannel;
    private final DeviceProber deviceProber = new DeviceProber();
    private Mode mode = Mode.Normal;

    // Moves the messages queued on the channel into the pending messages, except the backend login HELLO.
    private void grabPendingBackendMessages(KeepAliveChannel channel) {

        // With no channel, as on the first open, there is nothing to move.
        if (channel == null)
            return;

        synchronized (pendingMessages) {

            List frames = channel.takeDataFrames();
            for (Iterator i = frames.iterator(); i.hasNext();) {
                WebSocketClient.Frame next = (WebSocketClient.Frame) i.next();
                // Only Message frames are kept; any other frame type is left behind with the old
                // channel.
                if (!(next instanceof Message))
                    continue;

                boolean addIt = true;
                Message m = (Message) next;
                String command = m.getCommand();
                if (command.equals("HELLO")) {
                    String targets = (String) m.getHeaders().get("Targets");
                    if (targets.equals("B/*"))
                        addIt = false;
                }

                if (addIt) {
                    ProtocolLog.info("CMP: Grabbing pending backend message: " + m);
                    pendingMessages.add(m);
                }
            }
        }
    }

    /**
     * Normal uses the backend and device channels; DeviceProvisioning closes them and talks only
     * to a device's access point through provisioningChannel.
     */
    public enum Mode {
        Normal,
        DeviceProvisioning
    }

    /**
     * Sent in the SecType header as "0", "1" and "2", in declaration order.
     */
    public enum SecurityType {
        Open,
        WEP,
        WPA2
    }

    /**
     * Passes the protocol name "CMP" to MessageService.
     */
    ConnectionManager() {
        super("CMP");
    }

    /**
     * Handles AP_INFO: the networks, sorted by parseAccessPoints, and the sending device ID go to
     * each CloudListener.
     */
    private void handleAccessPointInfo(Message m, ChannelConnection channel) {
        List apList = parseAccessPoints(m);
        String deviceId = m.getHeader("SendingDeviceID");

        for (Listener listener : getListeners()) {
            if (listener instanceof CloudListener) {
                ProtocolLog.info("CMP: handleAccessPointInfo: calling listener");
                ((CloudListener) listener).deviceAccessPointInfo(deviceId, apList);
            }
        }
    }

    /**
     * Handles DEVICE_OFFLINE by reading the sender as a HomeDevice ID; a Reason that names no
     * UpdateKind, such as "Foo", becomes Unexpected instead of failing.
     */
    private void handleDeviceOffline(Message m, ChannelConnection channel) {
        String deviceId = DeviceId.of(m.getHeader("SendingDeviceID"), DeviceId.DeviceIdType.HomeDevice).getId();
        String s = m.getHeader("Reason");
        CloudListener.UpdateKind reason;
        try {
            reason = CloudListener.UpdateKind.valueOf(s);
        }
        catch (IllegalArgumentException e) {
            ProtocolLog.info("CMP: Received unknown DeviceOfflineReason: " + s);
            reason = CloudListener.UpdateKind.Unexpected;
        }
        ProtocolLog.info("CMP: Received DeviceOffline " + deviceId + " (" + s + ")");
        notifyDeviceOffline(deviceId, reason);
    }

    private void handleGoodbye(Message m, ChannelConnection channel) {

        // An empty UserID header makes the goodbye apply to whoever is logged in.
        String userId = m.getHeader("UserID");
        if (!userId.isEmpty()) {
            // A goodbye addressed to another user is ignored.
            DeviceId id = new DeviceId(userId, DeviceId.DeviceIdType.User);
            // An unset ID also skips the user comparison, so such a goodbye is handled as one for
            // this user.
            if (!id.isUnset()) {
                if (!DeviceId.idMatches(id, this.userId, DeviceId.DeviceIdType.User)) {
                    ProtocolLog.info("CMP: Ignoring Goodbye for different user");
                    return;
                }
            }
        }

        String reasonRaw = m.getHeader("Reason");
        CloudListener.DisconnectReason reason;
        try {
            reason = CloudListener.DisconnectReason.valueOf(reasonRaw);
        } catch (IllegalArgumentException e) {
            ProtocolLog.info("CMP: Received unknown GoodbyeReason: " + reasonRaw);
            reason = CloudListener.DisconnectReason.Unexpected;
        }
        ProtocolLog.info("CMP: Received Goodbye (" + reasonRaw + ")");
        for (Listener listener : getListeners()) {
            if (listener instanceof CloudListener)
                ((CloudListener) listener).goodbye(reason);
        }

        // Only a recognised reason logs out; an unrecognised one is reported as Unexpected but
        // keeps the credentials and channels.
        if (reason != CloudListener.DisconnectReason.Unexpected)
            logoutUser();
    }

    /**
     * Handles NOTIFICATION_REGISTRATION_TOKEN_STATUS by passing the three headers to each
     * CloudListener unchanged.
     */
    private void handleNotificationRegistrationTokenStatus(Message m, ChannelConnection channel) {
        String token = m.getHeader("Token");
        String platform = m.getHeader("Platform");
        String status = m.getHeader("Status");

        for (Listener listener : getListeners())  {
            if (listener instanceof CloudListener)
                ((CloudListener)listener).notificationRegistrationTokenStatus(token, platform, status);
        }
    }

    /**
     * The name from TargetsHere is stored on the channel; sendMessageToAccessPoint later compares
     * target IDs against it before sending anything.
     */
    private void handleWelcomeFromAccessPoint(Message m, AccessPointChannel channel) {
        ProtocolLog.info("CMP: handleWelcomeMessageFromAccessPoint");

        String assignedName = m.getHeader("TargetsHere");
        channel.setAssignedName(assignedName);

        DeviceId td = new DeviceId(m.getHeader("SendingDeviceID"));
        String siteId = m.getHeader("SendingSiteID");
        String profileId = m.getHeader("ProfileID");
        List apList = parseAccessPoints(m);

        ProtocolLog.info("CMP: handleWelcomeMessageFromAccessPoint.deviceFoundForProvisioning(deviceID=" + td + ", profileID=" + profileId + ", siteID=" + siteId +
                ", access points=" + apList);

        for (Listener listener : getListeners()) {
            if (listener instanceof CloudListener) {
                ProtocolLog.info("CMP: handleWelcomeMessageFromAccessPoint: calling listener (" + listener + ")");
                ((CloudListener) listener).deviceFoundForProvisioning(td.getId(), profileId, siteId, apList);
            }
        }
    }

    /**
     * Handles the backend's reply to the login HELLO; the user check and the storing of the user
     * ID happen under one lock, so a concurrent setLoggedInUser cannot slip in between.
     */
    private void handleWelcomeFromBackend(Message m, KeepAliveChannel backendChannel) {

        ProtocolLog.info("CMP: Handling welcome from BACKEND");
        String email;
        String userId;
        synchronized (credentialsLock) {
            // A welcome whose UserEmail differs from the current email closes the backend channel
            // with grabPendings false, so the messages queued on it are dropped.
            if (!Clock.equalStrings(m.getHeader("UserEmail"), userEmail)) {
                ProtocolLog.info("CMP: Welcome for wrong user");
                closeBackendChannel(false);
                return;
            }

            email = userEmail;
            // User IDs are stored in upper case; later matches go through DeviceId.idsMatch and
            // idMatches.
            userId = m.getHeader("UserID").toUpperCase();
            this.userId = userId;
        }

        backendChannel.setAssignedName(m.getHeader("TargetsHere"));
        // Only "true", in any letter case, counts as confirmed.
        boolean emailConfirmed = m.getHeader("EmailConfirmed").equalsIgnoreCase("true");

        List siteIds = new ArrayList();
        List siteNames = new ArrayList();
        List siteTimeStamps = new ArrayList();
        // Each "Site-" header must split into id, name and timestamp; for example, a value that
        // splits into "S1", "Home" and "42" adds S1, Home and 42L at the same index of the three
        // lists.
        for (Iterator i = m.getHeaders().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String)e.getKey();
            if (key.startsWith("Site-")) {
                String value = (String)e.getValue();
                String[] info = Clock.splitSiteInfo(value);
                if (info.length != 3)
                    continue;
                long stamp;
                try {
                    stamp = Long.valueOf(info[2]);
                }
                catch (NumberFormatException x) {
                    continue; // skip before adding, keeps lists aligned.
                }
                siteIds.add(info[0]);
                siteNames.add(info[1]);
                siteTimeStamps.add(stamp);
            }
        }

        for (Listener listener : getListeners()) {
            if (listener instanceof CloudListener)
                ((CloudListener) listener).userWelcomedToBackend(email, userId, emailConfirmed, siteIds, siteNames, siteTimeStamps);
        }

        // Starts a three-second probe after login; startDeviceProbingFor skips it when not on
        // WiFi.
        this.startDeviceProbing(3);
    }

    private void handleWelcomeFromDevice(Message welcome, ChannelConnection channel, DeviceId deviceId) {
        ProtocolLog.info("CMP: Handling welcome from DEVICE (" + deviceId + ")");
        String realDeviceId = deviceId.getId();
        DeviceChannel dc = null;
        // For a DeviceChannel the ID it was opened for can differ from the ID the device reports;
        // listeners get both so they can map one to the other.
        String requestedDeviceId = realDeviceId;
        if (channel instanceof DeviceChannel) {
            dc = (DeviceChannel) channel;
            requestedDeviceId = dc.getRequestedDeviceId();
        }

        // Both email and user ID must match the logged-in user; a mismatched device channel is
        // closed under the ID it was opened for.
        if (!Clock.equalStrings(welcome.getHeader("UserEmail"), userEmail) ||
                !DeviceId.idsMatch(welcome.getHeader("UserID"), userId, DeviceId.DeviceIdType.User)) {
            ProtocolLog.info("CMP: Welcome for wrong user");
            if (dc != null)
                DeviceChannel.closeDeviceChannel(requestedDeviceId, dc);
            return;
        }

        channel.setAssignedName(welcome.getHeader("TargetsHere"));
        if (dc != null) {
            // The channel is renamed and registered under the ID the device reported.
            dc.setDeviceId(realDeviceId);
            DeviceChannel.registerChannel(realDeviceId, dc);
        }

        for (Listener listener : getListeners()) {
            if (listener instanceof CloudListener) {
                ((CloudListener) listener).userWelcomedToDevice(requestedDeviceId, realDeviceId);
            }
        }
    }

    /**
     * Handles WILL_CONNECT_TO_AP, which confirms that a device will join the given network.
     */
    private void handleWillConnectToAp(Message m, ChannelConnection channel) {
        ProtocolLog.info("CMP: handleWillConnectToAP");

        // From a backend or device channel this is the answer to provisionDevice; it is reported
        // with the sending device and site, and the provisioning mode is left alone.
        if (!(channel instanceof AccessPointChannel)) {
            String targetSiteID = m.getHeader("SendingSiteID");
            String targetDeviceID = new DeviceId(m.getHeader("SendingDeviceID")).getId();
            ProtocolLog.info("CMP: handleWillConnectToAP: not from AccessPointChannel.  (deviceID=" + targetDeviceID + ", siteID=" + targetSiteID + ")");
            for (Listener listener : getListeners()) {
                if (listener instanceof CloudListener) {
                    ProtocolLog.info("CMP: handleWillConnectToAP: calling listener for deviceProvisionResult");
                    ((CloudListener) listener).deviceProvisionResult(targetDeviceID, targetSiteID);
                }
            }
            return;
        }

        // apInfoAccepted is set before the listeners read it, so in this branch they always
        // receive true together with the message body.
        if (this.mode == Mode.DeviceProvisioning && (channel == provisioningChannel)) {
            provisioningChannel.apInfoAccepted=true;

            for (Listener listener : getListeners()) {
                if (listener instanceof CloudListener) {
                    ProtocolLog.info("CMP: handleWillConnectToAP: informing listener (" + listener + ") device provisioning result, deviceAcceptedAPInfo: "+provisioningChannel.apInfoAccepted);
                    ((CloudListener)listener).deviceProvisioningResult(provisioningChannel.apInfoAccepted, m.getBody());
                }
            }
        }
        // Runs for every WILL_CONNECT_TO_AP that arrives on an access-point channel, whether or
        // not it is the current provisioning channel.
        this.terminateDeviceProvisioning();
    }

    /**
     * A live channel makes this return at once, so repeated calls are cheap. preLogin skips the
     * credential check, and priorChannel names a replaced channel whose queue must be carried
     * over. On a new channel the login HELLO is queued first, then the saved messages, then
     * connect is called.
     */
    private void openBackendChannel(boolean preLogin, KeepAliveChannel priorChannel) {

        synchronized (channelLock) {
            if (backendChannel != null && !backendChannel.isDead())
                return;

            ProtocolLog.info("CMP: Opening channel to backend");

            // The old channel's queue is saved before the reference is dropped.
            grabPendingBackendMessages(backendChannel);

            backendChannel = null;

            // Without credentials a normal open leaves backendChannel null, so
            // sendMessageToBackend and sendChannelMessage then send nothing.
            if (!preLogin) {
                synchronized (credentialsLock) {
                    if (userEmail == null)
                        return;
                    if (password == null)
                        return;
                }
            }

            // A new channel counts as Closed until channelStateChanged reports another state.
            backendState = CloudListener.ChannelState.Closed;
            // A URI without port or path gets the TLS port 443 and the path "/".
            backendChannel = ServiceRegistry.createBackendChannel(backendUri.getHost(), backendUri.getPort() < 0 ? 443 : backendUri.getPort(), backendUri.getPath().isEmpty() ? "/" : backendUri.getPath());

            // A pre-login open (ECHO, CREATE_USER) also logs in when credentials are known.
            if (hasCredentials()) {
                // Queued before every saved message, so the backend sees the login first.
                Message m = createHelloMessage(true, true);
                m.getHeaders().put("Targets", "B/*");
                backendChannel.stampAndSend(m);
            }

            // Called after the HELLO is queued, so the saved messages follow the login.
            grabPendingBackendMessages(priorChannel);

            synchronized (pendingMessages) {
                String userId;
                synchronized (credentialsLock) {
                    userId = this.userId;
                    if (userId == null)
                        userId = "";
                }

                // Every saved message is removed whether it is sent or skipped. One carrying a
                // SendingUserID is sent only when it matches the known user ID: with userId still
                // null, one stamped "U1" is dropped. A message with an empty SendingUserID is
                // always sent.
                for (Iterator i = pendingMessages.iterator(); i.hasNext();) {
                    Message m = (Message) i.next();
                    i.remove();
                    String sentById = m.getHeader("SendingUserID");
                    if (sentById.length() > 0 && (userId.length() <= 0 || !DeviceId.idsMatch(userId, sentById, DeviceId.DeviceIdType.User)))
                        continue; // not delivered if to wrong user
                    backendChannel.stampAndSend(m);
                }
            }

            // Pings every 30 seconds (30 * 1000 milliseconds).
            backendChannel.setPingInterval(30 * 1000);
            backendChannel.connect();
        }
    }

    /**
     * Can be called in any mode; with no provisioning channel it only sets the mode back to
     * Normal.
     */
    private void terminateDeviceProvisioning() {

        if (this.mode == Mode.DeviceProvisioning)
            ProtocolLog.info("CMP: terminateDeviceProvisioning()");
        // The field is cleared before closing, so sendMessageToAccessPoint and
        // provisionDiscoveredDevice see null from then on.
        WebSocketClient accessPointChannel = provisioningChannel;
        provisioningChannel = null;
        if (accessPointChannel != null) {
            ProtocolLog.info("CMP: terminateDeviceProvisioning()...closing existing AP channel");
            accessPointChannel.closeNormally();
        }

        this.mode = Mode.Normal;
    }

    // Messages that may be sent to the backend without being logged in.
    static boolean isPreLoginMessage(Message m) {
                return m.getProtocol().equals("CMP") && m.getCommand().equals("HELLO") && m.getHeader("Targets").equals("B/*") ||
                m.getProtocol().equals("SMP") && m.getCommand().equals("CREATE_USER") ||
                m.getProtocol().equals("ECHO");
    }

    /**
     * The field is cleared and the state set to Closed before closing, so when channelStateChanged
     * later reports on the doomed channel, it no longer equals backendChannel and listeners are
     * not told. grabPendings true saves its queue for the next channel.
     */
    private void closeBackendChannel(boolean grabPendings) {

        synchronized (channelLock) {
            KeepAliveChannel doomed = backendChannel;
            backendChannel = null;
            backendState = CloudListener.ChannelState.Closed;
            if (doomed != null) {
                if (grabPendings)
                    grabPendingBackendMessages(doomed);
                // A channel that is already closing is neither closed again nor waited for.
                if (!doomed.isClosing()) {
                    ProtocolLog.info("CMP: Closing channel to backend");
                    doomed.closeNormally();
                    try {
                        // Waits one second while still holding channelLock, so any sender or
                        // opener on another thread waits too.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            else {
                ProtocolLog.info("CMP: ClosingChannelToBackend: No change, no backend channel");
            }
        }
    }

    @Override
    boolean isEnabled() {
        return false;
    }

    @Override
    boolean isVisible() {
        return true;
    }

    /**
     * Static, so it reaches the handler through ServiceRegistry.getCmpHandler instead of an
     * instance.
     */
    static void notifyDeviceRespondedToProbe(String deviceId, String friendlyName, boolean needsOtaTest, CloudListener.OtaState otaState) {
        for (Listener listener : ServiceRegistry.getCmpHandler().getListeners()) {
            if (listener instanceof CloudListener) {
                ((CloudListener) listener).deviceRespondedToProbe(deviceId, friendlyName, needsOtaTest, otaState);
            }
        }
    }

    /**
     * Reads the headers Net-00, Net-01 and so on up to Net-19, stopping at the first missing or
     * empty one. That gives at most 20 networks, and a gap ends the list: Net-00 and Net-02
     * without Net-01 yields one network.
     */
    private List parseAccessPoints(Message m) {
        List apList = new ArrayList();
        for (int ap = 0; ap < 20; ap++) {
            String key = String.format("Net-%02d", ap);
            String ssid = m.getHeader(key);
            if (ssid == null || ssid.length() == 0) break;
            apList.add(new WifiNetwork(ssid));
        }

        // Sorting by signal strength, strongest first.
        Collections.sort(apList, new Comparator() {
            // Strongest first: with RSSI -40 and -70, -40 > -70 returns -1, so -40 sorts ahead;
            // Collections.sort is stable, so equal values keep header order.
            public int compareSignal(WifiNetwork a, WifiNetwork b)
            {
                if (a.getRssi() > b.getRssi())
                    return -1;
                if (a.getRssi() < b.getRssi())
                    return 1;
                return 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareSignal((WifiNetwork) o1, (WifiNetwork) o2);
            }
        });

        return apList;
    }

    /**
     * A login needs both email and password; the user ID is not required.
     */
    public boolean hasCredentials() {
        synchronized (credentialsLock) {
            return userEmail != null && password != null;
        }
    }

    public void initiateDeviceProvisioning() {
        ProtocolLog.info("CMP: initiateDeviceProvisioning()");
        terminateDeviceProvisioning();
        this.mode = Mode.DeviceProvisioning;

        synchronized (channelLock) {
            if (backendChannel != null) {
                // Closed directly rather than through closeBackendChannel, so there is no
                // one-second wait and the queued backend messages are not saved.
                backendChannel.closeNormally();
                backendChannel = null;
                backendState = CloudListener.ChannelState.Closed;
            }
        }

        DeviceChannel.closeAllChannels();
        AccessPointChannel accessPointChannel = ServiceRegistry.createDeviceChannel();
        provisioningChannel = accessPointChannel;

        Message m = createHelloMessage(false, false);
        m.getHeaders().put("Targets", "A/*");
        accessPointChannel.stampAndSend(m);
        accessPointChannel.connect();
        ProtocolLog.info("CMP: initiateDeviceProvisioning() done");
    }

    /**
     * Saved messages are cleared first and the backend is closed with grabPendings false, so
     * nothing queued survives. Credentials are cleared last, and any later normal open then
     * returns without a channel.
     */
    public void logoutUser() {
        ProtocolLog.info("CMP: logoutUser");

        synchronized (pendingMessages) {
            pendingMessages.clear();
        }

        DeviceChannel.closeAllChannels();

        closeBackendChannel(false);
        terminateDeviceProvisioning();

        synchronized (credentialsLock) {
            userEmail = null;
            password = null;
            userId = null;
        }
    }

    public void networkConnectivityChanged(ServiceRegistry.NetworkType networkConnectivity, String ssid) {
        Clock.checkNotNull(networkConnectivity, "networkConnectivity");
        ProtocolLog.info("CMP: networkConnectivityChanged, is now: " + networkConnectivity + (networkConnectivity == ServiceRegistry.NetworkType.WiFi ? " SSID: " + ssid : ""));

        // The value returned by setNetworkType replaces the argument for the checks below and for
        // the listeners.
        networkConnectivity = ServiceRegistry.setNetworkType(networkConnectivity);

        // While provisioning, the backend is left closed and only a probe runs on WiFi; in Normal
        // mode every channel is torn down and the backend is reopened when a network and
        // credentials exist.
        if (mode == Mode.DeviceProvisioning) {
            if (networkConnectivity == ServiceRegistry.NetworkType.WiFi && hasCredentials()) {
                startDeviceProbing(3);
            }
        }
        else {
            DeviceChannel.closeAllChannels();

            closeBackendChannel(true);
            if (networkConnectivity != ServiceRegistry.NetworkType.NoNetwork) {
                if (hasCredentials()) {
                    reopenBackendChannel();
                    if (networkConnectivity == ServiceRegistry.NetworkType.WiFi) {
                        startDeviceProbing(3);
                    }
                }
            }
        }

        for (Listener listener : getListeners()) {
            if (listener instanceof CloudListener)
                ((CloudListener) listener).networkConnectivityChanged(networkConnectivity, ssid);
        }
    }

    /**
     * Provisions a device reachable over a device channel; provisioning mode ends first. The
     * password must be non-empty here, and BackendURI comes from setBackendConnectionInfo.
     */
    public void provisionDevice(String deviceId, String ssid, String password, SecurityType secType) {
        Clock.checkNotEmpty(deviceId, "deviceID");
        Clock.checkNotEmpty(ssid, "SSID");
        Clock.checkNotEmpty(password, "password");
        Clock.checkNotNull(secType, "secType");
        ProtocolLog.info("CMP: provisionDevice SSID: " + ssid);

        terminateDeviceProvisioning();

        Message message = new Message("CMP", "1.0", "CONNECT_TO_AP");
        message.getHeaders().put("SSID", ssid);
        message.getHeaders().put("Password", password);
        // For example, WPA2 becomes "2" and WEP becomes "1".
        message.getHeaders().put("SecType", secType == SecurityType.Open ? "0" : secType == SecurityType.WEP ? "1" : "2");
        message.getHeaders().put("BackendURI", backendUri.toString());

        DeviceChannel.sendMessageToDevice(message, deviceId);
    }

    /**
     * Sends network details to the device on the access-point channel; only the SSID and security
     * type are checked, so the password may be empty. Outside provisioning mode, or with no
     * channel, it only ends provisioning.
     */
    public void provisionDiscoveredDevice(String ssid, String password, SecurityType secType) {
        Clock.checkNotEmpty(ssid, "SSID");
        Clock.checkNotNull(secType, "secType");

        AccessPointChannel apChannel = provisioningChannel;

        ProtocolLog.info("CMP: provisionDiscoveredDevice to SSID: " + ssid);

        if (this.mode == Mode.DeviceProvisioning && apChannel != null) {
            Message m = new Message("CMP", "1.0", "CONNECT_TO_AP");
            m.getHeaders().put("Targets", "A/*");
            m.getHeaders().put("SSID", ssid);
            m.getHeaders().put("Password", password);
            m.getHeaders().put("SecType", secType == SecurityType.Open ? "0" : secType == SecurityType.WEP ? "1" : "2");
            m.getHeaders().put("BackendURI", backendUri.toString());

            apChannel.stampAndSend(m);
            ProtocolLog.info("CMP: provisionDiscoveredDevice: sentAPIInfo!");
            // Marks that the device was given network details, so when this channel drops,
            // channelStateChanged reports deviceProvisioningResult instead of
            // deviceNotFoundForProvisioning.
            apChannel.reconnecting = true;
        }
        else {
            ProtocolLog.info("CMP: provisionDiscoveredDevice: NOT provisioning, mode: " + mode + " accessPointChannel: " + apChannel);

            terminateDeviceProvisioning();
        }
    }

    /**
     * Closes with the queue saved and opens a normal, credential-requiring channel; priorChannel
     * is null because the old queue is already in pendingMessages.
     */
    public void reopenBackendChannel() {
        synchronized (channelLock) {
            if (backendChannel != null)
                ProtocolLog.info("CMP: Re-opening channel to backend");
            grabPendingBackendMessages(backendChannel);
            closeBackendChannel(true);
            openBackendChannel(false, null);
        }
    }

    /**
     * Returns true only in provisioning mode and when targetDeviceID matches, as a HomeDevice ID,
     * the name the access point assigned; otherwise the message is not sent.
     */
    boolean sendMessageToAccessPoint(Message m, String targetDeviceID) {

        ChannelConnection accessPointChannel = provisioningChannel;

        if (this.mode == Mode.DeviceProvisioning && accessPointChannel != null) {
            if (DeviceId.idsMatch(targetDeviceID, accessPointChannel.getAssignedName(), DeviceId.DeviceIdType.HomeDevice)) {
                ProtocolLog.info("CMP: sendMessageToAccessPoint(" + targetDeviceID + "): " + m);
                accessPointChannel.stampAndSend(m);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * channelLock is held from opening to sending, so closeBackendChannel and channelStateChanged
     * cannot clear the channel in between; when no channel can be opened, the message is not sent.
     */
    void sendChannelMessage(ChannelConnection.TrackedMessage message) {
        boolean preLogin = isPreLoginMessage(message.getMessage());
        synchronized (channelLock) {
            openBackendChannel(preLogin, null);
            ChannelConnection channel = backendChannel;
            if (channel != null)
                channel.sendTracked(message);
        }
    }

    /**
     * Same flow as sendChannelMessage for an untracked message; pre-login messages open a channel
     * even without credentials.
     */
    void sendMessageToBackend(Message m) {
        boolean preLogin = isPreLoginMessage(m);
        synchronized (channelLock) {
            openBackendChannel(preLogin, null);
            ChannelConnection channel = backendChannel;
            if (channel != null)
                channel.stampAndSend(m);
        }
    }

    /**
     * A new URI takes effect at once only when a channel exists; otherwise the next open uses it.
     */
    public void setBackendConnectionInfo(URI backendUri) {
        Clock.checkNotNull(backendUri, "uri");
        ProtocolLog.info("CMP: setBackendConnectionInfo: " + backendUri);

        synchronized (channelLock) {
            this.backendUri = backendUri;
            if (backendChannel != null) {
                reopenBackendChannel();
            }
        }
    }

    /**
     * Only a move to the foreground acts: it pings a live backend channel and starts a
     * three-second probe, which is skipped off WiFi.
     */
    public void setForegroundState(boolean inForeground) {
        ProtocolLog.info("CMP: setForegroundState: " + inForeground);

        if (inForeground) {
            WebSocketClient backendChannel = this.backendChannel;
            if (backendChannel != null) {
                ProtocolLog.info("CMP: Became foreground, sending PING");
                backendChannel.sendPing();
            }
            this.startDeviceProbing(3);
        }
    }

    public void setLoggedInUser(String email, String password) {
        Clock.checkNotEmpty(email, "email");
        Clock.checkNotEmpty(password, "password");
        ProtocolLog.info("CMP: setLoggedInUser: " + email + " (non-null password)");

        boolean userNameChanged;
        synchronized (credentialsLock) {
            // change is true only when email and password both equal the stored ones: with a@x and
            // p1 stored, a@x and p2 gives false, so a password change also forces a reopen.
            boolean change = this.userEmail != null && this.userEmail.equals(email) && this.password != null && this.password.equals(password);
            userNameChanged = !change;

            this.userEmail = email;
            this.password = password;
            // The user ID is cleared until the next backend welcome sets it again.
            this.userId = null;
        }

        synchronized (channelLock) {
            // A new login drops the saved messages and reconnects. The same login reuses a live
            // channel by sending a new HELLO, or opens one carrying the old channel's queue.
            if (userNameChanged) {
                pendingMessages.clear();
                reopenBackendChannel();
            }
            else {
                if (backendChannel == null || backendChannel.isDead()) {
                    openBackendChannel(false, backendChannel);
                }
                else {
                    Message m = createHelloMessage(true, true);
                    m.getHeaders().put("Targets", "B/*");
                    backendChannel.stampAndSend(m);
                }
            }
        }
    }

    /**
     * Sets all three values, the user ID included, without touching any channel.
     */
    void setCredentials(String email, String password, String userID) {
        Clock.checkNotEmpty(email, "email");
        Clock.checkNotEmpty(password, "password");
        Clock.checkNotEmpty(userID, "userID");
        synchronized (credentialsLock) {
            this.password = password;
            this.userEmail = email;
            this.userId = userID;
        }
    }

    /**
     * Not a pre-login message, so it is sent only when credentials exist.
     */
    public void setNotificationRegistrationToken(String token, String platform) {
        Clock.checkNotEmpty(token, "token");
        Clock.checkNotEmpty(platform, "platform");
        ProtocolLog.info("CMP: setNotificationRegistrationToken: " + token + " (platform: " + platform + ")");

        Message m = new Message("CMP", "1.0", "NOTIFICATION_REGISTRATION_TOKEN");
        m.getHeaders().put("Targets", "B/*");
        m.getHeaders().put("Token", token);
        m.getHeaders().put("Platform", platform);
        sendMessageToBackend(m);
    }

    public void setThisDeviceId(String id) {
        Clock.checkNotEmpty(id, "thisDeviceID");
        ProtocolLog.info("CMP: setThisDeviceID: " + id);

        // An ID with no recognised type is taken as a MobileDevice ID; only channels configured
        // and HELLOs created afterwards use it.
        thisDeviceId = new DeviceId(id);
        if (thisDeviceId.getType() == DeviceId.DeviceIdType.Unspecified)
            thisDeviceId = new DeviceId(id, DeviceId.DeviceIdType.MobileDevice);
    }

    /**
     * Becomes the Origin header of channels configured afterwards.
     */
    public void setThisEntityName(String name) {
        Clock.checkNotEmpty(name, "thisEntityName");
        ProtocolLog.info("CMP: setThisEntityName: " + name);

        this.entityName = name;
    }

    @Override
    protected void handleMessage(Message m, ChannelConnection channel) {
        String command = m.getCommand();
        // A WELCOME is routed in order: access-point channel, then a HomeDevice sender, then a
        // Backend TargetsHere; anything else is only logged.
        if (command.equals("WELCOME")) {
            if (channel instanceof AccessPointChannel) {
                handleWelcomeFromAccessPoint(m, (AccessPointChannel) channel);
                return;
            }

            DeviceId sendingDeviceId = DeviceId.parse(m.getHeader("SendingDeviceID"));
            if (sendingDeviceId != null && sendingDeviceId.getType() == DeviceId.DeviceIdType.HomeDevice) {
                // Handle welcome from Device
                handleWelcomeFromDevice(m, channel, sendingDeviceId);
                return;
            }

            DeviceId targetsHere = DeviceId.parse(m.getHeader("TargetsHere"));
            if (targetsHere != null && targetsHere.getType() == DeviceId.DeviceIdType.Backend) {
                // The backend welcome is assumed to arrive on a KeepAliveChannel.
                handleWelcomeFromBackend(m, (KeepAliveChannel) channel);
                return;
            }

            ProtocolLog.info("CMP: Received WELCOME from unknown entity: " + m.getHeader("TargetsHere"));
            return;
        }
        // Commands not listed here are ignored without a log entry.
        if (command.equals("GOODBYE")) {
            handleGoodbye(m, channel);
            return;
        }
        if (command.equals("NOTIFICATION_REGISTRATION_TOKEN_STATUS")) {
            handleNotificationRegistrationTokenStatus(m, channel);
            return;
        }
        if (command.equals("WILL_CONNECT_TO_AP")) {
            handleWillConnectToAp(m, channel);
            return;
        }
        if (command.equals("DEVICE_OFFLINE")) {
            handleDeviceOffline(m, channel);
            return;
        }
        if (command.equals("AP_INFO")) {
            handleAccessPointInfo(m, channel);
            return;
        }
  }


    /**
     * Probes for any device.
     */
    public void startDeviceProbing(int seconds) {
        startDeviceProbingFor(seconds, null);
    }

    /**
     * Runs only on WiFi, and probing one device needs a known user ID; a null deviceId probes all
     * devices.
     */
    public void startDeviceProbingFor(int seconds, String deviceId) {
        if (ServiceRegistry.getNetworkType() != ServiceRegistry.NetworkType.WiFi) {
            ProtocolLog.info("CMP: Not probing for devices on " + ServiceRegistry.getNetworkType());
            return;
        }

        ProtocolLog.info("CMP: startDeviceProbing for " + seconds + "s" + (deviceId == null ? "" : " for device: " + deviceId));
        if (deviceId != null && userId == null) {
            ProtocolLog.info("CMP: Must be logged in to probe a specific device");
            return;
        }

        deviceProber.enqueueProbe(seconds, deviceId);
    }

    /**
     * Same as startDeviceProbingFor but without the WiFi check.
     */
    public void startProbingDevices(int duration, String deviceId) {
        ProtocolLog.info("CMP: probing for devices on " + ServiceRegistry.getNetworkType());
        ProtocolLog.info("CMP: startDeviceProbing for " + duration + "s" + (deviceId == null ? "" : " for device: " + deviceId));
        if (deviceId != null && userId == null) {
            ProtocolLog.info("CMP: Must be logged in to probe a specific device");
            return;
        }

        deviceProber.enqueueProbe(duration, deviceId);
    }

    public void stopDeviceProbing() {
        deviceProber.cancelProbe();
    }

    @Override
    boolean acceptsOptions(Message m, WebSocketClient.Frame[] currentPendingMessages) {

        // A HELLO is dropped when a HELLO with the same targets is already pending.
        String command = m.getCommand();
        if (command.equals("HELLO")) {
            String targets = m.getHeader("Targets");
            for (WebSocketClient.Frame p : currentPendingMessages) {
                if (p instanceof Message) {
                    Message pending = (Message) p;
                    if (pending.getCommand().equals("HELLO")) {
                        String pendingTargets = pending.getHeader("Targets");
                        if (pendingTargets.equals(targets)) {
                            ProtocolLog.info("CMP: discarding duplicate: " + m);
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Host comes from this device's ID once it is set, and Origin from a non-empty entity name.
     */
    void configureChannel(ChannelConnection channel) {
        if (thisDeviceId.getType() != DeviceId.DeviceIdType.Unspecified)
            channel.setHostHeader(thisDeviceId.getId());
        if (entityName != null && entityName.length() > 0)
            channel.setOriginHeader(entityName);
    }

    /**
     * Accepts only CloudListener, the type every notification in this class is sent to.
     */
    public void addListener(CloudListener listener) {
        super.addListener(listener);
    }

    void setTargetsHere(Message m) {
        m.getHeaders().put("TargetsHere", thisDeviceId.toTargets());
    }

    /**
     * Used by handleDeviceOffline; each CloudListener gets the ID and reason unchanged.
     */
    void notifyDeviceOffline(String deviceId, CloudListener.UpdateKind reason) {
        for (Listener listener : getListeners()) {
            if (listener instanceof CloudListener)
                ((CloudListener) listener).deviceOffline(deviceId, reason);
        }
    }

    void channelStateChanged(ChannelConnection channel, CloudListener.ChannelState channelState, String reason) {
        ProtocolLog.info("CMP: channelStateChanged: channel: " + channel + " channelState: " + channelState + " " + reason);

        if (channel instanceof KeepAliveChannel) {
            synchronized (channelLock) {
                // A stale channel, one already replaced or cleared by closeBackendChannel, is
                // ignored.
                if (channel != backendChannel) {
                    return;
                }

                backendState = channelState;
                if (channelState != CloudListener.ChannelState.Open) {
                    backendChannel = null;
                    // A channel that closed with messages still queued is replaced at once, its
                    // queue carried over, and listeners are not told of the close.
                    if (channelState == CloudListener.ChannelState.Closed && !channel.isQueueEmpty()) {
                        KeepAliveChannel previous = (KeepAliveChannel) channel;
                        openBackendChannel(false, previous);
                        return;
                    }
                }
            }

            for (Listener listener : getListeners()) {
                if (listener instanceof CloudListener)
                    ((CloudListener) listener).backendChannelStateChanged(channelState, reason);
            }
            return;
        }
        else if (channel instanceof DeviceChannel) {
            DeviceChannel deviceChannel = (DeviceChannel) channel;
            String deviceId = deviceChannel.getRequestedDeviceId();
            String claimedDeviceId = deviceChannel.getRequestedDeviceId();
            String eventedDeviceId = claimedDeviceId != null && claimedDeviceId.length() > 0 ? claimedDeviceId : deviceId;

            // A device channel in any non-Open state is closed and unregistered before listeners
            // hear of it.
            if (channelState != CloudListener.ChannelState.Open) {
                DeviceChannel.closeDeviceChannel(deviceId, (DeviceChannel) channel);
            }

            for (Listener listener : getListeners()) {
                if (listener instanceof CloudListener)
                    ((CloudListener) listener).deviceChannelStateChanged(eventedDeviceId, channelState, reason);
            }
            return;
        }
        else if (channel instanceof AccessPointChannel && channelState != CloudListener.ChannelState.Open) {
            // Outside provisioning mode listeners are not told, but provisioning state is still
            // reset.
            if (mode == Mode.DeviceProvisioning) {
                for (Listener listener : getListeners()) {
                    if (listener instanceof CloudListener) {
                        if(provisioningChannel!=null && provisioningChannel.reconnecting) {
                            ProtocolLog.info("CMP: channelStateChanged: informing listener (" + listener + ") device provisioning result, deviceAcceptedAPInfo: " + provisioningChannel.apInfoAccepted);
                            ((CloudListener) listener).deviceProvisioningResult(provisioningChannel.apInfoAccepted, reason);
                        } else {
                            ProtocolLog.info("CMP: channelStateChanged: informing listener (" + listener + ") device not found for provisioning");
                            ((CloudListener) listener).deviceNotFoundForProvisioning();
                        }
                    }
                }
            }
            terminateDeviceProvisioning();
        }
    }


    /**
     * Drops the queued messages but keeps the credentials, so the next backend send reopens the
     * channel.
     */
    public void disconnectBackend() {
        closeBackendChannel(false);
    }

    /**
     * Each credential header is added only when asked for and set; TargetsHere is always added,
     * and Targets is left to the caller.
     */
    Message createHelloMessage(boolean includeEmail, boolean includePassword) {
        Message message = new Message("CMP", "1.0", "HELLO");
        synchronized (credentialsLock) {
            if (includeEmail && userEmail != null)
                message.getHeaders().put("UserEmail", userEmail);
            if (includePassword && password != null)
                message.getHeaders().put("Password", password);
        }
        setTargetsHere(message);
        return message;
    }

    // Sends messages grabbed from a channel's queue to the backend.
    void enqueueGrabbedMessages(List currentPendingMessages) {
        // Each Message goes through sendMessageToBackend, opening the channel as needed; frames of
        // other types are skipped.
        for (Iterator j = currentPendingMessages.iterator(); j.hasNext();) {
            WebSocketClient.Frame p = (WebSocketClient.Frame) j.next();
            if (p instanceof Message) {
                Message w = (Message) p;
                ProtocolLog.info("CMP: Enqueueing grabbed message to backend: " + w);
                sendMessageToBackend(w);
            }
        }
    }

    public CloudListener.ChannelState getBackendState() {
        // Reads the field once, so a concurrent clear cannot turn it null between the check and
        // the call.
        ChannelConnection channel = backendChannel;
        return channel != null ? channel.getState() : backendState;
    }

    String getBackendDescription() {
        // Reads the field once for the same reason as getBackendState.
        ChannelConnection channel = backendChannel;
        return channel == null ? "Backend" : channel.toString();
    }

    /**
     * Read without credentialsLock.
     */
    String getUserEmail() {
        return userEmail;
    }

    public String getUserId() {
        return userId;
    }

    public DeviceId getThisDeviceId() {
        return thisDeviceId;
    }
}
