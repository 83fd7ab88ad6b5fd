/*
 * Two-step screen for installer information: first a list of site devices, then the details of the
 * chosen one. onCreate adds a retained SiteDeviceListFragment on first creation only. When the
 * list reports a choice, onSiteDeviceListFragmentInteraction swaps in an
 * EntrematicViewInstallerInfoFragment for that site and device and puts the swap on the back
 * stack. Back, whether from the system or the title-bar button, goes through onBackPressed.
 */
package com.calnelio.gtoaccess.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.EntrematicViewInstallerInfoFragment;
import com.gtoaccess.entrematic.R;

import app.geofence.SiteDeviceListFragment;

public class InstallerInformationActivity extends FragmentActivity implements SiteDeviceListFragment.SiteDeviceListListener {
  /**
   * Details fragment from the most recent device choice; replaced on each new choice.
   */
  private Fragment currentFragment;

  @Override
  public void onBackPressed() {
    // Saves the installer-info edits before back navigation pops that fragment. currentFragment is
    // only shown once a device has been chosen, so this does nothing on the list alone.
    Fragment shown = getSupportFragmentManager().findFragmentById(R.id.rl_fragment_container);
    if (shown instanceof EntrematicViewInstallerInfoFragment) {
      ((EntrematicViewInstallerInfoFragment)shown).saveChanges();
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GtoApplication.GlobalActivity = this;
  	if (GtoApplication.IS_BANNER_SHOWN) {
  		if (GtoApplication.APP_STATUS_PREF == 2) {
  			GtoApplication.openBanner();
  			GtoApplication.IS_BANNER_SHOWN = false;
  		}
  	}
    setContentView(R.layout.activity_installer_information);
    ((TextView) findViewById(R.id.lbl_title)).setText(R.string.device_information);
    // The on-screen back button reuses onBackPressed, so edits are saved the same way as with
    // system back.
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    // Skipped on recreation, where the fragment manager restores the list, or the details on top
    // of it.
    if (savedInstanceState == null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      Fragment fragment = SiteDeviceListFragment.newInstance();
      fragment.setRetainInstance(true);
      ft.add(R.id.rl_fragment_container, fragment, "tag_site_device_list_fragment");
      ft.commit();
    }
  }

  @Override
  public void onSiteDeviceListFragmentInteraction(String siteUid, String deviceUid) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    currentFragment = EntrematicViewInstallerInfoFragment.newInstance(siteUid, deviceUid);
    currentFragment.setRetainInstance(true);
    ft.replace(R.id.rl_fragment_container, currentFragment, "tag_installer_information_fragment");
    // The back stack entry lets back return to the list instead of closing the activity.
    ft.addToBackStack(null);
    ft.commit();
  }
}
