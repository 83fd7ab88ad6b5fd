/*
 * Gives every SiteManagementListener callback listed here an empty body, so a subclass overrides
 * only the callbacks it needs. The sign-up form's account listener, for example, overrides just
 * userAccountCreated and userAccountCreationFailed. It is abstract, so it is used through
 * subclasses such as anonymous classes.
 */
package app.channel;

import java.util.List;

import app.model.SiteConfiguration;
import app.model.SiteListEntry;
import app.model.UserProfile;

/**
 * A SiteManagementListener that ignores every callback; override the ones needed.
 */
public abstract class SiteListener implements SiteManagementListener
{
	@Override public void changeUserPasswordResult(ChangeUserPasswordStatus status) {}
	@Override public void deleteSiteResult(String siteID, DeleteSiteResult status) {}
	@Override public void deviceDetails(String siteID, String deviceID, String sendingDeviceID, String profileID,
			String profileVersion, String serialNumber, String deviceConfig, String deviceSSID, String deviceBSSID,
			String deviceMAC, String deviceIP, String build, String buildDate) {}
	@Override public void inviteStatusChanged(String siteID, String userEmail, String inviteID, InviteStatus status, String userID) {}
	@Override public void noSuchSite(String siteID) {}
	@Override public void siteConfig(SiteConfiguration site) {}
	@Override public void siteCreated(String userID, String siteName, String siteID) {}
	@Override public void siteCreationFailed(String ownerUserID, String siteName) {}
	@Override public void siteList(List<SiteListEntry> sites) {}
	@Override public void updateUserProfileResult(String siteID, UpdateUserProfileStatus status) {}
	/**
	 * The sign-up form overrides this; a success carries the e-mail that was sent and the id of
	 * the new user.
	 */
	@Override public void userAccountCreated(String email, String userID) {}
	/**
	 * Only the e-mail comes with a failure, so listeners cannot tell the cause apart and show one
	 * generic message.
	 */
	@Override public void userAccountCreationFailed(String email) {}
	@Override public void userProfile(UserProfile user) {}
}
