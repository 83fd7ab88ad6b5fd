/*
 * Checks that GtoApplication counts the app as in the foreground only between an activity's start
 * and stop.
 */
package com.calnelio.gtoaccess.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTest
{
    @Test
    public void theAppIsInTheForegroundWhileAnActivityIsStarted()
    {
        // create() alone must not count as the foreground.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        assertFalse(GtoApplication.isAppInForeground());

        controller.start();
        assertTrue(GtoApplication.isAppInForeground());

        controller.stop();
        assertFalse(GtoApplication.isAppInForeground());
    }
}
