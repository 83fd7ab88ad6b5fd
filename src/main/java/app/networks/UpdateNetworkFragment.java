/*
 * Sends a new Wi-Fi SSID and password to each selected device and collects the results. The update
 * button clears the result lists, shows progress (which posts a 60-second timeout on the progress
 * bar) and calls provisionDevice for each id. provisionListener, registered between onResume and
 * onPause, records each reply on the UI thread. When replies cover every device, or the timeout
 * fires, finishUpdate picks the location for the new SSID, links the succeeded devices to it and
 * writes the configuration back. It then reports the succeeded and failed device names to the host
 * activity.
 */
package app.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.model.Device;
import app.model.DeviceModel;
import app.model.SiteConfiguration;

import app.channel.CloudEventAdapter;
import app.channel.ConnectionManager;
import app.channel.ServiceRegistry;
import app.channel.SiteManagementProtocol;

/**
  * The update network fragment processes
  * - update network information:  SSID and password
  *  - if the ssid and/or password is not provided, the update network
  *  button will be disabled.   The button is only enabled when both ssid
  *  and password are with values.
  *  - the update times out at 60 seconds.  The update is considered finished
  *  at timeout whether the confirmation is received or not.
*/
public class UpdateNetworkFragment extends BaseLoggedInFragment {

    private static final String TAG = "UpdateNetworkFragment";

    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String ARG_SSID = "wifi_ssid";
    private static final String ARG_DEVICE_IDS = "device_ids";

    private TextView descriptionLabel;
    private EditText ssidField;
    private EditText passwordField;
    private Button updateButton;
    /**
     * The SSID at creation time; finishUpdate compares it with the entered SSID to report
     * sameNetwork.
     */
    private String ssid;
    private ArrayList deviceIds;
    private UpdateNetworkListener listener;
    /**
     * Filled in onCreate; the site location id of its first entry selects siteLocation.
     */
    private ArrayList homeDevices;
    /**
     * The current location of the first device; its address fields seed the location built in
     * finishUpdate.
     */
    private DeviceModel siteLocation;
    /**
     * Configuration of the first device's site; null when no site was found, in which case
     * finishUpdate writes nothing back.
     */
    private SiteConfiguration siteConfig;
    private SiteManagementProtocol configStore;

    private ProgressBar progressBar;
    private boolean passwordVisible;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param ssid the ssid of the current wifi network
     * @param devices ids of the devices to update
     * @return A new instance of fragment UpdateNetworkFragment.
     */
    public static UpdateNetworkFragment newInstance(String ssid, List devices) {
        // Copied into an ArrayList because Bundle.putStringArrayList requires one.
        ArrayList devarray = new ArrayList(devices);
        UpdateNetworkFragment fragment = new UpdateNetworkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SSID, ssid);
        args.putStringArrayList(ARG_DEVICE_IDS, devarray);
        fragment.setArguments(args);
        return fragment;
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A hidden bar means the update already finished through provisionListener, which
            // hides it, so a late timeout does nothing.
            if (progressBar == null || progressBar.getVisibility() != View.VISIBLE){
                return;
            }

            hideProgress();
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.d(TAG, "Timeout: the fragment is not there anymore.");
                return;
            }

           // Whatever has not replied by now is reported as failed in finishUpdate.
           Log.d(TAG, "Timeout: finishing with whatever success/fails that we have received.");
            finishUpdate();
        }
    };

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);

        // Removing any pending timeout before posting means repeated calls leave exactly one
        // timeout scheduled, 60000 ms (60 seconds) out.
        progressBar.removeCallbacks(timeoutRunnable);
        progressBar.postDelayed(timeoutRunnable, 60000);

        descriptionLabel.setEnabled(false);
        ssidField.setEnabled(false);
        passwordField.setEnabled(false);
        updateButton.setEnabled(false);
    }


    public void hideProgress() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);

            // Cancelling the timeout here keeps a completed update from finishing a second time
            // when the timer fires.
            progressBar.removeCallbacks(timeoutRunnable);

            descriptionLabel.setEnabled(true);
            ssidField.setEnabled(true);
            passwordField.setEnabled(true);
            updateButton.setEnabled(true);
        }
    }


    /**
     * Every reply counts as a success whatever its result string. The update completes when failed
     * plus succeeded equals the device count; for example, with 3 devices the third reply gives 0
     * + 3 == 3. A repeated reply from the same device is added again and counts toward that total.
     */
    private CloudEventAdapter provisionListener = new CloudEventAdapter() {

        @Override
        public void deviceProvisionResult(final String deviceId, String result) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        succeededDeviceIds.add(deviceId);
                        Log.d(TAG, "deviceProvisionResult:  " + failedDeviceIds.size() + " failed.  " + succeededDeviceIds.size() + " suceeded.  " + deviceIds.size() + " total to process.");

                        if ((failedDeviceIds.size() + succeededDeviceIds.size()) == deviceIds.size()) {
                            // all succeeded or failed
                            hideProgress();
                            finishUpdate();
                        }
                    }
                });
            } else {
                Log.d(TAG, "The activity is not there any more");
            }
        }
    };

    /**
     * Reads the fields again, which stay disabled while progress is shown, so these are the values
     * that were sent.
     */
    private void finishUpdate() {
        String newSsid = ssidField.getText().toString().trim();
        String newPass = passwordField.getText().toString();

        List succeeded = new ArrayList();
        List failed = new ArrayList();

        DeviceModel newSiteLocation = null;

        // A fresh location with a random UUID copies the old location's address fields. Its copied
        // SSID is replaced below if this object becomes the new location.
        newSiteLocation = new DeviceModel(UUID.randomUUID().toString());
        if (siteLocation != null) {
            newSiteLocation.setState(siteLocation.getState());
            newSiteLocation.setCity(siteLocation.getCity());
            newSiteLocation.setName(siteLocation.getName());
            newSiteLocation.setPostalCode(siteLocation.getPostalCode());
            newSiteLocation.setCountry(siteLocation.getCountry());
            newSiteLocation.setAddress(siteLocation.getAddress());
            newSiteLocation.setSsid(siteLocation.getSsid());
        }

        // check to see if a location with the new ssid exists in site config
        boolean foundMatch = false;
        if (siteConfig != null) {
            for (DeviceModel dm : siteConfig.getLocations()) {
                // The match on SSID is exact and case-sensitive; the first matching location in
                // the configuration is reused instead of the fresh one.
                if (newSsid.equals(dm.getSsid())) {
                    newSiteLocation = dm;
                    foundMatch = true;
                    break;
                }
            }
        }

        if (!foundMatch) {
            // add new site location
            if (siteConfig != null) {
                // Only an unmatched SSID adds a location, so repeated updates to the same SSID
                // reuse one entry.
                siteConfig.getLocations().add(newSiteLocation);
            }
            newSiteLocation.setSsid(newSsid);
        }

        for (String deviceId : (List<String>) succeededDeviceIds) {
            String name = SiteManager.getInstance().getDeviceName(deviceId);
            Device device = SiteManager.getInstance().getHomeDevice(deviceId);
            if (device != null) {
                // Only devices that succeeded are moved to the chosen location; failed devices
                // keep their old link.
                device.setSiteLocationId(newSiteLocation.getId());
            }
            succeeded.add(name);
        }

        for (String deviceId : (List<String>) failedDeviceIds) {
            String name = SiteManager.getInstance().getDeviceName(deviceId);
            failed.add(name);
        }

        // anything not returned failed list (with exception) must be failed because of time out.
        for (String deviceId : (ArrayList<String>) deviceIds) {
            // Devices with no recorded result are reported as failed; this is how a timeout shows
            // up to the host.
            if (failedDeviceIds.contains(deviceId) || succeededDeviceIds.contains(deviceId)) {
                continue;
            }
            String name = SiteManager.getInstance().getDeviceName(deviceId);
            failed.add(name);
        }

        // write the site config back
        if (siteConfig != null) {
            // Written back after the location list and the device links have been changed above.
            configStore.updateSiteConfig(siteConfig);
        }

        if (listener != null) {
            // sameNetwork compares the SSID from creation with the trimmed entry.
            boolean sameNetwork = ssid.equals(newSsid);
            listener.onUpdateNetworkFragmentInteraction(sameNetwork, newSsid, newPass, succeeded, failed);
        }
    }


    /**
     * Cleared on each update click, filled by provisionListener and read by finishUpdate to split
     * the results.
     */
    private List succeededDeviceIds = new ArrayList();
    private List failedDeviceIds = new ArrayList();

    public UpdateNetworkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails with ClassCastException when the host doesn't implement UpdateNetworkListener.
            listener = (UpdateNetworkListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ssid = getArguments().getString(ARG_SSID);
            deviceIds = getArguments().getStringArrayList(ARG_DEVICE_IDS);
            homeDevices = new ArrayList();

            SiteManager manager = SiteManager.getInstance();
            Site site = null;
            if (manager != null) {
                // The site and its configuration come from the first device id alone.
                site = manager.getSiteFromDeviceId((String)deviceIds.get(0));
            }

            if ((deviceIds.size() > 0) && site != null) {
                siteConfig = site.getSiteConfiguration();
            }

            if (manager != null) {
                for (String devId : (ArrayList<String>) deviceIds) {
                    Device dev = manager.getHomeDevice((String) deviceIds.get(0));
                    homeDevices.add(dev);
                }
            }

            configStore = ServiceRegistry.getSmpHandler();

            if (homeDevices.size() > 0 && siteConfig != null) {
                for (DeviceModel dm : siteConfig.getLocations()) {
                    // Location ids are compared ignoring case; if none matches, siteLocation stays
                    // null and finishUpdate builds a location without address fields.
                    if (dm.getId().equalsIgnoreCase(((Device) homeDevices.get(0)).getSiteLocationId())) {
                        siteLocation = dm;
                        break;
                    }
                }
            }
        } else {
            ssid = "";
            deviceIds = new ArrayList();
        }

        if (listener != null) {
            // Title code 1 is sent on create; onDestroy resets it with 0.
            listener.onUpdateNetworkTitleInteraction(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_network, container, false);

        descriptionLabel = view.findViewById(R.id.lbl_description);
        descriptionLabel.setText(R.string.message_update_network);
        ssidField = view.findViewById(R.id.txt_ssid);
        // The prefilled SSID fires its watcher, but the password is still empty, so the button
        // stays disabled until a password is typed.
        ssidField.setText(ssid);
        ssidField.addTextChangedListener(new SsidPasswordWatcher(ssidField));

        passwordField = view.findViewById(R.id.txt_password);
        passwordField.addTextChangedListener(new SsidPasswordWatcher(passwordField));
        final TextView showLabel = view.findViewById(R.id.lbl_show);
        showLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showLabel.setText(getString(R.string.hide_password));
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showLabel.setText(getString(R.string.show_password));
                }
                // Changing the input type resets the cursor, so it is moved back to the end of the
                // text.
                passwordField.setSelection(passwordField.getText().length());
            }
        });
        updateButton = view.findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SSID is trimmed but the password is sent exactly as typed.
                String newSsid = ssidField.getText().toString().trim();
                String newPass = passwordField.getText().toString();
                showProgress();

                // Clearing before sending keeps results from an earlier attempt out of this
                // round's count.
                failedDeviceIds.clear();
                succeededDeviceIds.clear();

                for (String deviceId : (ArrayList<String>) deviceIds) {
                    Log.d(TAG, "Sending the updated SSID and password to " + deviceId);
                    // Results arrive asynchronously through provisionListener, not as return
                    // values.
                    ServiceRegistry.getCmpHandler().provisionDevice(deviceId, newSsid, newPass, ConnectionManager.SecurityType.WPA2);
                }
            }
        });

        progressBar = view.findViewById(R.id.pb_progress);
        return view;
    }

    @Override
    public void onDestroy() {
        if (listener != null) {
            listener.onUpdateNetworkTitleInteraction(0);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (progressBar != null) {
            // Replies that arrive while paused are not recorded. onResume posts a full 60 seconds
            // again if progress is still showing, so the timer restarts rather than resumes.
            progressBar.removeCallbacks(timeoutRunnable);
        }
        AppChannelManager.getInstance().removeListener(provisionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        AppChannelManager.getInstance().addListener(provisionListener);
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.postDelayed(timeoutRunnable, 60000);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     */
    public interface UpdateNetworkListener {

        /**
         * succeeded and failed hold device names, not ids.
         */
        void onUpdateNetworkFragmentInteraction(boolean sameNetwork, String newSsid, String newPass, List succeeded, List failed);

        /**
         * Receives 1 when the fragment is created and 0 when it is destroyed.
         */
        void onUpdateNetworkTitleInteraction(int title);
    }

    /**
     * The button is enabled only when both fields hold text. The SSID is always checked trimmed;
     * the password is trimmed only when it is the edited field, so whitespace alone there
     * otherwise counts as a value.
     */
    private class SsidPasswordWatcher implements TextWatcher {

        private View view;

        private SsidPasswordWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString().trim();

            // Each watcher checks its own field together with the other field, so the button
            // follows whichever field changed last.
            switch (view.getId()) {
                case R.id.txt_password:
                    if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(ssidField.getText().toString().trim())) {
                        updateButton.setEnabled(true);
                    } else {
                        updateButton.setEnabled(false);
                    }
                    break;

                case R.id.txt_ssid:
                    if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(passwordField.getText().toString())) {
                        updateButton.setEnabled(true);
                    } else {
                        updateButton.setEnabled(false);
                    }
                    break;
            }
        }
    }
}
