/*
 * Supplies drawer rows for a site's member list, built by loadSiteMembers from the site
 * configuration. Only the logged-in user's own member entry is kept. Without a configuration it
 * requests one and falls back to a single placeholder Site. getView inflates a fresh row each time
 * and shows the entry's name with the current user's profile role.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

import app.model.PendingInvitee;
import app.model.SiteConfiguration;
import app.model.SiteMember;
import app.model.UserProfile;

import app.channel.ServiceRegistry;

public class DrawerMemberListAdapter extends BaseAdapter {
  Activity activity;
  Site site;
  Resources resources;
  LayoutInflater inflater;
  List members;
  /**
   * Left empty until a site configuration is available.
   */
  String siteOwnerId = "";

  public DrawerMemberListAdapter(Activity activity, Site site) {
    this.activity = activity;
    resources = activity.getResources();
    inflater = LayoutInflater.from(this.activity);
    this.site = site;
    loadSiteMembers();
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public int getCount() {
    return members.size();

  }

  @Override
  public Object getItem(int position) {
    if (position >= 0 && position < members.size()) {
      return members.get(position);
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  public List<Object> getItems() {
    return members;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A new view is inflated on every call and convertView is not reused.
    View v = inflater.inflate(R.layout.drawer_site_member_item, null);
    Object obj = members.get(position);

    String memberName = "";
    UserProfile userProfile = UserManager.getInstance().getUserProfile();
    // The status text is the logged-in user's own role for every row, not the role of the member
    // shown.
    String role = (userProfile != null) ? userProfile.getRole() : "";
    // Other entry types, such as the placeholder Site, show an empty name.
    if (obj instanceof SiteMember && GtoApplication.getLoggedInUserId() != null) {
      memberName = ((SiteMember) obj).getName();
    } else if (obj instanceof PendingInvitee) {
      memberName = ((PendingInvitee) obj).getName();
    }

    ((TextView) v.findViewById(R.id.member_name_text)).setText(memberName);
    ((TextView) v.findViewById(R.id.member_status_text)).setText(role);

    return v;
  }

  @Override
  public int getViewTypeCount() {
    return members.size();
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return members.size() == 0;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  /**
   * Replaces members with a new list each call. When the configuration is missing, it is requested
   * from the SMP handler and members ends up holding only the placeholder.
   */
  public void loadSiteMembers() {
    SiteConfiguration site2 = site.getSiteConfiguration();
    if (site2 != null)
      siteOwnerId = site2.getOwnerId();
    else
      ServiceRegistry.getSmpHandler().requestSiteConfig(site.getSiteId());
    String userId = GtoApplication.getLoggedInUserId();
    members = new  ArrayList();
    if (site2 != null) {
      List users = site2.getUsers();
      for (int i = 0; i < users.size(); i++) {
        ((SiteMember)users.get(i)).getUserId();
        // User ids are compared ignoring case.
        if (((SiteMember)users.get(i)).getUserId().equalsIgnoreCase(userId)) {
          members.add(users.get(i));
        }
      }
    } else {
      ServiceRegistry.getSmpHandler().requestSiteConfig(site.getSiteId());
    }

    // The placeholder with id "0" keeps getCount at one or more.
    if (members.size() == 0) {
      Site defaultSite = new Site();
      defaultSite.setSiteId("0");
      defaultSite.setSiteName("Default Site");
      members.add(defaultSite);
    }
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  /**
   * Only swaps the site; loadSiteMembers must be called afterwards to rebuild the rows.
   */
  public void setSite(Site site) {
    this.site = site;
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
  }

}
