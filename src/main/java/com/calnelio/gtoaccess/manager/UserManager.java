/*
 * Works out a person's role on a site from the site's configuration. A person is OWNER when their
 * id equals the owner id ignoring case; otherwise the member entries decide between ADMINISTRATOR,
 * REGULAR and UNKNOWN. The logged-in-user helpers pass GtoApplication's user id through the string
 * lookup, and a lazily created singleton holds the current UserProfile.
 */
package com.calnelio.gtoaccess.manager;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.model.Site;

import app.model.PendingInvitee;
import app.model.SiteConfiguration;
import app.model.SiteMember;
import app.model.UserProfile;

import java.util.List;

public class UserManager {
	private UserProfile userProfile;
	
	public enum MemberRole {OWNER, ADMINISTRATOR, REGULAR, UNKNOWN};

	/**
	 * Accepts a SiteMember or a PendingInvitee; any other object has no email and comes out
	 * REGULAR. The site and its configuration must not be null.
	 */
	public static MemberRole getMemberRole(Object member, Site site) {
		String ownerEmail = site.getSiteConfiguration().getOwnerId();
		boolean isAdministrator = false;
		String memberEmail = null;
		if (member instanceof SiteMember) {
			SiteMember siteMember = (SiteMember) member;
			memberEmail = siteMember.getUserId();
			isAdministrator = siteMember.hasAdminRole();
		}
		else if (member instanceof PendingInvitee) {
			PendingInvitee pendingInvitee = (PendingInvitee) member;
			memberEmail = pendingInvitee.getUserId();
			isAdministrator = pendingInvitee.isAdministrator();
		}
		
		if (memberEmail != null && memberEmail.equalsIgnoreCase(ownerEmail)) {
			return MemberRole.OWNER;
		} else if (isAdministrator) {
			return MemberRole.ADMINISTRATOR;
		} else {
			return MemberRole.REGULAR;
		}
	}

	/**
	 * The owner is checked before the member list. The first member whose id matches decides, with
	 * administrator beating inactive; an unmatched id or a missing configuration gives UNKNOWN.
	 */
	public static MemberRole getMemberRole(String memberEmail, Site site) {
		if (memberEmail == null || site == null) {
			return MemberRole.UNKNOWN;
		}
		SiteConfiguration siteConfig = site.getSiteConfiguration();
		if (siteConfig != null) {
			List<SiteMember> activeUsers = siteConfig.getUsers();
			String ownerEmail = siteConfig.getOwnerId();
			if (memberEmail.equalsIgnoreCase(ownerEmail)) {
				return MemberRole.OWNER;
			}
			for (SiteMember siteMember : activeUsers) {
				if (memberEmail.equalsIgnoreCase(siteMember.getUserId())) {
					if (siteMember.isAdministrator()) {
						return MemberRole.ADMINISTRATOR;
					} else if (siteMember.isInactive()) {
						return MemberRole.UNKNOWN;
					} else {
						return MemberRole.REGULAR;					
					}
				}
			}
		}

		return MemberRole.UNKNOWN;
	}

	public static MemberRole getLoggedInUserRole(Site site) {
		String loggedInUserId = GtoApplication.getLoggedInUserId();
		if (loggedInUserId == null) {
			return MemberRole.UNKNOWN;
		}
		return getMemberRole(loggedInUserId, site);
	}
	
	public static boolean isLoggedInUserAdminOrOwner(Site site) {
		MemberRole memberRole = getLoggedInUserRole(site);
		return (memberRole == MemberRole.ADMINISTRATOR || memberRole == MemberRole.OWNER);
	}

	public static boolean isLoggedInUserOwner(Site site) {
		MemberRole memberRole = getLoggedInUserRole(site);
		return (memberRole == MemberRole.OWNER);
	}

	private UserManager() {
	}
	
    /**
     * The instance is created once, by class initialization, when getInstance first touches this
     * holder class.
     */
    private static abstract class InstanceHolder {
        private static final UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}
}
