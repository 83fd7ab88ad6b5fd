/*
 * Hosts the network management screens in one fragment container and switches between them as each
 * fragment reports back through its listener interface. The list fragment opens either the network
 * update or the location update fragment on the back stack. Those fragments report completion,
 * which pops back to the list and shows toasts. The navigation callbacks ignore interactions
 * unless the resumed flag, set in onResume and cleared in onPause, is true. The title text
 * survives recreation through the saved instance state.
 */
package com.calnelio.gtoaccess.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.networks.ManageNetworksFragment;
import app.networks.UpdateLocationFragment;
import app.networks.UpdateNetworkFragment;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.gtoaccess.entrematic.R;

import java.util.List;

public class ManageNetworksActivity extends FragmentActivity
implements ManageNetworksFragment.ManageNetworksListener, 
UpdateLocationFragment.UpdateLocationListener, UpdateNetworkFragment.UpdateNetworkListener {
	/**
	 * Screen codes the fragments pass to the title callbacks; setTitleForScreen leaves the title
	 * unchanged for any other value.
	 */
	public static final int SCREEN_MANAGE_NETWORKS = 0;
	public static final int SCREEN_UPDATE_NETWORK = 1;
	public static final int SCREEN_UPDATE_LOCATION = 2;
	private TextView titleView;
	private boolean resumed = false;
	
	private void setTitleForScreen(int screenCode) {
		if (titleView == null)
			return;
		if (screenCode == SCREEN_MANAGE_NETWORKS)
			titleView.setText(R.string.manage_networks);
		else if (screenCode == SCREEN_UPDATE_NETWORK)
			titleView.setText(R.string.update_network_title);
		else if (screenCode == SCREEN_UPDATE_LOCATION)
			titleView.setText(R.string.update_location_info_title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AppInfoActivity", "onCreate");
		setContentView(R.layout.activity_manage_networks);
		GtoApplication.GlobalActivity = this;
		if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2) {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }
		titleView = (TextView)(findViewById(R.id.lbl_title));
		titleView.setText(R.string.manage_networks);
		// A title saved by onSaveInstanceState replaces the default after recreation.
		if (savedInstanceState != null) {
			String title = savedInstanceState.getString("title");
			if (title != null)
				titleView.setText(title);
		}
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// On recreation the fragment manager restores the existing fragments, so the list fragment
		// is added only on a fresh start.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment f = ManageNetworksFragment.newInstance();
			f.setRetainInstance(true);
			ft.add(R.id.rl_fragment_container, f, "tag_manage_network_fragment");
			ft.commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("AppInfoActivity", "onDestroy");
	}
	
	/**
	 * optionSelected true opens the network update screen built from siteId and identifiers; false
	 * opens the location update screen built from the shared Wi-Fi value. Both go on the back
	 * stack, so back returns to the list.
	 */
	@Override
	public void onManageNetworkFragmentInteraction(String siteId,
			String sharedLoweredWifi, List<String> identifiers,
			boolean optionSelected) {
		if (!resumed)
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (optionSelected) {
			Fragment fragment = UpdateNetworkFragment.newInstance(siteId, identifiers);
			fragment.setRetainInstance(true);
			ft.replace(R.id.rl_fragment_container, fragment, "tag_update_network_fragment");
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		} else {
			Fragment fragment = UpdateLocationFragment.newInstance(sharedLoweredWifi, identifiers);
			fragment.setRetainInstance(true);
			ft.replace(R.id.rl_fragment_container, fragment, "tag_update_location_info_fragment");
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (titleView != null && titleView.getText() != null)
			outState.putString("title", titleView.getText().toString());
	}
	
	/**
	 * Pops back to the list screen before confirming success.
	 */
	@Override
	public void onUpdateLocationInfoInteraction() {
		if (!resumed)
			return;
		getSupportFragmentManager().popBackStack();
		Toast.makeText(this, R.string.update_location_success, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onUpdateLocationInfoTitleInteraction(int screenCode) {
		setTitleForScreen(screenCode);
		
	}

	/**
	 * An empty failed list gives one success toast, even if success is also empty. Otherwise an
	 * empty success list gives one all-failed toast. A partial result shows one toast per failed
	 * identifier: success [A] with failed [B, C] shows two.
	 */
	@Override
	public void onUpdateNetworkFragmentInteraction(boolean isAllUpdated,
			String newSSID, String newPassword, List success,
			List failed) {
		if (!resumed)
			return;
		getSupportFragmentManager().popBackStack();
		if (failed.isEmpty())
			Toast.makeText(this, getString(R.string.change_wifi_ssid_password_success, newSSID), Toast.LENGTH_LONG).show();
		else if (success.isEmpty())
			Toast.makeText(this, getString(R.string.change_wifi_ssid_password_all_failed, newSSID), Toast.LENGTH_LONG).show();
		else {
			for (Object identifier : failed) {
				Toast.makeText(this, getString(R.string.change_wifi_ssid_password_specific_failed, newSSID, identifier), Toast.LENGTH_LONG).show();
			}
		}
			
	}

	@Override
	public void onUpdateNetworkTitleInteraction(int screenCode) {
		setTitleForScreen(screenCode);
	}

}
