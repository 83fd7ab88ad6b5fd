/*
 * Hosts the profile screens in one fragment container and swaps them as each fragment reports back
 * through its listener callback. ProfileFragment is the root and is not on the back stack.
 * Choosing item 1 or 2 pushes NewEmailFragment or ChangePasswordFragment. NewEmailFragment's
 * callback pushes ConfirmEmailFragment, and a successful confirmation pops both entries to get
 * back to the profile. Fragments switch the header title through the title callbacks; the title is
 * saved in onSaveInstanceState and restored in onCreate. The system back key is offered to
 * fragments implementing OnBackPressedListener before the default handling.
 */
package com.calnelio.gtoaccess.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ChangePasswordFragment;
import app.ui.ConfirmEmailFragment;
import app.ui.NewEmailFragment;
import app.ui.ProfileFragment;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.listener.OnBackPressedListener;
import com.gtoaccess.entrematic.R;

import java.util.List;

public class MyProfileActivity extends FragmentActivity
        implements ProfileFragment.OnProfileActionListener,
                   NewEmailFragment.NewEmailListener,
                   ConfirmEmailFragment.ConfirmEmailListener,
                   ChangePasswordFragment.ChangePasswordListener
{
    /**
     * Header label that the title callbacks switch between texts; onSaveInstanceState stores its
     * text under "title" so it survives recreation.
     */
    private         TextView                                titleView;

    /**
     * Ignores the flag and goes straight to the base-class back handling, so fragments
     * implementing OnBackPressedListener are not consulted; the header back button uses this path.
     */
    public void onBackPressed(final boolean doBackAction)
    {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        // Each attached fragment is asked in list order, and the first one that returns true
        // consumes the key.
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null)
        {
            for (final Fragment fragment : fragments)
            {
                if (fragment instanceof OnBackPressedListener)
                {
                    if (((OnBackPressedListener)fragment).onBackPressed())
                    {
                        // Got a reply from the current fragment whether back key is handled
                        return;
                    }
                }
            }
        }

        // Back should be handled in the base class which leads to go back the main fragment
        super.onBackPressed();
    }
    /**
     * True shows the change-email title; false restores the profile title.
     */
    @Override
    public void onChangeEmailTitleInteraction(final boolean isChange)
    {
        if (titleView != null)
        {
            if (isChange)
                titleView.setText(R.string.change_email);
            else
                titleView.setText(R.string.my_profile);
        }
    }

    @Override
    public void onChangePasswordFragmentInteraction(final String strDummy)
    {
        // After successfully change password, return to profile view
        final FragmentManager fm = getSupportFragmentManager();
        // Undoes the transaction that replaced ProfileFragment with ChangePasswordFragment, so the
        // profile view comes back.
        fm.popBackStack();

        Toast.makeText(this, getString(R.string.change_password_success), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onChangePasswordTitleInteraction(final boolean isChange)
    {
        if (titleView != null)
        {
            if (isChange)
                titleView.setText(R.string.change_password);
            else
                titleView.setText(R.string.my_profile);
        }
    }

    @Override
    public void onConfirmEmailFragmentInteraction()
    {
        // After successfully confirm new email, return to profile view
        final FragmentManager fm = getSupportFragmentManager();
        // Two pops are needed: the first undoes the ConfirmEmailFragment transaction and the
        // second the NewEmailFragment one. A single pop would leave the user on the new-email
        // screen.
        fm.popBackStack();
        fm.popBackStack();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("AppInfoActivity", "onCreate");
        setContentView(R.layout.activity_my_profile);

        // Registers this screen as the app-wide current activity. The banner opens only while
        // IS_BANNER_SHOWN is set and APP_STATUS_PREF equals 2, and clearing the flag keeps later
        // screens from opening it again.
        GtoApplication.GlobalActivity = this;
        if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2)
        {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }

        titleView = (TextView)findViewById(R.id.lbl_title);
        // Default title; after recreation the saved text replaces it, so a sub-screen such as
        // change password keeps its own title.
        titleView.setText(R.string.my_profile);
        if (savedInstanceState != null)
        {
            final String strTitle = savedInstanceState.getString("title");
            if (strTitle != null)
                titleView.setText(strTitle);
        }

        final View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {
                // Go back without asking the fragments first
                onBackPressed(true);
            }
        });

        // Create ProfileFragment on the first time
        if (savedInstanceState == null)
        {
            // Not added to the back stack, so this fragment is the root that every pop returns to,
            // and Back with an empty stack finishes the activity.
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final Fragment fragment = ProfileFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_my_profile_fragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("AppInfoActivity", "onDestroy");
    }

    @Override
    public void onMyProfileFragmentInteraction(final int itemPos)
    {
        // Only positions 1 and 2 start a sub-screen; any other value is ignored.
        if (itemPos == 1)       // Change email
        {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final Fragment fragment = NewEmailFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_change_email_fragment");
            // Back-stack entry lets Back or popBackStack restore ProfileFragment.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        else if (itemPos == 2)  // Change password
        {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final Fragment fragment = ChangePasswordFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_change_password_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onNewEmailFragmentInteraction(final String currentEmail, final String newEmail)
    {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Both addresses are handed to the confirm screen. Pushing it above NewEmailFragment
        // creates the two back-stack entries that onConfirmEmailFragmentInteraction pops.
        final Fragment fragment = ConfirmEmailFragment.newInstance(currentEmail, newEmail);
        fragment.setRetainInstance(true);
        fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_confirm_new_email_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stores the visible title so onCreate can restore it, including a title set by a
        // sub-screen.
        if (titleView != null && titleView.getText() != null)
            outState.putString("title", titleView.getText().toString());
    }
}
