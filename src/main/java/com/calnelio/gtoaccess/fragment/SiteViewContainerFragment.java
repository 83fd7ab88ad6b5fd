/*
 * Hosts a ViewPager with one page per site, built by SiteViewPagerAdapter on the child fragment
 * manager, and keeps the selected page in sitePosition. The starting position and the retain flag
 * come from the arguments written by newInstance and read in onCreate, and onCreateView then
 * builds the pager. Page changes are reported to the host activity through onSiteChanged, while
 * the public refresh, reload and set methods let the host move or rebuild the pager. On every
 * resume a site-name dialog is shown if SiteManager holds no non-dummy site.
 */
package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calnelio.gtoaccess.activity.SiteMenuActivity;
import com.calnelio.gtoaccess.adapter.SiteViewPagerAdapter;
import com.calnelio.gtoaccess.dialog.SiteNameDialogFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.CustomViewPager;
import com.gtoaccess.entrematic.R;

import java.util.List;

public class SiteViewContainerFragment extends BaseLoggedInFragment {

    /**
     * Argument keys for newInstance; when there are no arguments, position stays 0 and retainData
     * false.
     */
    public static final String SITE_POSITION = "site_position";
    public static final String RETAIN_DATA = "retain_data";

    public interface OnFragmentInteractionListener {
        void onSiteChanged(int position);
    }

    private static final String logTag = "SiteViewContainerFragment";

    private int sitePosition;
    private ViewPager viewPager;
    private OnFragmentInteractionListener interactionListener;
    private boolean retainData;
    private SiteViewPagerAdapter pagerAdapter;


    /**
     * The adapter's no-change position is set only for this one notify and then put back to -1;
     * nothing happens when refresh is false.
     */
    public void refreshViewpager(boolean refresh, int position) {
        if (refresh) {
            pagerAdapter.setNoChange(position);
            pagerAdapter.notifyDataSetChanged();
            pagerAdapter.setNoChange(-1);
        }
    }

    /**
     * Moves to the favorite site's order, or to 0 when there is no favorite, and rebuilds the
     * pager there.
     */
    public void reloadViewpager() {
        int sitePosition = 0;
        Site favoriteSite = SiteManager.getInstance().getFavoriteSite();
        if (favoriteSite != null) {
            sitePosition = favoriteSite.getOrder();
        }
        Log.d(logTag, "reloadViewpager: sitePosition: " + sitePosition);
        reloadViewpager(sitePosition);
    }

    /**
     * Needs the view to exist, since viewPager and pagerAdapter are used without null checks.
     */
    public void refreshViewpager(int position) {
        sitePosition = position;
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(sitePosition, true);
    }

    public void reloadViewpager(int position) {
        sitePosition = position;
        // The position is stored even before the view exists, so a later onCreateView starts there
        // as long as onCreate has already read the arguments.
        if (viewPager == null) return;
        if (pagerAdapter != null) {
            // Setting the adapter again makes the pager drop and recreate its pages, instead of
            // only notifying a change.
            viewPager.setAdapter(pagerAdapter);
        }
        viewPager.setCurrentItem(sitePosition, true);
    }

    public static SiteViewContainerFragment newInstance(int sitePosition, boolean retainData) {
        SiteViewContainerFragment fragment = new SiteViewContainerFragment();
        Bundle args = new Bundle();
        args.putInt(SITE_POSITION, sitePosition);
        args.putBoolean(RETAIN_DATA, retainData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the pager adapter from onCreateView; the adapter creates the site and the notify
     * redraws the pages.
     */
    public void createNewSiteAndSetName(String siteName) {
        pagerAdapter.createNewSiteAndSetName(siteName);
        pagerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);

        // Results are passed on to every child fragment, such as the site pages, so a child that
        // started the activity also sees its result.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        switch (requestCode) {
            // After a site was removed or left with RESULT_OK, the pager is rebuilt at the
            // favorite site, or at 0 without one.
            case SiteMenuActivity.REQUEST_CODE_REMOVE_OR_LEAVE_SITE:
                if (resultCode == Activity.RESULT_OK) {
                    reloadViewpager();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            interactionListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        Bundle args = getArguments();
        if (args != null) {
            sitePosition = args.getInt(SITE_POSITION);
            retainData = args.getBoolean(RETAIN_DATA);
        }
        Log.d(logTag, "mPosition: " + sitePosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_site_view_container, container, false);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.vp_container);
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        pagerAdapter = new SiteViewPagerAdapter(getChildFragmentManager(), retainData);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(sitePosition, true);
        // Added after the initial setCurrentItem, so the starting page is not reported; later
        // setCurrentItem calls that change the page are reported like swipes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                if (interactionListener != null) {
                    Log.d(logTag, "onPageSelected: " + position);
                    interactionListener.onSiteChanged(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
        showSiteNameDialog();
    }

    /**
     * Like refreshViewpager(int) but without notifying the adapter; it also needs viewPager to
     * exist.
     */
    public void setViewpager(int sitePosition) {
        this.sitePosition = sitePosition;
        viewPager.setCurrentItem(sitePosition, true);
    }

    public void showSiteNameDialog() {
        // The tag lookup keeps a second dialog from stacking when the fragment resumes while one
        // is already shown; the dialog cannot be cancelled, so the user must answer it.
        if (!SiteManager.getInstance().hasNonDummySite() && !(getChildFragmentManager().findFragmentByTag("tag_site_name_dialog_fragment") instanceof SiteNameDialogFragment)) {
            DialogFragment fragment = SiteNameDialogFragment.newInstance();
            fragment.setCancelable(false);
            fragment.show(getChildFragmentManager(), "tag_site_name_dialog_fragment");
        }
    }

}
