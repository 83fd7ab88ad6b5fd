/*
 * Shows a site member's profile, or a pending invitation, in a retained MemberViewFragment built
 * from the launching intent's extras. Both the back button and system back first offer the event
 * to any fragment that implements OnBackPressedListener. An answer from MemberViewDialogFragment
 * is passed to the profile fragment before the activity finishes.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.MemberViewDialogFragment;
import com.calnelio.gtoaccess.fragment.MemberViewFragment;
import com.calnelio.gtoaccess.listener.OnBackPressedListener;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import java.util.List;

public class MemberViewActivity extends BaseLoggedInFragmentActivity implements
	MemberViewFragment.OnFragmentInteractionListener,
	MemberViewDialogFragment.OnFragmentInteractionListener {
	private MemberViewFragment memberFragment = null;
	
    /**
     * Forwards the dialog's answer to the profile fragment, then closes this screen.
     */
    @Override
    public void onMemberViewDialogFragmentInteraction(boolean bool) {
        memberFragment.onMemberViewDialogFragmentInteraction(bool);
        finish();
    }

    public static final int REQUEST_CODE_MEMBER_VIEW = 3;
    public static final int REQUEST_CODE_PROFILE_VIEW = 4;
    /**
     * Intent extra keys read in onCreate; INVITE_ID is used instead of USER_ID when
     * IS_PENDING_INVITATION is true.
     */
    public static final String SITE_ID = "site_id";
	public static final String SHOW_REMOVE_MEMBER = "show_remove_member";
	public static final String USER_ID = "user_id";
	public static final String IS_PENDING_INVITATION = "is_pending_invitation";
	public static final String INVITE_ID = "invite_id";
    private TextView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		Log.d("MemberViewActivity", "onCreate");
		setContentView(R.layout.activity_my_profile);
		GtoApplication.GlobalActivity = this;
		if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2) {
			GtoApplication.openBanner();
			GtoApplication.IS_BANNER_SHOWN = false;
		}
		
		Intent i = getIntent();
		final String siteId = i.getStringExtra(SITE_ID);
		boolean showRemoveMember = i.getBooleanExtra(SHOW_REMOVE_MEMBER, false);
		boolean isPendingInvitation = i.getBooleanExtra(IS_PENDING_INVITATION, false);
		// For a pending invitation the fragment receives the invite id in the userId slot.
		String userId = isPendingInvitation ?
				i.getStringExtra(INVITE_ID) :
				i.getStringExtra(USER_ID);
		
		titleView = (TextView)(findViewById(R.id.lbl_title));
		titleView.setText(R.string.member_profile);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    onBackPressed();
			}
		});
		// Built only on a fresh start and only when SiteManager knows the site.
		if (savedInstanceState == null && SiteManager.getInstance().getSite(siteId) != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			memberFragment = MemberViewFragment.newInstance();
			memberFragment.setData(siteId, showRemoveMember, isPendingInvitation, userId);
			memberFragment.setRetainInstance(true);
			ft.replace(R.id.rl_fragment_container, memberFragment, "tag_my_profile_fragment");
			ft.commitAllowingStateLoss();
		}
		// After recreation the retained fragment is the one the manager restored.
		if (memberFragment == null)
			memberFragment = (MemberViewFragment) getSupportFragmentManager().findFragmentByTag("tag_my_profile_fragment");
	}
	
	/**
	 * Offers back to each fragment implementing OnBackPressedListener, in list order. The first
	 * one that returns true consumes the event and the activity stays; otherwise the default back
	 * behaviour runs.
	 */
	@Override
	public void onBackPressed() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
			    if (!(fragment instanceof OnBackPressedListener))
			        continue;

			    if (((OnBackPressedListener) fragment).onBackPressed()) {
			        return;
                }
			}
		}
		super.onBackPressed();
	}
}
