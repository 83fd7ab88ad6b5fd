package com.calnelio.gtoaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelio.gtoaccess.activity.LaunchActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.view.CellData;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Shared steps of the tests that run the app from its start against the stand-in backend. */
public final class Screens {
    public static final String OWNER = "owner@example.com", OWNER_PASSWORD = "owner-pass1",
            OWNER_ID = "44D2844A-CBEB-4060-9564-D80F7CCE8CC7";
    public static final String MEMBER = "member@example.com", MEMBER_PASSWORD = "member-pass1";

    private Screens() {}

    /** Runs the main looper until the condition holds (10 s at most) and asserts it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for two seconds, so the answers to requests already sent arrive. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether a shown TextView under the view holds the text. */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The release notes of this version were seen at an earlier start. */
    public static void releaseNotesSeen() throws Exception {
        GtoApplication.getSharedPreferences().edit().putString("prefs_key_current_version",
                GtoApplication.getAppContext().getPackageManager()
                        .getPackageInfo(GtoApplication.getAppContext().getPackageName(), 0).versionName).commit();
    }

    /**
     * Starts the app at LaunchActivity with remembered credentials, as after an earlier login with
     * remember-me, and returns the intent of the screen it lands on.
     */
    public static Intent startRemembered(String email, String password, String userId) throws Exception {
        releaseNotesSeen();
        GtoApplication.saveRememberMe(true);
        GtoApplication.saveEmailAndUserId(email, password, userId);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor(controller.get()::isFinishing);
        // Finished, as the system then pauses and destroys it.
        controller.pause().stop().destroy();
        // The configurations the login asks for land first: the network thread builds the site's
        // cells from them, which a screen resuming meanwhile could read half-built.
        settle();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Builds and shows the activity an intent starts. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The shown site page of the main screen, once its devices' states are known. */
    public static SiteViewFragment page(NavigationActivity main) throws InterruptedException {
        SiteViewFragment[] page = new SiteViewFragment[1];
        waitFor(() -> {
            Fragment container = main.getSupportFragmentManager().findFragmentByTag("tag_site_view_container_fragment");
            for (Fragment f : container.getChildFragmentManager().getFragments())
                if (f instanceof SiteViewFragment && f.isResumed()) page[0] = (SiteViewFragment) f;
            return page[0] != null && !page[0].mSite.getCellDataList().isEmpty()
                    && page[0].mSite.getCellDataList().stream().allMatch(CellData::isDeviceStateKnown);
        });
        // The further configurations the start asks for, and the states they ask for, come first.
        settle();
        return page[0];
    }
}
