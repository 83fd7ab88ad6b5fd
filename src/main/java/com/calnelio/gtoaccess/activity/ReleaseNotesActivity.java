/*
 * Shows ReleaseNotesFragment. When the fragment reports back, opens NavigationActivity if a user
 * is logged in or WelcomeActivity otherwise, and closes itself on both paths.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.ReleaseNotesFragment;
import com.gtoaccess.entrematic.R;

public class ReleaseNotesActivity extends FragmentActivity
                                implements ReleaseNotesFragment.OnFragmentInteractionListener
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_notes);
        GtoApplication.GlobalActivity = this;

        // Create ReleaseNotesFragment on the first time
        if (savedInstanceState == null)
        {
            // Skipped after recreation, because the fragment manager restores the existing
            // fragment and adding it again would stack a second copy.
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final Fragment fragment = ReleaseNotesFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_release_notes_fragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onReleaseNotesFragmentInteraction()
    {
        if (GtoApplication.isLoggedIn())
        {
            Intent intent = new Intent(this, NavigationActivity.class);
            // If a NavigationActivity already exists in the task, the activities above it are
            // cleared instead of a second copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else
        {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
