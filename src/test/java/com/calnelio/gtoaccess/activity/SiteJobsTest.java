package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.channel.ServiceRegistry;

/** The main screen and its sites, from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    @Test
    public void mainScreenHasTheDrawerAndPagesThroughTheSites() throws Exception {
        NavigationActivity main = open(NavigationActivity.class, startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID));
        waitFor(() -> shows(main.getWindow().getDecorView(), "Home"));
        main.findViewById(R.id.iv_drawer_menu).performClick();
        waitFor(() -> shows(main.findViewById(R.id.fl_main_menu), "Log out")
                && shows(main.findViewById(R.id.lv_drawer_members), "Olivia Owner"));

        ServiceRegistry.getSmpHandler().createSite(OWNER_ID, "Cabin");
        waitFor(() -> SiteManager.getInstance().getNumSites() == 2 && SiteManager.getInstance().getSite(1).getSiteConfiguration() != null);
        NavigationActivity second = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(main, NavigationActivity.class).putExtra("site_position", 1)).setup().get();
        ViewPager pager = second.findViewById(R.id.vp_container);
        waitFor(() -> pager.getCurrentItem() == 1 && shows(pager, "Cabin"));
    }
}
