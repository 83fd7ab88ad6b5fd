/*
 * Supplies one SiteViewFragment per site from SiteManager to a ViewPager. getCount compares the
 * site count and the presence of a non-dummy site with the values from its last call, and calls
 * notifyDataSetChanged when either changed. getItemPosition uses noChange, set through
 * setNoChange, to decide which pages are recreated. The fragment created for page 0 is kept so
 * createNewSiteAndSetName can forward to it.
 */
package com.calnelio.gtoaccess.adapter;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.SiteManager;

public class SiteViewPagerAdapter extends FragmentStatePagerAdapter
{
    public static final int NOCHANGE_DO_NOT_REFRESH = -1;
    public static final int NOCHANGE_ALWAYS_REFRESH = -1;

    private boolean lastHasNonDummySite;
    /**
     * -1 means getCount has not run yet, so the first call never triggers a refresh.
     */
    private int lastCount = -1;
    private int noChange = NOCHANGE_DO_NOT_REFRESH;
    private boolean showAll;

    private SiteViewFragment primaryFragment;

    public SiteViewPagerAdapter(FragmentManager fm, boolean showAll)
    {
        super(fm);

        this.showAll = showAll;
    }

    public void createNewSiteAndSetName(String name)
    {
        // Does nothing until the page-0 fragment has been created.
        if (primaryFragment != null)
            primaryFragment.createNewSiteAndSetName(name);
    }

    @Override
    public int getCount()
    {
        boolean needRefresh;
        boolean hasNonDummy;

        int num = SiteManager.getInstance().getNumSites();
        hasNonDummy = SiteManager.getInstance().hasNonDummySite();

        // For example, 3 sites last time and 4 now gives a refresh, while any values on the first
        // call do not.
        needRefresh =
            (lastCount != -1) &&
            (lastCount != num || lastHasNonDummySite != hasNonDummy);

        // Stored before notifying, so a getCount call made during notifyDataSetChanged sees no
        // change and does not notify again.
        lastCount = num;
        lastHasNonDummySite = hasNonDummy;

        if (needRefresh)
            notifyDataSetChanged();

        return lastCount;
    }

    @Override
    public Fragment getItem(int position)
    {
        SiteViewFragment siteFragment;

        Log.d("SiteViewPagerAdapter", "getItem: " + position);

        siteFragment = SiteViewFragment.newInstance(position, showAll);

        // keep a reference to the fragment of the first page
        if (position == 0)
            primaryFragment = siteFragment;

        return siteFragment;
    }

    @Override
    public int getItemPosition(Object object)
    {
        SiteViewFragment fragment = (SiteViewFragment)object;
        int position = fragment.getPosition();

        // With noChange at 2, page 2 stays and every other page is recreated. With noChange at -1,
        // the default, every page returns POSITION_NONE.
        int result = (noChange >= 0 && noChange != position || noChange == NOCHANGE_ALWAYS_REFRESH)
                     ? POSITION_NONE
                     : POSITION_UNCHANGED;

        Log.d("SiteViewPagerAdapter", "getItemPosition: " + position + "  mNoChange: " + noChange + "  result: " + result);

        return result;
    }

    public void setNoChange(int position)
    { noChange = position; }
}
