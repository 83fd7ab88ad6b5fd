/*
 * Shows SettingsFragment under a fixed "settings" title with a header back button. When the
 * activity is destroyed and GtoApplication.getFteCreateSite() returns true, it starts FteActivity
 * with the extra "no_navigation_activity" set to true.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.SettingsFragment;
import com.gtoaccess.entrematic.R;

public class SettingsActivity extends FragmentActivity
{
    /**
     * Header label set once in onCreate.
     */
    private         TextView            titleView;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("SettingsActivity", "onCreate");
        setContentView(R.layout.activity_settings);

        GtoApplication.GlobalActivity = this;
        if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2)
        {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }

        titleView = (TextView)findViewById(R.id.lbl_title);
        titleView.setText(R.string.settings);

        final View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {
                // Uses the normal back handling, which pops a back-stack entry if there is one or
                // otherwise finishes the activity.
                onBackPressed();
            }
        });

        // Create SettingsFragment on the first time
        if (savedInstanceState == null)
        {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final Fragment fragment = SettingsFragment.newInstance();
            fragment.setRetainInstance(true);
            // Not put on the back stack, so Back with no other entries finishes the activity
            // instead of leaving an empty container.
            fragmentTransaction.add(R.id.rl_fragment_container, fragment, "tag_settings_fragment");
            fragmentTransaction.commit();
        }
    }

    @Override protected void onDestroy()
    {
        // Checked on every destroy of this activity, before the base class tears it down;
        // FteActivity is started from this activity's context.
        if (GtoApplication.getFteCreateSite())
        {
            Log.d("SettingsActivity", "start FteActivity");
            // Trigger to  show FTE/Create site
            Intent intent = new Intent(this, FteActivity.class);
            intent.putExtra("no_navigation_activity", true);
            startActivity(intent);
        }

        super.onDestroy();
    }
}
