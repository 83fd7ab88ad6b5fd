/*
 * Shows the logged-in user's devices grouped by the network they sit on, as a list of network
 * header rows each followed by its device rows, and reports header taps to the host activity.
 * NetworkAdapter keeps a map from bssid to device ids and a map from bssid to network name. It
 * flattens them into four index-aligned row lists that getView reads. Site and device-state
 * callbacks, registered from onResume to onPause, rebuild or patch those maps on the UI thread,
 * then regenerate the rows and refresh the list. A tap on a named header, or on its edit icon,
 * sends that network's name, bssid and device ids through ManageNetworksListener.
 */
package app.networks;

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

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.channel.AbstractDeviceStateListener;
import app.channel.AcpHandler;
import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;
import app.model.Device;
import app.model.DeviceModel;
import app.model.SiteConfiguration;

import androidx.core.content.ContextCompat;

public class ManageNetworksFragment extends BaseLoggedInFragment {
	private static final String TAG = "a";
	private SiteManagementProtocol siteService;
	private AcpHandler deviceService;
	private ManageNetworksListener listener;
	/**
	 * Created in onCreateView; the row clicks and both listener callbacks reach the rows through
	 * this instance.
	 */
	private NetworkAdapter adapter;
	
	public interface ManageNetworksListener {
		/*
		 * The edit icon of a network row was clicked
		 * @param networkName
		 * @param bssid
		 * @param deviceIds
		 * @param detailsButtonClicked
		 */
		void onManageNetworkFragmentInteraction(String networkName, String bssid,  List<String> deviceIds, boolean detailsButtonClicked);
	}
	
	public static ManageNetworksFragment newInstance() {
		return new ManageNetworksFragment();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement the listener; any other context fails here at
			// attach time with a ClassCastException that names the context.
			listener = (ManageNetworksListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		siteService = ServiceRegistry.getSmpHandler();
		deviceService = ServiceRegistry.getAcpHandler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_manage_networks, container, false);
		
		ListView listView = (ListView)view.findViewById(R.id.lv_networks);
		// The adapter fills its rows from SiteManager in its constructor, so the list has content
		// before any callback arrives.
		listView.setAdapter(adapter =  new NetworkAdapter(getActivity()));
		// A tap on a network header changes that network (its edit icon edits the location).
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows where isEnabled is true, that is type 0 headers, reach this handler;
				// true marks a row tap, while the edit icon passes false.
				adapter.notifyItemSelected(position, true);
			}
		});
		
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so notifyItemSelected sends nothing once the fragment has left its activity.
		listener = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		SiteManager.getInstance().removeListener(siteListener);
		AccessControlManager.getInstance().removeListener(deviceStateListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// onCreateView runs before onResume, so the adapter already exists when these listeners
		// can first call back; removing them in onPause limits updates to while the fragment is
		// resumed.
		SiteManager.getInstance().addListener(siteListener);
		AccessControlManager.getInstance().addListener(deviceStateListener, true);
	}
	
	/**
	 * Each callback moves onto the UI thread before touching the adapter, because its lists back
	 * the ListView; if the activity is gone or finishing, the update is dropped and only logged.
	 */
	private SiteListener siteListener = new SiteListener() {
		@Override 
		public void deviceDetails(String deviceName, String deviceType, final String deviceId, 
				String swVersion, String hwVersion, String name, String description, final String ssid, 
				final String bssid, String location, String workgroup, 
				String mainDsIntraLinkAddress, String auxDsIntraLinkAddress) {
			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Received new device info:  BSSID "+bssid+", SSID "+ssid+", deviceId "+deviceId);
						// Patches the current map instead of rebuilding it: the device moves to
						// the reported bssid, and that bssid takes the reported ssid as its name;
						// rows are then regenerated from the patched map.
						adapter.updateDevice(adapter.deviceIdsByBssid, deviceId, bssid, adapter.networkNames, ssid);
						adapter.rebuildRows(activity);
						adapter.notifyDataSetChanged();
					}
				});
			} else {
				Log.d(TAG,"The activity is not there any more");
			}
		}
		@Override
		public void siteConfig(SiteConfiguration updatedSite) {
			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Updating data and notifying adapter");
						// A new site configuration rebuilds the whole bssid map from SiteManager;
						// the same call refills networkNames in place.
						adapter.deviceIdsByBssid = adapter.buildDeviceMap(adapter.networkNames);
						adapter.rebuildRows(activity);
						adapter.notifyDataSetChanged();
					}
				});	
			} else {
				Log.d(TAG,"The activity is not there any more");
			}
		}
	};
	
	private AbstractDeviceStateListener deviceStateListener = new AbstractDeviceStateListener() {
		@Override
		public void deviceState(String siteId, String deviceId, long deviceTimestamp, AcpHandler.ReportMode reportMode, HashMap details) {
			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Updating data and notifying adapter");
						// Any device state report triggers the same full rebuild as a site change;
						// the report's own arguments are not read.
						adapter.deviceIdsByBssid = adapter.buildDeviceMap(adapter.networkNames);
						adapter.rebuildRows(activity);
						adapter.notifyDataSetChanged();
					}
				});
			} else {
				Log.d(TAG,"The activity is not there any more");
			}
		}
	};

	/**
	 * Row i is described by index i of viewTypes, labels, icons and dataItems; every branch of
	 * rebuildRows appends to all four, and getCount takes its size from labels. Row types: 0 named
	 * network header, 1 unnamed network header, 2 device, 3 placeholder text.
	 */
	private class NetworkAdapter extends BaseAdapter {
		private List<Integer> viewTypes = new ArrayList<Integer>();
		private List<String> labels = new ArrayList<String>();
		/**
		 * Drawable ids per row: the edit icon for type 0, sub-device icons for type 2, an empty
		 * list otherwise.
		 */
		private List<List<Integer>> icons = new ArrayList<List<Integer>>();
		/**
		 * The device id list for header rows, the single device id for device rows, and null for
		 * placeholder rows.
		 */
		private List<Object> dataItems = new ArrayList<Object>();
		/**
		 * Keys are a location's bssid, or its id when the bssid is empty; replaced whole by
		 * buildDeviceMap or edited in place by updateDevice.
		 */
		Map<String, List<String>> deviceIdsByBssid;
		/**
		 * Entries are only added or overwritten, never removed, so names of keys that have left
		 * deviceIdsByBssid remain; rebuildRows looks names up only for current keys.
		 */
		Map<String, String> networkNames;
		private LayoutInflater inflater;
		private int headerColor;
		private int rowColor;
		
		
		public NetworkAdapter(Context context) {
			super();
			this.inflater = LayoutInflater.from(context);
			this.headerColor = ContextCompat.getColor(context, R.color.sub_menu_header_background);
			this.rowColor = ContextCompat.getColor(context, android.R.color.transparent);
			networkNames = new HashMap<String,String>();
			// networkNames has to exist first, because buildDeviceMap writes into it while
			// building the map.
			deviceIdsByBssid = buildDeviceMap(networkNames);

			rebuildRows(context);
		}

		public Object getDataAt(int position) {
			return dataItems.get(position);
		}

		public int getCount() {
			return labels.size();
		}

		@Override
		public Object getItem(int position) {
			// The label doubles as the network name that notifyItemSelected hands to the listener.
			return labels.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Matches row types 0 to 3, so the ListView hands a recycled view only to a row of the
			// same type.
			return 4;
		}

		@Override
		public boolean isEnabled(int position) {
			return viewTypes.get(position) == 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			return viewTypes.get(position);
		}
		
		/**
		 * Sends the row's label, its device id list (an empty list if the row holds none) and the
		 * bssid found for the list's first id. With an empty list the id is null, and findBssidOf
		 * returns null unless some list holds a null id.
		 */
		private void notifyItemSelected(int pos, boolean isDetails) {
			if (listener != null) {
				Object textObj = adapter.getItem(pos);
				String name = textObj != null && textObj instanceof String ? (String)textObj : "";
				Object dataObj = adapter.getDataAt(pos);
				List<String> list = dataObj != null && dataObj instanceof List ? (List<String>)dataObj : new ArrayList<String>();
				String deviceId = list.size() > 0 ? list.get(0) : null;
				listener.onManageNetworkFragmentInteraction(name, findBssidOf(deviceId), list, isDetails);
			}
		}
		
		private void rebuildRows(Context context) {
			viewTypes.clear();
			dataItems.clear();
			labels.clear();
			icons.clear();
			List<String> keys = new ArrayList<String>(deviceIdsByBssid.keySet());
			// Orders bssids by network name: a key with no name sorts after a named one, two names
			// compare with String.compareTo, which is case-sensitive, and two missing or two empty
			// names count as equal. Example: names k1 Office, k2 Home, k3 none give k2, k1, k3.
			Collections.sort(keys, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					String name1 = networkNames.get(lhs);
					String name2 = networkNames.get(rhs);
 					
					if (((name2 != null) || (name1 != null)) && 
						((name2 == null) || (name1 == null) || (!name2.isEmpty()) || (!name1.isEmpty()))) {
						if (name1 == null) {
							return 1;
						} else if (name2 == null) {
							return -1;
						} else {
							return name1.compareTo(name2);
						}
					}
					return 0;
				}
			});
			
			List<Integer> emptyIconList = new ArrayList<Integer>();
			int numChannels = 0;
			for (String key: keys) {
				List<String> deviceIds = deviceIdsByBssid.get(key);
				if (deviceIds != null) {
					String networkName = networkNames.get(key);
					// buildDeviceMap never stores an empty name, so this case comes from names set
					// by updateDevice. Such a key gets a non-clickable type 1 header, or is
					// skipped when it has no devices; the header reads the unidentified-network
					// string only when the key itself is empty, and is blank otherwise.
					if (networkName == null || networkName.isEmpty()) {
						if (deviceIds.isEmpty()) {
							continue;
						}
						labels.add(key.isEmpty() ? context.getString(R.string.unidentified_network_ssid) : "");
						viewTypes.add(1);
						icons.add(emptyIconList);
						dataItems.add(deviceIds);
					} else {
						// A named network gets a clickable type 0 header carrying the edit icon,
						// even when its device list is empty.
						List<Integer> iconList = new ArrayList<Integer>();
						iconList.add(R.drawable.edit_icon);
						labels.add(networkName);
						viewTypes.add(0);
						icons.add(iconList);
						dataItems.add(deviceIds);
					}
					numChannels++;
					
					int numDevices = 0;
					// Sorts the map's own list in place, so both the rows shown and the id list
					// later sent to the listener follow case-insensitive id order.
					Collections.sort(deviceIds, String.CASE_INSENSITIVE_ORDER);
					for (String id : deviceIds) {
						// Ids that SiteManager no longer resolves get no row; if none resolve, a
						// type 3 placeholder follows the header so it does not stand alone.
						Device device = SiteManager.getInstance().getHomeDevice(id);
						if (device != null) {
							List<String> subDevices = ServiceRegistry.getAcpHandler().splitDeviceConfig(device.getPrimaryName());
							// A device with an empty name is labelled with the first entry of its
							// split primary name.
							if (TextUtils.isEmpty(device.getName())) {
								labels.add(subDevices.get(0));
							} else {
								labels.add(device.getName());
							}
							viewTypes.add(2);
							dataItems.add(id);
							List<Integer> resourceIds = new ArrayList<Integer>();
							// Tags match the four known names case-insensitively, and an unknown
							// tag adds no icon, so there can be fewer icons than sub-devices.
							// Example: tags GDO and Light give [garage, light].
							for (String subDevice: subDevices) {
								if (subDevice.equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name()))
									resourceIds.add(R.drawable.garage_icon_stroke);
								else if (subDevice.equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name()))
									resourceIds.add(R.drawable.dual_swing_gate_icon_stroke);
								else if (subDevice.equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name()))
									resourceIds.add(R.drawable.light_icon_stroke);
								else if (subDevice.equalsIgnoreCase(DeviceManager.SubDeviceTag.Aux.name()))
									resourceIds.add(R.drawable.aux_icon_stroke);
							}
							icons.add(resourceIds);
							numDevices++;
						}
					}
					if (numDevices == 0) {
						labels.add(context.getString(R.string.no_devices_in_list));
						icons.add(emptyIconList);
						viewTypes.add(3);
						dataItems.add(null);
					}	
				}
			}
			// With no network rows at all, one placeholder row keeps the list from being empty.
			if (numChannels == 0) {
				labels.add(context.getString(R.string.no_devices_in_list));
				icons.add(emptyIconList);
				viewTypes.add(3);
				dataItems.add(null);
			}
		}
		
		/**
		 * Appends the id under bssid, creating the list on first use, and sets or overwrites that
		 * bssid's name; an id already present is appended again, not merged.
		 */
		private void addDevice(Map<String,List<String>> list, String deviceId, String bssid, Map<String,String> networkNames, String networkName) {
			List<String> deviceIds = list.get(bssid);
			if (deviceIds == null) {
				deviceIds = new ArrayList<String>();
				list.put(bssid, deviceIds);
			}
			deviceIds.add(deviceId);
			networkNames.put(bssid, networkName);
		}
		
		/**
		 * Removes deviceId once from each list, drops lists that end up empty, then re-adds the id
		 * under bssid once per removal, so an id found in no list is not added. Example: an id
		 * listed only under A and reported on B leaves A, which is dropped if now empty, and
		 * appears once under B with the new name.
		 */
		private void updateDevice(Map<String,List<String>> list, String deviceId, String bssid, Map<String,String> networkNames, String networkName) {
			int count = 0;
			for (Iterator<List<String>> i = list.values().iterator(); i.hasNext();) {
				List<String> deviceIds = i.next();
				if (deviceIds != null && deviceIds.remove(deviceId)) {
					++count;
					if (deviceIds.isEmpty()) {
						// Removing through the iterator lets the map shrink during the loop
						// without a ConcurrentModificationException.
						i.remove();
					}
				}
			}
			for (int i=0; i<count; ++i) {
				addDevice(list, deviceId, bssid, networkNames, networkName);
			}
		}
		
		/**
		 * Returns the first bssid, in HashMap iteration order, whose list contains the id, or null
		 * when no list does.
		 */
		private String findBssidOf(String deviceId) {
			for (String bssid: deviceIdsByBssid.keySet()) {
				List<String> deviceIds = deviceIdsByBssid.get(bssid);
				if (deviceIds != null && deviceIds.contains(deviceId)) {
					return bssid;
				}
			}
			return null;
		}
		
		/**
		 * Builds a fresh map from each non-dummy site that has a configuration and whose owner id
		 * matches the logged-in user, ignoring case; other sites are skipped. Only devices visible
		 * to the user in that site are placed, and networkNames is filled as a side effect.
		 */
		private Map<String, List<String>> buildDeviceMap(Map<String,String> networkNames) {
			Map<String, List<String>> deviceIds = new HashMap<String, List<String>>();
			for (String siteId: SiteManager.getInstance().getSiteIds()) {
				Site site = SiteManager.getInstance().getSite(siteId);
				SiteConfiguration siteConfig = site.getSiteConfiguration();
				if (!site.isDummySite() && site.getSiteConfiguration() != null) {
					if (!GtoApplication.getLoggedInUserId().equalsIgnoreCase(site.getSiteConfiguration().getOwnerId()))
						continue;
					SiteManager.getInstance().initCells(site);
					List<Device> list = site.getSiteConfiguration().getDevices();
					for (Device device: list) {
						if (!site.isDeviceVisibleByUserInThisSite(device.getGuid())) {
							continue;
						}
						List<DeviceModel> subList = siteConfig.getLocations();
						// A device goes under the network its site location id names, keyed by that
						// network's bssid (a location without one, as a network change makes, by its
						// own id); a device with no matching network is left out of the map.
						for (DeviceModel model: subList) {
							String bssid = model.getBssid().isEmpty() ? model.getId() : model.getBssid();
							String name = model.getSsid();
							// An empty ssid is replaced by a fixed text, so every name this method
							// stores is non-empty.
							if (name.equalsIgnoreCase(""))
								name = "UNIDENTIFIED NETWORK";
							if (model.getId().equalsIgnoreCase(device.getSiteLocationId())) {
								addDevice(deviceIds, device.getGuid(), bssid, networkNames, name);
								break;
							}
						}
						Log.d(TAG, "Add device to list '"+device.getName()+"'  deviceId "+device.getGuid()+", location "+device.getSiteLocationId()+".");
					}
				}
			}
			return deviceIds;
		}
		
		/**
		 * Kept in the row view's tag so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder {
			LinearLayout container;
			TextView nameText;
			TextView subtextView;
			ImageView firstIcon;
			ImageView secondIcon;
			View divider;
			TextView networkNameView;
		}

		/**
		 * Hidden parts use GONE and take no space; the divider alone becomes INVISIBLE and keeps
		 * its height.
		 */
		private void setRowVisibility(ViewHolder holder,
				boolean showNetworkName, boolean showTextLabel,
				boolean showIcon1, boolean showIcon2,
				boolean showDivider) {
			if (showNetworkName) {
				holder.networkNameView.setVisibility(View.VISIBLE);
			} else {
				holder.networkNameView.setVisibility(View.GONE);
			}
			if (showTextLabel) {
				holder.container.setVisibility(View.VISIBLE);
			} else {
				holder.container.setVisibility(View.GONE);
			}
			if (showIcon1) {
				holder.firstIcon.setVisibility(View.VISIBLE);
			} else {
				holder.firstIcon.setVisibility(View.GONE);
			}
			if (showIcon2) {
				holder.secondIcon.setVisibility(View.VISIBLE);
			} else {
				holder.secondIcon.setVisibility(View.GONE);
			}
			if (showDivider) {
				holder.divider.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.INVISIBLE);
			}
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.manage_networks_list_item, null);
				holder = new ViewHolder();
				holder.divider = convertView.findViewById(R.id.v_custom_divider);
				holder.container = (LinearLayout)convertView.findViewById(R.id.ll_name);
				holder.nameText = (TextView)convertView.findViewById(R.id.txt_name);
				holder.subtextView = (TextView)convertView.findViewById(R.id.txt_subtext);
				holder.networkNameView = (TextView)convertView.findViewById(R.id.lbl_networkname);
				holder.firstIcon = (ImageView)convertView.findViewById(R.id.iv_icon_first);
				holder.secondIcon = (ImageView)convertView.findViewById(R.id.iv_icon_second);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// Each row type shows its text in networkNameView, and each keeps the nameText and
			// subtextView container hidden.
			int viewType = getItemViewType(position);
			switch (viewType)
			{
			case 0:
				// Network
				holder.networkNameView.setText(labels.get(position));
				setRowVisibility(holder, true, false, true, true, false);
				convertView.setBackgroundColor(headerColor);
				holder.firstIcon.setImageResource(icons.get(position).get(0));
				getResources().getDimension(R.dimen.large_margin);

				// The listener is set again on each bind because a recycled header view may now
				// stand at another position.
				holder.firstIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						notifyItemSelected(position, false);
					}
				});
				break;
			case 1:
				// Unidentified network
				holder.networkNameView.setText(labels.get(position));
				setRowVisibility(holder, true, false, false, false, false);
				convertView.setBackgroundColor(headerColor);
				break;
			case 2:
				// Device
				// Do not show divider right next to a network header
				boolean showDivider;
				// The position < 1 test guards the previous-row lookup; a divider shows only on
				// device rows that do not come right after a header.
				if (position < 1 || (getItemViewType(position-1) == 0 || getItemViewType(position-1) == 1)) {
					showDivider = false;
				} else {
					showDivider = true;
				}
				setRowVisibility(holder, true, false, icons.get(position).size() > 0, icons.get(position).size() > 1, showDivider);
				convertView.setBackgroundColor(rowColor);
				holder.networkNameView.setText(labels.get(position));
				List<Integer> iconList = icons.get(position);
				// With two or more icons only the first two are shown, swapped: from [garage,
				// light], firstIcon shows light and secondIcon garage. With no icons, both views
				// stay hidden by setRowVisibility.
				if (iconList.size() == 1) {
					holder.firstIcon.setImageResource(iconList.get(0));
				} else {
					if (iconList.size() > 1) {
						holder.firstIcon.setImageResource(iconList.get(1));
						holder.secondIcon.setImageResource(iconList.get(0));
					}
				}
				break;
			case 3:
				// Empty list
				holder.networkNameView.setText(labels.get(position));
				setRowVisibility(holder, true, false, false, false, false);
				// Placeholder rows take the transparent row background, not the header colour.
				convertView.setBackgroundColor(rowColor);
				break;
			}
			return convertView;
		}

	}
}
