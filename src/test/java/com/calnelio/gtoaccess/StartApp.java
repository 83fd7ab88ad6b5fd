package com.calnelio.gtoaccess;

import static com.calnelio.gtoaccess.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calnelio.gtoaccess.activity.LaunchActivity;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.gtoaccess.entrematic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command: runs the app from LaunchActivity in Robolectric against the
 * stand-in backend (started by GtoTestApplication, or the separately started one that the setting
 * gto.backend.url names) and prints what each screen it reaches holds.
 * First start: no stored credentials, so the welcome page, whose login form logs in (remember-me
 * on); second start: the remembered credentials log in and land on the main screen.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        releaseNotesSeen();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        print(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WelcomeActivity welcome = open(WelcomeActivity.class, shadowOf(launch).getNextStartedActivity());
        print(welcome);

        ((EditText) welcome.findViewById(R.id.txt_name)).setText(System.getProperty("start.email", OWNER));
        ((EditText) welcome.findViewById(R.id.txt_password)).setText(System.getProperty("start.password", OWNER_PASSWORD));
        ((CheckBox) welcome.findViewById(R.id.cb_remember_me)).setChecked(true);
        welcome.findViewById(R.id.btn_login).performClick();
        waitFor(welcome::isFinishing);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        System.out.println("== login form → " + next.getComponent().getShortClassName());

        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(launch::isFinishing);
        next = shadowOf(launch).getNextStartedActivity();
        Activity landing = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(landing);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "") + ": " + ((TextView) view).getText());
        else if (id != null)
            System.out.println(indent + view.getClass().getSimpleName() + " #" + id);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), id != null ? indent + "  " : indent);
    }
}
