/*
 * Builds the screen where the user picks whether an invited person becomes an administrator or a
 * user and, for each device of a site, whether that person may view or operate it. Every switch
 * change in the list adapter writes straight into one SiteMember object, which the fragment shares
 * with the adapter; Send then passes that member's admin flag and device permissions to the
 * protocol handler's inviteUser. While the fragment is resumed, a SiteListener handles the
 * replies. A pending or accepted invite triggers a site configuration request; a failed invite is
 * reported to the host activity with a message id. The configuration reply that follows Send is
 * stored in the site and the database before the host is told to move on.
 */
package app.permissions;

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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.calnelio.gtoaccess.dialog.NoPermissionDialogFragment;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Device;
import app.model.SiteConfiguration;
import app.model.SiteException;
import app.model.SiteMember;

import app.channel.SiteListener;
import app.channel.SiteManagementListener;
import app.channel.SiteManagementProtocol;
import app.channel.ServiceRegistry;

/**
 * Fragment that lets the user assign permissions to an invited member.
 */
public class AssignPermissionsFragment extends BaseLoggedInFragment {
	/**
	 * Shared by the fragment and the static adapter, which can read this private constant because
	 * it is nested in the same class.
	 */
	private static final String TAG = "a";

	/**
	 * newInstance writes these keys and onCreate reads them back, so each key has to stay the same
	 * in both places.
	 */
	private static final String ARG_SITE_ID = "site_id";
	private static final String ARG_FIRST_NAME = "first_name";
	private static final String ARG_LAST_NAME = "last_name";
	private static final String ARG_EMAIL = "email";

	/**
	 * The member travels as the string from SiteMember.serialize and is rebuilt with
	 * SiteMember.parse in onCreate.
	 */
	private static final String ARG_MEMBER = "member";

	private String siteId;
	private String firstName;
	private String lastName;
	/**
	 * Resolved in onCreate from siteId; the adapter and hasNoVisibleDevices read its device list
	 * through getSiteConfiguration.
	 */
	private Site site;
	/**
	 * The same instance is handed to the adapter, so switch changes in the list mutate this
	 * object, and sendInvitation and the host callbacks see those edits without any copying back.
	 */
	private SiteMember member;

	private String email;
	private DeviceListAdapter adapter;
	private OnPermissionAssignListener permissionListener;
	/**
	 * Taken from ServiceRegistry.getSmpHandler in onCreate; it sends the invite and, after a
	 * pending or accepted status, asks for the site configuration.
	 */
	private SiteManagementProtocol invitationController;

	private Button sendButton;
	private ProgressBar progressView;
	/** Set by Send: only then is a site config the answer to the invitation. */
	private boolean invitationSent;

	/**
	 * This runs from a runnable posted to the UI thread, so the activity may already be gone or
	 * finishing by then; the null check covers a callback that arrives before onCreateView has set
	 * the view.
	 */
	private void hideProgress() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param siteId Site Id.
	 * @param member Member.
	 * @return A new instance of fragment AssignPermissionsFragment.
	 */
	public static AssignPermissionsFragment newInstance(String siteId, String firstName, String lastName, String email, SiteMember member) {
		// The member must be non-null, because serialize is called on it directly.
		AssignPermissionsFragment fragment = new AssignPermissionsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SITE_ID, siteId);
		args.putString(ARG_FIRST_NAME, firstName);
		args.putString(ARG_LAST_NAME, lastName);
		args.putString(ARG_EMAIL, email);

		args.putString(ARG_MEMBER, member.serialize());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Both views are assigned in onCreateView, so this must only run once the view exists, as the
	 * Send button's click does.
	 */
	private void showProgress() {
		progressView.setVisibility(View.VISIBLE);
		sendButton.setEnabled(false);
	}

	/* Sends the invitation with the selected permissions */
	public void sendInvitation() {
		showProgress();
		// The flag is set before the request goes out, so the configuration that answers it is
		// already accepted by siteConfig when it arrives.
		invitationSent = true;
		invitationController.inviteUser(siteId, firstName, lastName, email, member.isAdministrator(), member.getDevicePermissions());
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity has to implement the callback interface; any other host fails here
			// with a message rather than later at the first callback.
			permissionListener = (OnPermissionAssignListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		Bundle args = getArguments();
		if (args != null) {
			siteId = args.getString(ARG_SITE_ID);
			firstName = args.getString(ARG_FIRST_NAME);
			lastName = args.getString(ARG_LAST_NAME);
			email = args.getString(ARG_EMAIL);

			String memberString = args.getString(ARG_MEMBER);
			Log.d(TAG, "onCreate:  Member" + memberString);
			try {
				// If the string cannot be parsed, an empty SiteMember built from "" takes its
				// place, so the adapter still gets a member object.
				member = SiteMember.parse(memberString);
			} catch (SiteException e) {
				member = new SiteMember("");
			}
		}
		// This lookup runs after the arguments are read, so it uses the siteId passed to
		// newInstance.
		site = SiteManager.getInstance().getSite(siteId);
		invitationController = ServiceRegistry.getSmpHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_assign_permissions, container, false);

		ListView deviceList = (ListView) view.findViewById(R.id.lv_all_devices);

		String userName = firstName + " " + lastName;
		TextView nameTextView = (TextView) view.findViewById(R.id.lbl_user_name);
		nameTextView.setText(userName);

		// The adapter constructor reads the site's device list right away, so the site looked up
		// in onCreate must already hold a configuration.
		adapter = new DeviceListAdapter(getContext(), site, member);
		deviceList.setAdapter(adapter);
		// Clicking a row only logs; all permission edits happen through the switches inside the
		// rows.
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Log.d(TAG, "onItemClick: position = " + i);
			}
		});

        /* Hide next button */
		final View nextButton = view.findViewById(R.id.btn_next);
		nextButton.setVisibility(View.INVISIBLE);

		sendButton = (Button) view.findViewById(R.id.btn_send_invitation);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				/* Look at user selection to see if any devices have been granted visibility.  If not then warn them
				that the invited use will not be able to see any of the devices.
				 */
                /* Display a dialog to ask if the user really wanted to confirm the invite without any device permissions assigned.  */
				if (hasNoVisibleDevices()) {
					NoPermissionDialogFragment noUserFragment = NoPermissionDialogFragment.newInstance();
					noUserFragment.show(getChildFragmentManager(), "Confirm or cancel");
				} else {
					sendInvitation();
				}
			}
		});

		// Back reports operation 0 with status false and hands back the member, including any
		// switch edits made so far.
		View backButton = view.findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (permissionListener != null) {
					// 0: navigate to the previous screen
					permissionListener.onAssignPermissionFragmentInteraction(0, member, false, R.string.button_ok);
				}
			}
		});


		progressView = (ProgressBar) view.findViewById(R.id.pb_progress);

		return view;
	}

	/**
	 * Returns true if there are no visible devices.
	 * @return true if the invited user will not be able to see any of the devices.
	 */
	private boolean hasNoVisibleDevices() {
		// A dummy site always counts as having nothing visible, so Send always shows the
		// confirmation dialog for it.
		if (site.isDummySite()) {
			return true;
		}
		List<Device> devices = site.getSiteConfiguration().getDevices();
		// A site without devices returns false, so the invite is sent without a warning.
		if (devices.size() == 0) {
			return false;
		}

		// One visible device is enough to return false. For example, with three devices at
		// Invisible, Invisible and Visible, the loop stops at the third.
		for (Device device : devices) {
			final SiteMember.AccessLevel accessLevel = member.getAccessLevel(device.getGuid());
			if (accessLevel.isVisible()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		permissionListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// The listener is attached only between onResume and onPause, so invite replies that
		// arrive while the fragment is paused never reach it.
		SiteManager.getInstance().removeListener(siteListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		SiteManager.getInstance().addListener(siteListener);
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnPermissionAssignListener {
		/* Nav operations----------------------------------------------- */
		public void onAssignPermissionFragmentInteraction(int operationId, SiteMember member, boolean status, int msgId);
	}

	/**
	 * Keeps the rows as three parallel lists indexed by position: five fixed rows (label, user
	 * type, label, column header, all devices), then one row per device. With two devices, for
	 * example, getCount returns 7 and positions 5 and 6 are the devices.
	 */
	private static class DeviceListAdapter extends BaseAdapter {

		/**
		 * These two flags are true when every device is visible, or every device is operable. The
		 * "all devices" row shows them; refreshSelectionState recomputes them, and the switch
		 * listeners patch them directly.
		 */
		boolean allViewable;
		boolean allOperable;
		private List<Integer> viewTypes = new ArrayList<Integer>();
		private List<String> labels = new ArrayList<String>();
		private List<Object> tags = new ArrayList<Object>();
		private LayoutInflater inflater;
		private Site site;
		private SiteMember member;
		private int rowBackgroundColor;
		private int dividerColor;

		private DeviceListAdapter(Context context, Site site, SiteMember member) {
			inflater = LayoutInflater.from(context);
			rowBackgroundColor = ContextCompat.getColor(context, android.R.color.transparent);
			dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);
			this.site = site;
			this.member = member;
			// This runs before any view exists, so no redraw is requested; with no devices, both
			// flags end up true.
			refreshSelectionState(false);


			int viewType = ROW_LABEL;
			viewTypes.add(viewType);
			labels.add(context.getString(R.string.assign_member_permissions));
			tags.add(null);

			viewType = ROW_USER_TYPE;
			viewTypes.add(viewType);
			labels.add(context.getString(R.string.member_type_admin));
			tags.add(null);


			viewType = ROW_LABEL;
			viewTypes.add(viewType);
			labels.add(context.getString(R.string.assign_device_permissions));
			tags.add(null);

			viewType = ROW_DEVICE_COLUMN_HEADER;
			viewTypes.add(viewType);
			labels.add(null);
			tags.add(null);

			viewType = ROW_ALL_DEVICES;
			viewTypes.add(viewType);
			labels.add(context.getString(R.string.all_devices2));
			tags.add(null);

			List<Device> devices = site.getSiteConfiguration().getDevices();
			for (Device device : devices) {
				// When a device has no name of its own, the first entry split from its primary
				// name becomes the label.
				List<String> aliases = ServiceRegistry.getAcpHandler().splitDeviceConfig(device.getPrimaryName());
				viewType = ROW_SINGLE_DEVICE;
				viewTypes.add(viewType);
				if (TextUtils.isEmpty(device.getName())) {
					labels.add(aliases.get(0));
				} else {
					labels.add(device.getName());
				}
				// Only device rows carry a Device in tags; every other row holds null, and getView
				// casts tags only for ROW_SINGLE_DEVICE.
				tags.add(device);

			}

		}

		@Override
		public int getCount() {
			return labels.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a row object; nothing in this class reads
			// items back.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// This has to match the five ROW_ constants 0 to 4 that getItemViewType returns,
			// because ListView keeps a separate recycling pool for each type.
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			return viewTypes.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			int viewType = viewTypes.get(position);
			// Only the two ROW_LABEL section headers are reported as disabled.
			return viewType == ROW_ALL_DEVICES || viewType == ROW_USER_TYPE || viewType == ROW_SINGLE_DEVICE || viewType == ROW_DEVICE_COLUMN_HEADER;
		}

		/**
		 * Device permissions can only be edited for members that are not administrators.
		 *
		 * @return true if the permissions are editable.
		 */
		private boolean isPermissionEditable() {
			// While the member is an administrator, the view and operate switches are drawn
			// disabled.
			return !member.isAdministrator();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;

			// The listeners below are built once for each new row view and capture this first
			// position. Because ListView recycles a view only for rows of the same view type,
			// getItemViewType(position) still gives the right type when the view is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.assign_permissions_list_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.lbl_name);
				holder.deviceNameView = (TextView) convertView.findViewById(R.id.txt_device_name);
				holder.adminRow = convertView.findViewById(R.id.rl_administrator);
				holder.adminSwitch = (SwitchCompat) convertView.findViewById(R.id.rb_administrator);
				holder.userSwitch = (SwitchCompat) convertView.findViewById(R.id.rb_user);
				// Both the admin and the user switch share this listener. Checking admin unchecks
				// user, which fires this listener again from the user switch: that nested call
				// inverts its false to true and also stores administrator true, so both calls
				// agree. Becoming administrator sets every device to Operable and both flags to
				// true. Turning administrator off leaves the device levels as they were.
				holder.adminListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						int id = compoundButton.getId();
						if (id == R.id.rb_administrator) {
							holder.userSwitch.setChecked(!isChecked);
						} else if (id == R.id.rb_user) {
							holder.adminSwitch.setChecked(!isChecked);
							isChecked = !isChecked;
						} else {
							isChecked = false;
						}
						member.setAdministrator(isChecked);
						Log.d(TAG, "onCheckedChanged: iconAdministrator isChecked: " + isChecked);
						if (isChecked) {
							for (Device device : site.getSiteConfiguration().getDevices()) {
								member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Operable);
							}
							allOperable = true;
							allViewable = true;
						}
						notifyDataSetChanged();
					}
				};
				holder.adminSwitch.setOnCheckedChangeListener(holder.adminListener);
				holder.userSwitch.setOnCheckedChangeListener(holder.adminListener);
				holder.viewSwitch = (SwitchCompat) convertView.findViewById(R.id.cb_view_device);
				holder.viewListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						int viewType = getItemViewType(position);
						// In the "all devices" row, checking makes every invisible device Visible.
						// Unchecking makes every visible device Invisible and also clears
						// allOperable, because a device that cannot be seen is not counted as
						// operable. The list is redrawn only if some level or flag actually
						// changed.
						if (viewType == ROW_ALL_DEVICES) {
							Log.d(TAG, "onCheckedChanged: all viewing: " + isChecked);
							allViewable = isChecked;
							boolean update = false;
							List<Device> devices = site.getSiteConfiguration().getDevices();
							if (!isChecked && allOperable) {
								allOperable = false;
								update = true;
							}
							for (Device device : devices) {
								final SiteMember.AccessLevel accessLevel = member.getAccessLevel(device.getGuid());
								if (isChecked) {
									if (accessLevel.isInvisible()) {
										member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Visible);
										update = true;
									}
								} else {
									if (accessLevel.isVisible()) {
										member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Invisible);
										update = true;
										if (allViewable) {
											allViewable = false;
										}
									}
								}
							}
							if (update) {
								notifyDataSetChanged();
							}
						} else {
							// On a single device row, the tag set in getView tells which device
							// the switch belongs to, because a recycled view may have shown
							// another device earlier.
							Device device = (Device) compoundButton.getTag();
							final SiteMember.AccessLevel accessLevel = member.getAccessLevel(device.getGuid());
							Log.d(TAG, "onCheckedChanged: viewing: " + isChecked + " " + device.getName() + "  permission: " + accessLevel);
							if (isChecked) {
								if (accessLevel.isInvisible()) {
									member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Visible);
									// Making one device visible may complete the set, so the flags
									// are recomputed and the list is redrawn if the "all devices"
									// row has to change.
									refreshSelectionState(true);
								}
							} else {
								if (accessLevel.isVisible()) {
									boolean update = false;
									// Hiding a device also turns off allOperable. When the device
									// itself was operable, the redraw shows its operate switch
									// off, since its level is now Invisible.
									if (allOperable || accessLevel.isOperable()) {
										allOperable = false;
										update = true;
									}
									// Turn off the 'view all' checkbox if it was previously on.
									if (allViewable) {
										allViewable = false;
										update = true;
									}
									member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Invisible);
									if (update) {
										notifyDataSetChanged();
									}
								}
							}
						}
					}
				};
				holder.viewSwitch.setOnCheckedChangeListener(holder.viewListener);
				holder.operateSwitch = (SwitchCompat) convertView.findViewById(R.id.cb_operate_device);
				holder.operateListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						int viewType = getItemViewType(position);
						// In the "all devices" row, checking operate also forces allViewable on,
						// and raises every device that is not yet operable to Operable. Unchecking
						// lowers operable devices only to Visible, so the view switches stay on.
						if (viewType == ROW_ALL_DEVICES) {
							Log.d(TAG, "onCheckedChanged: all operable: " + isChecked);
							allOperable = isChecked;

							boolean update = false;
							List<Device> devices = site.getSiteConfiguration().getDevices();
							if (isChecked) {
								if (!allViewable) {
									allViewable = true;
									update = true;
								}
							}
							for (Device device : devices) {
								final SiteMember.AccessLevel accessLevel = member.getAccessLevel(device.getGuid());
								if (isChecked) {
									if (!accessLevel.isOperable()) {
										member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Operable);
										update = true;
									}
								} else {
									if (accessLevel.isOperable()) {
										member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Visible);
										update = true;
									}
								}
							}
							if (update) {
								notifyDataSetChanged();
							}
						} else {
							Device device = (Device) compoundButton.getTag();
							final SiteMember.AccessLevel accessLevel = member.getAccessLevel(device.getGuid());
							Log.d(TAG, "onCheckedChanged: operable: " + isChecked + " " + device.getName() + "  permission: " + accessLevel);
							// Making a device operable also makes it visible. When it used to be
							// invisible, the list is redrawn even if neither flag changed, so that
							// its view switch turns on too.
							if (isChecked) {
								if (!accessLevel.isOperable()) {
									member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Operable);
									refreshSelectionState(true);
								}
								if (accessLevel.isInvisible()) {
									notifyDataSetChanged();
								}

							} else {
								// Removing operate lowers the device to Visible and turns off the
								// "all operable" switch if it was on.
								if (accessLevel.isOperable()) {
									boolean update = false;
									if (allOperable) {
										allOperable = false;
										update = true;
									}
									member.setAccessLevel(device.getGuid(), SiteMember.AccessLevel.Visible);
									if (update) {
										notifyDataSetChanged();
									}
								}
							}
						}
					}
				};
				holder.operateSwitch.setOnCheckedChangeListener(holder.operateListener);
				holder.permissionColumn = convertView.findViewById(R.id.rl_permission_column);
				holder.devicePermissionRow = convertView.findViewById(R.id.rl_device_permission);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every row gets its label here; the column header row's label is null.
			holder.nameView.setText(labels.get(position));


			int viewType = getItemViewType(position);
			switch (viewType) {
				case ROW_LABEL:
					setRowVisibility(holder, true, false, false, false);
					convertView.setBackgroundColor(dividerColor);
					break;
				case ROW_USER_TYPE:
					convertView.setBackgroundColor(rowBackgroundColor);
					setRowVisibility(holder, false, true, false, false);
					// Listeners are detached while the switches are set from the member; otherwise
					// setChecked would fire adminListener and rewrite the member, for example by
					// making every device Operable.
					holder.adminSwitch.setOnCheckedChangeListener(null);
					holder.userSwitch.setOnCheckedChangeListener(null);
					holder.adminSwitch.setChecked(member.isAdministrator());
					holder.userSwitch.setChecked(!member.isAdministrator());
					holder.adminSwitch.setOnCheckedChangeListener(holder.adminListener);
					holder.userSwitch.setOnCheckedChangeListener(holder.adminListener);
					break;
				case ROW_ALL_DEVICES:
					convertView.setBackgroundColor(rowBackgroundColor);
					setRowVisibility(holder, false, false, true, false);
					holder.deviceNameView.setText(labels.get(position));
					// The view and operate switches are set with their listeners detached, so
					// drawing the row never writes back into the member or the flags.
					holder.setListenersEnabled(false);
					holder.viewSwitch.setEnabled(isPermissionEditable());
					holder.viewSwitch.setChecked(allViewable);
					holder.operateSwitch.setEnabled(isPermissionEditable());
					holder.operateSwitch.setChecked(allOperable);
					holder.setListenersEnabled(true);
					break;
				case ROW_DEVICE_COLUMN_HEADER:
					setRowVisibility(holder, true, false, false, true);
					convertView.setBackgroundColor(rowBackgroundColor);
					break;
				case ROW_SINGLE_DEVICE:
					convertView.setBackgroundColor(rowBackgroundColor);
					setRowVisibility(holder, false, false, true, false);
					holder.deviceNameView.setText(labels.get(position));
					Device device = (Device) tags.get(position);
					SiteMember.AccessLevel accessLevel = member.getAccessLevel(device.getGuid());
					holder.setListenersEnabled(false);
					holder.viewSwitch.setEnabled(isPermissionEditable());
					// The tag is set on every bind, because the listeners read the device from the
					// switch and this view may be reused for another device.
					holder.viewSwitch.setTag(device);
					holder.viewSwitch.setChecked(accessLevel.isVisible());
					holder.operateSwitch.setEnabled(isPermissionEditable());
					holder.operateSwitch.setTag(device);
					holder.operateSwitch.setChecked(accessLevel.isOperable());
					holder.setListenersEnabled(true);
					break;
			}

			return convertView;
		}

		/**
		 * Recomputes allViewable and allOperable from the member's individual device permissions.
		 *
		 * @param updateDisplay true to refresh the UI if either flag has changed.
		 */
		private void refreshSelectionState(boolean updateDisplay) {
			// The old values are kept so that a redraw happens only when a flag actually changes.
			boolean allDevicesVisible = allViewable;
			boolean allDevicesOperable = allOperable;

			// Both flags start true, and any device that falls short clears them. For example,
			// levels Visible, Visible and Operable give allViewable true and allOperable false;
			// with an empty device list both stay true.
			allViewable = true;
			allOperable = true;
			List<Device> devices = site.getSiteConfiguration().getDevices();
			for (Device device : devices) {
				final SiteMember.AccessLevel accessLevel = member.getAccessLevel(device.getGuid());
				if (!accessLevel.isOperable()) {
					allOperable = false;
				}
				if (!accessLevel.isVisible()) {
					allViewable = false;
				}
			}

			if (updateDisplay && (allOperable != allDevicesOperable || allViewable != allDevicesVisible)) {
				notifyDataSetChanged();
			}
		}

		/**
		 * INVISIBLE keeps a view's space in the row while GONE collapses it, so only the admin row
		 * drops out of the layout when hidden.
		 */
		private void setRowVisibility(ViewHolder holder, boolean showName, boolean showAdministratorRow, boolean showDevicePermissionRow, boolean showDeviceColumnHeaders) {
			if (showName) {
				holder.nameView.setVisibility(View.VISIBLE);
			} else {
				holder.nameView.setVisibility(View.INVISIBLE);
			}

			if (showAdministratorRow) {
				holder.adminRow.setVisibility(View.VISIBLE);
			} else {
				holder.adminRow.setVisibility(View.GONE);
			}

			if (showDevicePermissionRow) {
				holder.devicePermissionRow.setVisibility(View.VISIBLE);
			} else {
				holder.devicePermissionRow.setVisibility(View.INVISIBLE);
			}

			if (showDeviceColumnHeaders) {
				holder.permissionColumn.setVisibility(View.VISIBLE);
			} else {
				holder.permissionColumn.setVisibility(View.INVISIBLE);
			}

		}

		/**
		 * These values must stay 0 to 4 with no gaps, because getViewTypeCount returns 5 and they
		 * double as ListView view types.
		 */
		private final static int ROW_LABEL = 0;
		private final static int ROW_USER_TYPE = 1;
		private final static int ROW_DEVICE_COLUMN_HEADER = 2;
		private final static int ROW_ALL_DEVICES = 3;
		private final static int ROW_SINGLE_DEVICE = 4;

		/**
		 * Holds the looked-up views and the listeners for one row view, so a recycled view is not
		 * searched again and keeps its closures.
		 */
		private static class ViewHolder {
			TextView nameView;
			TextView deviceNameView;
			View devicePermissionRow;
			SwitchCompat adminSwitch;
			SwitchCompat userSwitch;
			View adminRow;
			SwitchCompat viewSwitch;
			SwitchCompat operateSwitch;
			CompoundButton.OnCheckedChangeListener adminListener;
			CompoundButton.OnCheckedChangeListener viewListener;
			CompoundButton.OnCheckedChangeListener operateListener;
			View permissionColumn;

			/**
			 * Covers only the view and operate switches; getView detaches and reattaches the admin
			 * and user switches on its own.
			 */
			private void setListenersEnabled(boolean enabled) {
				viewSwitch.setOnCheckedChangeListener(enabled ? viewListener : null);
				operateSwitch.setOnCheckedChangeListener(enabled ? operateListener : null);

			}
		}

	}


	/**
	 * Callbacks may arrive off the main thread, so each one posts its work to the activity's UI
	 * thread and does nothing once the activity is gone or finishing.
	 */
	private SiteListener siteListener = new SiteListener() {

		@Override
		public void inviteStatusChanged(final String siteId, final String firstName, final String lastName, final SiteManagementListener.InviteStatus status, final String email) {

			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int msgId;
						switch (status) {
							case Pending:
							case Accepted:
								// A pending or accepted invite sends no message yet: it asks for
								// the configuration of the site named in the callback, and
								// siteConfig then finishes the flow.
								invitationController.requestSiteConfig(siteId);
								return;
							case Failed_UserAlreadyInSite:
								msgId = R.string.invite_error_user_already_in_site;
								break;
							case Failed_UserAlreadyInvited:
								msgId = R.string.invite_error_user_already_invited;
								break;
							case Failed_MembershipFull:
								msgId = R.string.invite_error_membership_full;
								break;
							default:
								// Any status not listed, including any failure added later, falls
								// back to the general error message.
								msgId = R.string.invite_error_general;
						}

						// 1: navigate to the next screen
						if (permissionListener != null) {
							// Failures report operation 1 with status false, together with the
							// matching message id.
							permissionListener.onAssignPermissionFragmentInteraction(1, member, false, msgId);
						}
					}
				});
			}
		}

		@Override
		public void siteConfig(final SiteConfiguration config) {
			// The logging runs on the calling thread before the activity check, so it happens even
			// when the screen is already closing.
			Log.d(TAG, "Received site config: " + config);
			Log.d(TAG, "Owner: " + config.getOwnerId());
			Log.d(TAG, "Users" + config.getUsers());
			Log.d(TAG, "Home Devices" + config.getDevices());
			Log.d(TAG, "Mobile Devices" + config.getMeters());
			Log.d(TAG, "Blacklist" + config.getSpecialMeters());
			Log.d(TAG, "Locations" + config.getLocations());
			Log.d(TAG, "PendingInvitations" + config.getInvitations());
			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a configuration for this fragment's site that arrives after Send is
						// used. Its sequence and configuration go into the live Site from
						// SiteManager, and the same values are written through DatabaseUtil before
						// the host gets operation 1 with status true.
						if (invitationSent && siteId.equalsIgnoreCase(config.getGuid())) {
							Site liveSite = SiteManager.getInstance().getSite(siteId);
							liveSite.setSequenceNumber(config.getSequence());
							liveSite.setSiteConfiguration(config);
							DatabaseUtil.updateSiteConfiguration(siteId, liveSite.getSiteName(), liveSite.getSequenceNumber(), config);

							hideProgress();
							if (permissionListener != null) {
								// 1: navigate to the next screen
								permissionListener.onAssignPermissionFragmentInteraction(1, member, true, R.string.button_ok);
							}


						}
					}
				});
			}
		}
	};

}
