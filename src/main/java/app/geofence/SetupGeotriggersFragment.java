/*
 * Fragment screen that lets a user turn geofence triggering on or off for one home device and pick
 * the geofence location. State is read from the site's home device and its GDO cell data into the
 * longitude, latitude, radius and geofenceState fields, and updateUi shows it. The switch and the
 * location picker's result both edit those fields and set dataChanged. When the host calls
 * saveChanges, it writes the edits to the device (for owners only), the local database,
 * notification preferences and either the site configuration or the location manager. While the
 * fragment is resumed, a SiteListener refreshes the screen when site configuration arrives, and it
 * does not reload state that has unsaved edits.
 */
package app.geofence;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calnelio.gtoaccess.activity.LocateDeviceActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.gtoaccess.entrematic.R;

import java.util.List;

import app.model.Device;
import app.model.SiteConfiguration;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;

/**
 * Sets up the Geofence feature of a device.  All Geofence settings are applied to the GDO
 * sub device.  This fragment requires permissions to use the location.
 *
 * The location of the Geofence is picked in LocateDeviceActivity, which returns the longitude,
 * latitude and radius.
 *
 * If the site isn't owned by the logged in user the switch is disabled and the location isn't saved
 * to the device.
 */
public class SetupGeotriggersFragment extends BaseLoggedInFragment
{
    private static final String TAG = "b";

    /**
     * Set from the fragment arguments in onCreate; every site and device lookup here is keyed on
     * siteId and deviceId.
     */
    private String siteId;
    private String deviceId;
    private TextView deviceNameView;
    private OnGeofenceInteractionListener interactionListener;
    /**
     * Captured in onCreate and used for dialogs, shared preferences and the locate intent.
     */
    private Context context;

    /**
     * Preferences file for the notification flags that saveChanges writes; each key is the
     * deviceId followed by one of the suffix constants below.
     */
    private final String notificationPrefsName = "NOTIFICATIONS_SHARED_LOCATION";
    private final String lightSubDeviceTag = "LIGHT";
    private final String gdoSubDeviceTag = "GDO";
    /**
     * Assigned only when onCreate finds both the site and its configuration; saveChanges uses it
     * only for owners.
     */
    private SiteManagementProtocol configManager;
    /**
     * True when the logged-in user id equals the site owner id, ignoring case; it stays false if
     * the site or its configuration is missing. It enables the switch and decides whether the
     * location is written to the device.
     */
    private boolean isOwner;

    /**
     * Set by a switch toggle or a newly picked location. It gates saveChanges and stops the site
     * listener from overwriting edits with reloaded state.
     */
    private boolean dataChanged = false;
    private SwitchCompat geofenceSwitch;

    /**
     * Empty strings mean no location is set, and updateUi shows the "not set" text in that case.
     */
    private String longitude;
    private String latitude;
    private int radius;

    /**
     * 1 means enabled and 0 means disabled; any value above 0 is read as enabled.
     */
    private int geofenceState;
    private ImageView infoIcon;
    private TextView locationStatusView;

    /**
     * For example, deviceId "abc" gives the key "abcGDO_ON_EXIT".
     */
    private final String exitPrefKey = "GDO_ON_EXIT";
    private final String arrivePrefKey = "GDO_ON_ARRIVE";

    private final String askWhenActivatingPrefKey = "GDO_ASK_WHEN_ACTIVATING";

    public SetupGeotriggersFragment() {
        // Required empty public constructor
    }

    private void showGeofenceHelpDialog()
    {
        // The OK button needs no code of its own because an AlertDialog button click dismisses the
        // dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(R.string.help_geofence);

        dialogBuilder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Do nothing, but close the dialog
                    }
                });
        dialogBuilder.show();
    }

    /**
     * Fills the fields from the home device, or clears them when there is none. Radius is not
     * reset in the no-device case. The on/off state comes from the GDO cell's mGeofenceStatus, and
     * a missing cell counts as off.
     */
    private void loadGeofenceState() {
        Device home_device = findHomeDevice();
        if (home_device == null) {
            longitude = "";
            latitude = "";
            geofenceState = 0;
            return;
        }

        longitude = home_device.getGeofenceLocationLon();
        latitude = home_device.getGeofenceLocationLat();
        radius = home_device.getGeofenceSize();
        Site site = SiteManager.getInstance().getSite(siteId);
        // The enum constant's name is the tag string that identifies the GDO cell data within the
        // site.
        DeviceManager.SubDeviceTag gdo_tag = DeviceManager.SubDeviceTag.GDO;

        CellData cell_data = site.getCellData(deviceId, gdo_tag.name());
        if (cell_data != null && cell_data.mGeofenceStatus){
            geofenceState = 1;
        } else{
            geofenceState = 0;
        }
    }

    public static SetupGeotriggersFragment newInstance(String siteId, String deviceId) {
        // The bundle keys "site_id" and "device_id" must match the keys onCreate reads.
        SetupGeotriggersFragment newInstance = new SetupGeotriggersFragment();

        Bundle bundle = new Bundle();
        bundle.putString("site_id", siteId);
        bundle.putString("device_id", deviceId);
        newInstance.setArguments(bundle);

        return newInstance;
    }

    private void updateDeviceName()
    {
        // Does nothing until onViewCreated has bound the view, or when the device cannot be found.
        if (deviceNameView != null) {
            Device home_device = findHomeDevice();
            if (home_device != null) {
                String device_name = home_device.getName();
                // TextUtils.isEmpty is also true for null. In either case the name falls back to
                // the first element that splitDeviceConfig returns for the primary name.
                if (TextUtils.isEmpty(device_name)) {
                    device_name = (String) ServiceRegistry.getAcpHandler().splitDeviceConfig(home_device.getPrimaryName()).get(0);
                }
                deviceNameView.setText(device_name);
            }
        }
    }
    private void showBackgroundPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(this.getString(R.string.txt_permission_background_access));
        builder.setTitle(R.string.txt_permission_background_access_title);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The request goes through the activity with request code 3, so the result is
                // delivered to the activity, not to this fragment's onActivityResult.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 3);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    private void showPermissionSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(this.getString(R.string.txt_permission_update_setting));
        builder.setTitle(R.string.txt_permission_update_setting_title);
        builder.setNegativeButton(R.string.txt_dismiss, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.txt_settings, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Opens this app's details page in system settings, identified by a "package:" URI
                // with the app's package name.
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                i.setData(uri);
                startActivity(i);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Utility method for saving the geofence status to the DB.
    private void saveHomeDeviceGeofence(CellData cellData) {
        Site site = SiteManager.getInstance().getSite(siteId);
        String siteName = (site != null) ?  site.getSiteName() : "";

        HomeDeviceLocalData data = DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
        if (data == null) {
            return;
        }

        data.setGeofenceStatus(geofenceState > 0);

        List<HomeDeviceLocalData> deviceDataList = DeviceManager.getInstance().getHomeDevices(siteId);
        DatabaseUtil.updateDeviceLocalData(siteId, siteName, deviceDataList);
    }

    /**
     * Called from onViewCreated, from the site listener and after a location is picked. Each call
     * replaces the click and check listeners.
     */
    private void updateUi()
    {
        updateDeviceName();
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeofenceHelpDialog();
            }
        });

        // Non-owners see the current state but cannot change it.
        geofenceSwitch.setEnabled(isOwner);
        // On the first call no check listener is attached yet, so this setChecked is not counted
        // as a user change.
        geofenceSwitch.setChecked(geofenceState > 0);

        geofenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    if(lm == null){
                        return;
                    }

                    // Neither GPS nor network location is on. Unchecking the switch fires this
                    // listener again with isChecked false, which sets geofenceState to 0 and marks
                    // the data changed.
                    if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // notify user
                        buttonView.setChecked(!isChecked);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setMessage(R.string.enable_location);
                        dialog.setTitle(R.string.enable_location_title);
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                        return;
                    }
                    // The warning is only informational. geofenceState becomes 1 right away,
                    // without waiting for OK.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(R.string.geofence_automatic_warning);
                    dialog.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alertDialog1 = dialog.create();
                    alertDialog1.show();
                    geofenceState = 1;
                    dataChanged = true;
                } else {
                    geofenceState = 0;
                    dataChanged = true;
                }
                Log.d(TAG, "onCheckedChanged: Current value of isChecked == " + isChecked);
                Log.d(TAG, "onCheckedChanged: mDataCheanged = " + dataChanged);
            }
        });

        locationStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocateFlow();
            }
        });

        // The location counts as set only when both coordinates are non-empty.
        if (longitude.isEmpty() || latitude.isEmpty()) {
            locationStatusView.setText(R.string.locate_not_set);
        } else {
            locationStatusView.setText(R.string.locate_set);
        }
    }

    /**
     * Returns null when the site is not loaded or no device id was supplied.
     */
    public Device findHomeDevice() {
        Site site = SiteManager.getInstance().getSite(siteId);
        if(site == null) {
            return null;
        }

        if(deviceId == null) {
            return null;
        }
        return site.getHomeDevice(deviceId);
    }

    /**
     * Callbacks can run on a non-UI thread, so the work is posted to the UI thread. Callbacks that
     * arrive after the activity has gone or is finishing are skipped.
     */
    private SiteListener siteListener = new SiteListener(){
        @Override
        public void siteConfig(SiteConfiguration site) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDeviceName();
                    // Unless there are unsaved changes, the state is reloaded before updateUi,
                    // which reads geofenceState, longitude and latitude.
                    if (!dataChanged) {
                        loadGeofenceState();
                    }
                    updateUi();
                }
            });
        }
    };

    /**
     * Each check must pass before the next: remember-me, then fine location, then background
     * location on Android 10 (Q) and later, and finally the picker opens. A permission request or
     * dialog ends this call without opening the picker, so the user has to tap again.
     */
    public void startLocateFlow() {
        if (!GtoApplication.getRememberMe()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.remember_me_popup_body);
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 goes through the activity, so this fragment's onActivityResult does
            // not handle it.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                    // User has declined the permission before, show dialogue to redirect to settings
                    showPermissionSettingsDialog();
                }else{
                    showBackgroundPermissionDialog();
                }
            }
            else
            {
                Intent intent = new Intent(context, LocateDeviceActivity.class);
                intent.putExtra("DEVICEID", deviceId);
                // Request code 1 is the case that onActivityResult handles to read the picked
                // location.
                startActivityForResult(intent, 1);
            }

        }
    }

    /**
     * If the state was changed since entering this Fragment we'll need to send the appropriate
     * updates to the server.
     * @return always true
     */
    public boolean saveChanges() {
        // If nothing changed, nothing is written, and the caller still gets true.
        if (!dataChanged) {
            return true;
        }

        Site site = SiteManager.getInstance().getSite(siteId);
        Device device = findHomeDevice();

        // A non-owner's picked location stays in this fragment's fields and is not put on the
        // device.
        if (isOwner) {
            device.setGeofenceLocationLon(longitude);
            device.setGeofenceLocationLat(latitude);
            device.setGeofenceSize(radius);
        }

        // Turns on all three notification flags for this device. commit writes synchronously,
        // unlike apply.
        SharedPreferences.Editor editor = context.getSharedPreferences(notificationPrefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(deviceId + exitPrefKey, true);
        editor.putBoolean(deviceId + arrivePrefKey, true);
        editor.putBoolean(deviceId + askWhenActivatingPrefKey, true);
        editor.commit();

        SiteConfiguration siteConfig;

        DeviceManager.SubDeviceTag gdo_tag = DeviceManager.SubDeviceTag.GDO;
        // Only the GDO cell's geofence status is saved to the local database.
        CellData cellData = site.getCellData(deviceId, gdo_tag.name());
        if (cellData != null) {
            saveHomeDeviceGeofence(cellData);
        }

        // Non-owners only ask the location manager to refresh site data. Owners also push the site
        // configuration through configManager.
        if (!isOwner)
        {
            GtoApplication.getLocManager().updateSiteData();
        }

        if (isOwner)
        {
            siteConfig = site.getSiteConfiguration();
            if (siteConfig != null) {
                configManager.updateSiteConfig(siteConfig);
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the locate picker, is handled; other codes are ignored.
        switch(requestCode) {
            case (1) :
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // A new location was picked, use it to update the UI
                        String new_longitude = data.getStringExtra("location_lon");
                        String new_latitude = data.getStringExtra("location_lat");
                        // The radius extra must be a decimal integer string. For example, "150"
                        // becomes 150, while a missing or non-numeric value makes Integer.parseInt
                        // throw NumberFormatException.
                        Integer new_radius = Integer.parseInt(data.getStringExtra("location_radius"));
                        // A result with an empty coordinate is ignored and does not mark the data
                        // as changed.
                        if (!new_longitude.isEmpty() && !new_latitude.isEmpty()) {
                            dataChanged = true;
                            longitude = new_longitude;
                            latitude = new_latitude;
                            radius = new_radius;

                            // Refreshes the location status text to "set" using the new
                            // coordinates.
                            updateUi();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, or attaching the fragment fails
        // with ClassCastException.
        if (context instanceof OnGeofenceInteractionListener) {
            interactionListener = (OnGeofenceInteractionListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        // If there are no arguments, the ids stay null and findHomeDevice returns null.
        if (arguments != null) {
            siteId = arguments.getString("site_id");
            deviceId = arguments.getString("device_id");
        }
        context = getContext();

        Site site = SiteManager.getInstance().getSite(siteId);
        // A missing device is only logged. A missing site also stops setup, which leaves isOwner
        // false and configManager unset.
        if (site == null || findHomeDevice() == null) {
            Log.e(TAG, "Site or home device is null!");
        }
        if (site == null) {
            return;
        }

        SiteConfiguration config_temp = site.getSiteConfiguration();
        if(config_temp == null){
            return;
        }
        // The comparison ignores case, so owner "User1" matches logged-in user "user1".
        this.isOwner = GtoApplication.getLoggedInUserId().equalsIgnoreCase(config_temp.getOwnerId());
        configManager = ServiceRegistry.getSmpHandler();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setup_geotriggers, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so it is not held after detach.
        interactionListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so site updates are received only while the fragment is resumed.
        SiteManager.getInstance().removeListener(siteListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        SiteManager.getInstance().addListener(siteListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be bound before updateUi runs, because it uses infoIcon, geofenceSwitch
        // and locationStatusView directly.
        deviceNameView = view.findViewById(R.id.txt_device_name);
        geofenceSwitch = view.findViewById(R.id.geofence_switch_button);
        infoIcon = view.findViewById(R.id.iv_geofence_info);
        locationStatusView = view.findViewById(R.id.tv_location_status);

        loadGeofenceState();
        updateUi();
    }

    /**
     * The host activity must implement this interface, as onAttach enforces; it declares no
     * methods.
     */
    public interface OnGeofenceInteractionListener {
        // No interaction events exist yet
    }
}
