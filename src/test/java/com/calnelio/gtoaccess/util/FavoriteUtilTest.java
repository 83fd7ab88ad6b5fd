/*
 * Checks the tap handler that FavoriteUtil.favoriteSite sets on a button: the first tap makes S1
 * the favourite, clears S2's mark and runs the callback, and a second tap clears S1 again.
 */
package com.calnelio.gtoaccess.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteUtilTest
{
    @Test
    public void aTapMakesTheSiteTheOnlyFavouriteAndASecondTapClearsIt()
    {
        SiteManager siteManager = SiteManager.getInstance();
        siteManager.clear();
        siteManager.updateDatabaseFromCMPWelcomeMessage("U1", Arrays.asList("S1", "S2"),
                Arrays.asList("One", "Two"), Arrays.asList(1L, 1L));
        Site one = siteManager.getSite("S1");
        Site two = siteManager.getSite("S2");
        // S2 starts as favourite, so the first tap must move the favourite rather than only add
        // one.
        two.setFavorited(true);
        ImageView button = new ImageView(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda set a flag that the test reads after the tap.
        final boolean[] told = {false};

        FavoriteUtil.favoriteSite(button, one, 0, () -> told[0] = true);
        button.performClick();

        assertTrue(one.isFavorited());
        assertFalse(two.isFavorited());
        assertTrue(told[0]);

        button.performClick();

        assertFalse(one.isFavorited());
    }
}
