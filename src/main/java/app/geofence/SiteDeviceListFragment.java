/*
 * Shows the user's sites as header rows, each followed by its user-visible devices with a
 * notification summary and up to two type icons, and reports a tapped device row to the host
 * activity. The host must implement SiteDeviceListListener, which onAttach checks and onDetach
 * clears. onCreateView builds the adapter, and the adapter fills its rows from SiteManager as soon
 * as it is constructed. Between onResume and onPause a SiteListener is registered, and each site
 * configuration it receives rebuilds the rows on the UI thread. The adapter keeps six parallel
 * lists indexed by row position, which every row-adding branch must extend together.
 */
package app.geofence;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.DeviceManager.SubDeviceTag;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Device;
import app.model.SiteConfiguration;

import app.channel.SiteManagementProtocol;
import app.channel.ServiceRegistry;
import app.channel.SiteListener;

public class SiteDeviceListFragment extends BaseLoggedInFragment {

    private static final String TAG = "c";

    private SiteManagementProtocol store;
    private ListView listView;
    private SiteDeviceListListener listener;
    private SiteDeviceAdapter adapter;

    /**
     * Registered only while the fragment is resumed. The callback may arrive off the main thread,
     * so it posts the rebuild and notifyDataSetChanged to the UI thread. The received
     * configuration is only logged; loadItems re-reads all sites from SiteManager instead.
     */
    private SiteListener siteConfigListener = new SiteListener() {
        @Override
        public void siteConfig(SiteConfiguration site) {
            Log.d(TAG, "siteConfig: Received site config: " + site);
            // The activity is captured once so the posted Runnable uses the same instance that
            // passed the null and finishing check.
            final Activity a = getActivity();
            if (a == null || a.isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Updating data and notifying adapter");
                    adapter.loadItems(a);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    public SiteDeviceListFragment() {
        // Required empty public constructor
    }

    public static SiteDeviceListFragment newInstance() {
        SiteDeviceListFragment fragment = new SiteDeviceListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a ClassCastException when the host activity does not implement
        // SiteDeviceListListener, so later clicks never hit a wrong listener type.
        try {
            listener = (SiteDeviceListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        store = ServiceRegistry.getSmpHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_site_device_list, container, false);
        listView = (ListView) fragmentView.findViewById(R.id.lv_list);
        // Constructing the adapter runs loadItems, so the list already has rows before the first
        // site-config callback arrives.
        adapter = new SiteDeviceAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: position = "+position);

                // The RowHolder tag is refreshed on every getView, so it carries the ids of the
                // row now shown rather than the row the recycled view first displayed. Because
                // isEnabled only admits device rows, clicks come from rows whose siteId and
                // deviceId are both set.
                SiteDeviceAdapter.RowHolder tag = (SiteDeviceAdapter.RowHolder) view.getTag();
                // The listener is null after onDetach, and the check drops clicks that arrive in
                // that window.
                if(listener != null)
                    listener.onSiteDeviceListFragmentInteraction(tag.siteId, tag.deviceId);
            }
        });
        return fragmentView;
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
        // Paired with addListener in onResume, so no callback can run against a paused fragment or
        // leak it after it is gone.
        SiteManager.getInstance().removeListener(siteConfigListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        SiteManager.getInstance().addListener(siteConfigListener);
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface SiteDeviceListListener {
        void onSiteDeviceListFragmentInteraction(String siteId, String deviceId);
    }

    /**
     * Backs the list with parallel raw lists: itemTypes, labels, itemIcons, siteIds, deviceIds and
     * subtexts. Entry i of each list describes row i, so any change to loadItems must add to all
     * six lists in every branch, or getView will read mismatched or out-of-range entries.
     */
    private static class SiteDeviceAdapter extends BaseAdapter {

        // Row view types
        private static final int MENU_ITEM_SEPARATOR = 0;
        private static final int LIST_ITEM_DEVICE = 1;
        private static final int MENU_ITEM_INFO = 2;

        private LayoutInflater inflater;
        private List itemTypes = new ArrayList();
        private List labels = new ArrayList();
        private List itemIcons = new ArrayList();
        private List siteIds = new ArrayList();
        private List deviceIds = new ArrayList();
        private List subtexts = new ArrayList();
        private int headerColor;
        private int transparentColor;

        /**
         * Caches a row's child views after the first inflation and carries the ids that the click
         * handler reads back through the view tag.
         */
        static class RowHolder {
            LinearLayout nameContainer;
            TextView nameText;
            TextView subText;
            TextView siteNameLabel;
            ImageView firstIcon;
            ImageView secondIcon;
            ImageView indicator;
            String siteId;
            String deviceId;

        }

        public SiteDeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            headerColor = context.getResources().getColor(R.color.sub_menu_header_background);
            transparentColor = context.getResources().getColor(android.R.color.transparent);
            loadItems(context);
        }

        /**
         * Builds the row subtitle from the device's subtags, found by splitting its primary name,
         * by collecting a display label for each subtag whose cell has mReceiveNotification set.
         * Tags other than GDO, DSwing, Light and Aux add no label even when notified, so a device
         * with such a tag can never reach the "all" message. For example, with subtags GDO and
         * Light and only GDO notified, one label is collected, 1 does not equal 2, and
         * status_summary_1 is formatted with the GDO label.
         */
        private String summarizeStatus(Context context, Site site, Device device) {
            List<String> validSubtags = ServiceRegistry.getAcpHandler().splitDeviceConfig(device.getPrimaryName());

            List<String> problemTagNames = new ArrayList<String>();
            for(String tag : validSubtags) {
                CellData cellData = site.getCellData(device.getGuid(),
                        tag);
                if (cellData != null
                        && cellData.mReceiveNotification) {
                    int labelId = -1;
                    if (tag.equalsIgnoreCase(SubDeviceTag.GDO.name())) {
                        labelId = R.string.status_source_gdo;
                    }
                    else if (tag
                            .equalsIgnoreCase(SubDeviceTag.DSwing.name())) {
                        labelId = R.string.status_source_gate;
                    }
                    else if (tag.equalsIgnoreCase(SubDeviceTag.Light.name())) {
                        labelId = R.string.status_source_light;
                    }
                    else if (tag.equalsIgnoreCase(SubDeviceTag.Aux.name())) {
                        labelId = R.string.status_source_aux_outlet;
                    }
                    
                    if(labelId != -1) {
                        problemTagNames.add(context.getString(labelId));
                    }
                }
            }
            
            // Checked first, so a device with no subtags also yields the "none" text rather than
            // "all".
            if(problemTagNames.size()==0) {
                return context.getString(R.string.status_summary_none);
            }
            else if(problemTagNames.size()==validSubtags.size()) {
                return context.getString(R.string.status_summary_all);
            }
            else {
                switch(problemTagNames.size()) {
                    case 1: {
                        return context.getString(R.string.status_summary_1, problemTagNames.get(0));
                    }
                    case 2: {
                        return context.getString(R.string.status_summary_2, problemTagNames.get(0), problemTagNames.get(1));
                    }
                    case 3: {
                        return context.getString(R.string.status_summary_3, problemTagNames.get(0), problemTagNames.get(1), problemTagNames.get(2));
                    }
                    case 4: {
                        return context.getString(R.string.status_summary_4, problemTagNames.get(0), problemTagNames.get(1), problemTagNames.get(2), problemTagNames.get(3));    
                    }
                    case 5: {
                        return context.getString(R.string.status_summary_5, problemTagNames.get(0), problemTagNames.get(1), problemTagNames.get(2), problemTagNames.get(3), problemTagNames.get(4));
                    }
                    // More than five collected labels, short of all subtags, fall back to a single
                    // generic message.
                    default: {
                        return context.getString(R.string.status_summary_many);
                    }
                }
            }
        }

        /**
         * Each flag maps to exactly one child view, switching it between VISIBLE and GONE. The
         * showSubtext flag drives secondIcon, which getView sets when a device has two or more
         * icons.
         */
        private void updateRowVisibility(RowHolder rowHolder, boolean showSiteLabel, boolean showDeviceLabel, boolean showIcon, boolean showSubtext, boolean showIndicator) {
            if (showSiteLabel) {
                rowHolder.siteNameLabel.setVisibility(View.VISIBLE);
            } else {
                rowHolder.siteNameLabel.setVisibility(View.GONE);
            }

            if (showDeviceLabel) {
                rowHolder.nameContainer.setVisibility(View.VISIBLE);
            } else {
                rowHolder.nameContainer.setVisibility(View.GONE);
            }

            if (showIcon) {
                rowHolder.firstIcon.setVisibility(View.VISIBLE);
            } else {
                rowHolder.firstIcon.setVisibility(View.GONE);
            }

            if (showSubtext) {
                rowHolder.secondIcon.setVisibility(View.VISIBLE);
            } else {
                rowHolder.secondIcon.setVisibility(View.GONE);
            }

            if (showIndicator) {
                rowHolder.indicator.setVisibility(View.VISIBLE);
            } else {
                rowHolder.indicator.setVisibility(View.GONE);
            }
        }

        /**
         * Rebuilds every row from scratch. For each site that exists and is not a dummy site, it
         * adds a header row, then one row per device the user can see, then an info row if the
         * site added no device rows. A final header row with a null site id appears when no site
         * qualified. It must run on the UI thread before notifyDataSetChanged, since getCount and
         * getView read the same lists.
         */
        void loadItems(Context context) {
            itemTypes.clear();
            labels.clear();
            itemIcons.clear();
            siteIds.clear();
            deviceIds.clear();
            subtexts.clear();

            // One shared empty list fills itemIcons for non-device rows, keeping it aligned with
            // the other lists.
            List<Object> dummyIcons = new ArrayList<Object>();

            int numVisibleSites = 0;
            for (String siteId : SiteManager.getInstance().getSiteIds()) {
                Site site = SiteManager.getInstance().getSite(siteId);
                if (site == null || site.isDummySite()) {
                    continue;
                }
                labels.add(site.getSiteName());
                itemIcons.add(dummyIcons);
                itemTypes.add(MENU_ITEM_SEPARATOR);
                subtexts.add(null);
                this.siteIds.add(site.getSiteId());
                deviceIds.add(null);
                ++numVisibleSites;

                SiteConfiguration siteConfig = site.getSiteConfiguration();
                // Taken after the header row is added, so a size still equal to this afterwards
                // means the site produced no device rows. This covers a missing configuration as
                // well as having no visible devices.
                final int originalSize = labels.size();
                if (siteConfig != null) {
                    // Runs before summarizeStatus reads the site's cell data for each device.
                    SiteManager.getInstance().initCells(site);
                    for (Device device : siteConfig.getDevices()) {
                        boolean visible = site.isDeviceVisibleByUserInThisSite(device.getGuid());
                        if(!visible) {
                            continue;
                        }
                        List<String> subtags = ServiceRegistry.getAcpHandler().splitDeviceConfig(device.getPrimaryName());
                        // A device without a name is labelled with its first subtag instead.
                        if(TextUtils.isEmpty(device.getName())) {
                            labels.add(subtags.get(0));
                        }
                        else {
                            labels.add(device.getName());
                        }
                        itemTypes.add(LIST_ITEM_DEVICE);
                        subtexts.add(summarizeStatus(context, site, device));
                        this.siteIds.add(site.getSiteId());
                        deviceIds.add(device.getGuid());
                        
                        List<Integer> icons = new ArrayList<Integer>();
                        // Subtags other than the four known ones add no icon, so the icon count
                        // can be lower than the subtag count.
                        for(String tag : subtags) {
                            if (tag.equalsIgnoreCase(SubDeviceTag.GDO.name())) {
                                icons.add(R.drawable.garage_icon_stroke);
                            }
                            else if (tag.equalsIgnoreCase(SubDeviceTag.DSwing.name())) {
                                icons.add(R.drawable.dual_swing_gate_icon_stroke);
                            }
                            else if (tag.equalsIgnoreCase(SubDeviceTag.Light.name())) {
                                icons.add(R.drawable.light_icon_stroke);
                            }
                            else if (tag.equalsIgnoreCase(SubDeviceTag.Aux.name())) {
                                icons.add(R.drawable.aux_icon_stroke);
                            }
                        }
                        itemIcons.add(icons);
                    }
                }
                if (labels.size() == originalSize) {
                    labels.add(context.getString(R.string.no_devices_in_list));
                    itemIcons.add(dummyIcons);
                    itemTypes.add(MENU_ITEM_INFO);
                    subtexts.add(null);
                    this.siteIds.add(site.getSiteId());
                    deviceIds.add(null);
                }
            }
            // Uses the header type so the message is drawn with the header styling. With a null
            // site id and isEnabled returning false, the row cannot be clicked.
            if (numVisibleSites == 0) {
                labels.add(context.getString(R.string.no_sites_in_list));
                itemIcons.add(dummyIcons);
                itemTypes.add(MENU_ITEM_SEPARATOR);
                subtexts.add(null);
                this.siteIds.add(null);
                deviceIds.add(null);
            }
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are addressed only by position, and both getItem and getItemId return the
            // position itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return ((Integer)itemTypes.get(position)).intValue();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RowHolder rowHolder;
            // A recycled view keeps its holder in the tag, so each layout is inflated and looked
            // up only once per view.
            if (view == null) {
                // Inflated without a parent, so the list supplies the row layout parameters when
                // the row is attached.
                view = inflater.inflate(R.layout.site_devicelist_list_item, null);

                // Creates a new holder for fast access to the Tag views.
                rowHolder = new RowHolder();
                rowHolder.nameContainer = (LinearLayout) view.findViewById(R.id.ll_name);
                rowHolder.nameText = (TextView) view.findViewById(R.id.txt_name);
                rowHolder.subText = (TextView) view.findViewById(R.id.txt_subtext);
                rowHolder.siteNameLabel = (TextView) view.findViewById(R.id.lbl_sitename);
                rowHolder.firstIcon = (ImageView) view.findViewById(R.id.iv_icon_first);
                rowHolder.secondIcon = (ImageView) view.findViewById(R.id.iv_icon_second);
                rowHolder.indicator = (ImageView) view.findViewById(R.id.iv_indicator);

                // stores the holder with the view.
                view.setTag(rowHolder);
            } else {
                // The saved holder is used to quickly access items in the row
                rowHolder = (RowHolder) view.getTag();
            }

            // Every branch sets all visibilities, because a recycled view may last have shown a
            // different row type. Hidden views keep stale text and images, but they are never
            // visible.
            switch (getItemViewType(position)) {
                case MENU_ITEM_SEPARATOR: {
                    rowHolder.siteNameLabel.setText((CharSequence) labels.get(position));
                    updateRowVisibility(rowHolder, true, false, false, false, false);
                    view.setBackgroundColor(headerColor);
                    break;
                }
                // Shows the first icon when there is at least one icon and the second when there
                // are at least two. For icons [garage, light], firstIcon gets light and secondIcon
                // gets garage. Icons after the second are not shown.
                case LIST_ITEM_DEVICE: {
                    rowHolder.nameText.setText((CharSequence) labels.get(position));
                    rowHolder.subText.setText((CharSequence) subtexts.get(position));
                    updateRowVisibility(rowHolder, false, true, ((List) itemIcons.get(position)).size() > 0, ((List) itemIcons.get(position)).size() > 1, false);
                    view.setBackgroundColor(transparentColor);
                    List<Integer> icons = (List<Integer>) itemIcons.get(position);
                    if(icons.size()==1) {
                        rowHolder.firstIcon.setImageResource(icons.get(0));
                    }
                    else if(icons.size()>1) {
                        rowHolder.firstIcon.setImageResource(icons.get(1));
                        rowHolder.secondIcon.setImageResource(icons.get(0));
                    }
                    break;
                }
                case MENU_ITEM_INFO: {
                    rowHolder.siteNameLabel.setText((CharSequence) labels.get(position));
                    updateRowVisibility(rowHolder, true, false, false, false, false);
                    view.setBackgroundColor(transparentColor);
                    break;
                }
            }
            // Set after the switch for every row type, so header and info rows carry null device
            // ids.
            rowHolder.siteId = (String) siteIds.get(position);
            rowHolder.deviceId = (String) deviceIds.get(position);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values stored in itemTypes, which is three, or
            // ListView's view recycling fails.
            return 3;
        }

        /**
         * Only device rows are enabled, which keeps header and info rows from being selected or
         * clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return ((Integer)itemTypes.get(position)).intValue() == LIST_ITEM_DEVICE;
        }

    }

}
