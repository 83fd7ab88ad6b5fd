/*
 * Callbacks that SiteManagementProtocol makes when site management replies arrive. They cover
 * account, site, password and profile request results, invite status changes, device details, site
 * lists and unknown sites.
 */
package app.channel;

import java.util.List;

import app.model.SiteConfiguration;
import app.model.SiteListEntry;
import app.model.UserProfile;

public interface SiteManagementListener extends Listener {
	/**
	 * SiteManagementProtocol reports an unrecognised status string as Failed_InvalidOldPassword.
	 */
	public enum ChangeUserPasswordStatus {
		Success,
		Failed_InvalidOldPassword,
		Failed_InvalidNewPassword
	}
	
	/**
	 * An unrecognised result string is logged and dropped, so no deleteSiteResult call is made for
	 * it.
	 */
	public enum DeleteSiteResult {
		SiteDeleted,
		SiteNotDeleted_NoSuchSite,
		SiteNotDeleted_NotSiteOwner,
		SiteNotDeleted_SiteNotEmpty,
		SiteNotDeleted_InternalError
	}
		  
	
	public enum InviteStatus {
		Pending,
		Failed,
		Failed_NoSuchSite,
		Failed_InvitorNotAnAdmin,
		Failed_MembershipFull,
		Failed_UserAlreadyInSite,
		Failed_UserAlreadyInvited,
		Failed_NoInviteeUserID,
		Accepted,
		Rejected,
		Cancelled,
		Expired
	}
	
	public enum UpdateUserProfileStatus {
		Success,
		Failed
	}
	
	void changeUserPasswordResult(ChangeUserPasswordStatus status);
	
	void deleteSiteResult(String siteID, DeleteSiteResult status);
		
	void deviceDetails(String siteID, 
			String deviceID, 
			String sendingDeviceID, 
			String profileID, 
			String profileVersion, 
			String serialNumber, 
			String deviceConfig, 
			String deviceSSID, 
			String deviceBSSID, 
			String deviceMAC,
			String deviceIP,
			String build,
			String buildDate);

	void inviteStatusChanged(String siteID, 
			String userEmail, 
			String inviteID, 
			InviteStatus status, 
			String userID);

	/**
	 * Receives the site ID from a non-empty NoSuchSite header, in place of a siteConfig call.
	 */
	void noSuchSite(String siteID);
	
	void siteConfig(SiteConfiguration site);

	void siteCreated(String userID, String siteName, String siteID);

	void siteCreationFailed(String ownerUserID, String siteName);

	void siteList(List<SiteListEntry> sites);

	/**
	 * siteID is null when the reply's SiteID header is empty.
	 */
	void updateUserProfileResult(String siteID, UpdateUserProfileStatus status);

	void userAccountCreated(String email, String userID);
	
	void userAccountCreationFailed(String email);
	
	void userProfile(UserProfile user);
}
