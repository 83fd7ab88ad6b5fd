/*
 * Two-step flow for inviting a new member to a site: NewMemberFragment collects the name and
 * email, then AssignPermissionsFragment sets per-device access. The activity keeps the flow's
 * state between steps: the site id from the start intent, the entered names, and a SiteMember
 * whose access levels start as Operable for each device of the site and are replaced by whatever
 * the permissions step returns. A confirmed NoPermissionDialogFragment asks the permissions
 * fragment to send the invitation. Confirming with changed permissions finishes with RESULT_OK and
 * the member's full name.
 */
package com.calnelio.gtoaccess.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.NoPermissionDialogFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.UiUtil;
import com.gtoaccess.entrematic.R;

import java.util.List;

import app.model.Device;
import app.model.SiteMember;
import app.permissions.AssignPermissionsFragment;
import app.permissions.NewMemberFragment;

public class InviteMemberActivity extends FragmentActivity implements NewMemberFragment.NewMemberListener,
    AssignPermissionsFragment.OnPermissionAssignListener, NoPermissionDialogFragment.OnFragmentInteractionListener {

  private static final String TAG = InviteMemberActivity.class.getSimpleName();

  /**
   * Extra keys: SITE_ID is read from the start intent, and NEW_MEMBER_NAME is set in the result
   * returned to the caller.
   */
  public static final String SITE_ID = "site_id";
  public static final String NEW_MEMBER_NAME = "new_member_name";

  public static final int REQUEST_CODE_INVITE_MEMBER = 2;

  private String siteId;
  private String memberFirstName;
  private String memberLastName;
  /**
   * Working permission set carried between the two fragments; replaced by each
   * AssignPermissionsFragment callback.
   */
  private SiteMember permissions;

  public InviteMemberActivity() {
    // Created with an empty member id; the access levels are filled in during onCreate.
    permissions = new SiteMember("");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    setContentView(R.layout.activity_invite_member);
    GtoApplication.GlobalActivity = this;
  	if (GtoApplication.IS_BANNER_SHOWN) {
  		if (GtoApplication.APP_STATUS_PREF == 2) {
  			GtoApplication.openBanner();
  			GtoApplication.IS_BANNER_SHOWN = false;
  		}
  	}

    Intent startIntent = getIntent();
    siteId = startIntent.getStringExtra(SITE_ID);

    // SITE_ID must name a site that SiteManager knows; a null site would throw on the next line.
    // Without a site configuration, no device levels are preset.
    Site site = SiteManager.getInstance().getSite(siteId);
    if (site.getSiteConfiguration() != null) {
      List<Device> devices = site.getSiteConfiguration().getDevices();
      // Each device of the site is preset to Operable before the permissions step shows them.
      for (Device device : devices) {
        permissions.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Operable);
      }
    }

    // Runs only on first creation; after recreation the fragment manager restores the current
    // step.
    if (savedInstanceState == null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.rl_fragment_container, NewMemberFragment.newInstance(), "tag_new_member_fragment");
      ft.commit();
    }
  }

  @Override
  public void onNewMemberInfoFragmentInteraction(int action, String firstName, String lastName, String email) {
    // Any action other than 1 ends the whole flow without setting a result.
    if (action != 1) {
      finish();
      return;
    }

    memberFirstName = firstName;
    memberLastName = lastName;
    UiUtil.hideKeyboard(this);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // The stored permissions object is passed each time, so leaving this step and coming forward
    // again keeps the earlier choices.
    Fragment fragment = AssignPermissionsFragment.newInstance(siteId, firstName, lastName, email, permissions);
    fragment.setRetainInstance(true);
    ft.replace(R.id.rl_fragment_container, fragment, "tag_assign_permissions_fragment");
    // On the back stack so that back returns to the name entry step.
    ft.addToBackStack(null);
    ft.commit();
  }

  @Override
  public void onAssignPermissionFragmentInteraction(int action, SiteMember permissions, boolean isPermissionChanged, int changedPermissionPosition) {
    // Stored before branching, so even a cancel keeps the last edits for the next visit to the
    // permissions step.
    this.permissions = permissions;
    if (action == 1) {
      if (isPermissionChanged) {
        Intent intent = new Intent();
        // The full name joins first and last name with one space, e.g. "A" and "B" give "A B".
        intent.putExtra(NEW_MEMBER_NAME, memberFirstName + " " + memberLastName);
        setResult(Activity.RESULT_OK, intent);
        finish();
      } else {
        // With no changes, back pops to the name step, and that fragment then restores the
        // selection at changedPermissionPosition.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_new_member_fragment");
        if (fragment instanceof NewMemberFragment) {
          onBackPressed();
          ((NewMemberFragment)fragment).restoreSelection(changedPermissionPosition);
        }
      }
    } else {
      onBackPressed();
    }
  }

  @Override
  public void onNoPermissionDialogFragmentInteraction(boolean confirmed) {
    Log.d(TAG, "onNoPermissionDialogFragmentInteraction: confirmed " + confirmed);
    // Declining the dialog does nothing, and the permissions step stays open.
    if (confirmed) {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_assign_permissions_fragment");
      if (fragment instanceof AssignPermissionsFragment) {
        ((AssignPermissionsFragment) fragment).sendInvitation();
      }
    }
  }
}
