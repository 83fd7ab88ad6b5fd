/*
 * Provisions a device for one site in steps driven by callbacks. Next in the Wi-Fi fragment stores
 * the network name. provision then stores the password and security type and asks the CMP handler
 * to start. When a device is found, the stored network values go to provisionDiscoveredDevice, and
 * a successful result requests the site's configuration. The site listener finishes with RESULT_OK
 * once a configuration of this site contains the found device. Both listeners are registered only
 * between onResume and onPause, so callbacks that arrive while paused are not seen.
 */
package com.calnelio.gtoaccess.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.AccessPoint;
import com.gtoaccess.entrematic.R;

import java.util.List;

import app.channel.CloudEventAdapter;
import app.channel.ConnectionManager;
import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.model.Device;
import app.model.SiteConfiguration;
import app.wifi.select.SelectWiFiNetworkFragment;

/**
 * Adds a device to the site given as "site_id". The user picks the Wi-Fi network the device is to
 * join; the device, reached through its own access point, is handed that network. Once the device
 * is in the site's configuration the result carries its name and whether it was already in this
 * site ("reprovisioned") or came from another site ("replacement").
 */
public class AddDeviceActivity extends BaseLoggedInFragmentActivity implements SelectWiFiNetworkFragment.SelectWiFiNetworkListener {

    /**
     * The target site, read from the "site_id" extra in onCreate and compared case-insensitively
     * later.
     */
    private String siteId;
    /**
     * These three network values are set before provisioning starts and read by the discovery
     * callback.
     */
    private String ssid;
    private String password;
    private ConnectionManager.SecurityType secType;
    /**
     * The discovered device's id and the site it reported; both stay null until discovery.
     */
    private String deviceId;
    private String deviceSiteId;

    private final CloudEventAdapter provisioningListener = new CloudEventAdapter() {
        @Override
        public void deviceFoundForProvisioning(String foundDeviceId, String profileId, String foundSiteId, List accessPoints) {
            // Both values are stored before provisioning continues: siteConfig uses the id to find
            // the device and the site to classify it.
            deviceId = foundDeviceId;
            deviceSiteId = foundSiteId;
            ServiceRegistry.getCmpHandler().provisionDiscoveredDevice(ssid, password, secType);
        }

        @Override
        public void deviceNotFoundForProvisioning() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AddDeviceActivity.this, R.string.no_device_connected_status, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void deviceProvisioningResult(final boolean success, String description) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!success) {
                        // On failure the message names the network and the activity stays open.
                        Toast.makeText(AddDeviceActivity.this, getString(R.string.change_wifi_ssid_password_all_failed, ssid), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The device joins the site through the backend; its name comes with the site's configuration.
                    ServiceRegistry.getSmpHandler().requestSiteConfig(siteId);
                }
            });
        }
    };

    private final SiteListener siteListener = new SiteListener() {
        @Override
        public void siteConfig(SiteConfiguration site) {
            // The device is looked up by name using the id from discovery. Configurations of other
            // sites, or of this site before the device appears, are ignored, so the activity waits
            // for a later one.
            final Device device = site.findDeviceByName(deviceId);
            if (device == null || !site.getGuid().equalsIgnoreCase(siteId))
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Worked cases: a reported site equal to siteId, ignoring case, gives
                    // reprovisioned true and replacement false. Another non-empty site gives
                    // replacement true. A null or empty site gives both false.
                    boolean reprovisioned = siteId != null && siteId.equalsIgnoreCase(deviceSiteId);
                    Intent result = new Intent();
                    result.putExtra("new_device_name", device.getName());
                    result.putExtra("reprovisioned", reprovisioned);
                    result.putExtra("replacement", !reprovisioned && deviceSiteId != null && deviceSiteId.length() > 0);
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;
        setContentView(R.layout.activity_add_device);
        GtoApplication.GlobalActivity = this;
        // The banner opens at most once per set flag, because the flag is cleared right after
        // opening.
        if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2) {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }
        siteId = getIntent().getStringExtra("site_id");

        // On recreation the fragment manager restores the Wi-Fi fragment, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.rl_fragment_container, SelectWiFiNetworkFragment.newInstance(), "tag_select_wifi_network_fragment")
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        AppChannelManager.getInstance().removeListener(provisioningListener);
        SiteManager.getInstance().removeListener(siteListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppChannelManager.getInstance().addListener(provisioningListener);
        SiteManager.getInstance().addListener(siteListener);
    }

    /**
     * Action 1 is Back; action 2 is Next with the chosen network, whose password is asked unless
     * the network is open.
     */
    @Override
    public void onSelectWiFiNetworkFragmentInteraction(int action, String selectedSsid, AccessPoint accessPoint) {
        if (action == 1) {
            finish();
            return;
        }
        ssid = selectedSsid;
        // Without an access point the network is treated as PSK, so a password is asked and WPA2
        // is used.
        int security = accessPoint != null ? accessPoint.getSecurity() : AccessPoint.SECURITY_PSK;
        if (security == AccessPoint.SECURITY_NONE) {
            provision("", ConnectionManager.SecurityType.Open);
            return;
        }
        // WEP maps to WEP, and every other secured type, PSK included, maps to WPA2.
        final ConnectionManager.SecurityType type = security == AccessPoint.SECURITY_WEP
                ? ConnectionManager.SecurityType.WEP : ConnectionManager.SecurityType.WPA2;
        final EditText passwordEdit = new EditText(this);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(ssid)
                .setView(passwordEdit)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        provision(passwordEdit.getText().toString(), type);
                    }
                })
                .show();
    }

    private void provision(String networkPassword, ConnectionManager.SecurityType type) {
        password = networkPassword;
        secType = type;
        ServiceRegistry.getCmpHandler().initiateDeviceProvisioning();
    }
}
