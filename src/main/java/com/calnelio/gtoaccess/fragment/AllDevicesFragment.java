/*
 * Shows every site the user can see as one grouped list: a header row per site, then its visible
 * devices, an add-device row for owners, and a placeholder when the site ends up with no rows
 * under its header. SiteListAdapter keeps five parallel lists with one entry per row, which
 * rebuildItems refills from SiteManager; both onResume and the site-config listener rebuild them
 * and then notify the list. Tapping a device row starts DeviceViewActivity with request code 2,
 * and tapping an add row starts AddDeviceActivity with request code 1. onActivityResult records
 * the outcome in fields that onResume turns into a toast and then clears. The listener is added in
 * onResume and removed in onPause, so config updates refresh the list only while the fragment is
 * resumed.
 */
package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.gtoaccess.activity.AddDeviceActivity;
import com.calnelio.gtoaccess.activity.DeviceViewActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Device;
import app.model.SiteConfiguration;

import app.channel.AcpHandler;
import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;

import androidx.core.content.ContextCompat;

public class AllDevicesFragment extends BaseLoggedInFragment {
    /* FIELDS */
    // TAG
    private static final String TAG = "AllDevicesFragment";

    private AcpHandler deviceCache;

    /**
     * Outcome of the add-device flow. onActivityResult sets these fields, and the next onResume
     * reads them and resets them, so each result produces exactly one toast.
     */
    private String newDeviceName;
    private boolean newDeviceAdded;
    /**
     * Set when DeviceViewActivity returns RESULT_OK; onResume only clears it, and the list is
     * rebuilt on every resume either way.
     */
    private boolean favoriteChanged;
    private boolean reprovisioned;
    private boolean replacement;

    private ListView listView;
    private SiteListAdapter adapter;
    private OnFragmentInteractionListener listener;
    private SiteManagementProtocol siteStore;

    /**
     * The rebuild is posted to the UI thread because the adapter's lists back a ListView and may
     * only change there. A null or finishing activity means there is no screen left to update, so
     * the event is dropped. The config argument is only logged; the rebuild rereads all sites from
     * SiteManager.
     */
    private SiteListener siteConfigListener = new SiteListener() {
        @Override
        public void siteConfig(SiteConfiguration config) {
            Log.d(TAG, "siteConfig: Received site config: " + config);
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Updating data and notifying adapter");
                        adapter.rebuildItems(activity, SiteManager.getInstance().getSiteIds());
                        adapter.notifyDataSetChanged();
                    }
                });
            } else Log.d(TAG, "The activity is not there any more");
        }
    };

    /* INTERFACE METHODS */
    public interface OnFragmentInteractionListener {
        /**
         * onAttach throws a ClassCastException when the host context does not implement this
         * interface.
         */
        void onAllDevicesFragmentInteraction();
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of this fragment
     */
    public static AllDevicesFragment newInstance() {
        AllDevicesFragment fragment = new AllDevicesFragment();
        return fragment;
    }

    public AllDevicesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + "  resultCode = " + resultCode);

        // Request code 1 comes from an add-device row. Only RESULT_OK with a non-null Intent marks
        // a new device; a cancelled result or a null Intent leaves the flags untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            else {
                newDeviceAdded = true;
                // May be null if the extra is absent; it is only formatted into the toast text.
                newDeviceName = data.getStringExtra("new_device_name");
                reprovisioned = data.getBooleanExtra("reprovisioned", false);
                replacement = data.getBooleanExtra("replacement", false);
                Log.d(TAG, "onActivityResult: mNewDeviceName = " + newDeviceName + "  mReprovisioned = " + reprovisioned + " mReplacement = " + replacement);
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            favoriteChanged = true;
            Log.d(TAG, "onActivityResult: mFavoriteChanged: true");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the interface; otherwise the cast fails and is
            // rethrown with a clearer message.
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Stores the hosting activity in a static application field so that other code can reach
        // it; each new instance overwrites it.
        GtoApplication.GlobalActivity = getActivity();
        siteStore = ServiceRegistry.getSmpHandler();
        deviceCache = ServiceRegistry.getAcpHandler();
        // Requests every site's configuration up front. Replies arrive through SiteListener, which
        // this fragment only registers in onResume.
        SiteManager.getInstance().retrieveAllSiteConfigurations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_devices, container, false);

        listView = (ListView) view.findViewById(R.id.lv_all_devices);

        // Builds rows right away from whatever SiteManager holds now; rebuildItems itself requests
        // any configuration that is still missing.
        adapter = new SiteListAdapter(getActivity(), SiteManager.getInstance().getSiteIds());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: position = " + position);
                // The tag list holds a Device for device rows, a site id String for add and
                // placeholder rows, and null for headers. isEnabled disables placeholders and
                // headers, so a String reaching this point comes from an add row.
                Object siteItem = adapter.getItemAt(position);

                String deviceId;
                if (siteItem instanceof Device) {
                    deviceId = ((Device) siteItem).getGuid();
                    Intent intent = new Intent(getActivity(), DeviceViewActivity.class);
                    // The site id is kept in a separate parallel list, because a Device tag alone
                    // does not say which site it belongs to.
                    String siteId = adapter.getSiteIdAt(position);
                    intent.putExtra("site_id", siteId);
                    intent.putExtra("device_id", deviceId);
                    intent.putExtra("landing_page", false);
                    startActivityForResult(intent, 2);
                } else if (siteItem instanceof String) {
                    Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                    intent.putExtra("site_id", (String) siteItem);
                    startActivityForResult(intent, 1);
                }
            }
        });

        // The layout may not contain this header view, hence the null check.
        TextView functionHeader = (TextView) view.findViewById(R.id.txt_global_function_header);
        if (functionHeader != null) {
            functionHeader.setText(R.string.all_devices);
        }
        return view;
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
        // Paired with addListener in onResume, so no updates reach the adapter while the fragment
        // is paused.
        SiteManager.getInstance().removeListener(siteConfigListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        SiteManager.getInstance().addListener(siteConfigListener);

        // ver dispositivo
        if (newDeviceAdded) {
            // Reprovisioned takes precedence over replacement; if neither flag is set, the plain
            // "added" message is used.
            if (reprovisioned) {
                Toast.makeText(getActivity(), getString(R.string.device_reprovisioned, newDeviceName), Toast.LENGTH_LONG).show();
            } else if (replacement) {
                Toast.makeText(getActivity(), getString(R.string.device_replaced, newDeviceName), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.device_added, newDeviceName), Toast.LENGTH_LONG).show();
            }
            // Reset here so that the toast is not shown again on a later resume.
            newDeviceAdded = false;
            newDeviceName = null;
            reprovisioned = false;
            replacement = false;
        } else if (favoriteChanged) {
            favoriteChanged = false;
        }

        // Runs on every resume, for example after returning from AddDeviceActivity, so new devices
        // and favorite changes show up without waiting for the listener.
        adapter.rebuildItems(getActivity(), SiteManager.getInstance().getSiteIds());
        adapter.notifyDataSetChanged();
    }

    /**
     * Flattened list adapter: row i is described by entry i of each of the five lists. Every row
     * added in rebuildItems therefore adds to all five lists, which keeps the indexes aligned.
     */
    private class SiteListAdapter extends BaseAdapter {

        /**
         * Caches the child view lookups of an inflated row; it is stored in the row's tag.
         */
        private class ViewHolder {
            TextView headName;
            TextView nameLabel;
            ImageView firstIcon;
            ImageView secondIcon;
            View content;
        }

        private LayoutInflater inflater;
        /**
         * Row kinds: 0 is a header (also used for the no-sites row), 1 a device, 2 the add-device
         * action and 3 the no-devices placeholder. The values double as view types, so they must
         * stay below getViewTypeCount.
         */
        private List itemTypes = new ArrayList();
        private List itemTexts = new ArrayList();
        /**
         * Drawable resource ids for each row, as a list; placeholder rows store null, because
         * getView never reads icons for type 3.
         */
        private List itemIcons = new ArrayList();
        /**
         * Click payload for each row: a Device, a site id String, or null.
         */
        private List itemTags = new ArrayList();
        /**
         * Non-null only for device rows, where it holds the owning site's id.
         */
        private List itemSiteIds = new ArrayList();

        /**
         * Used as the background color of header rows.
         */
        private int dividerColor;

        public SiteListAdapter(Context context, List siteNames) {
            inflater = LayoutInflater.from(context);

            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);

            rebuildItems(context, siteNames);
        }

        /**
         * Clears every list, then walks siteIds in order and skips unknown and dummy sites. For
         * example, a site with two visible devices and an owner user yields a header, two device
         * rows and an add row: four rows. A site whose config has not arrived yields its header
         * plus an add row for an owner, or its header plus the placeholder otherwise.
         */
        private void rebuildItems(Context context, List siteIds) {
            itemTexts.clear();
            itemTypes.clear();
            itemIcons.clear();
            itemTags.clear();
            itemSiteIds.clear();

            Site favoriteSite = SiteManager.getInstance().getFavoriteSite();
            int siteCounter = 0;
            for (Object siteId : siteIds) {
                String currentSiteId = (String) siteId;
                Site site = SiteManager.getInstance().getSite(currentSiteId);

                if (site == null || site.isDummySite()) {
                    continue;
                }
                List itemIconList = new ArrayList();

                itemTexts.add(site.getSiteName());
                itemTypes.add(0); //TYPE_SITE
                // Site ids are compared case-insensitively. The favorite's header gets a single
                // icon, and any other header gets an empty list, which makes getView clear the
                // icon.
                if (favoriteSite != null && favoriteSite.getSiteId().equalsIgnoreCase(site.getSiteId())) {
                    itemIconList.add(R.drawable.add_fav_view_icon_selected);
                }
                itemIcons.add(itemIconList);
                itemTags.add(null);
                // Headers carry no click payload and no site id.
                itemSiteIds.add(null);

                // Counts sites that produced a header, so the no-sites row can be added when there
                // are none.
                siteCounter++;
                SiteConfiguration siteConfig = site.getSiteConfiguration();
                int deviceCounter = 0;
                // With no config there are no device rows yet. The fetch's reply reaches
                // siteConfigListener, which rebuilds the list.
                if (siteConfig == null) {
                    SiteManager.getInstance().retrieveSiteConfiguration(site.getSiteId());
                } else {
                    SiteManager.getInstance().initCells(site);
                    List<Device> listDevices = siteConfig.getDevices();
                    for (Device d : listDevices) {
                        // Devices the user may not see in this site get no row at all.
                        if (!site.isDeviceVisibleByUserInThisSite(d.getGuid())) {
                            continue;
                        }
                        // The split codes drive the icons below. When the device has no name, the
                        // first code also serves as the row label.
                        List<String> subDevices = ServiceRegistry.getAcpHandler().splitDeviceConfig(d.getPrimaryName());

                        if (TextUtils.isEmpty(d.getName())) {
                            itemTexts.add(subDevices.get(0));
                        } else {
                            itemTexts.add(d.getName());
                        }
                        itemTypes.add(1); //TYPE_DEVICE
                        itemTags.add(d);
                        itemSiteIds.add(site.getSiteId());

                        deviceCounter++;

                        // add subDevice icons
                        List<Integer> itemIconList1 = new ArrayList<>();
                        // Codes are matched case-insensitively; unknown codes add no icon, so a
                        // device row may end up with zero or more icons.
                        for (String subdeviceCode : subDevices) {
                            if (subdeviceCode.equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name())) {
                                itemIconList1.add(R.drawable.garage_icon_stroke);
                            } else if (subdeviceCode.equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name())) {
                                itemIconList1.add(R.drawable.dual_swing_gate_icon_stroke);
                            } else if (subdeviceCode.equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name())) {
                                itemIconList1.add(R.drawable.light_icon_stroke);
                            } else if (subdeviceCode.equalsIgnoreCase(DeviceManager.SubDeviceTag.Aux.name())) {
                                itemIconList1.add(R.drawable.aux_icon_stroke);
                            }
                        }
                        itemIcons.add(itemIconList1);
                        deviceCounter++;
                    }
                }
                if (!site.isDummySite()) {
                    // Only an owner of the site gets the add-device row.
                    if (UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), site) == UserManager.MemberRole.OWNER) {
                        itemTexts.add(context.getString(R.string.add_device));
                        itemTypes.add(2); //TYPE_ACTION
                        List addDeviceIconList = new ArrayList();
                        addDeviceIconList.add(R.drawable.add_icon_stroke);
                        itemIcons.add(addDeviceIconList);
                        // This site id becomes the site_id extra for AddDeviceActivity when the
                        // row is tapped.
                        itemTags.add(site.getSiteId());
                        itemSiteIds.add(null);
                        deviceCounter++;
                    }
                }
                // Reached when the site produced neither a device row nor an add row.
                if (deviceCounter == 0) {
                    itemTexts.add(context.getString(R.string.no_devices_in_list));
                    itemTypes.add(3); //TYPE_NO_DEVICES
                    itemIcons.add(null);
                    itemTags.add(site.getSiteId());
                    itemSiteIds.add(null);
                }
            }
            // The no-sites message reuses header type 0 with an empty icon list, so getView shows
            // it as header text with no icon.
            if (siteCounter == 0) {
                itemTexts.add(context.getString(R.string.no_sites_in_list));
                itemTypes.add(0); //TYPE_SITE
                itemIcons.add(new ArrayList());
                itemTags.add(null);
                itemSiteIds.add(null);
            }
        }

        /**
         * Text views become INVISIBLE, which keeps their space, while icons become GONE and
         * collapse. Every field is set on each call, because a recycled row keeps the previous
         * visibility state.
         */
        private void setSectionVisibility(ViewHolder holder, boolean showSystem, boolean showLabel, boolean showImage, boolean showImage2) {
            if (showSystem) {
                holder.headName.setVisibility(View.VISIBLE);
            } else {
                holder.headName.setVisibility(View.INVISIBLE);
            }
            if (showLabel) {
                holder.nameLabel.setVisibility(View.VISIBLE);
            } else {
                holder.nameLabel.setVisibility(View.INVISIBLE);
            }
            if (showImage) {
                holder.firstIcon.setVisibility(View.VISIBLE);
            } else {
                holder.firstIcon.setVisibility(View.GONE);
            }
            if (showImage2) {
                holder.secondIcon.setVisibility(View.VISIBLE);
            } else {
                holder.secondIcon.setVisibility(View.GONE);
            }

        }

        /**
         * Returns the click payload, not the position that getItem returns.
         */
        Object getItemAt(int position) {
            return itemTags.get(position);
        }

        String getSiteIdAt(int position) {
            return (String) itemSiteIds.get(position);
        }

        @Override
        public int getCount() {
            return itemTexts.size();
        }

        /**
         * Returns only the position; callers that need the row's data use getItemAt.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return (int) itemTypes.get(position);
        }

        /**
         * Each branch sets visibility and every icon it shows, so a recycled row does not keep the
         * images of its previous position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.all_devices_list_item, null);
                holder = new ViewHolder();
                holder.headName = (TextView) convertView.findViewById(R.id.lbl_head_name);
                holder.nameLabel = (TextView) convertView.findViewById(R.id.lbl_name);
                holder.firstIcon = (ImageView) convertView.findViewById(R.id.iv_icon_first);
                holder.secondIcon = (ImageView) convertView.findViewById(R.id.iv_icon_second);
                holder.content = convertView.findViewById(R.id.rl_content);
                // Stored so that later calls reuse the holder instead of searching the view tree
                // again.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (getItemViewType(position) == 0) {
                //SITE
                setSectionVisibility(holder, true, false, true, false);
                convertView.setBackgroundColor(dividerColor);
                holder.headName.setText((CharSequence) itemTexts.get(position));
                List<Integer> iconList = (List<Integer>) itemIcons.get(position);
                // Exactly one icon (the favorite star) is shown; any other count clears the icon.
                if (iconList.size() == 1) {
                    holder.firstIcon.setImageResource(iconList.get(0));
                } else {
                    holder.firstIcon.setImageDrawable(null);
                }
            } else if (getItemViewType(position) == 1) {
                //DEVICE / SUBDEVICE
                setSectionVisibility(holder, false, true, true, true);
                holder.nameLabel.setText((CharSequence) itemTexts.get(position));
                List<Integer> iconList = (List<Integer>) itemIcons.get(position);
                // Shows at most two icons. For sub-device codes GDO then Light, the garage icon
                // goes first and the light icon second; with no icons, both images are cleared.
                if (iconList.size() == 1) {
                    holder.firstIcon.setImageResource(iconList.get(0));
                    holder.secondIcon.setImageDrawable(null);
                } else if (iconList.size() > 1) {
                    holder.firstIcon.setImageResource(iconList.get(0));
                    holder.secondIcon.setImageResource(iconList.get(1));
                } else {
                    holder.firstIcon.setImageDrawable(null);
                    holder.secondIcon.setImageDrawable(null);
                }

            } else if (getItemViewType(position) == 2) {
                //ACTION
                setSectionVisibility(holder, false, true, true, false);
                List<Integer> iconList = (List<Integer>) itemIcons.get(position);
                holder.nameLabel.setText((CharSequence) itemTexts.get(position));
                // rebuildItems always gives an action row exactly one icon.
                holder.firstIcon.setImageResource(iconList.get(0));
            } else if (getItemViewType(position) == 3) {
                //EMPTY

                setSectionVisibility(holder, false, true, false, false);
                // Placeholder rows show only their message; both icons are hidden.
                holder.nameLabel.setText((CharSequence) itemTexts.get(position));

            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the four row kinds, 0 to 3, stored in itemTypes.
            return 4;
        }

        /**
         * Only device rows and action rows react to taps; headers and placeholders stay inert.
         */
        @Override
        public boolean isEnabled(int position) {
            int itemType = (int) itemTypes.get(position);
            return (itemType == 1 || itemType == 2);
        }
    }
}
