/*
 * Implements the SMP message service. Public methods build SMP 1.0 request messages and send them
 * to the backend through the connection manager from ServiceRegistry; device-detail requests go to
 * the device through DeviceChannel instead. Replies enter through handleMessage, which dispatches
 * on the command name. Each handler reads the headers, maps status strings to the listener enums
 * and calls the registered SiteManagementListener instances. createUser and handleCreateUserResult
 * share the pending email and password fields. acceptsOptions drops device-detail and site-config
 * requests that duplicate one already queued.
 */
package app.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.Clock;
import app.model.DeviceId;
import app.model.DeviceId.DeviceIdType;
import app.model.SiteConfiguration;
import app.model.SiteException;
import app.model.SiteListEntry;
import app.model.UserProfile;
import app.channel.SiteManagementListener.ChangeUserPasswordStatus;
import app.channel.SiteManagementListener.DeleteSiteResult;
import app.channel.SiteManagementListener.InviteStatus;
import app.channel.SiteManagementListener.UpdateUserProfileStatus;
import websocket.WebSocketClient;

public final class SiteManagementProtocol extends MessageService {
	/**
	 * The email and password of the account creation in flight. createUser sets them and
	 * handleCreateUserResult clears them whatever the outcome, so a second createUser before the
	 * reply overwrites the first.
	 */
	private String pendingEmail;
	private String pendingPassword;
	
	/**
	 * Package-private, and registers under the service name SMP.
	 */
	SiteManagementProtocol() {
		super("SMP");
	}
	
	/**
	 * An unrecognised Status name is logged and reported as Failed_InvalidOldPassword rather than
	 * dropped, so listeners still get a callback.
	 */
	private void handleChangePasswordResult(Message message, ChannelConnection chan) {
		String statusStr = message.getHeader("Status");
		ChangeUserPasswordStatus status;
		try {
			status = ChangeUserPasswordStatus.valueOf(statusStr);
		} catch (IllegalArgumentException e) {
			ProtocolLog.info(new StringBuilder(49 + statusStr.length())
					.append("SMP: Received invalid ChangeUserPasswordStatus: ").append(statusStr).toString());
			status = ChangeUserPasswordStatus.Failed_InvalidOldPassword;
		}
		// Only SiteManagementListener instances are called; any other listener types in the list
		// are skipped.
		for (Listener l : getListeners()) {
			if (l instanceof SiteManagementListener) {
				((SiteManagementListener) l).changeUserPasswordResult(status);
			}
		}
	}
	
	/**
	 * Success needs OwnerUserID to match the signed-in user's ID under User ID rules, and both
	 * SiteName and SiteID to be non-empty. Otherwise listeners get siteCreationFailed with the
	 * reported owner and name.
	 */
	private void handleCreateSiteResult(Message message, ChannelConnection chan) {
		String userID = message.getHeader("OwnerUserID");
		String siteName = message.getHeader("SiteName");
		String siteID = message.getHeader("SiteID");
		boolean success = DeviceId.sameId(userID, ServiceRegistry.getCmpHandler().getUserId(), DeviceId.DeviceIdType.User)
				&& siteName.length() > 0 && siteID.length() > 0;
		for (Listener l : getListeners()) {
			if (l instanceof SiteManagementListener) {
				if (success) {
					((SiteManagementListener) l).siteCreated(userID, siteName, siteID);
				} else {
					((SiteManagementListener) l).siteCreationFailed(userID, siteName);
				}
			}
		}
	}
	
	/**
	 * The reply is accepted only when UserEmail equals the pending email and a non-empty UserID
	 * came back. The pending email and password are then stored as credentials with that ID.
	 */
	private void handleCreateUserResult(Message message, ChannelConnection chan) {
		String userEmail = message.getHeader("UserEmail");
		String userID = message.getHeader("UserID");
		boolean success = Clock.stringsEqual(userEmail, this.pendingEmail) && userID.length() > 0;
		if (success) {
			ServiceRegistry.getCmpHandler().setCredentials(this.pendingEmail, this.pendingPassword, userID);
		}
		// Cleared on both outcomes, so a stale email cannot match a later reply.
		this.pendingEmail = null;
		this.pendingPassword = null;
		for (Listener l : getListeners()) {
			if (l instanceof SiteManagementListener) {
				if (success) {
					((SiteManagementListener) l).userAccountCreated(userEmail, userID);
				} else {
					((SiteManagementListener) l).userAccountCreationFailed(userEmail);
				}
			}
		}
	}
	
	/**
	 * An unknown Result name is logged and the reply dropped, so no listener hears about this
	 * deletion.
	 */
	private void handleDeleteSiteResult(Message message, ChannelConnection chan) {
		String id = message.getHeader("SiteID");
		String resultStr = message.getHeader("Result");
		DeleteSiteResult status;
		try {
			status = DeleteSiteResult.valueOf(resultStr);
		} catch (IllegalArgumentException e) {
			ProtocolLog.info(new StringBuilder(48 + resultStr.length())
					.append("SMP: Received invalid DeleteSiteResult: ").append(resultStr).toString());
			return;
		}
		for (Listener l : getListeners()) {
			if (l instanceof SiteManagementListener) {
				((SiteManagementListener) l).deleteSiteResult(id, status);
			}
		}
	}
	
	/**
	 * Two IDs are reported. sendingDeviceID is the responder's ID normalised as a home-device ID.
	 * deviceID is the ID requested on a DeviceChannel, and falls back to the sender on any other
	 * channel.
	 */
	private void handleDeviceDetails(Message message, ChannelConnection chan) {
		String siteID = message.getHeader("SendingSiteID");
		String sendingDeviceID = DeviceId.of(message.getHeader("SendingDeviceID"), DeviceIdType.HomeDevice).getId();
		String deviceID = sendingDeviceID;
		if (chan instanceof DeviceChannel) {
			deviceID = ((DeviceChannel) chan).getRequestedDeviceId();
		}
		String profileID = message.getHeader("ProfileID");
		String profileVersion = message.getHeader("ProfileVersion");
		String serialNumber = message.getHeader("SerialNumber");
		String deviceConfig = message.getHeader("DeviceConfig");
		String deviceSSID = message.getHeader("DeviceSSID");
		String deviceBSSID = message.getHeader("DeviceBSSID");
		String deviceMAC = message.getHeader("DeviceMAC");
		String deviceIP = message.getHeader("DeviceIP");
		String build = message.getHeader("Build");
		String buildDate = message.getHeader("BuildDT");
		for (Listener l : getListeners()) {
			if (l instanceof SiteManagementListener) {
				((SiteManagementListener) l).deviceDetails(
						siteID, deviceID, sendingDeviceID,
						profileID, profileVersion, serialNumber,
						deviceConfig, deviceSSID, deviceBSSID,
						deviceMAC, deviceIP, build, buildDate);
			}
		}
	}
	
	/**
	 * An unknown Status name is logged and the update dropped. The listener receives email before
	 * inviteID, the reverse of the header read order.
	 */
	private void handleInviteStatus(Message message, ChannelConnection chan) {
		String id = message.getHeader("SiteID");
		String inviteID = message.getHeader("InviteID");
		String email = message.getHeader("UserEmail");
		String userID = message.getHeader("UserID");
		String statusStr = message.getHeader("Status");
		InviteStatus status;
		try {
			status = InviteStatus.valueOf(statusStr);
		} catch (IllegalArgumentException e) {
			ProtocolLog.info(new StringBuilder(43 + statusStr.length())
					.append("SMP: Received invalid InviteStatus: ").append(statusStr).toString());
			return;
		}
		for (Listener l : getListeners()) {
			if (l instanceof SiteManagementListener) {
				((SiteManagementListener) l).inviteStatusChanged(id, email, inviteID, status, userID);
			}
		}
	}
	
	/**
	 * A non-empty NoSuchSite header carries the missing site's ID; it goes to noSuchSite and the
	 * remaining headers are not decoded.
	 */
	private void handleSiteConfig(Message message, ChannelConnection chan) {
		String nss = message.getHeader("NoSuchSite");
		if (nss.length() > 0) {
			for (Listener l : getListeners()) {
				if (l instanceof SiteManagementListener) {
					((SiteManagementListener) l).noSuchSite(nss);
				}
			}
			return;
		}
		try {
			// The whole header map is decoded. A SiteException is logged and no listener is
			// called.
			SiteConfiguration site = SiteConfiguration.fromMap(message.getHeaders());
			for (Listener l : getListeners()) {
				if (l instanceof SiteManagementListener) {
					((SiteManagementListener) l).siteConfig(site);
				}
			}
		} catch (SiteException e) {
			ProtocolLog.info(new StringBuilder(37 + String.valueOf(e).length())
		              .append("SMP: Error decoding site config: ").append(e).toString());
		}
	}
	
	/**
	 * Entries come from every header whose key starts with Site-. Listeners are called even when
	 * none qualify, so they can get an empty list.
	 */
	private void handleSiteList(Message message, ChannelConnection chan) {
		List<SiteListEntry> sites = new ArrayList();
		for (Map.Entry<String, String> header : message.getHeaders().entrySet()) {
			if (header.getKey().startsWith("Site-")) {
				// Each entry holds site ID, name and either a version ID or a numeric timestamp
				String[] tokens = Clock.split(header.getValue());
				// Values with fewer than three or more than four tokens are skipped. With three
				// tokens, a third token holding character 45 past its first position becomes a
				// version ID; otherwise it is parsed as a time. With four tokens the fourth is the
				// version and the third is ignored.
				if (tokens.length >= 3) {
					if (tokens.length == 3 && tokens[2].indexOf(45) > 0) {
						sites.add(new SiteListEntry(new DeviceId(tokens[0], DeviceIdType.Site), tokens[1], new DeviceId(tokens[2], DeviceIdType.Version)));
					} else if (tokens.length == 4) {
						sites.add(new SiteListEntry(new DeviceId(tokens[0], DeviceIdType.Site), tokens[1], new DeviceId(tokens[3], DeviceIdType.Version)));
					} else if (tokens.length == 3) {
						// A non-numeric third token, as in S1 Home x, leaves the time at 0 rather
						// than skipping the entry.
						long time = 0;
						try {
							time = Long.parseLong(tokens[2]);
						} catch (NumberFormatException e) {
						}
						sites.add(new SiteListEntry(new DeviceId(tokens[0], DeviceIdType.Site), tokens[1], time));
					}
				}
			}
		}
		for (Listener l : getListeners()) {
			if (l instanceof SiteManagementListener) {
				((SiteManagementListener) l).siteList(sites);
			}
		}
	}
	
	/**
	 * An empty SiteID becomes null, matching requestUserProfile, which omits SiteID when none is
	 * given. An unknown Status is logged and reported as Failed.
	 */
	private void handleUpdateUserProfileResult(Message message, ChannelConnection chan) {
		String siteID = message.getHeader("SiteID");
		if (siteID != null && siteID.length() == 0) {
			siteID = null;
		}
		String statusStr = message.getHeader("Status");
		UpdateUserProfileStatus status;
		try {
			status = UpdateUserProfileStatus.valueOf(statusStr);
		} catch (IllegalArgumentException e) {
			status = UpdateUserProfileStatus.Failed;
			ProtocolLog.info(new StringBuilder(56 + statusStr.length()).append("SMP: Received invalid UpdateUserProfileStatus: ").append(statusStr).toString());
		}
		for (Listener l : getListeners()) {
			if (l instanceof SiteManagementListener) {
				((SiteManagementListener) l).updateUserProfileResult(siteID, status);
			}
		}
	}

	/**
	 * Decodes the Profile header. On SiteException the error is logged and listeners are not
	 * called.
	 */
	private void handleUserProfile(Message message, ChannelConnection chan) {
		try {
			UserProfile profile = UserProfile.decode(message.getHeader("Profile"));
			for (Listener l : getListeners()) {
				if (l instanceof SiteManagementListener) {
					((SiteManagementListener) l).userProfile(profile);
				}
			}
		} catch (SiteException e) {
			ProtocolLog.info("SMP: SiteManagementProtocol.handleUserProfile: " + e);
		}
	}
	
	/**
	 * This and addListener are typed overloads that limit registration to site management
	 * listeners.
	 */
	public void removeListener(SiteManagementListener listener) {
		super.removeListener(listener);
	}
	
	/**
	 * Unlike the other requests, this one goes straight to the device through DeviceChannel, with
	 * the device ID as Targets. acceptsOptions compares that Targets value to drop duplicates.
	 */
	public void requestDeviceDetails(String deviceID) {
		Clock.requireString(deviceID, "deviceID");
		Message message = new Message("SMP", "1.0", "REQUEST_DEVICE_DETAILS");
		message.getHeaders().put("Targets", deviceID);
		DeviceChannel.sendMessageToDevice(message,deviceID);
	}
	
	/**
	 * SiteID travels in its own header, which acceptsOptions uses to match queued duplicates.
	 */
	public void requestSiteConfig(String siteID) {
		Clock.requireString(siteID, "siteID");
		Message message = new Message("SMP", "1.0", "REQUEST_SITE_CONFIG");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("SiteID", siteID);
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}
	
	public void requestSiteList() {
		Message message = new Message("SMP", "1.0", "REQUEST_SITE_LIST");
		message.getHeaders().put("Targets", "B/*");
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}
	
	/**
	 * The SiteID header is added only for a non-empty ID, so a null or empty ID sends the request
	 * without a site.
	 */
	public void requestUserProfile(String siteID) {
		Message message = new Message("SMP", "1.0", "REQUEST_USER_PROFILE");
		message.getHeaders().put("Targets", "B/*");
		if (siteID != null && siteID.length() > 0) {
			message.getHeaders().put("SiteID", siteID);
		}
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}

	/**
	 * Sends the configuration unfiltered.
	 */
	public void updateSiteConfig(SiteConfiguration site) {
		updateSiteConfig(site, false);
	}
	
	/**
	 * fillMap writes the site's fields straight into the message headers, with filtered passed
	 * through.
	 */
	public void updateSiteConfig(SiteConfiguration site, boolean filtered) {
		Clock.requireObject(site, "siteConfig");
		Message message = new Message("SMP", "1.0", "UPDATE_SITE_CONFIG");
		message.getHeaders().put("Targets", "B/*");
		site.fillMap(message.getHeaders(), filtered);
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}
	
	public void updateUserProfile(UserProfile profile) {
		Clock.requireObject(profile, "profile");
		Message message = new Message("SMP", "1.0", "UPDATE_USER_PROFILE");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("Profile", profile.encode());
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}

	@Override
	protected void handleMessage(Message message, ChannelConnection chan) {
		if (message.getCommand().equals("DEVICE_DETAILS")) {
			handleDeviceDetails(message, chan);
		} else if (message.getCommand().equals("CREATE_USER_RESULT")) {
			handleCreateUserResult(message, chan);
		} else if (message.getCommand().equals("CREATE_SITE_RESULT")) {
			handleCreateSiteResult(message, chan);
		} else if (message.getCommand().equals("SITE_CONFIG")) {
			handleSiteConfig(message, chan);
		} else if (message.getCommand().equals("INVITE_STATUS")) {
			handleInviteStatus(message, chan);
		} else if (message.getCommand().equals("DELETE_SITE_RESULT")) {
			handleDeleteSiteResult(message, chan);
		} else if (message.getCommand().equals("USER_PROFILE")) {
			handleUserProfile(message, chan);
		} else if (message.getCommand().equals("UPDATE_USER_PROFILE_RESULT")) {
			handleUpdateUserProfileResult(message, chan);
		} else if (message.getCommand().equals("CHANGE_USER_PASSWORD_RESULT")) {
			handleChangePasswordResult(message, chan);
		} else if (message.getCommand().equals("SITE_LIST")) {
			handleSiteList(message, chan);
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
	
	// Rejects a request when an identical one is already among the queued frames
	@Override
	boolean acceptsOptions(Message message, WebSocketClient.Frame[] frames) {
		String targets;
		// A queued device-detail request counts as a duplicate only if its Targets string is
		// exactly equal.
		if (message.getCommand().equals("REQUEST_DEVICE_DETAILS")) {
			targets = message.getHeader("Targets");
			for (WebSocketClient.Frame frame : frames) {
				if (frame instanceof Message) {
					Message msg = (Message) frame;
					if (msg.getCommand().equals("REQUEST_DEVICE_DETAILS")
							&& msg.getHeader("Targets").equals(targets)) {
						ProtocolLog.info(new StringBuilder(27 + String.valueOf(message).length())
								.append("SMP: discarding duplicate: ").append(message).toString());
						return false;
					}
				}
			}
		}
		// Site-config requests are matched through DeviceId.matches under Site ID rules rather
		// than plain string equality.
		if (message.getCommand().equals("REQUEST_SITE_CONFIG")) {
			DeviceId siteID = new DeviceId(message.getHeader("SiteID"), DeviceIdType.Site);
			for (WebSocketClient.Frame frame : frames) {
				if (frame instanceof Message) {
					Message msg = (Message) frame;
					if (msg.getCommand().equals("REQUEST_SITE_CONFIG")) {
						if (DeviceId.matches(siteID, msg.getHeader("SiteID"), DeviceIdType.Site)) {
							ProtocolLog.info(new StringBuilder(27 + String.valueOf(message).length())
									.append("SMP: discarding duplicate: ").append(message).toString());
							return false;
						}
					}
				}
			}
		}
		// Every other command, and any request with no queued match, is accepted.
		return true;
	}

	public void addListener(SiteManagementListener listener) {
		super.addListener(listener);
	}
	
	/**
	 * The account email comes from the connection manager, so callers pass only the old and new
	 * passwords.
	 */
	public void changeUserPassword(String oldPassword, String newPassword) {
		Clock.requireString(oldPassword, "oldPassword");
		Clock.requireString(newPassword, "newPassword");
		Message message = new Message("SMP", "1.0", "CHANGE_USER_PASSWORD");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("UserEmail", ServiceRegistry.getCmpHandler().getUserEmail());
		message.getHeaders().put("Old", oldPassword);
		message.getHeaders().put("New", newPassword);
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}
	
	/**
	 * handleCreateSiteResult checks the reply's owner against the signed-in user's ID, so userID
	 * is expected to be that user.
	 */
	public void createSite(String userID, String siteName) {
		Clock.requireString(userID, "ownerUserID");
		Clock.requireString(siteName, "siteName");
		Message message = new Message("SMP", "1.0", "CREATE_SITE");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("OwnerUserID", userID);
		message.getHeaders().put("SiteName", siteName);
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}
	
	/**
	 * birthday is optional and an empty value omits its header. The other fields must pass
	 * requireString.
	 */
	public void createUser(String email, String password, String firstName, String lastName, String birthday, String eulaVersionAccepted) {
		Clock.requireString(email, "userEmail");
		Clock.requireString(password, "password");
		Clock.requireString(firstName, "firstName");
		Clock.requireString(lastName, "lastName");
		Clock.requireString(eulaVersionAccepted, "EULAVersionAccepted");
		
		// Stored before sending so handleCreateUserResult can match the reply's UserEmail and save
		// the credentials.
		this.pendingEmail = email;
		this.pendingPassword = password;
		
		Message message = new Message("SMP", "1.0", "CREATE_USER");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("UserEmail", email);
		message.getHeaders().put("Password", password);
		message.getHeaders().put("FirstName", firstName);
		message.getHeaders().put("LastName", lastName);
		if (!birthday.isEmpty()) {
			message.getHeaders().put("Birthday", birthday);
		}
		message.getHeaders().put("EULAVersionAccepted", eulaVersionAccepted);
		
		ConnectionManager connectionManager = ServiceRegistry.getCmpHandler();
		// The message is addressed with setTargetsHere, and the backend connection is dropped
		// before the send.
		connectionManager.setTargetsHere(message);
		connectionManager.disconnectBackend();
		connectionManager.sendMessageToBackend(message);
	}
	
	public void deleteSite(String id, boolean forceDelete) {
		Clock.requireString(id, "siteID");
		Message message = new Message("SMP", "1.0", "DELETE_SITE");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("SiteID", id);
		// ForceDelete is written through Clock.formatBoolean, while inviteUser writes SiteAdmin as
		// literal true or false.
		message.getHeaders().put("ForceDelete", Clock.formatBoolean(forceDelete));
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}
	
	public void inviteUser(String siteID, String firstName, String lastName, String email, boolean isAdmin, String subscriptions) {
		Clock.requireString(siteID, "siteID");
		Clock.requireString(firstName, "userFirstName");
		Clock.requireString(lastName, "userLastName");
		Clock.requireString(email, "userEmail");
		Message message = new Message("SMP", "1.0", "INVITE_USER");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("SiteID", siteID);
		message.getHeaders().put("FirstName", firstName);
		message.getHeaders().put("LastName", lastName);
		message.getHeaders().put("UserEmail", email);
		message.getHeaders().put("SiteAdmin", isAdmin ? "true": "false");
		// A null subscriptions value is sent as an empty Perms header, so this message always
		// carries Perms.
		if (subscriptions == null) {
			message.getHeaders().put("Perms", "");
		} else {
			message.getHeaders().put("Perms", subscriptions);
		}
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}
	
	public void quitSite(String id) {
		Clock.requireString(id, "siteID");
		Message message = new Message("SMP", "1.0", "QUIT_SITE");
		message.getHeaders().put("Targets", "B/*");
		message.getHeaders().put("SiteID", id);
		ServiceRegistry.getCmpHandler().sendMessageToBackend(message);
	}
}
