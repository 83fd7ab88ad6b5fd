/*
 * Edits the address of the location record shared by a group of devices and sends the changed site
 * configuration through the site management handler. onCreate looks up the site and the location
 * from the first device id. When no location exists, it creates one keyed by a UUID derived from
 * the BSSID. onCreateView fills the fields from that location and wires up the country spinner and
 * the text watchers. The update button copies the field values back into the location, points the
 * other devices at it and sends the configuration. siteListener, registered from onCreate to
 * onDestroy, re-enables the inputs and notifies the host once a configuration with the same site
 * id comes back.
 */
package app.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.UiUtil;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Device;
import app.model.DeviceModel;
import app.model.SiteConfiguration;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;
import app.channel.UuidUtil;

/**
 * Update location info fragment processes:
 * - whether it requires a new location (no site location is found for the first device)
 * or it requires to update the location info for the location of those selected devices
 * - update the location info:  name, address, city, state, postal code, and country.
 * Emptying any text field disables the update button; entering text into any of them
 * enables it again.
 * - indicates the progress to the user
 * - once the site config is received back, the listener is notified
 */
public class UpdateLocationFragment extends BaseLoggedInFragment {

    private final static String TAG = "UpdateLocationFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreate, so the two must stay
     * identical.
     */
    private static final String ARG_BSSID = "wifi_bssid";
    private static final String ARG_DEVICE_IDS = "device_ids";

    private EditText locationNameField;
    private EditText addressField;
    private EditText cityField;
    private EditText stateField;
    private EditText postalCodeField;
    private Spinner countrySpinner;
    private Button updateButton;
    private ProgressBar progressBar;
    /**
     * Used only as the seed for the UUID of a newly created location; it is the empty string when
     * no arguments were given.
     */
    private String wifiBssid;
    /**
     * The first entry decides the site and the location for the whole group; entries from index 1
     * on are relinked in assignSiteToDevices.
     */
    private ArrayList deviceIds;
    private Site site;
    /**
     * The location being edited: either the one already linked to the first device, or a new one
     * built in onCreate.
     */
    private DeviceModel siteLocation;
    /**
     * Spinner positions index straight into this list, so selectedCountryPosition must stay within
     * its bounds.
     */
    private List countries = new ArrayList();
    /**
     * Compared with defaultCountryPosition to choose the hint labels; saveSiteLocation uses it to
     * pick the country string.
     */
    private int selectedCountryPosition;
    private int defaultCountryPosition;
    private UpdateLocationListener listener;
    /**
     * True while a newly created location has not yet been added to the site configuration's
     * location list; the click handler clears it after the first add, so repeated clicks add the
     * location only once.
     */
    private boolean siteCreated;

    private SiteManagementProtocol configStore;

    public UpdateLocationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param param1 Parameter called "wifi_bssid".
     * @param param2 Parameter called "device_ids".
     * @return A new instance of fragment UpdateLocationFragment.
     */
    public static UpdateLocationFragment newInstance(String param1, List param2) {
        // Bundle.putStringArrayList needs an ArrayList, so the list is copied into one; a null
        // list throws here.
        ArrayList params = new ArrayList(param2);
        UpdateLocationFragment fragment = new UpdateLocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BSSID, param1);
        args.putStringArrayList(ARG_DEVICE_IDS, params);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Example: if the default country sits at position 5, selecting 5 shows the state and zip
     * labels, while selecting 12 shows the province and postal code labels.
     */
    private void updateStateHints() {
        if (selectedCountryPosition == defaultCountryPosition) {
            stateField.setHint(R.string.state);
            postalCodeField.setHint(R.string.zip_code);
        } else {
            stateField.setHint(R.string.province);
            postalCodeField.setHint(R.string.postal_code);
        }
    }

    /**
     * Locks every input and the button while the configuration is in flight, so the fields can't
     * change between saveSiteLocation and the reply.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        locationNameField.setEnabled(false);
        countrySpinner.setEnabled(false);
        addressField.setEnabled(false);
        cityField.setEnabled(false);
        stateField.setEnabled(false);
        postalCodeField.setEnabled(false);
        updateButton.setEnabled(false);
    }

    /**
     * Does nothing once the fragment has no live activity. progressBar is the last view assigned
     * in onCreateView, so a non-null value means every field used below is already set.
     */
    private void hideProgressAndEnable() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            locationNameField.setEnabled(true);
            countrySpinner.setEnabled(true);
            addressField.setEnabled(true);
            cityField.setEnabled(true);
            stateField.setEnabled(true);
            postalCodeField.setEnabled(true);
            updateButton.setEnabled(true);
        }
    }

    private void assignSiteToDevices(String locationId) {
        // Index 0 is skipped because the first device is the one the location was looked up from,
        // or it was linked in onCreate when the location was created. With one id or fewer nothing
        // changes.
        if (deviceIds != null && deviceIds.size() > 1) {
            for (int i = 1; i < deviceIds.size(); i++) {
                Device device = SiteManager.getInstance().getHomeDevice((String)deviceIds.get(i));
                // Unknown devices are skipped; the id comparison ignores case, so only a missing
                // or different location id gets overwritten.
                if (device != null && (device.getSiteLocationId() == null || !device.getSiteLocationId().equalsIgnoreCase(locationId))) {
                    device.setSiteLocationId(locationId);
                }
            }
        }
    }

    private void saveSiteLocation() {
        // Field text is stored untrimmed and written into the same siteLocation object in place.
        siteLocation.setName(locationNameField.getText().toString());
        siteLocation.setAddress(addressField.getText().toString());
        siteLocation.setCity(cityField.getText().toString());
        siteLocation.setState(stateField.getText().toString());
        siteLocation.setPostalCode(postalCodeField.getText().toString());
        siteLocation.setCountry((String) countries.get(selectedCountryPosition));

        assignSiteToDevices(siteLocation.getId());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // onAttach runs before onCreate, so the listener is already set when onCreate sends
            // the title code.
            listener = (UpdateLocationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            wifiBssid = getArguments().getString(ARG_BSSID);
            deviceIds = getArguments().getStringArrayList(ARG_DEVICE_IDS);
        } else {
            wifiBssid = "";
            deviceIds = new ArrayList();
        }

        // The first device id alone picks the site and the location.
        String firstDevice = (String) deviceIds.get(0);
         site =  SiteManager.getInstance().getSiteFromDeviceId(firstDevice);
        siteLocation = SiteManager.getInstance().getSiteLocation(firstDevice);

        if (siteLocation == null) {
            // need to provide a new site location
            String guid = UuidUtil.uuidFromString(wifiBssid);

            Log.d(TAG, "onCreate: create site location with guid: " + guid);
            // The first device is linked to this new location right away, but the location joins
            // the site configuration only when the update button is clicked.
            siteLocation = new DeviceModel (guid);

            SiteManager.getInstance().getHomeDevice(firstDevice).setSiteLocationId(siteLocation.getId());
            siteCreated = true;
        }

        Log.d(TAG, "bssid: " + wifiBssid + "  number of devices: " + deviceIds.size()
            + " site name: " + (site == null? "null" : site.getSiteName())
            + " site location: " + (siteLocation == null? "null": siteLocation.toString()));

        // selectedCountryPosition starts at the default and is replaced in onCreateView by the
        // position of the location's stored country.
        countries = UiUtil.getCountries(getContext());
        defaultCountryPosition = UiUtil.getDefaultCountryPosition(getContext(), countries);
        selectedCountryPosition = defaultCountryPosition;

        configStore = ServiceRegistry.getSmpHandler();
        // Registered until onDestroy, so a configuration arriving while paused still unlocks the inputs.
        SiteManager.getInstance().addListener(siteListener);

        if (listener != null) {
            // Sends title code 2 to the host; onDestroy resets it with 0.
            listener.onUpdateLocationInfoTitleInteraction(2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_update_location, container, false);

        locationNameField = view.findViewById(R.id.txt_location_name);
        locationNameField.addTextChangedListener(new AddressTextWatcher(locationNameField));
        countrySpinner = view.findViewById(R.id.sp_country);
        addressField = view.findViewById(R.id.txt_address);
        addressField.addTextChangedListener(new AddressTextWatcher(addressField));
        cityField = view.findViewById(R.id.txt_city);
        cityField.addTextChangedListener(new AddressTextWatcher(cityField));
        stateField = view.findViewById(R.id.txt_state);
        stateField.addTextChangedListener(new AddressTextWatcher(stateField));
        postalCodeField = view.findViewById(R.id.txt_postal_code);
        postalCodeField.addTextChangedListener(new AddressTextWatcher(postalCodeField));
        updateButton = view.findViewById(R.id.btn_update);
        // These setText calls fire the watchers, which enable the button for any non-blank value;
        // that is why the button is disabled again further down after the prefill.
        if (siteLocation != null) {
            locationNameField.setText(siteLocation.getName());
            addressField.setText(siteLocation.getAddress());
            cityField.setText(siteLocation.getCity());
            stateField.setText(siteLocation.getState());
            postalCodeField.setText(siteLocation.getPostalCode());
            // Falls back to defaultCountryPosition when the stored country isn't found in the
            // list.
            selectedCountryPosition = UiUtil.getCountryPosition(getContext(), siteLocation.getCountry(),
                    countries, defaultCountryPosition);
        } else {
            selectedCountryPosition = defaultCountryPosition;
        }

        // The adapter wraps the same countries list, so a spinner position equals the index that
        // saveSiteLocation reads.
        ArrayAdapter dataAdaptor = new ArrayAdapter<>(getContext(), R.layout.spinner_item_sub_menu, countries);
        countrySpinner.setAdapter(dataAdaptor);
        countrySpinner.setSelection(selectedCountryPosition);

        updateStateHints();
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected position = " + position);
                int previousSelected = selectedCountryPosition;
                // If the spinner reports the initial selection, it equals selectedCountryPosition
                // and is ignored.
                if (position != selectedCountryPosition) {
                    selectedCountryPosition = position;
                    // Hints and the button change only when the selection moves to or away from
                    // the default. With the default at 5, going from 5 to 12 updates them, while
                    // going from 12 to 20 only stores the position.
                    if (previousSelected == defaultCountryPosition
                            || position == defaultCountryPosition) {
                        updateStateHints();
                        updateButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Starts disabled even after the prefill, so an unchanged form can't be sent.
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // device_name/model_name is not editable in this fragment
                // timezone is not editable in this fragment
                // name
                // address
                // city
                // state
                // postal_code
                // country_code
                saveSiteLocation();

                // Without a site or a configuration nothing is sent and the inputs unlock at once,
                // although the edits already sit in siteLocation.
                if (site != null && site.getSiteConfiguration() != null) {
                    if (siteCreated)
                    {
                        site.getSiteConfiguration().getLocations().add(siteLocation);
                        siteCreated = false;
                    }

                    // The reply arrives through siteListener, which unlocks the inputs; until then
                    // the progress state stays.
                    configStore.updateSiteConfig(site.getSiteConfiguration());
                } else {
                    hideProgressAndEnable();
                }

            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);

        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters before the host resets its title, so no later configuration touches this
        // fragment.
        SiteManager.getInstance().removeListener(siteListener);
        if (listener != null) {
            listener.onUpdateLocationInfoTitleInteraction(0);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip notifying the host.
        listener = null;
    }

    /**
     * Receives every site configuration from SiteManager and ignores those whose guid doesn't
     * match this site's id, ignoring case. UI work is posted through runOnUiThread, so the
     * callback may arrive on any thread.
     */
    private SiteListener siteListener = new SiteListener() {

        @Override
        public void siteConfig(SiteConfiguration siteConfig) {
            if (!siteConfig.getGuid().equalsIgnoreCase(site.getSiteId())) {
                return;
            }

            Log.d(TAG, "Received site config: " + siteConfig);
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressAndEnable();
                        if (listener != null) {
                            listener.onUpdateLocationInfoInteraction();
                        }
                    }
                });
            } else {
                Log.d(TAG, "The activity is not there any more");
            }

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * This interface must be implemented by activities.
     *
     */
    public interface UpdateLocationListener {
        /**
         * Called on the UI thread once a matching site configuration has come back.
         */
        void onUpdateLocationInfoInteraction();

        /**
         * Receives title code 2 from onCreate and 0 from onDestroy.
         */
        void onUpdateLocationInfoTitleInteraction(int title);
    }

    private class AddressTextWatcher implements TextWatcher {

        private View view;

        private AddressTextWatcher(View view) {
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
            // Trimming makes a field holding only spaces count as empty. Each watcher looks only
            // at its own field, so the field edited last decides the button state.
            String text = s.toString().trim();
            boolean valueValid = !TextUtils.isEmpty(text);
            if (valueValid) {
                updateButton.setEnabled(true);
            } else {
                updateButton.setEnabled(false);
            }
        }
    }
}
