/*
 * Shows four editable fields for a device's installer name, phone, web page and model number, and
 * writes edits back into the site configuration. newInstance passes the site and device ids as
 * fragment arguments, and onCreate reads them. onCreateView fills the fields from SiteManager's
 * home device for that id. saveChanges reads those fields, so the host must call it only after the
 * view exists; it copies the trimmed text into the matching device of the site's configuration and
 * sends the whole configuration through the SMP handler.
 */
package com.calnelio.gtoaccess.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import app.model.Device;
import app.model.SiteConfiguration;

import app.channel.ServiceRegistry;

public class EntrematicViewInstallerInfoFragment extends BaseLoggedInFragment {

    private AppCompatEditText installerNameInput;
    private AppCompatEditText installerPhoneInput;
    private AppCompatEditText installerWebpageInput;
    private AppCompatEditText modelNumberInput;

    private String siteId;
    private String deviceId;

    /**
     * The argument keys must match the ones onCreate reads.
     */
    public static EntrematicViewInstallerInfoFragment newInstance(String siteId, String deviceId) {
        EntrematicViewInstallerInfoFragment fragment = new EntrematicViewInstallerInfoFragment();
        Bundle args = new Bundle();
        args.putString("site_id", siteId);
        args.putString("device_id", deviceId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both ids stay null; the lookups then simply find nothing.
        if (args != null) {
            siteId = args.getString("site_id");
            deviceId = args.getString("device_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_entrematic_installer_info, container, false);
        installerNameInput = (AppCompatEditText) view.findViewById(R.id.installer_name);
        installerPhoneInput = (AppCompatEditText) view.findViewById(R.id.installer_phone);
        installerWebpageInput = (AppCompatEditText) view.findViewById(R.id.installer_webpage);
        modelNumberInput = (AppCompatEditText) view.findViewById(R.id.model_number);

        // If no home device matches, the fields stay empty.
        Device homeDevice = SiteManager.getInstance().getHomeDevice(deviceId);
        if (homeDevice != null) {
            installerNameInput.setText(homeDevice.getInstallerName());
            installerPhoneInput.setText(homeDevice.getInstallerPhoneNumber());
            installerWebpageInput.setText(homeDevice.getInstallerWebPage());
            modelNumberInput.setText(homeDevice.getModelNumber());
        }
        return view;
    }

    public void saveChanges() {
        // A missing site yields a null config, and then nothing is changed or sent.
        SiteConfiguration siteConfig = SiteManager.getInstance().getSite(siteId) != null
                ? SiteManager.getInstance().getSite(siteId).getSiteConfiguration() : null;

        // The device is looked up by deviceId within the configuration. If it is not found, no
        // field changes, but a present config is still sent below.
        if (siteConfig != null && siteConfig.findDeviceByName(deviceId) != null) {
            // Each value is trimmed first, so " 555 0100 " is stored as "555 0100".
            siteConfig.findDeviceByName(deviceId).setInstallerName(installerNameInput.getText().toString().trim());
            siteConfig.findDeviceByName(deviceId).setInstallerPhoneNumber(installerPhoneInput.getText().toString().trim());
            siteConfig.findDeviceByName(deviceId).setInstallerWebPage(installerWebpageInput.getText().toString().trim());
            siteConfig.findDeviceByName(deviceId).setModelNumber(modelNumberInput.getText().toString().trim());
        }

        if (siteConfig != null) {
            // Sends the whole configuration, not just the edited device.
            ServiceRegistry.getSmpHandler().updateSiteConfig(siteConfig);
        }
    }
}
