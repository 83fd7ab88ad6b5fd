/*
 * Lists nearby Wi-Fi networks, lets the user pick one, and reports Back or Next with the chosen
 * SSID to the host activity through SelectWiFiNetworkListener. Scan-result and signal-change
 * broadcasts call refreshNetworks. That merges raw scans by BSSID in collectScanResults, then
 * filters and groups them into sorted AccessPoint objects in updateAccessPoints. It then rebuilds
 * the adapter rows and re-applies the selected SSID. The receiver is registered in onResume and
 * unregistered in onPause, where the WiFiScanner is also paused and dropped. onResume clears the
 * scan cache and cycle counter. The chosen SSID survives recreation through the saved-state bundle
 * and a static field written when Next is pressed.
 */
package app.wifi.select;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.model.AccessPoint;
import com.calnelio.gtoaccess.util.DeviceAPUtil;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.calnelio.gtoaccess.util.WiFiScanner;
import com.gtoaccess.entrematic.R;

import androidx.core.content.ContextCompat;
import config.AppConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectWiFiNetworkFragment extends BaseLoggedInFragment {
    /**
     * Obtained in onCreate from the application context and shared with the adapter and the
     * WiFiScanner.
     */
    protected WifiManager wifiManager;
    private LinearLayout nextButton;
    private ListView networkList;
    /**
     * Passed to the listener with Next; only the SSID is saved, so updateSelection looks this
     * object up again in each rebuilt list.
     */
    private AccessPoint selectedAccessPoint;
    private SelectWiFiNetworkListener listener;
    private IntentFilter intentFilter;
    /**
     * Kept across refreshes until updateSelection no longer finds it in the list; saved to the
     * bundle when non-empty.
     */
    private String selectedSsid;

    private WifiListAdapter adapter;
    private WiFiScanner scanner;
    /**
     * Static, so it outlives this fragment instance and is shared by every instance in the
     * process; written only when Next is pressed.
     */
    private static String savedSsid = "";

    /**
     * Current sorted list, replaced as a whole under its own lock in updateAccessPoints; other
     * readers take copies through getAccessPoints.
     */
    private final ArrayList  <AccessPoint> accessPoints = new ArrayList<>();
    /**
     * BSSID to the scanCycle value in which that BSSID was last seen; drives the purge in
     * collectScanResults.
     */
    private HashMap seenScanCycles = new HashMap<>();
    /**
     * Latest ScanResult per BSSID, merged across scans so a network missed by one scan stays
     * listed for a few more cycles.
     */
    private HashMap <String, ScanResult>  scanResultsByBssid = new HashMap<>();
    /**
     * Number of collectScanResults calls since the last onResume, which resets it to 0.
     */
    private Integer scanCycle = 0;


    /**
     * Action 1 is Back with null SSID and access point; action 2 is Next with the selected SSID
     * and AccessPoint.
     */
    public interface SelectWiFiNetworkListener {
        public void onSelectWiFiNetworkFragmentInteraction(int action, String ssid, AccessPoint accessPoint);
    }

    /**
     * Creates a new instance of this fragment.
     * 
     * @return A new instance of fragment SelectWiFiNetworkFragment.
     */

    public static SelectWiFiNetworkFragment newInstance() {
        SelectWiFiNetworkFragment retval = new SelectWiFiNetworkFragment();
        return retval;
    }

    public SelectWiFiNetworkFragment() {

    }

    /**
     * Of the actions in intentFilter, only new scan results and RSSI changes refresh the list; the
     * others are only logged.
     */
    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("SelectWiFiNetworkFragmt", "BroadcastReceiver:  onReceive "+ intent.getAction());
            String action = intent.getAction();
            if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                refreshNetworks();
            }
            else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                refreshNetworks();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; if it does not, attaching fails with
            // a ClassCastException that names the context.
            listener = (SelectWiFiNetworkListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + "OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SelectWiFiNetworkFragmt", "onCreate");

        wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // scanner is assigned only in onResume and onRequestPermissionsResult, so on a new
        // instance this call is skipped.
        if(scanner!= null)
            scanner.setWiFiManager(getContext(), wifiManager);
        
        // Registered with wifiReceiver in onResume and unregistered in onPause.
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        if(savedInstanceState != null) {
            selectedSsid = savedInstanceState.getString("ssid");
            // On restore the caches start empty, so the list is rebuilt only from scans made by
            // this instance.
            accessPoints.clear();
            seenScanCycles.clear();;
            scanResultsByBssid.clear();
            // When the bundle holds no SSID, the selection falls back to the SSID last confirmed
            // with Next, or the static field's initial value.
            if (selectedSsid == null)
                selectedSsid = savedSsid;
        }

        // The AccessPoint itself is never saved; updateSelection resolves it again from
        // selectedSsid once the list exists.
        selectedAccessPoint = null;

        Log.d("SelectWiFiNetworkFragmt", "OnCreate:  mCurrentSsid is "+ selectedSsid);
    }

    //
    // Update the Collected Scan Results to perform some purging
    //
    private Collection  collectScanResults( ) {
        // Incremented before reading, so the first call after onResume is cycle 1.
        scanCycle++;

        List <ScanResult> scanResults;
        try {
            scanResults = wifiManager.getScanResults();
        }
        catch(java.lang.SecurityException e) {
            // When the platform refuses access to scan results, every merged result is dropped and
            // an empty view is returned.
            scanResultsByBssid.clear();
            return scanResultsByBssid.values();
        }
        // A null result leaves the merged results unchanged.
        if(scanResults == null)
            return scanResultsByBssid.values();

        //
        // collect scan results
        //
        for(ScanResult scanResult: scanResults) {
            scanResultsByBssid.put(scanResult.BSSID, scanResult);
            seenScanCycles.put(scanResult.BSSID, scanCycle);
        }

        //
        // process purge of old results at 3 cycles
        //
        if(scanCycle> 3) {
            final Integer lastValidCycle = (scanCycle - 3);
            // Removal goes through the iterator so entries can be deleted during the walk without
            // a ConcurrentModificationException.
            Iterator <Map.Entry > it = seenScanCycles.entrySet().iterator();
            // Process with removal of certain elements
            while (it.hasNext()) {
                final Map.Entry pair = it.next();
                final Integer value = (Integer) pair.getValue();
                if (value<lastValidCycle) {
                    final ScanResult toPurge = scanResultsByBssid.get(pair.getKey());
                    scanResultsByBssid.remove(pair.getKey());
                    it.remove();
                }
            }
        }
        // values() is a live view of the map; updateAccessPoints iterates it at once, before the
        // next cycle changes it.
        return scanResultsByBssid.values();
    }


    // Reuses a matching cached AccessPoint (removing it from the cache), or creates a new one when none matches.
    private AccessPoint findOrCreateAccessPoint(ScanResult scanResult, List cache){
        int i;
        for (i = 0; i < cache.size(); i++) {
            final AccessPoint ap = (AccessPoint) cache.get(i);
            if (ap.matches(scanResult)) {
                // cache is the caller's copy from getAccessPoints, so removing the match only
                // stops a later scan result from claiming the same object.
                cache.remove(i);
                ap.update(scanResult);
                return ap;
            }
        }
        return new AccessPoint(scanResult);
    }

    private void handleItemClick(final int position){
        // Rows are handled by type; message rows are also not clickable, because isEnabled returns
        // false for them.
        final int itemType = adapter.getItemViewType(position);

        switch(itemType)  {
            // No Action Here
            default:
            case WifiListAdapter.ITEM_TYPE_MESSAGE:
                break;

            //
            // WiFi Disabled: Turn On WiFi
            //
            case WifiListAdapter.ITEM_TYPE_DEVICE_WIFI: {
                // This row exists only when Wi-Fi was off at the last rebuildItems; tapping it
                // asks WifiManager to enable Wi-Fi.
                Toast.makeText(getActivity(), R.string.turning_wifi_on, Toast.LENGTH_LONG).show();
                wifiManager.setWifiEnabled(true);
            }
            break;

            //
            // Specific SSID Selection:  Display best known connectivity info
            //
            case WifiListAdapter.ITEM_TYPE_SSID: {
                // getItemData returns the AccessPoint stored at the same row index, or null for
                // non-SSID rows.
                final Object item = adapter.getItemData(position);
                 if(item != null && item instanceof AccessPoint) {
                    final AccessPoint accessPoint = (AccessPoint)item;
                    selectedSsid = accessPoint.getSSIDStr();
                    selectedAccessPoint= accessPoint;
                    nextButton.setVisibility(View.VISIBLE);
                  }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_select_wifi_network, container, false);

        nextButton = (LinearLayout)view.findViewById(R.id.btn_next);
        // Next stays hidden until a row is tapped or updateSelection finds the remembered SSID.
        nextButton.setVisibility(View.INVISIBLE);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Copied to the static field before notifying, so a later instance restored
                    // without an SSID in its bundle preselects it.
                    savedSsid = selectedSsid;
                    listener.onSelectWiFiNetworkFragmentInteraction(2, selectedSsid, selectedAccessPoint);
                }
            }
        });

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelectWiFiNetworkFragmentInteraction(1, null, null);
                }
            }
        });

        TextView setupLink = view.findViewById(R.id.select_wifi_network_web_link);
        setupLink.setPaintFlags(setupLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL comes from AppConfig and is opened by whichever app handles ACTION_VIEW.
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance().webLinkUrl)));
            }
        });

        //
        // Create and populate the wifi list
        //
        updateAccessPoints();
        // The list is loaded before the adapter because its constructor builds rows from it.
        // networkList and adapter must be assigned before updateSelection, which calls
        // setItemChecked and may call resetSelection, which uses both.
        final List ssidList = getAccessPoints();
        adapter = new WifiListAdapter(getActivity(), wifiManager, ssidList);

        networkList = (ListView) view.findViewById(R.id.lv_networks);
        networkList.setAdapter(adapter);
        networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                Log.d("SelectWiFiNetworkFragmt", "onItemClick: position = " + i);
                handleItemClick(i);
            }
        });

        updateSelection(ssidList);
        // Permissions are requested after the view is built; a full grant in
        // onRequestPermissionsResult refreshes the list and forces a scan.
        requestWifiPermissions();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, Next and Back clicks after detach do nothing.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("SelectWiFiNetworkFragmt", "onPause");
        // Pairs with registerReceiver in onResume; the scanner is paused and discarded, and
        // onResume creates a new one.
        getActivity().unregisterReceiver(wifiReceiver);
        if(scanner!= null) {
            scanner.pause();
            scanner = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both requests in requestWifiPermissions use code 4, so this can run twice. Any denied
        // permission ends here without scanning. An empty grantResults array passes the loop and
        // continues.
        if (requestCode == 4) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                    return;
            }
            // The refresh first shows what is already cached; forceScan then asks the scanner for
            // new results.
            refreshNetworks();
            if(scanner == null) scanner = new WiFiScanner(getContext(), wifiManager);
            scanner.forceScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("SelectWiFiNetworkFragmt", "onResume");
        nextButton.setVisibility(View.INVISIBLE);
        // Only the visible selection is cleared; selectedSsid stays, so the next refresh checks
        // that row again if it is still listed.
        resetSelection();
        // Clearing the caches and the counter restarts the purge window, so no result from before
        // the pause survives.
        scanResultsByBssid.clear();
        seenScanCycles.clear();
        scanCycle = 0;
        getActivity().registerReceiver(wifiReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        if(scanner == null) scanner = new WiFiScanner(getContext(), wifiManager);
        scanner.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("SelectWiFiNetworkFragmt", "onSaveInstanceState");
        // A null or empty SSID is not saved; onCreate then falls back to savedSsid.
        if(!(selectedSsid == null || selectedSsid.isEmpty())) {
            outState.putString("ssid", selectedSsid);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // Reports an analytics event each time the view is created.
        FirebaseHelper.logEvent(getActivity(), "pairing_view_wifi_list");
    }

    private void requestWifiPermissions() {
        // Two separate requests, both with code 4; a group is requested only when one of its
        // permissions is missing.
        if ((getActivity().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
                || (getActivity().checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
                || (getActivity().checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
        ) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE},
                    4);
        }

        if(getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED

                || getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    },
                    4);
        }
    }

    private void updateSelection(List <AccessPoint>access_points) {
        // With no SSID selected, nothing is checked or cleared.
        if(selectedSsid != null) {
            boolean found = false;
            int i = 0;
            // Find the position in the list of access points
            for(AccessPoint access_point : access_points) {
                final String deviceSSID = access_point.getSSIDStr();
                if (deviceSSID != null && deviceSSID.equals(selectedSsid)) {
                    selectedAccessPoint = access_point;
                    found = true;
                    break;
                }
                i++;
            }
            if(found) {
                Log.d("SelectWiFiNetworkFragmt", "updateSelection:  SSID " + selectedSsid + " was found at position " +i);
                networkList.setItemChecked(i, true);
                nextButton.setVisibility(View.VISIBLE);
            }
            else {
                Log.d("SelectWiFiNetworkFragmt", "updateSelection:  SSID " + selectedSsid + " was not found.  Clearing selection");
                // The network has left the list, so the selection is dropped; the static savedSsid
                // is left as it was.
                resetSelection();
                selectedSsid = null;
                selectedAccessPoint = null;
            }
        }
    }

    private void refreshNetworks() {
        // The rows are rebuilt and notified before updateSelection, so the checked position refers
        // to the new rows.
        updateAccessPoints();
        final List <AccessPoint>access_points = getAccessPoints();
        adapter.rebuildItems(access_points);
        adapter.notifyDataSetChanged();
        updateSelection(access_points);
    }

    private void resetSelection() {
        // Clears only the UI state; selectedSsid and selectedAccessPoint are left to the caller.
        nextButton.setVisibility(View.INVISIBLE);
        networkList.clearChoices();
        adapter.notifyDataSetChanged();
    }

    public List getAccessPoints() {
        // Returns a copy taken under the lock, so callers may change it freely, as
        // findOrCreateAccessPoint does.
        synchronized (accessPoints) {
            return new ArrayList<>(accessPoints);
        }
    }

    public void updateAccessPoints() {
        // This snapshot of the previous list serves as the reuse cache for
        // findOrCreateAccessPoint.
        final List oldAccessPoints = getAccessPoints();
        final ArrayList activeConfigAccessPoints = new ArrayList();

        // Clear the configuration of the previous access points.
        for(int i = 0; i < oldAccessPoints.size(); ++i) {
            AccessPoint accessPoint = (AccessPoint)oldAccessPoints.get(i);
            accessPoint.clearConfig();
        }
        // Groups this pass's access points by SSID so later scan results for the same SSID can
        // merge into an existing entry.
        final AccessPointGroups cachedAccessPoints = new AccessPointGroups();

        final Collection <ScanResult> scanResults = collectScanResults();
        if(scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                // Skip access points with a blank ssid.
                if (scanResult.SSID == null || scanResult.SSID.length() == 0)
                    continue;

                // Capabilities contains IBSS for devices in ad-hoc mode.
                if (scanResult.capabilities.contains("[IBSS]"))
                    continue;

                // Skip over device APs.
                if (DeviceAPUtil.isDeviceNetwork(AccessPoint.removeDoubleQuotes(scanResult.SSID)))
                    continue;

                // Skip over access points in the 5G band.
                if(NetworkUtil.is5GHz(scanResult.frequency)) {
                    continue;
                }

                // It looks like we have a live one.
                boolean foundExistingAccessPoint = false;
                // If AccessPoint.update accepts the result, no new entry is made, so several
                // BSSIDs sharing an SSID can become one row.
                for (AccessPoint accessPoint : (List<AccessPoint>) cachedAccessPoints.get(scanResult.SSID)) {
                    if(accessPoint.update(scanResult)) {
                        foundExistingAccessPoint = true;
                        break;
                    }
                }

                // Scan found a new access point.  Let's add it to the list.
                if(!foundExistingAccessPoint) {
                    // Otherwise the entry comes from the previous list when one matches, or is
                    // created new.
                    AccessPoint accessPoint = findOrCreateAccessPoint(scanResult, oldAccessPoints);
                    activeConfigAccessPoints.add(accessPoint);
                    cachedAccessPoints.put(accessPoint.getSSIDStr(), accessPoint);
                }
            }
        }

        // Sort the new access points
        Collections.sort(activeConfigAccessPoints);

        // Look up each previous access point in the new list
        for(int i = 0; i < accessPoints.size(); ++i) {
            AccessPoint oldAccessPoint = accessPoints.get(i);
            if (oldAccessPoint.getSSIDStr() == null)
                continue;
            String oldssid = oldAccessPoint.getSSIDStr();

            boolean found = false;
            for (AccessPoint newAp : (ArrayList<AccessPoint>) activeConfigAccessPoints ) {
                if (newAp.getSSIDStr() != null && newAp.getSSIDStr().equals(oldssid)) {
                    found = true;
                    break;
                }
            }
        }


        // The list is swapped under the lock, so getAccessPoints sees either the whole old list or
        // the whole new one.
        synchronized (accessPoints) {
            accessPoints.clear();
            accessPoints.addAll(activeConfigAccessPoints);
        }
    }

    /**
     * AccessPointGroups is a Multi-Map from String to AccessPoint
     */
    private static class AccessPointGroups {
        private final HashMap groups = new HashMap();

        List get(Object key) {
            // Unknown keys yield an empty list, so callers can loop without a null check.
            List retvals = (List)groups.get(key);
            if (retvals == null)
                return Collections.emptyList();
            return retvals;
        }

        void put(Object key, Object value) {
            List bucket = (List)groups.get(key);
            if(bucket == null) {
                // Buckets are created only on the first put for a key.
                bucket = new ArrayList(3);
                groups.put(key, bucket);
            }
            bucket.add(value);
        }
    }

    /**
     * Keeps six parallel lists indexed by row. Every branch of rebuildItems appends exactly one
     * entry to each list per row, and getCount reads titles.size().
     */
    private class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private WifiManager wifiManager;
        private Context context;
        private List subtitles = new ArrayList();
        private List titles = new ArrayList();
        private List itemTypes = new ArrayList();
        private List icons = new ArrayList();
        private List subtitleColors = new ArrayList();
        private List rowAccessPoints = new ArrayList();
        /**
         * Type values 0 to 2 must stay below getViewTypeCount's 3.
         */
        private final static int ITEM_TYPE_DEVICE_WIFI = 0;
        private final static int ITEM_TYPE_MESSAGE= 1;
        private final static int ITEM_TYPE_SSID = 2;

        private final int textColor;
        private final int weakColor;
        private final int veryWeakColor;

        public WifiListAdapter(
                Context context,
                WifiManager wifiManager,
                List access_points
        ) {
            this.inflater = LayoutInflater.from(context);
            this.wifiManager = wifiManager;
            this.context = context;

            // Colors are resolved once, from the fragment's context.
            this.veryWeakColor =
                    ContextCompat.getColor(SelectWiFiNetworkFragment.this.getContext(),
                            R.color.password_strength_weak);
            this.weakColor =
                    ContextCompat.getColor(SelectWiFiNetworkFragment.this.getContext(),
                            R.color.edit_text_focused_underline);
            this.textColor =
                    ContextCompat.getColor(SelectWiFiNetworkFragment.this.getContext(),
                            R.color.text);
            this.rebuildItems(access_points);
        }

        ////
        //// Refresh the data which backs this adapter
        ////
        private void rebuildItems(List access_points) {
            int ssidRows = 0;

            this.itemTypes.clear();
            this.rowAccessPoints.clear();
            this.titles.clear();
            this.subtitles.clear();
            this.subtitleColors.clear();
            this.icons.clear();

            // With Wi-Fi off, the given list is ignored and a single tap-to-enable row is shown.
            final boolean wifi_enabled = wifiManager.isWifiEnabled();

            if(wifi_enabled) {
                for (final AccessPoint access_point : (List<AccessPoint>) access_points) {
                    // add the SSID
                    this.itemTypes.add(ITEM_TYPE_SSID);
                    this.titles.add(access_point.getSSIDStr());

                    // add the signal strength string
                    final int level = access_point.getLevel();
                    // Level -1 or 0 gives the very-weak text and color, and 1 gives weak. 2 or any
                    // other value, such as 3, falls to the default and shows getConnectedString in
                    // the normal text color.
                    switch (level) {
                        case -1:
                        case 0:
                            subtitles.add(context.getString(R.string.very_weak_wifi_signal));
                            subtitleColors.add(veryWeakColor);
                            break;
                        case 1:
                            subtitles.add(context.getString(R.string.weak_wifi_signal));
                            subtitleColors.add(weakColor);
                            break;
                        default:
                        case 2:
                            subtitles.add(access_point.getConnectedString());
                            subtitleColors.add(textColor);
                            break;
                    }

                    // add the image
                    icons.add(access_point.getWifiIcon());

                    // add the access point
                    rowAccessPoints.add(access_point);
                    ++ssidRows;
                }
                // An empty list gives a single message row with no access point, no subtitle and
                // icon 0.
                if(ssidRows==0) {
                    this.itemTypes.add(ITEM_TYPE_MESSAGE);
                    this.titles.add(context.getString(R.string.no_wifi_networks_in_list	));
                    this.subtitles.add(null);
                    this.subtitleColors.add(textColor);
                    this.icons.add(0);
                    rowAccessPoints.add(null);
                }
            }
            else {
                this.itemTypes.add(ITEM_TYPE_DEVICE_WIFI);
                this.titles.add(context.getString(R.string.wifi_disabled));
                this.subtitles.add(context.getString(R.string.wifi_tap_to_enable));
                this.subtitleColors.add(textColor);
                this.icons.add(0);
                rowAccessPoints.add(null);
            }
        }

        private void setRowVisibility(final ViewHolder viewHolder,
                                      final boolean showTextRow,
                                      final boolean showNameLayout,
                                      final boolean showIcon) {

            // Each flag chooses VISIBLE or GONE; GONE also removes the view from the row's layout.
            if(showTextRow)
                viewHolder.messageText.setVisibility(View.VISIBLE);
            else
                viewHolder.messageText.setVisibility(View.GONE);

            if(showNameLayout)
                viewHolder.nameLayout.setVisibility(View.VISIBLE);
            else
                viewHolder.nameLayout.setVisibility(View.GONE);

            if(showIcon)
                viewHolder.iconView.setVisibility(View.VISIBLE);
            else
                viewHolder.iconView.setVisibility(View.GONE);
        }

        Object getItemData(final int position){
            return rowAccessPoints.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the row title; the AccessPoint comes from getItemData.
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return (int) itemTypes.get(position);
        }

        class ViewHolder {
            LinearLayout nameLayout;
            TextView messageText;
            TextView nameText;
            TextView subnameText;
            ImageView iconView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row inflates the layout once and caches its child views in the tag; recycled
            // rows reuse them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wifi_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.messageText = (TextView) convertView.findViewById(R.id.txt_text);
                viewHolder.nameLayout = (LinearLayout) convertView.findViewById(R.id.ll_name);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                viewHolder.subnameText = (TextView) convertView.findViewById(R.id.txt_subname);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final int itemType = getItemViewType(position);

            switch (itemType) {
                case ITEM_TYPE_DEVICE_WIFI:
                    setRowVisibility(viewHolder, false, true, true);
                    viewHolder.nameText.setText((String) titles.get(position));
                    viewHolder.subnameText.setText((String)subtitles.get(position));
                    viewHolder.subnameText.setTextColor((int)subtitleColors.get(position));
                    break;
                case ITEM_TYPE_MESSAGE:
                    setRowVisibility(viewHolder, true, false, false);
                    viewHolder.messageText.setText((String)titles.get(position));
                    break;
                case ITEM_TYPE_SSID:
                    final String subtext = (String)subtitles.get(position);
                    // An SSID row with an empty or null subtitle shows its title in the single
                    // message line, still with its icon.
                    if(subtext != null && !subtext.isEmpty()) {
                        setRowVisibility(viewHolder, false, true, true);
                        viewHolder.nameText.setText((String) titles.get(position));
                        viewHolder.subnameText.setText((String)subtitles.get(position));
                        viewHolder.subnameText.setTextColor((int)subtitleColors.get(position));
                    }
                    else {
                        setRowVisibility(viewHolder, true, false, true);
                        viewHolder.messageText.setText((String)titles.get(position));
                    }
                    viewHolder.iconView.setImageResource((int)icons.get(position));
                    break;
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isEnabled(int position) {
            // Message rows cannot be clicked; the Wi-Fi-off row and SSID rows can.
            final int itemType = (int)itemTypes.get(position);
            return itemType == ITEM_TYPE_DEVICE_WIFI || itemType == ITEM_TYPE_SSID;
        }
    }
}
