/*
 * Hosts a two-step setup screen. A site and device list is shown first, and picking an entry
 * replaces it with a geotrigger or automatic-timing editor chosen by the REQUEST_TYPE extra. The
 * editor is committed under the tag "tag_setup_notifications_fragment", which back navigation and
 * permission handling use to find it again. Leaving the editor runs its save method first, and a
 * false result keeps the user on the screen.
 */
package com.calnelio.gtoaccess.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.geofence.AutomaticTimingsFragment;
import app.geofence.SetupGeotriggersFragment;
import app.geofence.SiteDeviceListFragment;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.gtoaccess.entrematic.R;

public class SetupNotificationsActivity extends FragmentActivity
    implements SiteDeviceListFragment.SiteDeviceListListener, SetupGeotriggersFragment.OnGeofenceInteractionListener,
        AutomaticTimingsFragment.AutomaticTimingsListener
{
    /**
     * Intent extra key read in onCreate; its value must equal REQ_GEO_TRIGGER or REQ_AUTO_TIMING
     * for the title and the editor choice to take effect.
     */
    public static final String REQUEST_TYPE = "request_type";
    public static final int REQ_GEO_TRIGGER = 1;
    public static final int REQ_AUTO_TIMING = 2;

    /**
     * Stays 0 when the extra is missing, and then neither the title switch nor
     * onSiteDeviceListFragmentInteraction picks an editor.
     */
    public int requestType = 0;
    /**
     * Editor shown after a list selection. On recreation it is looked up again by tag, because
     * this field does not survive the activity being rebuilt.
     */
    private Fragment currentFragment;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("SetupNotificationsActvy", "onCreate");
        setContentView(R.layout.activity_setup_notifications);
        GtoApplication.GlobalActivity = this;
        // The banner opens at most once per flag set: IS_BANNER_SHOWN is cleared right after. It
        // opens only when APP_STATUS_PREF is 2, a value WelcomeActivity stores from its app-status
        // response.
        if(GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF==2) {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(REQUEST_TYPE)) {
                requestType = extras.getInt(REQUEST_TYPE);
            }
        }

        titleView = (TextView) findViewById(R.id.lbl_title);
        switch (requestType) {
            case REQ_GEO_TRIGGER:
                titleView.setText(getString(R.string.setup_geo_triggers));
                break;

            case REQ_AUTO_TIMING:
                titleView.setText(getString(R.string.setup_auto_timing));
                break;

            default:
                break;
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Runs on first creation only. After a recreation the fragment manager restores the
        // existing fragments, so adding here again would stack a second list.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = SiteDeviceListFragment.newInstance();
            fragment.setRetainInstance(true);
            transaction.add(R.id.rl_fragment_container, fragment, "tag_site_device_list_fragment");
            transaction.commit();
        } else {
            // Null when the activity was recreated while the list was still showing, since only
            // editors carry this tag.
            currentFragment = getSupportFragmentManager().findFragmentByTag("tag_setup_notifications_fragment");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("SetupNotificationsActvy", "onDestroy");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 3:
            {
                // For request code 3 the grant results are not inspected; the geotrigger editor's
                // locate flow is started either way.
                notifyFragmentOfPermission(SetupNotificationsActivity.this.currentFragment);
                break;
            }
            // Only a grant for request code 2 lets the geotrigger editor continue; a denial leads
            // to the settings dialog instead.
            case 2:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("SetupNotificationsActvy", "Location Permission Granted");
                    // Location permission granted
                    notifyFragmentOfPermission(SetupNotificationsActivity.this.currentFragment);
                }
                else
                {
                    Log.d("SetupNotificationsActvy", "Location Permission Denied");
                    // location permission is denied.  Offer to open the app settings.
                    showPermissionDeniedDialog();
                }
                break;

            default:
                // Ignore all other requests.
                break;
        }
    }

    private void notifyFragmentOfPermission(Fragment fragment)
    {
        // Only a geotrigger editor reacts. A null field or an automatic-timing editor makes the
        // permission result a no-op.
        if (fragment != null && fragment instanceof SetupGeotriggersFragment)
        {
            ((SetupGeotriggersFragment) fragment).startLocateFlow();
        }
    }

    /**
     * With no editor under the tag, the list is showing and back is always allowed. Otherwise the
     * editor's save result decides: e.g. saveChanges returning false keeps the user on the editor.
     */
    private boolean canNavigateBack()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_setup_notifications_fragment");
        if (fragment == null)
        {
            return true;
        }

        if (fragment instanceof SetupGeotriggersFragment)
        {
            return ((SetupGeotriggersFragment) fragment).saveChanges();
        }
        else if (fragment instanceof AutomaticTimingsFragment)
        {
            return ((AutomaticTimingsFragment) fragment).save();
        }
        else
        {
            return true;
        }
    }

    /**
     * Explains the denial and offers the system app-details screen, where the user can grant the
     * permission by hand; Dismiss leaves the permission denied.
     */
    private void showPermissionDeniedDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.txt_permission_foreground)).setTitle(R.string.txt_permission_foreground_title);

        alertDialogBuilder.setNegativeButton(R.string.txt_dismiss, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.txt_settings, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package scheme with this app's own package name opens the settings screen on
                // this app's page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                appSettingsIntent.setData(uri);
                startActivity(appSettingsIntent);
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onBackPressed()
    {
        Log.d("SetupNotificationsActvy", "onBackPressed");

        // Example: if the editor's save returns false, the back press is swallowed. When it
        // returns true, super pops the editor's back stack entry and the list reappears.
        if (canNavigateBack())
        {
            super.onBackPressed();
        }
    }

    public void onSetupGeoTriggerFragment(String param1, String param2, boolean enableGeofence)
    {
    }

    public void onSetupAutomaticTimingFragmentInteraction(String siteId, String deviceId, boolean b)
    {

    }

    public void onCustomNotificationsFragmentInteraction(boolean isCustom)
    {
        if(isCustom){
            titleView.setText(R.string.create_custom_notification);
        } else {
            titleView.setText(R.string.setup_notifications);
        }
    }

    @Override
    public void onSiteDeviceListFragmentInteraction(String siteId, String deviceId)
    {
        // The editor type follows the requestType set in onCreate, and the IDs chosen in the list
        // are passed to it.
        switch (requestType) {
            case REQ_GEO_TRIGGER:
                currentFragment = SetupGeotriggersFragment.newInstance(siteId, deviceId);
                break;

            case REQ_AUTO_TIMING:
                currentFragment = AutomaticTimingsFragment.newInstance(siteId, deviceId);
                break;

            default:
                break;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Retained so the editor instance and its fields survive configuration changes.
        currentFragment.setRetainInstance(true);
        transaction.replace(R.id.rl_fragment_container, currentFragment, "tag_setup_notifications_fragment");
        // Pushing the transaction means a back press, once canNavigateBack allows it, returns to
        // the site and device list instead of finishing the activity.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
