/*
 * Shows one device of a site on a single screen, with either a devices tab (the device, its
 * connected sub-devices, vacation mode and favourite toggles) or an activities tab (event history,
 * technical and device info). onCreate reads the site and device ids from the intent, resolves the
 * Site and home Device, and builds the RecyclerView in setupViews. onResume registers four service
 * listeners and a Wi-Fi receiver, and onPause removes them again. Device state, history, site
 * configuration and device detail callbacks are filtered to this site and device, moved onto the
 * UI thread and passed to the adapter or the cell views. Double taps send a command and arm two
 * timeouts (20 s and 40 s) that restore the cell when no answer arrives.
 */
package com.calnelio.gtoaccess.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calnelio.gtoaccess.adapter.DeviceViewRecyclerAdapter;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.DeviceViewDialogFragment;
import com.calnelio.gtoaccess.dialog.NoPermissionToOperateDeviceFragment;
import com.calnelio.gtoaccess.dialog.SelectDeviceTypeDialogFragment;
import com.calnelio.gtoaccess.dialog.UlLockoutDialogFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.calnelio.gtoaccess.util.UiUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.gtoaccess.entrematic.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.channel.AbstractDeviceStateListener;
import app.channel.AcpHandler;
import app.channel.CloudEventAdapter;
import app.channel.CloudListener;
import app.channel.EventHistoryListener;
import app.channel.HistoryService;
import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;
import device.gate.DeviceGroup;
import device.gate.GarageDoorDevice;
import device.gate.SubDevice;
import app.model.Device;
import app.model.SiteConfiguration;

public class DeviceViewActivity
    extends BaseLoggedInFragmentActivity
    implements CellView.OnTapListener,
               SelectDeviceTypeDialogFragment.OnFragmentInteractionListener,
               DeviceViewDialogFragment.OnFragmentInteractionListener,
               DeviceViewRecyclerAdapter.OnBuildInfoListener,
               DeviceViewRecyclerAdapter.OnCellInitListener,
               CellView.OnCellViewListener,
               CellData.UlLockoutListener
{
    private static final String LOG_TAG = "DeviceViewActivity";

    /**
     * Vibration length passed to UiUtil.vibrate whenever an operation is refused or no cell view
     * can be found for it.
     */
    public static final int CANNOT_OPERATE_VIBRATE_MILLISECONDS = 50;
    /**
     * Intent extra keys read in onCreate and written again by navigateToBottomItem when the
     * activity relaunches itself for the other tab.
     */
    public static final String SITE_ID = "site_id";
    public static final String DEVICE_ID = "device_id";
    /**
     * When true, leaving the screen opens NavigationActivity instead of only finishing, and
     * setupViews initializes the site's cells first.
     */
    public static final String IS_LANDING_PAGE = "landing_page";
    /**
     * Tab and section flags. If absent, onCreate defaults to the devices tab: devices and remove
     * button on, activities, tech info and device info off.
     */
    public static final String IS_DEVICES = "devices";
    public static final String IS_ACTIVITIES = "activities";
    public static final String IS_TECH_INFO = "tech_info";
    public static final String IS_DEVICE_INFO = "device_info";
    public static final String IS_REMOVE_BUTTON = "remove_button";

    /**
     * Maximum number of event reports on History page
     */
    public static final int MAXIMUM_EVENT_REPORTS = 75;

    /**
     * Request code for starting this activity; nothing in this class reads it.
     */
    public final static int REQUEST_CODE_SHOW_DEVICE_VIEW = 2;


    // Properties that will be used throughout this instance
    private String siteId;      // Must be set when started
    /**
     * Both ids are compared by every listener to drop callbacks for other sites or devices, so
     * they must be non-null before onResume registers the listeners.
     */
    private String deviceId;    // Must be set when started
    /**
     * Local copy of the main cell's vacation flag. It is refreshed from CellData in
     * onCellInitialized and updateViewHolderStatus, and flipped by the vacation icon click
     * handler.
     */
    private boolean vacationMode;
    private boolean landingPage;
    /**
     * Field defaults are overwritten in onCreate from the intent extras, which have their own
     * defaults.
     */
    private boolean devicesTab = true;
    private boolean activitiesTab = true;
    private boolean techInfoEnabled = true;
    private boolean deviceInfoEnabled = true;
    private boolean removeButtonEnabled = true;


    // Controls in this instance
    private ImageView vacationModeIcon;
    private ImageView vacationInfoIcon;
    private ImageView wifiLevelIcon;

    private TextView deviceNameLabel;
    private ImageView editNameIcon;
    private LinearLayout deviceNameLayout;
    private EditText deviceNameEdit;

    private ProgressBar progressBar;

    /**
     * Created once on first resume and reused; it is registered on each resume and unregistered on
     * each pause.
     */
    private WifiStateReceiver wifiReceiver;

    // Used to make delayed request for history
    private Handler handler = new Handler();


    // Models used in this instance
    private Site site;              // Must be initialized when started
    /**
     * homeDevice is re-resolved by refreshSiteState on each resume and on site config updates.
     * refreshSiteState keeps the previous value only for the name shown in the removal toast.
     */
    private Device homeDevice;      // Must be initialized when started


    // Services used in this instance
    private AcpHandler deviceStateManager;
    /**
     * Fetched from ServiceRegistry in onCreate. eventReportManager also holds the history listener
     * between onResume and onPause.
     */
    private HistoryService eventReportManager;
    private SiteManagementProtocol siteManagementProtocol;


    // RecyclerView and its adapter
    private RecyclerView recyclerView;
    /**
     * Built in setupViews; the listeners and helpers below read their holders and data through it.
     */
    private DeviceViewRecyclerAdapter adapter;


    // Listeners used in this instance

    private AbstractDeviceStateListener deviceStateListener = new AbstractDeviceStateListener() {
        /**
         * Called when a device has changed state.
         *
         * @param siteId The relevant GTO Access site id.
         * @param deviceId The relevant GTO device id.
         * @param now The time of this status.
         * @param mode The reason/mode of reporting
         * @param data Map with tag - state pairs.
         */
        @Override
        public void deviceState(String siteId,
                                final String deviceId,
                                long now,
                                final AcpHandler.ReportMode mode,
                                final HashMap data)
        {
            // Ignore if deviceState is for a different site or device.
            if (!DeviceViewActivity.this.siteId.equals(siteId) || !DeviceViewActivity.this.deviceId.equals(deviceId))
                return;


            // Runs on the calling thread, so only the id filter, logging and the finishing check
            // happen here. All view and cell work is posted to the UI thread below.
            Log.d(LOG_TAG, "deviceState");

            Log.d(LOG_TAG, "** Received device state " + mode + " for device " + deviceId + " in site " + (siteId.length() > 0 ? siteId : "<none>"));
            Log.d(LOG_TAG, "DeviceStateCallbackType: " + mode);
            // The map is raw; keys are sub-device tags and each value is a list of state updates
            // for that tag.
            for (String tag : (Set<String>) data.keySet())
                Log.d(LOG_TAG, "  " + tag + ": " + data.get(tag));


            // Avoids posting UI work once finish() has been called, for example after
            // returnToSiteView.
            if (DeviceViewActivity.this.isFinishing())
            {
                Log.d(LOG_TAG, "The activity is not there any more");
                return;
            }

            DeviceViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {

                    // Each entry is one sub-device tag of this device. Tags with no CellData in
                    // the site are logged and skipped, and the remaining tags are still applied.
                    for (Map.Entry deviceEntry : (Set<Map.Entry>) data.entrySet())
                    {
                        String tag = (String) deviceEntry.getKey();

                        // Get corresponding CellData
                        CellData cellData = site.getCellData(deviceId, tag);
                        if (cellData == null)
                        {
                            Log.d(LOG_TAG, "deviceState: No cellData for " + deviceId + " sub-device: " + tag);
                            continue;
                        }

                        // If incoming device state is for a pending animation, remove timeout.
                        CellView cellView = findCellViewByIndex(cellData.mIndex);
                        // A state report answers any pending state request, so the 20 s state
                        // timeout of a visible cell is cancelled even if the update changes
                        // nothing.
                        if (cellView != null)
                            cellView.removeTimeoutForDeviceState();

                        // Apply changes to CellView.  Only when there were updates.
                        if (cellData.applyDeviceStateUpdate((List) deviceEntry.getValue(), mode))
                            refreshCellView(cellData);
                    }


                    // Refresh the history a little after an event report
                    if (mode == AcpHandler.ReportMode.Event &&
                            site.isDeviceOperableByUserInThisSite(homeDevice.getGuid()))
                    {
                        // Only Event reports trigger a history reload, and only for users who may
                        // operate the device, the same condition onResume uses. The 3000 ms delay
                        // leaves time for the new event to appear in the history. The runnable
                        // goes through the shared handler, not a cell view, so removeAllTimeouts
                        // does not cancel it.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DeviceViewActivity.this.eventReportManager.requestHistory(
                                        DeviceViewActivity.this.siteId,
                                        DeviceViewActivity.this.deviceId,
                                        MAXIMUM_EVENT_REPORTS);
                            }
                        }, 3000);
                    }
                }
            });
        }
    };

    /**
     * Receives the event history requested in onResume and after Event reports. It filters the
     * list in place and hands it to the adapter on the UI thread.
     */
    private EventHistoryListener eventHistoryListener = new EventHistoryListener()
    {
        @Override
        public void receivedEventHistory(String siteId, String deviceId, final List reports)
        {
            // Ignore if the history is for a different site or device.
            if (!DeviceViewActivity.this.siteId.equals(siteId) || !DeviceViewActivity.this.deviceId.equals(deviceId))
                return;


            Log.d(LOG_TAG, "receivedEventHistory");


            // The reports list is raw. Elements are cast to HistoryService.EventReport in the
            // filter loop below.
            Log.d(LOG_TAG, "Received " + reports.size() + " event reports from" +
                    " site: " + siteId +
                    " device: " + deviceId);

            for (Object item : reports)
                Log.d(LOG_TAG, item.toString());


            // Remove R.STATEs, watchdog resets and reports older than six months
            Calendar calendar = Calendar.getInstance();
            // Cut-off is computed from the current local time, for example a call on 15 August
            // keeps events after 15 February of the same year.
            calendar.add(Calendar.MONTH, -6); // History up to past 6 months will be displayed
            long sixMonthsAgo = calendar.getTimeInMillis();

            // Removes reports from the received list itself. After a removal, i-- puts the index
            // back so the element that moved into slot i is checked too; without it, two unwanted
            // neighbours would leave the second one in place.
            for (int i=0; i < reports.size(); i++)
            {
                // A report is dropped if its source contains "R.STATE", its extra contains
                // "SOFT_WATCHDOG_RESET", or its event time is before the cut-off.
                if (((HistoryService.EventReport)reports.get(i)).source.contains("R.STATE") ||
                        ((HistoryService.EventReport)reports.get(i)).extra.contains("SOFT_WATCHDOG_RESET") ||
                        ((HistoryService.EventReport)reports.get(i)).eventTime.before(new Date(sixMonthsAgo)))
                {
                    reports.remove(i--);
                }
            }


            if (DeviceViewActivity.this.isFinishing())
            {
                Log.d(LOG_TAG, "The activity is not there any more");
                return;
            }

            DeviceViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // The adapter gets the filtered list, which may be empty if every report was
                    // removed.
                    adapter.updateEventReports(reports);
                }
            });
        }
    };


    /**
     * Cloud channel events that change how the device is drawn. Only the device id is compared
     * here, not the site id.
     */
    private CloudEventAdapter appChannelListener = new CloudEventAdapter()
    {
        @Override
        public void deviceOffline(final String deviceId, CloudListener.UpdateKind kind)
        {
            if (!DeviceViewActivity.this.deviceId.equals(deviceId))
                return;


            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // adapter is null until setupViews has run, so these callbacks may arrive
                    // before there is anything to update.
                    if (adapter != null)
                        adapter.updateVisualState(deviceId);
                }
            });
        }


        @Override
        public void userWelcomedToDevice(String siteId, final String deviceId)
        {
            if (!DeviceViewActivity.this.deviceId.equals(deviceId))
                return;


            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (adapter != null)
                        adapter.updateVisualState(deviceId);
                }
            });
        }
    };


    /**
     * Listener for site management answers: technical details of a device and full site
     * configurations, including the one sent back after a rename or removal.
     */
    private SiteListener siteListener = new SiteListener()
    {
        @Override
        public void deviceDetails(String siteId,
                                  String mac,
                                  final String deviceId,
                                  final String profileId,
                                  final String version,
                                  final String serial,
                                  String buildId,
                                  final String ssid,
                                  final String bssid,
                                  final String macAddress,
                                  final String ip,
                                  final String buildNumber,
                                  final String buildDate)
        {
            // Ignore if the details are for a different site or device.
            if (!DeviceViewActivity.this.siteId.equals(siteId) ||
                    !DeviceViewActivity.this.deviceId.equals(deviceId))
            {
                // Details for other devices can arrive because details are requested by device
                // guid and the listener is shared through SiteManager.
                return;
            }


            if (DeviceViewActivity.this.isFinishing())
            {
                Log.d(LOG_TAG, "The activity is not there any more");
                return;
            }

            DeviceViewActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (adapter != null)
                    {
                        // Copies each field into the adapter, then updateTechnicalInfo redraws the
                        // technical info section once with all new values.
                        adapter.setBuildNumber(buildNumber);
                        adapter.setBuildDate(buildDate);
                        adapter.setProfileID(profileId);
                        adapter.setProfileVersion(version);
                        adapter.setSerialNumber(serial);
                        adapter.setDeviceID(deviceId);
                        adapter.setBSSID(bssid);
                        adapter.setSSID(ssid);
                        adapter.setIPAddress(ip);
                        adapter.setMACAddress(macAddress);


                        adapter.updateTechnicalInfo();
                    }
                }
            });
        }

        @Override
        public void siteConfig(final SiteConfiguration config)
        {
            // Ignore if when we're already in Demo Mode
            if (site.isDummySite())
                return;


            // Site guids are compared without case, unlike the exact equals used for ids in the
            // other listeners.
            if (!config.getGuid().equalsIgnoreCase(site.getSiteId()))
                return;

            Log.d(LOG_TAG, "Received site config: " + config.toText());

            if (DeviceViewActivity.this.isFinishing())
            {
                Log.d(LOG_TAG, "The activity is not there any more");
                return;
            }

            DeviceViewActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Check if user is still a member of this site.
                    if (config.findUserByName(GtoApplication.getLoggedInUserId()) == null)
                    {
                        Log.d(LOG_TAG, "siteConfig: User is no longer a member of " + config.getGuid());
                        returnToSiteView();
                        return;
                    }


                    // Hide spinner that may have been started by a device removal
                    progressBar.setVisibility(View.GONE);


                    // Re-reads site and device and, if the device is gone or hidden, shows a toast
                    // and leaves the screen.
                    refreshSiteState();
                }
            });
        }
    };


    /**
     * Search current items being displayed in the recycler view to find out if there's a match for the index of the device.
     *
     * @param index
     * @return null if cell is not found
     */
    private CellView findCellViewByIndex(int index)
    {
        // Only holders the adapter currently keeps are searched, so a cell scrolled out of view,
        // or never bound, gives null. Main and connected device holders are checked the same way
        // by comparing CellData.mIndex.
        for (RecyclerView.ViewHolder holder : adapter.getDeviceViewHolders())
        {
            if (holder instanceof DeviceViewRecyclerAdapter.ViewHolderMainDevice)
            {
                DeviceViewRecyclerAdapter.ViewHolderMainDevice holderMainDevice = (DeviceViewRecyclerAdapter.ViewHolderMainDevice)holder;
                CellView cellView = holderMainDevice.getBubbleView();
                if (cellView != null && cellView.getCellData().mIndex == index)
                    return cellView;
            }
            else if (holder instanceof DeviceViewRecyclerAdapter.ViewHolderConnectedDevice)
            {
                DeviceViewRecyclerAdapter.ViewHolderConnectedDevice holderSubDevice = (DeviceViewRecyclerAdapter.ViewHolderConnectedDevice)holder;
                CellView cellView = holderSubDevice.getBubbleView();
                if (cellView != null && cellView.getCellData().mIndex == index)
                    return cellView;
            }
        }


        return null;
    }


    /**
     * Get updated site, device and recycler list items.
     */
    private void refreshSiteState()
    {
        // Check if site exists
        site = SiteManager.getInstance().getSite(siteId);
        // The site may have been deleted or the user removed since the screen was opened; leaving
        // is the only action.
        if (site == null)
        {
            Log.d(LOG_TAG, "siteConfig: Site is null " + siteId);
            returnToSiteView();
            return;
        }


        // Check if device still exists and is visible to the user
        Device previousHomeDevice = homeDevice;
        // The previous device is kept so the toast can still name the device after it has
        // disappeared from the site.
        homeDevice = site.getHomeDevice(deviceId);
        if (homeDevice == null || !site.isDeviceVisibleByUserInThisSite(homeDevice.getGuid()))
        {
            Log.d(LOG_TAG, "siteConfig: Device is deleted or no longer visible to the user, go back to site view");

            // The name shown on screen is preferred. If the label is empty, the name is taken from
            // the previous device through SiteManager.
            String deviceName = deviceNameLabel.getText().toString();
            if (deviceName.isEmpty())
                deviceName = SiteManager.getInstance().getDeviceName(previousHomeDevice);

            // Two messages: one for a device deleted from the site, one for a device still present
            // but no longer visible to this user.
            Toast.makeText(DeviceViewActivity.this,
                    homeDevice == null
                        ? getString(R.string.device_deleted_toast, deviceName)
                        : getString(R.string.device_no_longer_visible_toast, deviceName),
                    Toast.LENGTH_LONG).show();


            // The device was removed from the site
            if (homeDevice == null)
            {
                // Only a real deletion saves the site's local device data for the site view; a
                // device that is only hidden keeps its data.
                SiteViewGroup.saveHomeDeviceLocalData(site); // Send back SiteView
            }


            returnToSiteView();

            return;
        }


        Log.d(LOG_TAG, "siteConfig: Device still exists");
        deviceNameLabel.setText(homeDevice.getName());


        // Repopulate the recycler view of changes from somewhere else
        adapter.setSite(site);
        adapter.getData(getApplicationContext());
        adapter.notifyDataSetChanged();


        // Ask a device group to refresh its parts
        device.gate.Device device = DeviceGroup.findById(deviceId);
        if (device instanceof DeviceGroup)
            ((DeviceGroup)device).requestRefresh();
    }


    /**
     * Action when an item in the bottom navigation is selected
     * @param item
     */
    private void navigateToBottomItem(MenuItem item)
    {
        Log.d(LOG_TAG, "handleBottomNavigationItemSelected: " + item.getTitle());


        // Picking the tab that is already shown does nothing. Any item other than action_activity
        // counts as the devices tab.
        if (item.getItemId() == R.id.action_activity)
        {
            if (activitiesTab == true)
                return;
        }
        else
        {
            if (devicesTab == true)
                return;
        }


        // Device items are saved before leaving when the current screen is the activities tab.
        if (activitiesTab == true)
            adapter.saveDeviceItems();


        Intent intent = new Intent(DeviceViewActivity.this, DeviceViewActivity.class);
        // The new instance replaces this one: CLEAR_TOP plus finish() keeps a single device screen
        // on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SITE_ID, siteId);
        intent.putExtra(DEVICE_ID, deviceId);
        intent.putExtra(IS_LANDING_PAGE, landingPage);


        if (item.getItemId() == R.id.action_activity)
        {
            // Activities tab: history, tech info and device info on; devices and remove button
            // off. For the devices tab, no flags are added and onCreate's defaults apply.
            intent.putExtra(IS_DEVICES, false);
            intent.putExtra(IS_ACTIVITIES, true);
            intent.putExtra(IS_TECH_INFO, true);
            intent.putExtra(IS_DEVICE_INFO, true);
            intent.putExtra(IS_REMOVE_BUTTON, false);
        }

        // other intent extras are default which is "show Devices"

        startActivity(intent);
        finish();
    }


    /**
     * Builds all views once the site configuration is known. It must run after site, homeDevice
     * and the view fields are set in onCreate, and before refreshSiteState uses the adapter.
     */
    private void setupViews()
    {
        // When started as landing page, the cells of the site may not be initialized yet
        if (landingPage)
        {
            // When opened directly as the landing page, cells may not have been initialized by the
            // site view, so they are created here first.
            site.initCells();


            // A device hidden from the user ends the landing page without building any views.
            if (!site.isDeviceVisibleByUserInThisSite(deviceId))
            {
                returnToSiteView();
                return;
            }
            else
            {
                for (CellData cellData : site.getCellDataList())
                {
                    if (cellData != null)
                    {
                        // Init DeviceOperation states from empty
                        if (cellData.getCellViewState() == null)
                            cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);

                        // Init Main state from empty
                        if (cellData.getMainState() == null)
                            cellData.initMainState();
                    }
                }
            }
        }


        // Create objects for views in this activity
        ArrayList<HistoryService.EventReport> eventReports = new ArrayList<>();


        // Set display of device name bubble on the top middle
        deviceNameLabel.setText(homeDevice.getName());
        deviceNameEdit.setText(homeDevice.getName());

        deviceNameLabel.setVisibility(View.VISIBLE);

        // Only site owners see the pencil icon. The tap handler below checks ownership again, so
        // other users cannot start editing by tapping the name.
        if (UserManager.isLoggedInUserOwner(site))
            editNameIcon.setVisibility(View.VISIBLE);
        else
            editNameIcon.setVisibility(View.INVISIBLE);

        deviceNameEdit.setVisibility(View.INVISIBLE);

        deviceNameLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (UserManager.isLoggedInUserOwner(site))
                {
                    deviceNameEdit.setText(deviceNameLabel.getText().toString());

                    setNameEditing(true);


                    // Show soft keyboard immediately
                    InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Editing starts from the current label text, and the edit field takes focus
                    // in setNameEditing before the keyboard is asked for.
                    imm.showSoftInput(deviceNameEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });


        // Prepare to be triggered of Done action
        deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Pressing Done and losing focus both end in commitDeviceName, so editing can
                // finish either way.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    commitDeviceName();
                    return true;
                }
                return false;
            }
        });
        // Prepare to be triggered if focus on name edit field has gone
        deviceNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                Log.d(LOG_TAG, "setOnFocusChangeListener: view " + view + "  hasFocus " + hasFocus);
                // Loss of focus also happens when setNameEditing(false) hides the field, so
                // commitDeviceName may be reached from both paths. A second call sees the name
                // already equal to the label and only resets the views.
                if (view == deviceNameEdit && hasFocus == false)
                    commitDeviceName();
            }
        });

        // Device view's favorite monitoring icon
        ImageView favoriteIcon = (ImageView) findViewById(R.id.iv_favorite);
        // Favourite and vacation icons belong to the devices tab; the activities tab hides them
        // but keeps their layout space.
        if (devicesTab)
        {
            favoriteIcon.setVisibility(View.VISIBLE);
            vacationModeIcon.setVisibility(View.VISIBLE);

            FavoriteUtil.favoriteDevice(this, favoriteIcon, siteId, site.getSiteName(), deviceId);
        }
        else
        {
            favoriteIcon.setVisibility(View.INVISIBLE);
            vacationModeIcon.setVisibility(View.INVISIBLE);
        }



        // Main cell of the device (no sub-device tag). It can be null, and the vacation click
        // handler checks for that.
        final CellData cellData = site.getCellData(deviceId);

        // Move the indicator icon away from the left, where the vacation mode icon sits
        if (cellData != null && cellData.mIndicatorIconAlign == 0)
            cellData.mIndicatorIconAlign = 2;


        // Show Vacation Mode help
        vacationInfoIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showVacationHelp();
            }
        });

        // Vacation mode on/off of selected main device
        updateVacationModeIcon();
        vacationModeIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (cellData == null) {
                    Log.e(LOG_TAG, "onClick: mVacationMode: cellData is null");
                    return;
                }

                Log.d(LOG_TAG, "onClick: mVacationMode: " + vacationMode + " mSubDeviceTag: " + cellData.getSubDeviceTag());

                // Same order of checks as onDoubleTap: operate permission first, then UL lockout.
                // Each refusal vibrates and shows a dialog without changing vacation mode.
                if (!site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()))
                {
                    UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);

                    NoPermissionToOperateDeviceFragment fragment = NoPermissionToOperateDeviceFragment.newInstance();
                    fragment.show(getSupportFragmentManager(), "");
                }
                else if (cellData.isUlLockout())
                {
                    UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);

                    UlLockoutDialogFragment fragment = UlLockoutDialogFragment.newInstance();
                    fragment.show(getSupportFragmentManager(), "");
                }
                else
                {
                    // The local flag is flipped first and then written only to a GarageDoorDevice.
                    // For other sub-device types only the icon changes; updateViewHolderStatus
                    // later resets the flag from CellData.
                    vacationMode = !vacationMode;

                    SubDevice subDevice = cellData.getSubDeviceProxy();
                    if (subDevice instanceof GarageDoorDevice)
                        ((GarageDoorDevice)subDevice).setVacationMode(vacationMode);

                    updateVacationModeIcon();
                }
            }
        });


        // Set up 'recycler view'
        recyclerView = (RecyclerView)findViewById(R.id.rv_device_view);

        // Set a layout manager (to position the items) and an adapter (to size the items)
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Set up line divider between cells
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources()));

        // The activity is passed as the build-info, cell-init and tap listener. The event report
        // list starts empty and is filled by the history listener.
        adapter = new DeviceViewRecyclerAdapter(
                this,
                site,
                homeDevice,
                siteManagementProtocol,
                devicesTab,
                activitiesTab,
                techInfoEnabled,
                deviceInfoEnabled,
                removeButtonEnabled,
                getSupportFragmentManager(),
                eventReports,
                this,
                this,
                this);

        recyclerView.setAdapter(adapter);


        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This button will take the user to the SiteView instead of in the tabs context

                Log.d(LOG_TAG, "onClick: button back");

                // Unlike the system back key, this button always goes to the site view. For a
                // non-landing start that only finishes, which returns to whatever screen is below.
                adapter.saveDeviceItems();

                returnToSiteView();
            }
        });


        BottomNavigationView bottomNavigation = (BottomNavigationView)findViewById(R.id.bottom_navigation);

        // Menu item 0 is the devices tab and item 1 the activities tab, matching the ids checked
        // in navigateToBottomItem.
        if (devicesTab)
            bottomNavigation.getMenu().getItem(0).setChecked(true); // first item is checked
        else
            bottomNavigation.getMenu().getItem(1).setChecked(true); // second item is checked

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                navigateToBottomItem(item);
                return true;
            }
        });
    }


    /**
     * Return to the site view, or only finish when not started as landing page
     */
    private void returnToSiteView()
    {
        // A landing page has no site view below it in the back stack, so one is started and told
        // which site position to show.
        if (landingPage)
        {
            int sitePositionInSiteViewAdapter = SiteManager.getInstance().getSitePosition(siteId);

            Intent intentSiteView = new Intent(this, NavigationActivity.class);
            intentSiteView.putExtra("site_position", sitePositionInSiteViewAdapter);
            startActivity(intentSiteView);
        }

        finish();
    }


    private void removeAllTimeouts()
    {
        // Stop pending timeout objects of all cells from firing
        for (RecyclerView.ViewHolder holder : adapter.getDeviceViewHolders())
        {
            CellView cellView = null;

            if (holder instanceof DeviceViewRecyclerAdapter.ViewHolderMainDevice)
            {
                DeviceViewRecyclerAdapter.ViewHolderMainDevice holderMainDevice = (DeviceViewRecyclerAdapter.ViewHolderMainDevice)holder;
                cellView = holderMainDevice.getBubbleView();
            }
            else if (holder instanceof DeviceViewRecyclerAdapter.ViewHolderConnectedDevice)
            {
                DeviceViewRecyclerAdapter.ViewHolderConnectedDevice holderSubDevice = (DeviceViewRecyclerAdapter.ViewHolderConnectedDevice)holder;
                cellView = holderSubDevice.getBubbleView();
            }

            if (cellView != null)
            {
                cellView.removeTimeoutForDeviceState();
                cellView.removeTimeoutForDeviceOperation();
            }
        }
    }

    private void clearUlLockoutListeners()
    {
        // Only the main device has a UL lockout listener
        for (RecyclerView.ViewHolder holder : adapter.getDeviceViewHolders())
        {
            CellView cellView = null;

            if (holder instanceof DeviceViewRecyclerAdapter.ViewHolderMainDevice)
            {
                DeviceViewRecyclerAdapter.ViewHolderMainDevice holderMainDevice = (DeviceViewRecyclerAdapter.ViewHolderMainDevice)holder;
                cellView = holderMainDevice.getBubbleView();
            }

            if (cellView != null)
            {
                final CellData cellData = cellView.getCellData();
                if (cellData != null)
                    cellData.setUlLockoutListener(null);
            }
        }
    }


    /**
     * Start or Resume the timeouts of the cell view that was on device operation
     * @param cellView
     */
    private void resumeOperationTimeouts(CellView cellView)
    {
        // Rebuilds the two timeouts of an operation started before the cell view was created
        // again, using the start time stored in CellData so the full limits are not restarted.
        CellData cellData = cellView.getCellData();

        // Get amount of time since last command to the device
        long delta = System.currentTimeMillis() - cellData.mTimeOutForOperationStarts;
        // A start time in the future, for example after the clock was set back, counts as just
        // started.
        if (delta < 0)
            delta = 0;


        // Start or Resume the timeouts, if applicable
        if (cellData.getCellViewState() == CellView.State.IN_ACTION)
        {
            // IN_ACTION within 20 s re-arms both timeouts for the time left. Example: delta 5000
            // ms gives a state timeout in 15000 ms and an operation timeout in 35000 ms.
            if (delta < 20000L)
            {
                Log.d(LOG_TAG, "resumeDeviceOperationTimeouts: device state and operation timeouts");

                CellView.TimeoutForDeviceState deviceStateTimeout = new DeviceStateTimeout(cellData);
                cellView.setTimeoutForDeviceState(deviceStateTimeout);
                cellView.postDelayed(deviceStateTimeout, 20000L - delta);


                CellView.TimeoutForDeviceOperation operationTimeout = new DeviceOperationTimeout(cellData);
                cellView.setTimeoutForDeviceOperation(operationTimeout);
                cellView.postDelayed(operationTimeout, 40000L - delta);
            }
            else if (delta < 40000L)
            {
                Log.d(LOG_TAG, "resumeDeviceOperationTimeouts: Operation timeout from State.IN_ACTION");

                CellView.TimeoutForDeviceOperation operationTimeout = new DeviceOperationTimeout(cellData);
                cellView.setTimeoutForDeviceOperation(operationTimeout);
                cellView.postDelayed(operationTimeout, 40000L - delta);
            }
        }
        else if (cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                 cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF)
        {
            if (delta < 40000L)
            {
                Log.d(LOG_TAG, "resumeDeviceOperationTimeouts: Operation timeout");

                CellView.TimeoutForDeviceOperation operationTimeout = new DeviceOperationTimeout(cellData);
                cellView.setTimeoutForDeviceOperation(operationTimeout);
                cellView.postDelayed(operationTimeout, 40000L - delta);
            }
        }
    }



    /**
     * Requests the device state when no state arrived in time
     */
    private class DeviceStateTimeout extends CellView.TimeoutForDeviceState
    {
        /**
         * Posted on the cell view 20 s after a command; removed when any state report for the
         * device arrives.
         */
        final CellData cellData;

        DeviceStateTimeout(CellData cellData)
        {
            this.cellData = cellData;
        }


        @Override
        public void run()
        {
            if (cellData != null)
            {
                Log.d(LOG_TAG, "TimeoutForDeviceState: requests device state for: " + cellData.getDeviceId());
                // Asks the cloud for the current state of the cell's device.
                cellData.requestDeviceState(true);
            }
        }
    }

    /**
     * Ends an operation that got no response in time and requests the device state
     */
    private class DeviceOperationTimeout extends CellView.TimeoutForDeviceOperation
    {
        /**
         * Posted 40 s after a command. If the cell is still in an action state at that point, the
         * command got no answer.
         */
        final CellData cellData;

        DeviceOperationTimeout(CellData cellData)
        {
            this.cellData = cellData;
        }


        @Override
        public void run()
        {
            if (cellData == null)
                return;


            // If the CellView state is still in action, there was
            // no response from the Cloud to the last user gesture

            if (cellData.getCellViewState() == CellView.State.IN_ACTION ||
                cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF)
            {
                // Turn UI into default state.
                Log.d(LOG_TAG, "TimeoutForDeviceOperation: ends operation/animation for: " + cellData.getDeviceId() + " " + cellData.getCellViewState());
                // The cell falls back to the default state that matches its last known open/on
                // value, for example DEFAULT_OPEN_OR_ON for an open gate, so the animation stops.
                if (cellData.isOpenOrOn())
                    cellData.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                else
                    cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                // Redraws the cell and its status before asking for a fresh state.
                refreshCellView(cellData);


                // Refresh cell's visual state by asking it from Cloud
                Log.d(LOG_TAG, "TimeoutForDeviceOperation: requests device state for: " + cellData.getDeviceId());
                cellData.requestDeviceState(true);
            }
        }
    }


    /**
     * Updates the cell view and the displayed status of the given cell
     * @param latestCellData
     */
    private void refreshCellView(CellData latestCellData)
    {
        if (latestCellData == null)
            return;

        Log.d(LOG_TAG, "updateCellView: " + latestCellData);
        // The cell view is looked up again by index because holders can be rebound. The status
        // text is then refreshed through the adapter position of the CellData.
        SiteViewGroup.updateCellView(findCellViewByIndex(latestCellData.mIndex), site);


        // Update state of device's status
        updateCellStatus(latestCellData);
    }


    /**
     * Switches the name area between label and edit field. Leaving edit mode hides the keyboard
     * and shows the pencil only for owners.
     */
    private void setNameEditing(boolean isEditing)
    {
        if (isEditing)
        {
            deviceNameEdit.setVisibility(View.VISIBLE);
            deviceNameLabel.setVisibility(View.INVISIBLE);
            editNameIcon.setVisibility(View.INVISIBLE);
            deviceNameEdit.requestFocus();
        }
        else
        {
            UiUtil.hideKeyboard(this);

            editNameIcon.setVisibility(UserManager.isLoggedInUserOwner(site) ? View.VISIBLE : View.INVISIBLE);
            deviceNameLabel.setVisibility(View.VISIBLE);
            deviceNameEdit.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Redraws status text for one holder from its cell's CellData. Main holders also update
     * errors, warnings and the vacation flag and icon; connected device holders update their light
     * slider.
     */
    private void updateViewHolderStatus(RecyclerView.ViewHolder holder)
    {
        if (holder instanceof DeviceViewRecyclerAdapter.ViewHolderMainDevice)
        {
            DeviceViewRecyclerAdapter.ViewHolderMainDevice mainHolder = (DeviceViewRecyclerAdapter.ViewHolderMainDevice)holder;
            if (mainHolder.getBubbleView() == null)
                return;

            // Update Device Status
            CellData cellData = mainHolder.getBubbleView().getCellData();
            // adapter.getDeviceStatus gets the current text as input and returns the text to show.
            // The boolean tells it whether this is the main device.
            final String originalStatusText = mainHolder.getDeviceStatus().getText().toString();
            String processedStatusText = adapter.getDeviceStatus(true, cellData, originalStatusText);
            mainHolder.getDeviceStatus().setText(processedStatusText);

            // Update Errors and Warnings
            adapter.updateErrorAndWarningText(mainHolder, cellData);


            // Update Vacation Mode
            vacationMode = cellData.isVacationMode();
            updateVacationModeIcon();
        }
        else if (holder instanceof DeviceViewRecyclerAdapter.ViewHolderConnectedDevice)
        {
            DeviceViewRecyclerAdapter.ViewHolderConnectedDevice subHolder = (DeviceViewRecyclerAdapter.ViewHolderConnectedDevice)holder;
            if (subHolder.getBubbleView() == null)
                return;

            // Update Status Text
            CellData cellData = subHolder.getBubbleView().getCellData();
            final String originalStatusText = subHolder.getDeviceStatus().getText().toString();
            String processedStatusText = adapter.getDeviceStatus(false, cellData, originalStatusText);
            subHolder.getDeviceStatus().setText(processedStatusText);

            // Update Light Slider
            adapter.updateLightSlider(
                    subHolder,
                    (subHolder).getBubbleView().getCellData());
        }
    }


    /**
     * Updates state of the device's status displayed on the device view screen
     */
    private void updateCellStatus(CellData latestCellData)
    {
        // A negative position means the cell is not among the adapter's items, for example after
        // the site changed. The position is then used as an index into the holder list, so the two
        // must line up.
        int position = adapter.getPosition(latestCellData);
        if (position < 0)
        {
            Log.d(LOG_TAG, "updateStatus: Cell is no longer present in view.  Currently viewing " + deviceNameLabel.getText() + ", trying to update cellData " + latestCellData);
            return;
        }
        updateViewHolderStatus(adapter.getDeviceViewHolders().get(position));
    }


    /**
     * Swaps between selected and plain vacation icons from the local vacationMode flag.
     */
    private void updateVacationModeIcon()
    {
        if (vacationMode)
            vacationModeIcon.setImageResource(R.drawable.vacation_mode_icon_selected);
        else
            vacationModeIcon.setImageResource(R.drawable.vacation_mode_icon);
    }



    private void showVacationHelp()
    {
        // Plain help dialog; the OK button only closes it.
        new AlertDialog.Builder(this)
                .setMessage(R.string.help_vacation_mode)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }


    void commitDeviceName()
    {
        // Leading and trailing spaces are trimmed. An empty result, a name equal to the label, or
        // no device ends editing and keeps the old name.
        String newName = deviceNameEdit.getText().toString().trim();
        if (newName == null || homeDevice == null || newName.equals(deviceNameLabel.getText()) || newName.isEmpty())
        {
            // revert text and state to before-editing
            setNameEditing(false);
            return;
        }


        // The label changes right away; the new name is saved by writing it into the device and
        // sending the site configuration. The answer comes back through siteListener.siteConfig.
        deviceNameLabel.setText(newName);
        setNameEditing(false);


        // Update on active site configuration
        homeDevice.setName(newName);

        SiteConfiguration siteConfiguration = site.getSiteConfiguration();
        if (siteConfiguration != null)
            siteManagementProtocol.updateSiteConfig(siteConfiguration);
    }


    /**
     * Called by a cell view when its animation ends, so the status text can show the final state.
     */
    @Override
    public void onAnimationEnded(final CellData cellData)
    {
        updateCellStatus(cellData);
    }



    @Override
    public void onBackPressed()
    {
        if(!GtoApplication.IS_BANNER_SHOWN
                && GtoApplication.APP_STATUS_PREF == 2)
        {
            Log.d(LOG_TAG, "onBackPressed: GtoApplication.openBanner() = " + GtoApplication.IS_BANNER_SHOWN);
        }

        // Device items are saved before any of the three back paths is taken.
        adapter.saveDeviceItems();

        // While the name is being edited, back cancels the edit and restores the label text, and
        // the screen stays open.
        if (deviceNameEdit.getVisibility() == View.VISIBLE)
        {
            deviceNameEdit.setText(deviceNameLabel.getText());
            setNameEditing(false);
        }
        else if (landingPage)
        {
            // Started as landing page: go to the site view
            returnToSiteView();
        }
        else
        {
            super.onBackPressed();
        }
    }


    /**
     * Called by the adapter each time a cell view is bound. Listeners removed in onPause are
     * attached again here, the pending animation is resumed, and the operation timeouts are
     * restored.
     */
    @Override
    public void onCellInitialized(CellView cellView, boolean isMainCell)
    {
        Log.d(LOG_TAG, "onCellInitialized");


        final CellData cellData = cellView.getCellData();
        if (isMainCell)
        {
            // Only the main cell carries the device's vacation mode.
            vacationMode = cellData.isVacationMode();
            updateVacationModeIcon();
        }


        // Re-plugin listener of parent activity.  Removed when its onPause() was called
        cellView.setCellViewListener(this);


        // Resume animation pending from an earlier operation
        SiteViewFragment.resumeDeviceOperationAnimation(cellView);


        // Resume the timeouts of that operation
        resumeOperationTimeouts(cellView);


        if (isMainCell)
            // Re-plugin UL lockout listener
            cellData.setUlLockoutListener(this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base class may already have called finish(); the rest of setup is skipped then.
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;


        GtoApplication.GlobalActivity = this;


        Log.d(LOG_TAG, "onCreate");


        setContentView(R.layout.activity_device_view);


        // First-run overlay: the device content is hidden behind an image until it is tapped, and
        // the tap saves that the overlay has been seen.
        if (GtoApplication.getFteDevice())
        {
            findViewById(R.id.device_view_content).setVisibility(View.GONE);
            findViewById(R.id.fte_device_image).setVisibility(View.VISIBLE);

            findViewById(R.id.fte_device_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.fte_device_image).setVisibility(View.GONE);
                    findViewById(R.id.device_view_content).setVisibility(View.VISIBLE);

                    GtoApplication.saveFteDevice(false);
                }
            });
        }


        // Extract extras
        Intent extras = getIntent();
        // SITE_ID and DEVICE_ID are required. Without a matching site or device the activity goes
        // back to the site view or finishes.
        siteId = extras.getStringExtra(SITE_ID);
        deviceId = extras.getStringExtra(DEVICE_ID);
        landingPage = extras.getBooleanExtra(IS_LANDING_PAGE, false);

        devicesTab = extras.getBooleanExtra(IS_DEVICES, true);
        activitiesTab = extras.getBooleanExtra(IS_ACTIVITIES, false);
        techInfoEnabled = extras.getBooleanExtra(IS_TECH_INFO, false);
        deviceInfoEnabled = extras.getBooleanExtra(IS_DEVICE_INFO, false);
        removeButtonEnabled = extras.getBooleanExtra(IS_REMOVE_BUTTON, true);


        // Check if site exists
        site = SiteManager.getInstance().getSite(siteId);
        if (site == null)
        {
            returnToSiteView();
            return;
        }


        homeDevice = site.getHomeDevice(deviceId);
        if (homeDevice == null)
        {
            returnToSiteView();
            return;
        }


        ((TextView)findViewById(R.id.lbl_title)).setText(R.string.device_menu);
        vacationModeIcon = (ImageView)findViewById(R.id.iv_vacation_mode);

        vacationInfoIcon = (ImageView)findViewById(R.id.iv_vacation_info);
        wifiLevelIcon = (ImageView)findViewById(R.id.iv_wifi_level);

        deviceNameLabel = (TextView)findViewById(R.id.lbl_device_name);
        editNameIcon = (ImageView)findViewById(R.id.iv_edit_device_name);
        deviceNameLayout = (LinearLayout)findViewById(R.id.ll_device_name);
        deviceNameEdit = (EditText)findViewById(R.id.txt_device_name);


        progressBar = (ProgressBar)findViewById(R.id.pb_progress);


        // Initialize services
        deviceStateManager = ServiceRegistry.getAcpHandler();
        eventReportManager = ServiceRegistry.getErpHandler();
        siteManagementProtocol = ServiceRegistry.getSmpHandler();


        // Without a loaded configuration only a request is sent and setupViews is not called, so
        // adapter and recyclerView stay null.
        if (site.getSiteConfiguration() == null)
        {
            // Site configuration is not loaded yet, request it
            Log.d(LOG_TAG, "onCreate: retrieve site configuration from database");
            siteManagementProtocol.requestSiteConfig(siteId);
        }
        else
        {
            setupViews();
        }
    }


    @Override
    public void onDeviceViewDialogFragmentInteraction(boolean hasConfirmedAction)
    {
        // A confirmed removal deletes the device from the local configuration and sends the whole
        // configuration. The spinner stays until the site configuration answer arrives.
        if (hasConfirmedAction)
        {
            SiteConfiguration siteConfiguration = site.getSiteConfiguration();
            if (siteConfiguration != null)
            {
                // Indicate removal while it is taking place
                progressBar.setVisibility(View.VISIBLE);

                // Remove the device from the configuration
                siteConfiguration.getDevices().remove(homeDevice);

                // Send the updated configuration; the answer arrives at SiteListener#siteConfig()
                siteManagementProtocol.updateSiteConfig(siteConfiguration);
            }
        }
    }


    @Override
    public void onDoubleTap(CellData cellData)
    {
        Log.d(LOG_TAG, "onDoubleTap: " + cellData);


        // A user without operate permission, or a cell in UL lockout, gets a vibration and a
        // dialog, and no command is sent.
        if (!site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()))
        {
            UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);

            NoPermissionToOperateDeviceFragment fragment = NoPermissionToOperateDeviceFragment.newInstance();
            fragment.show(getSupportFragmentManager(), "");
            return;
        }
        else if (cellData.isUlLockout())
        {
            UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);

            UlLockoutDialogFragment fragment = UlLockoutDialogFragment.newInstance();
            fragment.show(getSupportFragmentManager(), "");
            return;
        }


        // Operate the device
        cellData.operateDevice();

        // Animate the cell and start timeouts
        CellView cellView = findCellViewByIndex(cellData.mIndex);
        if (cellView != null)
        {
            // Stores the state, start time and initiator flag in CellData so
            // resumeOperationTimeouts can continue the same timeouts after the view is rebuilt.
            cellData.setCellViewState(CellView.State.IN_ACTION);
            cellData.mTimeOutForOperationStarts = System.currentTimeMillis();
            cellData.mIsCommandInitiator = true;

            cellView.startInAction();

            // Old timeouts are cancelled before new ones are armed, so a fast second double tap
            // leaves only one pair pending: state after 20 s, operation after 40 s.
            cellView.removeTimeoutForDeviceState();
            cellView.removeTimeoutForDeviceOperation();
            CellView.TimeoutForDeviceState deviceStateTimeout = new DeviceStateTimeout(cellData);
            cellView.setTimeoutForDeviceState(deviceStateTimeout);
            cellView.postDelayed(deviceStateTimeout, 20000L);


            CellView.TimeoutForDeviceOperation operationTimeout = new DeviceOperationTimeout(cellData);
            cellView.setTimeoutForDeviceOperation(operationTimeout);
            cellView.postDelayed(operationTimeout, 40000L);
        }
        else
        {
            UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);
        }
    }

    @Override
    public void onLongPress(CellData cellData)
    {
        Log.d(LOG_TAG, "onLongPress");
        if (cellData == null)
            return;


        // Show dialog for selecting a new device type

        // Did we tap a 'gate' cell?
        CellView.DeviceType cellDeviceType = cellData.mDeviceType;
        // Gate-type cells get a gate-specific choice in the type dialog. Garage and light cells
        // return early and cannot change type by long press.
        boolean isGate = (cellDeviceType == CellView.DeviceType.GATE        ||
                          cellDeviceType == CellView.DeviceType.SWING_GATE  ||
                          cellDeviceType == CellView.DeviceType.DUAL_SWING_GATE);

        if (cellDeviceType == CellView.DeviceType.GARAGE ||
                cellDeviceType == CellView.DeviceType.LIGHT)
            return;

        // The cell index is passed to the dialog and comes back in
        // onSelectDeviceTypeFragmentInteraction.
        SelectDeviceTypeDialogFragment fragment = SelectDeviceTypeDialogFragment.newInstance(isGate, cellData.mIndex);
        fragment.show(getSupportFragmentManager(), "Select a device type");
    }


    @Override
    protected void onPause()
    {
        // Undoes each registration made in onResume, so no callbacks reach the activity while it
        // is not in the foreground.
        AccessControlManager.getInstance().removeListener(deviceStateListener);
        eventReportManager.removeHistoryListener(eventHistoryListener);
        AppChannelManager.getInstance().removeListener(appChannelListener);
        SiteManager.getInstance().removeListener(siteListener);

        if (wifiReceiver != null)
            unregisterReceiver(wifiReceiver);


        // Leave name editing
        setNameEditing(false);


        // Stop timeout objects for device state and operation from firing
        removeAllTimeouts();


        clearUlLockoutListeners();


        super.onPause();
    }

    /**
     * Device details are requested only when isTechInfoExpanding is false; the answer arrives at
     * siteListener.deviceDetails.
     */
    @Override
    public void onRequestBuildInfo(boolean isTechInfoExpanding, int layoutPosition)
    {
        // Request the latest technical information
        if (!isTechInfoExpanding)
            siteManagementProtocol.requestDeviceDetails(homeDevice.getGuid());


        // Make sure the expanded panel is visible to user
        if (layoutPosition >= 0)
        {
            // A negative position skips scrolling.
            recyclerView.smoothScrollToPosition(layoutPosition);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(LOG_TAG, "onResume");

        // Listeners are added before refreshSiteState so no updates are lost between reading the
        // site and listening for changes.
        AccessControlManager.getInstance().addListener(deviceStateListener, false);
        eventReportManager.addHistoryListener(eventHistoryListener);
        AppChannelManager.getInstance().addListener(appChannelListener);
        SiteManager.getInstance().addListener(siteListener);


        if (wifiReceiver == null)
            wifiReceiver = new WifiStateReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Network state broadcasts update the Wi-Fi level icon while the activity is resumed.
        registerReceiver(wifiReceiver, intentFilter, Context.RECEIVER_EXPORTED);


        // Updates site, device name and adapter, which may have changed while the activity was
        // paused.
        refreshSiteState();


        Log.d(LOG_TAG, "requestRecentEventHistory");
        // History is only requested for users who may operate the device; others keep an empty
        // list.
        if (site.isDeviceOperableByUserInThisSite(deviceId))
            eventReportManager.requestHistory(siteId, deviceId, MAXIMUM_EVENT_REPORTS);
    }



    @Override
    public void onSelectDeviceTypeFragmentInteraction(final CellView.DeviceType deviceType, int index)
    {
        Log.d(LOG_TAG, "deviceType = " + deviceType + "  index = " + index);

        CellData cellData = site.getCellData(index);
        // Nothing happens when the cell is missing or the type is unchanged. Otherwise the icon is
        // updated first, then the type is saved.
        if (cellData != null && cellData.mDeviceType != deviceType)
        {
            cellData.mDeviceType = deviceType;
            adapter.updateDeviceIcon(cellData);

            // Save to home device storage
            String siteId = site.getSiteId();
            HomeDeviceLocalData homedeviceLocalData =
                    DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
            // Without stored local data for this device and tag, the new type stays in memory
            // only.
            if (homedeviceLocalData == null)
                return;
            homedeviceLocalData.setType(cellData.mDeviceType);
            List<HomeDeviceLocalData> listHomeDevices = DeviceManager.getInstance().getHomeDevices(siteId);

            // Writes the whole list of the site's local device records, which now includes the
            // changed type.
            DatabaseUtil.updateDeviceLocalData(siteId, site.getSiteName(), listHomeDevices);
        }
    }


    @Override
    public void onSingleTap(CellData cellData)
    {
        Log.d(LOG_TAG, "onSingleTap");
    }


    /**
     * Called by the main cell's CellData when UL lockout turns on; shows the same dialog used when
     * an operation is refused.
     */
    @Override
    public void ulLockoutEnabled()
    {
        // Show message box
        UlLockoutDialogFragment fragment = UlLockoutDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "");
    }


    private class WifiStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String networkAction = intent.getAction();
            Log.d(LOG_TAG, "onReceive: " + networkAction );
            if (networkAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // Only Wi-Fi network info is handled; other types leave the icon as it is.
                int typeAndSubType = ((NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getType();

                if(ConnectivityManager.TYPE_WIFI == typeAndSubType)
                {
                    String wifiSsid = NetworkUtil.getWifiName(DeviceViewActivity.this);

                    int level = NetworkUtil.getWifiLevel(DeviceViewActivity.this);
                    Log.d(LOG_TAG, "wifi ssid: " + wifiSsid  + "  wifi level: " + level);

                    // The level is used directly as an index into the header icon array, so
                    // NetworkUtil must return a value within the array bounds.
                    wifiLevelIcon.setImageResource(GtoApplication.WIFI_ICONS_HEADER[level]);
                }
            }
        }
    }


    /**
     * Draws a divider line below each item of the recycler view.
     */
    private static class DividerItemDecoration extends RecyclerView.ItemDecoration
    {
        private Drawable divider;

        public DividerItemDecoration(Resources resources)
        {
            divider = resources.getDrawable(R.drawable.recycler_view_divider);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
        {
            // Dividers span the content width between the padding and are drawn under each visible
            // child. Example: a child bottom of 300 with bottom margin 8 and a divider 2 high
            // fills 308 to 310.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
