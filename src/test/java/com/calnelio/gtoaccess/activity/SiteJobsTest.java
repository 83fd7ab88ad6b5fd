package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;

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

    @Test
    public void withoutASiteTheNameDialogCreatesOneAndItIsShown() throws Exception {
        String[] id = new String[1];
        SiteManager.getInstance().addListener(new SiteListener() {
            @Override
            public void userAccountCreated(String email, String userId) {
                id[0] = userId;
            }
        });
        ServiceRegistry.getSmpHandler().createUser("nora@example.com", "nora-pass1", "Nora", "New", "", "1.0");
        waitFor(() -> id[0] != null);
        NavigationActivity main = open(NavigationActivity.class, startRemembered("nora@example.com", "nora-pass1", id[0]));
        waitFor(() -> dialog(main) != null);

        AlertDialog dialog = (AlertDialog) dialog(main).getDialog();
        ((EditText) dialog.findViewById(R.id.txt_site_name)).setText("Cabin");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The page is rebuilt for the created site: its name, and the site menu a placeholder lacks.
        View pager = main.findViewById(R.id.vp_container);
        waitFor(() -> SiteManager.getInstance().hasNonDummySite() && shows(pager, "Cabin")
                && pager.findViewById(R.id.iv_site_menu).getVisibility() == View.VISIBLE);
    }

    private static DialogFragment dialog(NavigationActivity main) {
        Fragment container = main.getSupportFragmentManager().findFragmentByTag("tag_site_view_container_fragment");
        return (DialogFragment) container.getChildFragmentManager().findFragmentByTag("tag_site_name_dialog_fragment");
    }
}
