/*
 * Checks that what one session changes on the owner's site is written to the local site store and
 * read back on a later start while the backend is stopped. Those changes are favouriting the site,
 * renaming it and favouriting a gate. A first NavigationActivity goes through the favourite button
 * and the rename dialog and is then torn down. The test then replays the application's start by
 * hand: it logs out, clears in-memory data, and reloads preferences and the owner's site data. The
 * reloaded site and gate are read from SiteManager and DeviceManager, and a second
 * NavigationActivity must show both the new name and the garage.
 */
package com.calnelio.gtoaccess.application;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.channel.ServiceRegistry;

/** The local copy of the sites (Sites.db), shown at the next start. */
@RunWith(RobolectricTestRunner.class)
public class LocalCopyJobsTest {
    /**
     * Gate whose favourite flag must survive the restart; the same id is used for the gate in the
     * site page tests.
     */
    static final String GATE = "A4878D46-574F-4F94-A4F9-05069C0A286D";

    /**
     * Runs after every test so the next one starts without this test's login session.
     */
    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    @Test
    public void theNextStartShowsTheStoredSitesBeforeTheBackendAnswers() throws Exception {
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class,
                startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID)).setup();
        NavigationActivity main = screen.get();
        // Both the favourite icon and the site's configuration must exist before the clicks, since
        // the rename edits that configuration.
        waitFor(() -> main.findViewById(R.id.iv_favorite) != null && SiteManager.getInstance().getSite(0).getSiteConfiguration() != null);
        Site site = SiteManager.getInstance().getSite(0);

        // This session's changes: the favourite site, a new name, the favourite gate.
        main.findViewById(R.id.iv_favorite).performClick();
        settle();  // the configuration the favourite sent comes back before the rename
        main.findViewById(R.id.layoutSiteName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.txt_site_name)).setText("Cottage");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename counts as done only when the site's configuration, not just the dialog, holds
        // the new name.
        waitFor(() -> "Cottage".equals(site.getSiteConfiguration().getName()));
        // Favourites the gate through FavoriteUtil directly rather than through a view, passing no
        // view.
        FavoriteUtil.setFavoriteDevice(main, null, site.getSiteId(), "Cottage", GATE);
        // The sleep and the idle give work started by these changes time to run before the
        // activity is destroyed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();

        // The next start, with the backend gone: what the app loads from Sites.db at its start.
        GtoTestApplication.backend.stop();
        ServiceRegistry.getCmpHandler().logoutUser();
        // In-memory data is cleared before the reload, so the asserts below cannot pass on objects
        // left over from the first session.
        GtoApplication.clearData();
        GtoApplication.loadPreferencesData(true);
        GtoApplication.loadSiteData(OWNER_ID, GtoApplication.siteLoadListener);
        // Site loading finishes asynchronously, so the reads below wait for isSiteDataLoaded.
        waitFor(GtoApplication::isSiteDataLoaded);

        Site stored = SiteManager.getInstance().getSite(0);
        assertEquals("Cottage", stored.getSiteName());
        assertTrue(stored.isFavorited());
        assertTrue(DeviceManager.getInstance().getHomeDeviceLocal(stored.getSiteId(), GATE, 0).isFavorite());
        // Set by hand because no login can reach the stopped backend.
        GtoApplication.setIsLoggedIn(true);
        NavigationActivity next = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The new screen's pager must show both the renamed site and the garage device from the
        // stored copy.
        waitFor(() -> shows(next.findViewById(R.id.vp_container), "Cottage") && shows(next.findViewById(R.id.vp_container), "Garage"));
    }
}
