/*
 * Edits one home device's automatic timing settings: an auto-close switch, an idle-time spinner
 * and a list of daily timed events. onCreate reads the site and device ids and works out whether
 * the user owns the site. loadEvents fills the shared events list from the device's sorted
 * actions, and the adapter edits those same Action objects in place. Every edit sets dirty, and
 * save() validates, writes the settings back to the device, stores local data and, for owners,
 * sends the site configuration. While the fragment is resumed, a SiteListener reloads the name and
 * events on the UI thread.
 */
package app.geofence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;
import app.model.Action;
import app.model.Device;
import app.model.SiteConfiguration;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.AutomaticEventsManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.gtoaccess.entrematic.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AutomaticTimingsFragment extends BaseLoggedInFragment {
    /**
     * Used only for the error log in onCreate.
     */
    private static final String TAG = "a";
    /**
     * Holds the most recent event chooser sheet, so the option listener can dismiss it after a
     * choice; each showAutoEventDialog call replaces it.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Set by the switch, by a spinner change, by a picked time or by a chosen event. When it is
     * false, save() returns true without writing anything.
     */
    private boolean dirty;
    private Context context;
    private AutoEventsAdapter adapter;
    private ImageView infoIcon;
    private Spinner idleSpinner;
    private SwitchCompat autoSwitch;
    /**
     * Backing list of the spinner adapter. The index of the entry whose text matches idleTimeText
     * is the spinner position.
     */
    private List idleOptions;
    private RecyclerView recyclerView;
    /**
     * Site callbacks may arrive on any thread, so view updates are posted to the UI thread.
     * Nothing happens once the activity is gone or finishing.
     */
    private SiteListener siteListener = new SiteListener() {
        @Override
        public void siteConfig(SiteConfiguration siteConfiguration) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDeviceName();
                        loadEvents();
                    }
                });
            }
        }
    };
    /**
     * Current idle time as display text, compared case-insensitively with the spinner entries.
     * loadEvents sets it before onViewCreated reads it.
     */
    private String idleTimeText;

    private String siteId;
    private String deviceId;
    private boolean automaticEnabled;
    private boolean isOwner;
    private final String notificationKey;
    /**
     * The same list object is handed to AutoEventsAdapter, so loadEvents changes appear after
     * notifyDataSetChanged, and row edits are what save() writes.
     */
    List events;
    /**
     * Set in onCreate only when the site has a configuration. save() uses it only for owners.
     */
    private SiteManagementProtocol settingsStore;


    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    private AutomaticTimingsListener listener;
    private TextView deviceNameView;

    public AutomaticTimingsFragment() {
        notificationKey = "NOTIFICATIONS_SHARED_LOCATION";
        events = new ArrayList();
        idleOptions = new ArrayList();
        dirty = false;
    }

    /**
     * The ids are stored under "site_id" and "device_id", the keys onCreate reads back.
     */
    public static AutomaticTimingsFragment newInstance(String siteId, String deviceId) {
        AutomaticTimingsFragment fragment = new AutomaticTimingsFragment();
        Bundle arg = new Bundle();
        arg.putString("site_id", siteId);
        arg.putString("device_id", deviceId);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        try {
            // The cast requires the host to implement AutomaticTimingsListener. A host that
            // doesn't is rejected at attach time with a message naming it.
            listener = (AutomaticTimingsListener) ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(ctx.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Does nothing before the view exists or when the device can't be found. An empty name falls
     * back to the first element that splitDeviceConfig returns for the primary name. It is called
     * from onCreateView and from siteListener.
     */
    private void updateDeviceName() {
        if (deviceNameView == null) {
            return;
        }
        Device device = getHomeDevice();
        if (device == null) {
            return;
        }

        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            String primaryName = device.getPrimaryName();
            List names = ServiceRegistry.getAcpHandler().splitDeviceConfig(primaryName);
            name = (String) names.get(0);
        }
        deviceNameView.setText(name);
    }

    /**
     * All five options share one listener, which works out the event from the clicked view id.
     */
    private void showAutoEventDialog(View.OnClickListener listener) {
        View panelView = getActivity().getLayoutInflater().inflate(R.layout.dialog_auto_event, null);
        bottomSheet = new BottomSheetDialog(getActivity());
        bottomSheet.setContentView(panelView);
        bottomSheet.findViewById(R.id.id_auto_none).setOnClickListener(listener);
        bottomSheet.findViewById(R.id.id_auto_open).setOnClickListener(listener);
        bottomSheet.findViewById(R.id.id_auto_close).setOnClickListener(listener);
        bottomSheet.findViewById(R.id.id_auto_on).setOnClickListener(listener);
        bottomSheet.findViewById(R.id.id_auto_off).setOnClickListener(listener);
        bottomSheet.show();
    }

    /**
     * Copies cellData.mAutoEvents onto the local record for this device and tag, then writes every
     * home device of the site through DatabaseUtil. The site name is empty when the site is
     * missing. Nothing is written when there is no local record.
     */
    private void saveHomeDeviceEvents(CellData cellData) {
        Site site = SiteManager.getInstance().getSite(siteId);
        String siteName = site != null ? site.getSiteName() : "";
        HomeDeviceLocalData homeDevice = DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
        if (homeDevice == null)
            return;
        homeDevice.mAutoEvents = cellData.mAutoEvents;
        List idleTime = DeviceManager.getInstance().getHomeDevices(siteId);
        DatabaseUtil.updateDeviceLocalData(siteId, siteName, idleTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            siteId = arg.getString("site_id");
            deviceId = arg.getString("device_id");
        }
        context = getContext();
        Site site = SiteManager.getInstance().getSite(siteId);
        SiteConfiguration siteConfig = site == null ? null : site.getSiteConfiguration();
        if (siteConfig == null) {
            return;
        }
        // The owner check ignores case. Returning early above leaves isOwner false and
        // settingsStore null, so save() skips every owner-only step.
        isOwner = GtoApplication.getLoggedInUserId().equalsIgnoreCase(siteConfig.getOwnerId());
        // This check only logs; later calls handle a missing device themselves.
        if (SiteManager.getInstance().getSite(siteId) == null || getHomeDevice() == null) {
            Log.e(TAG, "Site or home device is null!");
        }
        settingsStore = ServiceRegistry.getSmpHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_setup_automatic_timings, container, false);
        deviceNameView = layout.findViewById(R.id.txt_device_name);
        idleSpinner = layout.findViewById(R.id.sp_idle_time);
        autoSwitch = layout.findViewById(R.id.sw_auto_timing);
        infoIcon = layout.findViewById(R.id.iv_auto_timing_info);
        // The adapter wraps the same idleOptions list, so the entries added by populateIdleOptions
        // on the next line are what the spinner shows.
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.spinner_item_sub_menu, idleOptions);
        populateIdleOptions();
        idleSpinner.setAdapter(arrayAdapter);
        updateDeviceName();
        recyclerView = layout.findViewById(R.id.rv_auto_events);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Orientation 1 is DividerItemDecoration.VERTICAL, which gives dividers between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), 1);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.color.sub_menu_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new AutoEventsAdapter(events);
        recyclerView.setAdapter(adapter);
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered only between onResume and onPause, so reloads don't run while the fragment is
        // paused.
        SiteManager.getInstance().removeListener(siteListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        SiteManager.getInstance().addListener(siteListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first, because it sets automaticEnabled and idleTimeText, which the switch and
        // the spinner selection read below.
        loadEvents();
        infoIcon.setVisibility(View.VISIBLE);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        // The state is set before the listener is attached, so the initial value neither shows the
        // warning nor marks the screen dirty.
        autoSwitch.setChecked(automaticEnabled);
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The warning appears only when the switch is turned on. It has no buttons, and
                // the new value is kept whether or not it is read.
                if (isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.geofence_automatic_warning);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                automaticEnabled = isChecked;
                dirty = true;
            }
        });

        // If no entry matches idleTimeText, the spinner keeps its default position.
        for (int i = 0; i < idleOptions.size(); i++) {
            if (idleTimeText.equalsIgnoreCase((String) idleOptions.get(i))) {
                idleSpinner.setSelection(i);
                break;
            }
        }

        idleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long l) {
                // Comparing with idleTimeText means a report of the entry that is already selected
                // doesn't mark the screen dirty.
                if (!idleTimeText.equalsIgnoreCase((String) idleOptions.get(pos))) {
                    dirty = true;
                }
                idleTimeText = (String) idleOptions.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    /**
     * Compares every pair of events. Null slots and fully empty slots (time 0, type -1, value -1)
     * are skipped, but a slot with a time and no event is still compared. The first pair less than
     * two minutes apart shows an error and returns false.
     */
    private Boolean validateEventTimes() {
        for (int a = 0; a < events.size(); a++) {
            Action action = (Action) events.get(a);
            if (action == null || (action.getTime() == 0 && action.getActionType() == -1 && action.getValue() == -1)) {
                continue;
            }

            for (int b = a + 1; b < events.size(); b++) {
                Action action2 = (Action) events.get(b);
                if (action2 == null || (action2.getTime() == 0 && action2.getActionType() == -1 && action2.getValue() == -1)) {
                    continue;
                }
                // Slots repeat daily, so only the time of day is compared, wrapping around
                // midnight.
                long diff = Math.abs(timeOfDay(action.getTime()) - timeOfDay(action2.getTime()));
                // For example, 23:59 and 00:00 differ by 86,340,000 ms, which wraps to 60,000.
                // That is under 120,000, so the check fails. 10:00 and 10:02 give exactly 120,000
                // and pass.
                diff = Math.min(diff, DateUtils.DAY_IN_MILLIS - diff);
                if (diff < 2 * DateUtils.MINUTE_IN_MILLIS) {
                    showMessage(R.string.error_two_minutes);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns milliseconds since local midnight in the default time zone. For example,
     * 14:30:15.250 gives 50,400,000 + 1,800,000 + 15,000 + 250 = 52,215,250.
     */
    private long timeOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS + cal.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS
                + cal.get(Calendar.SECOND) * DateUtils.SECOND_IN_MILLIS + cal.get(Calendar.MILLISECOND);
    }

    /**
     * Shows the given string resource in a dialog with only an OK button.
     */
    private void showMessage(int error_two_minutes) {
        new AlertDialog.Builder(context).setMessage(error_two_minutes)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
    }

    /**
     * The order sets the spinner positions. The first entry, the never text, is also the fallback
     * in loadEvents and is what save() tests for.
     */
    private void populateIdleOptions() {
        idleOptions.clear();
        idleOptions.add(context.getString(R.string.min_never));
        idleOptions.add(context.getString(R.string.min5));
        idleOptions.add(context.getString(R.string.min10));
        idleOptions.add(context.getString(R.string.min15));
        idleOptions.add(context.getString(R.string.min20));
        idleOptions.add(context.getString(R.string.min30));
    }

    /**
     * Type 0 with value 1 or 0 gives open or close, and type 1 with value 1 or 0 gives on or off.
     * Any other pair gives an empty label. This is the same mapping the event chooser writes.
     */
    private String getEventLabel(Action action) {
        if (action.getActionType() == 0) {
            if (action.getValue() == 1) {
                return getString(R.string.auto_event_open);
            } else if (action.getValue() == 0) {
                return getString(R.string.auto_event_close);
            }
        }

        if (action.getActionType() == 1) {
            if (action.getValue() == 1) {
                return getString(R.string.auto_event_on);
            } else if (action.getValue() == 0) {
                return getString(R.string.auto_event_off);
            }
        }
        return "";
    }

    private void showHelpDialog() {
        new AlertDialog.Builder(context).setMessage(R.string.help_auto_events)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
    }

    /**
     * Without a device, only idleTimeText is set, to the never text, and the events are left as
     * they were.
     */
    private void loadEvents() {
        Device device = getHomeDevice();
        if (device == null) {
            idleTimeText = context.getString(R.string.min_never);
            return;
        }
        automaticEnabled = device.isAutoCloseDoorIdle();
        idleTimeText = device.getCloseDoorIdleTime();
        // The manager receives the raw idle time before an empty value is replaced by the never
        // text below.
        AutomaticEventsManager.getInstance().updateIdleTime(idleTimeText, deviceId);
        if (idleTimeText.isEmpty()) {
            idleTimeText = context.getString(R.string.min_never);
        }

        Site site = SiteManager.getInstance().getSite(siteId);
        CellData cellData = site.getCellData(deviceId, DeviceManager.SubDeviceTag.GDO.name());

        if (cellData != null) {
            // The list is cleared and refilled only when the device has GDO cell data.
            events.clear();
            // Keep at most five events.
            if (device.getSortedActions().size() > 5) {
                device.getSortedActions().subList(5, device.getSortedActions().size()).clear();
            }

            for (Action eachAction : (List<Action>) device.getSortedActions()) {
                // Inactive actions are blanked to the empty-slot marker, so the rows show their
                // prompts and validation skips them. This changes the device's own Action objects.
                if (eachAction.isActive()) {
                    events.add(eachAction);
                } else {
                    eachAction.setTime(0);
                    eachAction.setActionType(-1);
                    eachAction.setValue(-1);
                    events.add(eachAction);
                }
            }

            // Pads the list with new placeholder Actions up to five slots. For example, three
            // stored actions get two placeholders.
            if (events.size() < 5) {
                while (events.size() < 5) {
                    Action action = new Action(false, -1, -1, 0L, false, 0);
                    events.add(action);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the site is missing or no device id was passed.
     */
    public Device getHomeDevice() {
        Site site = SiteManager.getInstance().getSite(siteId);
        if (site == null) {
            return null;
        }

        if (deviceId == null) {
            return null;
        }
        return site.getHomeDevice(deviceId);
    }

    /**
     * Returns false only when an owner's events fail the two-minute check. Non-owners skip
     * validation and the idle settings, but their events are still written.
     */
    public boolean save() {
        if (!dirty) {
            return true;
        }

        if (isOwner && !validateEventTimes()) {
            return false;
        }

        Site site = SiteManager.getInstance().getSite(siteId);
        Device device = getHomeDevice();
        if (isOwner) {
            device.setAutoCloseDoorIdle(automaticEnabled);
            device.setCloseDoorIdleTime(idleTimeText);
            // A two-word text with a numeric first word, e.g. "15 min", gives setCloseState(true,
            // 15). A non-numeric first word or the never option gives setCloseState(false, -1).
            // Any other word count leaves the close state untouched.
            String[] number = idleTimeText.split(" ");
            if (idleTimeText.equalsIgnoreCase(context.getString(R.string.min_never))) {
                device.setCloseState(false, -1);
            } else if (number.length == 2) {
                try {
                    device.setCloseState(true, Integer.parseInt(number[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                    device.setCloseState(false, -1);
                }
            }
            device.reset();
        }

        CellData cellData = site.getCellData(deviceId, DeviceManager.SubDeviceTag.GDO.name());
        if (cellData != null) {
            saveHomeDeviceEvents(cellData);
        }

        // A slot counts as filled only when its time, type and value are all set. A time of 0
        // makes it empty even if an event was chosen.
        if (cellData != null) {
            for (int i = 0; i < events.size(); i++) {
                Action eachAction = (Action) events.get(i);
                if (eachAction.getTime() != 0 && eachAction.getActionType() != -1 && eachAction.getValue() != -1) {
                    eachAction.setActive(true);
                    eachAction.setRepeating(true);
                    // 24 * 60 = 1440, the number of minutes in a day, matching the daily repeat.
                    eachAction.setRepeatInterval(24 * 60);
                } else {
                    eachAction.setActive(false);
                    // Empty slots are stored as inactive with type 0 and value 0, not as the -1
                    // marker used on screen.
                    eachAction.setActionType(0);
                    eachAction.setValue(0);
                }
                // Slot i of the list goes to action index i on the device.
                device.setActionAt(i, eachAction);
            }

            saveHomeDeviceEvents(cellData);
        }

        if (isOwner) {
            // Only owners send the updated configuration through the settings store.
            SiteConfiguration siteConfig = site.getSiteConfiguration();
            if (siteConfig != null) {
                settingsStore.updateSiteConfig(siteConfig);
            }
        }
        return true;
    }


    /**
     * Renders the fragment's events list. Row handlers change Action objects in place and rebind,
     * so the fragment sees every edit without copying.
     */
    private class AutoEventsAdapter extends RecyclerView.Adapter {
        /**
         * Shows a 12-hour time with a US AM/PM marker. For example, 14:05 is shown as "2:05 PM".
         */
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        List items;

        public AutoEventsAdapter(List events) {
            items = events;
        }

        public void bindItem(AutoEventViewHolder holder, int position) {
            Action action = (Action) items.get(position);

            // A time of 0 and a type of -1 mark unset fields, which show the pick-time and
            // choose-event prompts.
            if (action.getTime() != 0) {
                holder.timeView.setText(timeFormat.format(new Date(action.getTime())));
            } else {
                holder.timeView.setText(R.string.pick_time);
            }

            if (action.getActionType() != -1) {
                holder.eventView.setText(getEventLabel(action));
            } else {
                holder.eventView.setText(R.string.choose_event);
            }
        }

        @Override
        public AutoEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dv_list_item_set_auto_events, parent, false);
            return new AutoEventViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((AutoEventViewHolder) viewHolder, position);
        }

        public class AutoEventViewHolder extends RecyclerView.ViewHolder {
            public TextView timeView;
            public TextView eventView;

            public AutoEventViewHolder(View itemView) {
                super(itemView);
                timeView = itemView.findViewById(R.id.tv_time);
                eventView = itemView.findViewById(R.id.tv_event);

                timeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens at the current time unless the slot is active. A newly
                        // picked slot stays inactive until save(), so opening it again starts from
                        // the current time.
                        Calendar cal = Calendar.getInstance();
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int min = cal.get(Calendar.MINUTE);
                        // The position is read when the click happens, so it follows the row after
                        // rebinding.
                        Action event = (Action) outerAdapter().items.get(getAdapterPosition());
                        if (event != null && event.isActive()) {
                            cal.setTime(new Date(event.getTime()));
                            hour = cal.get(Calendar.HOUR_OF_DAY);
                            min = cal.get(Calendar.MINUTE);
                        }
                        TimePickerDialog tDialog = new TimePickerDialog(new ContextThemeWrapper(context, R.style.DialogTheme), new TimePickerDialog.OnTimeSetListener() {
                            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

                            @Override
                            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                // Hour and minute are set and seconds and milliseconds cleared,
                                // so the stored time keeps today's date.
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.HOUR_OF_DAY, i);
                                cal.set(Calendar.MINUTE, i1);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                String time = timeFormat.format(cal.getTime());
                                dirty = true;
                                timeView.setText(time);
                                Action event = (Action) outerAdapter().items.get(getAdapterPosition());
                                event.setTime(cal.getTimeInMillis());
                                // Rebinds every row. The label was already set directly above.
                                notifyDataSetChanged();
                            }
                        }, hour, min, false);
                        tDialog.show();
                    }
                });

                View.OnClickListener autoEventListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = view.getId();
                        // id_auto_none matches no case, so it keeps -1 and -1 and clears the
                        // slot's event.
                        int actionType = -1;
                        int actionValue = -1;

                        switch (id) {
                            case R.id.id_auto_open:
                                actionType = 0;
                                actionValue = 1;
                                break;
                            case R.id.id_auto_close:
                                actionType = 0;
                                actionValue = 0;
                                break;
                            case R.id.id_auto_on:
                                actionType = 1;
                                actionValue = 1;
                                break;
                            case R.id.id_auto_off:
                                actionType = 1;
                                actionValue = 0;
                                break;
                        }

                        if (bottomSheet != null) {
                            bottomSheet.dismiss();
                        }

                        dirty = true;

                        Action action = (Action) outerAdapter().items.get(getAdapterPosition());
                        action.setActionType(actionType);
                        action.setValue(actionValue);

                        notifyDataSetChanged();
                    }
                };

                eventView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAutoEventDialog(autoEventListener);
                    }
                });
            }

            /**
             * Gives the holder's handlers the enclosing adapter's items list.
             */
            final AutoEventsAdapter outerAdapter() {
                return AutoEventsAdapter.this;
            }
        }
    }

    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface AutomaticTimingsListener {
    }
}
