/*
 * Hosts FteFragment and acts when it reports that it is done. On first creation it places a
 * retained FteFragment in the container; after a recreation the fragment manager restores it, so
 * it is not added twice. When the fragment calls back, the activity opens NavigationActivity
 * unless it was started with NO_NAVIGATION_ACTIVITY set, clears the saved FTE create-site flag and
 * finishes.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.gtoaccess.entrematic.R;

import fte.FteFragment;

public class FteActivity extends FragmentActivity implements FteFragment.FteListener {
	
	private final static String TAG = "FteActivity";
	/**
	 * Read once from the start intent in onCreate; false when the extra is missing.
	 */
	private boolean noNavigation = false;
	public static final String NO_NAVIGATION_ACTIVITY = "no_navigation_activity";
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
    setContentView(R.layout.activity_fte);
    GtoApplication.GlobalActivity = this;
  	if (GtoApplication.IS_BANNER_SHOWN) {
  		if (GtoApplication.APP_STATUS_PREF == 2) {
  			GtoApplication.openBanner();
  			GtoApplication.IS_BANNER_SHOWN = false;
  		}
  	}
		noNavigation = getIntent().getBooleanExtra(NO_NAVIGATION_ACTIVITY, false);
	  if (savedInstanceState == null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      Fragment fragment = FteFragment.newInstance();
      fragment.setRetainInstance(true);
      ft.replace(R.id.rl_fragment_container, fragment, "tag_fte_fragment");
      ft.commit();
    }				
	}

	@Override
  public void onFteFragmentInteraction() {
		Log.d(TAG, "onFteFragmentInteraction");
		// The create-site flag is cleared and the activity finished on both paths, so it closes
		// every time the fragment reports.
		if (!noNavigation) {
			Intent intent = new Intent(this, NavigationActivity.class);
      intent.putExtra("navigation_from_fte", true);
			startActivity(intent);
		}
		GtoApplication.saveFteCreateSite(false);
  	finish();  
  }
}
