/*
 * Builds the scrolling detail screen for one selected device: the device's own cell with its
 * warnings, the cells of its connected zones, an activity log, a collapsible block of technical
 * details and a remove button. getData fills the parallel lists itemTypes and items, plus
 * showStates and viewHolders for the device rows, and RecyclerView reads them through
 * getItemViewType, onCreateViewHolder and onBindViewHolder. Binding stores each device holder back
 * into viewHolders at its position, so switch handlers, updateVisualState and the toggle helpers
 * can reach on-screen cells without a rebind. Show-on-site switches write CellData.mShow and local
 * storage and set changesPending, which saveDeviceItems then acts on. updateEventReports and the
 * tech info header edit the lists in place and notify exact ranges.
 */
package com.calnelio.gtoaccess.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.DeviceViewDialogFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.notification.HumanReadableEventReport;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.gtoaccess.entrematic.R;
import app.model.Device;
import app.model.SiteConfiguration;
import app.channel.AcpHandler;
import app.channel.HistoryService;
import app.channel.ServiceRegistry;
import app.channel.SiteManagementProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The recycler view adapter for the devices and events RecyclerView
 */
public class DeviceViewRecyclerAdapter extends RecyclerView.Adapter implements CellView.OnTapListener
{
    /**
     * Row kinds returned by getItemViewType. getData appends rows in increasing type order, main
     * device first and remove button last, and the tech info rows (8) go right after their header
     * (7), so getPosition and isDeviceShowChanged can stop scanning once they reach the activity
     * header.
     */
    private static final int ITEM_TYPE_MAIN_DEVICE = 0;
    private static final int ITEM_TYPE_SHOW_CONNECTED_HEADER = 1;
    private static final int ITEM_TYPE_CELL_DATA = 2;
    private static final int ITEM_TYPE_ACTIVITY_HEADER = 3;
    private static final int ITEM_TYPE_EVENT_REPORT = 4;
    private static final int ITEM_TYPE_SEPARATE_SPACE = 5;
    private static final int ITEM_TYPE_ADD_RECEIPT = 6;
    private static final int ITEM_TYPE_TECH_INFO_HEADER = 7;
    private static final int ITEM_TYPE_TECH_INFO = 8;
    private static final int ITEM_TYPE_REMOVE_DEVICE = 9;
    private static final int ITEM_TYPE_ADD_NOTIFICATION = 10;

    /**
     * Called when the tech info rows are expanded. infoRequested is false on the first expansion
     * through this adapter and true on every later one, and position is the adapter index of the
     * first tech info row, the build number line.
     */
    public interface OnBuildInfoListener
    {
        void onRequestBuildInfo(boolean infoRequested, int position);
    }

    /**
     * Called after a device cell has been bound and configured; main is true for the selected
     * device's row and false for a connected zone row.
     */
    public interface OnCellInitListener
    {
        void onCellInitialized(CellView cellView, boolean main);
    }

    /**
     * Row type for each position, stored as Integer; always kept the same length and order as
     * items, since both lists are changed together.
     */
    private List itemTypes;
    /**
     * Row payload: a CellData for device rows, an EventReport for activity rows, a String for tech
     * info and remove rows, and null for headers and the spacer.
     */
    private List items;
    private Device deviceSelection;
    private SiteManagementProtocol configStore;
    /**
     * Number of event rows currently in items; updateEventReports compares it with the size of a
     * new report list to decide which rows to overwrite, remove or insert.
     */
    private int eventCount;
    private List eventReports;
    /**
     * Position of the first event row, right after the activity header, or -1 when the device is
     * not operable by the user and the activity section is left out.
     */
    private int eventStartIndex;
    private FragmentManager fragmentManager;
    private CellView.OnTapListener tapListener;
    private OnBuildInfoListener buildInfoListener;
    private OnCellInitListener cellInitListener;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Technical details for the tech info rows; filled from outside through the setters and read
     * through getters that turn an unset value into an empty string.
     */
    private String buildDate;
    private String buildNumber;
    private String profileID;
    private String profileVersion;
    private String serialNumber;
    private String deviceID;
    private String bssid;
    private String ssid;
    private String ipAddress;
    private String macAddress;
    private boolean allowRemoval;
    /**
     * mShow of each device row as it was when getData ran; entries exist only for the rows added
     * in the connected devices block, at the same positions as in items, and isDeviceShowChanged
     * compares against them.
     */
    private List showStates;
    /**
     * One slot per row of the connected devices block, null until onBindViewHolder stores the
     * bound holder there; slot 0 is the main device row whenever that block was built.
     */
    private List viewHolders;
    /**
     * Set by saveCellShowState on any show toggle change; saveDeviceItems pushes nothing while it
     * is false.
     */
    private boolean changesPending = false;
    private boolean showActivity;
    private boolean showConnectedDevices;
    private boolean showReceipts;
    private boolean showTechInfo;
    private boolean techInfoExpanded = false;
    private Site site;
    /**
     * Becomes true after the first tech info expansion that has a listener; passed to
     * onRequestBuildInfo as its infoRequested argument.
     */
    private boolean buildInfoRequested = false;

    static class ActivityHeaderViewHolder extends RecyclerView.ViewHolder
    {
        public ActivityHeaderViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * View holder for an event report row.
     */
    static class ActivityViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Text views of one activity row, looked up once in the constructor so binding does no
         * view searches.
         */
        private final TextView eventText;
        private final TextView initiatorText;
        private final TextView platformText;
        private final TextView timeText;
        private final TextView timeSingleLineText;

        public ActivityViewHolder(View itemView)
        {
            super(itemView);
            eventText = (TextView)itemView.findViewById(R.id.lbl_event);
            platformText = (TextView)itemView.findViewById(R.id.lbl_platform);
            timeText = (TextView)itemView.findViewById(R.id.lbl_time);
            timeSingleLineText = (TextView)itemView.findViewById(R.id.lbl_time_singleline);
            initiatorText = (TextView)itemView.findViewById(R.id.lbl_initiator);
        }

        public TextView getEventText()
        {
            return eventText;
        }

        public TextView getInitiatorText()
        {
            return initiatorText;
        }

        public TextView getPlatformText()
        {
            return platformText;
        }

        public TextView getTimeText()
        {
            return timeText;
        }

        public TextView getTimeSingleLineText()
        {
            return timeSingleLineText;
        }
    }

    /**
     * Row for one connected zone: its cell, status text, dimming slider and show-on-site switch
     * with label.
     */
    public static class ViewHolderConnectedDevice extends RecyclerView.ViewHolder
    {
        private final Context context;
        private final TextView deviceStatus;
        private final CellView bubbleView;
        private final SeekBar slider;
        private final SwitchCompat showDevice;
        private final TextView showDeviceText;

        public CellView getBubbleView()
        {
            return bubbleView;
        }

        /**
         * The slider listener is a field initializer, so it already exists when this constructor
         * installs it; it reads bubbleView only when a drag ends, by which time the constructor
         * has set that field. The progress and thumb drawables are set once per holder, so a
         * rebind only changes progress and enabled state.
         */
        public ViewHolderConnectedDevice(Context context, View itemView)
        {
            super(itemView);
            this.context = context;
            deviceStatus = (TextView)itemView.findViewById(R.id.lbl_connected_device_status);
            bubbleView = (BubbleView)itemView.findViewById(R.id.bv_connected_operable_device);
            slider = (SeekBar)itemView.findViewById(R.id.sb_connected_device_slider);
            slider.setOnSeekBarChangeListener(sliderListener);
            Drawable seekBarProgressDrawable = ContextCompat.getDrawable(context,R.drawable.light_slider);
            slider.setProgressDrawable(seekBarProgressDrawable);
            Drawable thumbDrawable = ContextCompat.getDrawable(context,R.drawable.slider_thumb);
            slider.setThumb(thumbDrawable);
            showDevice = (SwitchCompat)itemView.findViewById(R.id.cb_show_connected_device);
            showDeviceText = (TextView)itemView.findViewById(R.id.tv_show_connected_device);
        }

        public TextView getDeviceStatus()
        {
            return deviceStatus;
        }

        public SwitchCompat getShowDevice()
        {
            return showDevice;
        }

        public TextView getShowDeviceText()
        {
            return showDeviceText;
        }

        public SeekBar getSlider()
        {
            return slider;
        }

        // handle the SeekBar changes
        private final SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                // the lamp is only commanded once the user has finished changing the value.
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Commands the device once per drag, with the final value: releasing at 40 calls
            // operateDevice(40, true), stores 40 in mSlideToDimPercent so the thumb position is
            // kept, marks the cell IN_ACTION and starts the busy spinner on the cell view.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // command the lamp, based on the slider value
                int lightToDimPercent = seekBar.getProgress();

                // dim the light here
                CellData cellData = bubbleView.getCellData();

                // Passed as true for every release, including a release at progress 0.
                boolean onNotOff = true;

                cellData.operateDevice(lightToDimPercent, onNotOff);

                // now save the light dim, into the cell
                // remember the thumb position
                int lightDimPercent = lightToDimPercent;
                cellData.mSlideToDimPercent = lightDimPercent;

                // change the cell state, here, just before the view does its update
                cellData.setCellViewState(CellView.State.IN_ACTION);

                // show the busy spinner
                bubbleView.startInAction();
            }
        };
    }

    /**
     * Row for the selected device: its cell, status line, a list of warnings drawn at full height
     * and the show-on-site switch with label.
     */
    public static class ViewHolderMainDevice extends RecyclerView.ViewHolder
    {
        private final TextView deviceStatus;
        private final CellView bubbleView;
        private final ListView errorAndWarningList;
        private final SwitchCompat showDevice;
        private final TextView showDeviceText;

        public CellView getBubbleView()
        {
            return bubbleView;
        }

        public TextView getDeviceStatus()
        {
            return deviceStatus;
        }

        public ListView getErrorAndWarningList()
        {
            return errorAndWarningList;
        }

        /**
         * Each holder gets its own warning adapter; updateErrorAndWarningText fills it from the
         * cell's status values on every bind.
         */
        public ViewHolderMainDevice(Context context, View itemView)
        {
            super(itemView);
            deviceStatus = (TextView)itemView.findViewById(R.id.lbl_device_status);
            bubbleView = (BubbleView)itemView.findViewById(R.id.bv_operable_device);
            errorAndWarningList = (ListView)itemView.findViewById(R.id.lv_error_warning_list);
            errorAndWarningList.setAdapter(new ErrorAndWarningListAdapter(context));
            showDevice = (SwitchCompat)itemView.findViewById(R.id.cb_show_device);
            showDeviceText = (TextView)itemView.findViewById(R.id.tv_show_device);
        }

        public SwitchCompat getShowDevice()
        {
            return showDevice;
        }

        public TextView getShowDeviceText()
        {
            return showDeviceText;
        }

        /**
         * Sizes the nested ListView to the summed heights of all its rows so every warning shows
         * inside the outer RecyclerView instead of the list scrolling on its own; with no warnings
         * the list is hidden and its height set to 0.
         */
        public void setListViewHeight()
        {
            // if there are no items
            if (errorAndWarningList.getAdapter().getCount() == 0)
            {
                errorAndWarningList.setVisibility(View.GONE);
            }
            else
            {
                errorAndWarningList.setVisibility(View.VISIBLE);
            }

            int totalHeight = 0;
            for (int index = 0; index < errorAndWarningList.getAdapter().getCount(); index++)
            {
                // Each row is built fresh without a convertView and measured with unspecified
                // size, so it reports its natural height; three rows of 48 px each give a list
                // height of 144 px.
                View listItem = errorAndWarningList.getAdapter().getView(index,null,errorAndWarningList);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = errorAndWarningList.getLayoutParams();
            params.height = totalHeight;
            errorAndWarningList.setLayoutParams(params);
            errorAndWarningList.requestLayout();
        }

        /**
         * Holds the warning texts for one device cell; each text also serves as the key that picks
         * the row icon in getView.
         */
        public static class ErrorAndWarningListAdapter extends BaseAdapter
        {
            private Context context;
            private LayoutInflater inflater;
            private List warnings = new ArrayList();

            public ErrorAndWarningListAdapter(Context context)
            {
                this.context = context;
                inflater = LayoutInflater.from(context);
            }

            @Override
            public int getCount()
            {
                return warnings.size();
            }

            /**
             * Rebuilds the warnings from the cell's status map in a fixed order: vacation mode,
             * obstruction, power, battery level, battery condition, beam and lockout. A null map
             * leaves the list empty, so the row shows no warnings.
             */
            public void getData(CellData cellData)
            {
                warnings.clear();

                Map<AcpHandler.StatusKey,Object> stateValues = cellData.getDeviceStateValues();
                if (stateValues == null)
                {
                    return;
                }

                // Each value is cast and unboxed straight from the map, so all eight keys must be
                // present with Boolean or Integer values whenever the map itself is not null; a
                // missing key throws NullPointerException here.
                boolean vacnMode = (Boolean)stateValues.get(AcpHandler.StatusKey.VcnMode_B);
                int lastObstruction = (Integer)stateValues.get(AcpHandler.StatusKey.LastObs_I);
                boolean chargerDisconnected = (Boolean)stateValues.get(AcpHandler.StatusKey.ACDisc_B);
                boolean batteryCharging = (Boolean)stateValues.get(AcpHandler.StatusKey.BatChrg_B);
                int batteryLevel = (Integer)stateValues.get(AcpHandler.StatusKey.BatLvl_I);
                int batteryCondition = (Integer)stateValues.get(AcpHandler.StatusKey.BatCond_I);
                boolean beamBlocked = (Boolean)stateValues.get(AcpHandler.StatusKey.BeamBlk_B);
                boolean ulLockoutEnabled = (Boolean)stateValues.get(AcpHandler.StatusKey.UOpDis_B);

                // if vacation mode is on,
                if (vacnMode)
                {
                    warnings.add(context.getString(R.string.vacation_mode_on));
                }

                // if last obstructed,
                if (lastObstruction != -1)
                {
                    // Any last obstruction value other than -1 adds the obstructed warning.
                    warnings.add(context.getString(R.string.error_warning_door_obstructed));
                }

                // AC disconnected takes precedence over charging
                if (chargerDisconnected)
                {
                    // Only one of the two power warnings is ever added: with the charger
                    // disconnected the charging flag is not checked at all.
                    warnings.add(context.getString(R.string.error_warning_door_ac_disconnected));
                }
                else if (batteryCharging)
                {
                    warnings.add(context.getString(R.string.error_warning_door_battery_charging));
                }

                // if battery level is low,
                if (batteryLevel == 1 ||
                        batteryLevel == 2)
                {
                    // Level 1 adds the low warning and level 2 the critically low one; any other
                    // level adds nothing. The battery condition check below follows the same 1 and
                    // 2 scheme.
                    warnings.add(context.getString(batteryLevel == 1 ? R.string.error_warning_door_battery_level_low
                            : R.string.error_warning_door_battery_level_critically_low));
                }

                // if the battery needs replacing
                if (batteryCondition == 1 ||
                        batteryCondition == 2)
                {
                    warnings.add(context.getString(batteryCondition == 1 ? R.string.error_warning_door_battery_replace_soon
                            : R.string.error_warning_door_battery_replace_now));
                }

                // if the beam is blocked,
                if (beamBlocked)
                {
                    warnings.add(context.getString(R.string.error_warning_door_beam_blocked));
                }

                // if UL lockout enabled
                if (ulLockoutEnabled)
                {
                    warnings.add(context.getString(R.string.ul_lockout_enabled));
                }
            }

            /**
             * Returns the position itself; getView reads the warnings list directly instead of
             * going through getItem.
             */
            @Override
            public Object getItem(int position)
            {
                return position;
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            /**
             * Every warning row is disabled, so the rows can't be selected or clicked.
             */
            @Override
            public boolean isEnabled(int position)
            {
                return false;
            }

            /**
             * Reuses convertView and its tagged holder when one is passed; then picks the icon by
             * comparing the label case-insensitively against each warning string in the order
             * getData adds them. Every label getData adds is one of these strings, so each row
             * gets one of these icons.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ErrorAndWarningViewHolder viewHolder;

                if (convertView == null)
                {
                    // Inflated with no parent, which is how setListViewHeight also obtains rows
                    // for measuring.
                    convertView = inflater.inflate(R.layout.dv_list_item_error_and_warning, null);

                    viewHolder = new ErrorAndWarningViewHolder();
                    viewHolder.icon = (ImageView)convertView.findViewById(R.id.iv_icon);
                    viewHolder.label = (TextView)convertView.findViewById(R.id.lbl_error_warning);
                    convertView.setTag(viewHolder);
                }
                else
                {
                    viewHolder = (ErrorAndWarningViewHolder)convertView.getTag();
                }

                // get the label
                String label = (String)warnings.get(position);

                // -- ICON -----------------------------------------------

                if (label != null && label.equalsIgnoreCase(context.getString(R.string.vacation_mode_on))) {
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_vcatnmodeon);
                }
                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.error_warning_door_obstructed))) {
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_lastobs);
                }

                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.error_warning_door_ac_disconnected))){
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_acdisc);
                }
                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_charging))){
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_batchrg);
                }
                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_level_low))){
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_batlvl_crit);
                }
                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_level_critically_low))){
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_batlvl_crit);
                }
                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_replace_soon))){
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_batcond_replace_soon);
                }
                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_replace_now))){
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_batcond_replace_now);
                }
                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.error_warning_door_beam_blocked))){
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_beamblk);
                }
                else if (label != null && label.equalsIgnoreCase(context.getString(R.string.ul_lockout_enabled))){
                    viewHolder.icon.setImageResource(R.drawable.gdo_warning_uopdis);
                }

                // -- LABEL ----------------------------------------------

                // update the label
                viewHolder.label.setText(label);

                return convertView;
            }

            /**
             * Cached views of one warning row, stored as the row view's tag so a recycled row
             * skips the lookups.
             */
            static class ErrorAndWarningViewHolder
            {
                ImageView icon;
                TextView label;
            }
        }
    }

    static class DeviceHeaderViewHolder extends RecyclerView.ViewHolder
    {
        public DeviceHeaderViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    static class SeparatorViewHolder extends RecyclerView.ViewHolder
    {
        public SeparatorViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    static class TechInfoHeaderViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView techInfoIcon;

        public TechInfoHeaderViewHolder(View itemView)
        {
            super(itemView);
            // The chevron icon that both shows and toggles the expanded state of the tech info
            // rows.
            techInfoIcon = (ImageView)itemView.findViewById(R.id.iv_tech_info);
        }

        public ImageView getTechInfoIcon()
        {
            return techInfoIcon;
        }
    }

    static class TechInfoViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView techInfoText;
        public TechInfoViewHolder(View itemView)
        {
            super(itemView);
            techInfoText = (TextView)itemView.findViewById(R.id.lbl_tech_info);
        }

        public TextView getTechInfoText()
        {
            return techInfoText;
        }
    }

    static class AddReceiptViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView addIcon;

        public AddReceiptViewHolder(View itemView)
        {
            super(itemView);
            addIcon = (ImageView)itemView.findViewById(R.id.iv_add);
        }
    }

    static class RemoveDeviceViewHolder extends RecyclerView.ViewHolder
    {
        private final Button removeButton;

        public RemoveDeviceViewHolder(View itemView)
        {
            super(itemView);
            removeButton = (Button)itemView.findViewById(R.id.btn_remove_device);
        }

        public Button getRemoveButton()
        {
            return removeButton;
        }
    }

    /**
     * Stores the flags, listeners and data, then builds every row list at once through getData, so
     * the item count is already known before the first layout. showActivityReceipts controls the
     * activity section and showConnectedReceipts is kept as showReceipts.
     */
    public DeviceViewRecyclerAdapter(
        Context context,
        Site site,
        Device deviceSelection,
        SiteManagementProtocol configStore,
        boolean showConnectedDevices,
        boolean showActivityReceipts,
        boolean showTechInfo,
        boolean showConnectedReceipts,
        boolean allowRemoval,
        FragmentManager fragmentManager,
        List<HistoryService.EventReport> eventReports,
        CellView.OnTapListener tapListener,
        OnBuildInfoListener buildInfoListener,
        OnCellInitListener cellInitListener)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.site = site;
        this.deviceSelection = deviceSelection;
        this.configStore = configStore;
        this.showConnectedDevices = showConnectedDevices;
        this.showActivity = showActivityReceipts;
        this.showTechInfo = showTechInfo;
        this.showReceipts = showConnectedReceipts;
        this.allowRemoval = allowRemoval;
        this.fragmentManager = fragmentManager;
        // Kept by reference and read by getData; it must not be null when the activity section is
        // shown for an operable device, since getData calls size on it.
        this.eventReports = eventReports;
        this.tapListener = tapListener;
        this.buildInfoListener = buildInfoListener;
        this.cellInitListener = cellInitListener;

        this.itemTypes = new ArrayList();
        this.items = new ArrayList();
        this.showStates = new ArrayList();

        // Created empty here; getData adds a null slot for each row of the connected devices
        // block, and binding fills these slots.
        this.viewHolders = new ArrayList();

        getData(context);
    }

    // This updates the cell configuration
    private void configureCell(CellView cellView)
    {
        CellData cellData = cellView.getCellData();

        cellData.mSize = CellView.DrawingSize.FOUR;
        cellData.mTextSize = -1.0f;
        cellData.mTextColor = ContextCompat.getColor(context,R.color.cell_text);

        // restore the previous cell visual state
        // the key is siteId + deviceId + tag
        String siteId = site.getSiteId();

        HomeDeviceLocalData homeDeviceLocalData = DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
        if (homeDeviceLocalData == null)
        {
            // hasn't been initialized
            // this device might have been newly added to this siteId

            // if not existing, initialize the cell
            DeviceManager.assignDefaultHomeDeviceLocalData(cellData);

            // set operable by user
            cellData.setOperableByUser(site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));
        }
        else
        {
            // assign the icon values into the cell
            DeviceManager.assignHomeDeviceLocalData(cellData, homeDeviceLocalData, true);
        }

        // Must come after the local data is assigned above, so the icons are built from the
        // restored or default values.
        cellView.initCellAndDeviceIcons();

        // setup the tap listener
        cellView.setOnTapListener(this);
    }

    /**
     * Turns a raw report into display strings through HumanReadableEventReport and fills one
     * activity row; the same time text goes into both the multi-line and the single-line time
     * label.
     */
    private void bindEventReport(DeviceViewRecyclerAdapter.ActivityViewHolder activityViewHolder, HistoryService.EventReport eventReport)
    {
        HumanReadableEventReport humanReadableEventReport = HumanReadableEventReport.getHumanReadableEventReport(
            context, site, eventReport);

        activityViewHolder.getTimeText().setText(humanReadableEventReport.eventTime);
        activityViewHolder.getTimeSingleLineText().setText(humanReadableEventReport.eventTime);
        activityViewHolder.getEventText().setText(humanReadableEventReport.eventSource);

        // Replace the FACTORY_RESET and HARDWARE_RESET tokens with readable labels.
        if(humanReadableEventReport.whatHappened.contains("FACTORY_RESET"))
        {
            humanReadableEventReport.whatHappened = context.getString(R.string.factory_reset);
        } else if (humanReadableEventReport.whatHappened.contains("HARDWARE_RESET"))
        {
            humanReadableEventReport.whatHappened = context.getString(R.string.hardware_reset);
        }
        activityViewHolder.getPlatformText().setText(humanReadableEventReport.whatHappened);

        activityViewHolder.getInitiatorText().setText(humanReadableEventReport.initiator);
    }

    // This updates the main device Show On toggle and the enabled state of the given connected device toggle
    private void updateMainShowToggle(boolean deviceShown, SwitchCompat showDeviceCheckBox)
    {
        ViewHolderMainDevice viewHolderMainDevice = (ViewHolderMainDevice)viewHolders.get(0);
        if (viewHolderMainDevice == null)
        {
            return;
        }

        SwitchCompat showDevice = viewHolderMainDevice.getShowDevice();
        if (showDevice == null)
        {
            return;
        }

        if (deviceShown)
        {
            showDevice.setEnabled(true);
        }
        else
        {
            showDevice.setEnabled(false);
        }

        if (showDeviceCheckBox.isChecked())
        {
            showDeviceCheckBox.setEnabled(true);
        }
        else
        {
            showDeviceCheckBox.setEnabled(false);
        }
    }

    /**
     * Enables every bound zone switch when the main device is shown and disables them all when it
     * is hidden; null slots and holders of other types fail the instanceof check and are skipped.
     */
    private void setConnectedShowTogglesEnabled(boolean mainDeviceShown)
    {
        List<RecyclerView.ViewHolder> holders = viewHolders;

        // for each Connected Device (Not Big Door)
        for (RecyclerView.ViewHolder holder : holders)
        {
            if (holder instanceof ViewHolderConnectedDevice)
            {
                ViewHolderConnectedDevice viewHolderConnectedDevice = (ViewHolderConnectedDevice) holder;
                View showDevice = viewHolderConnectedDevice.getShowDevice();
                if (mainDeviceShown)
                {
                    showDevice.setEnabled(true);
                }
                else
                {
                    showDevice.setEnabled(false);
                }
            }
        }
    }

    /**
     * Recomputes the text of each bound zone cell through SiteViewGroup and invalidates the view
     * so it redraws; called after the main device's show state changes.
     */
    private void refreshConnectedCellTexts()
    {
        List<RecyclerView.ViewHolder> holders = viewHolders;

        for (RecyclerView.ViewHolder holder : holders)
        {
            if (holder instanceof ViewHolderConnectedDevice)
            {
                ViewHolderConnectedDevice viewHolder = (ViewHolderConnectedDevice) holder;
                CellView cellView = viewHolder.getBubbleView();
                CellData cellData = cellView.getCellData();

                SiteViewGroup.updateConnectedCellViewText(site, cellData);

                cellView.invalidate();
            }
        }
    }

    /**
     * Called from a zone switch: enables the main switch when that zone is shown and disables it
     * when hidden. Returns early while slot 0 has not been bound yet.
     */
    private void setMainShowToggleEnabled(boolean deviceShown)
    {
        ViewHolderMainDevice viewHolderMainDevice = (ViewHolderMainDevice)viewHolders.get(0);
        if (viewHolderMainDevice == null)
        {
            return;
        }

        View showDevice = viewHolderMainDevice.getShowDevice();
        if (showDevice == null)
        {
            return;
        }

        if (deviceShown)
        {
            showDevice.setEnabled(true);
        }
        else
        {
            showDevice.setEnabled(false);
        }
    }

    /**
     * Marks changes as pending, copies mShow into the stored local entry and writes the site's
     * whole list of local entries through DatabaseUtil. When no local entry exists nothing is
     * written, but changesPending has already been set, so saveDeviceItems still pushes the site
     * configuration.
     */
    private void saveCellShowState(CellData cellData)
    {
        changesPending = true;

        // get the homedevice Local data json
        String siteId = site.getSiteId();

        HomeDeviceLocalData homeDeviceLocalData = null;
        homeDeviceLocalData = DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
        if (homeDeviceLocalData == null)
        {
            return;
        }

        // configure the show state
        boolean showState = cellData.mShow;
        homeDeviceLocalData.setShow(showState);

        // save back the local data json
        //  This data in memory contains changes in sub device values
        List<HomeDeviceLocalData> homeDeviceLocalDataList = DeviceManager.getInstance().getHomeDevices(siteId);

        // update
        DatabaseUtil.updateDeviceLocalData(siteId, site.getSiteName(), homeDeviceLocalDataList);
    }

    /**
     * Null-safe getters whose values are appended to the tech info labels; an unset value shows
     * the label with nothing after it.
     */
    public String getBSSID()
    {
        return bssid == null ? "" : bssid;
    }

    public String getBuildDate()
    {
        return buildDate == null ? "" : buildDate;
    }

    public String getBuildNumber()
    {
        return buildNumber == null ? "" : buildNumber;
    }

    /**
     * Rebuilds every row list from the site and the selected device: the connected devices block
     * when enabled, then, for a device the user can operate in this site, the activity section,
     * the tech info header and the remove button. Clearing first makes it safe to call again; the
     * caller must then notify the adapter for the rebuilt lists to show.
     */
    public void getData(Context context)
    {
        itemTypes.clear();
        items.clear();
        showStates.clear();

        viewHolders.clear();

        // split the primary name into zone names
        //  Example of Single Device
        //      1st element device name
        //      [0] "Door B"
        //
        //  Example of Multiple Zone Device
        //      1st element = device name
        //      2nd element = zone name for zone 1
        //      3rd element = zone name for zone 2
        //      [0] "DoorG"
        //      [1] "Lamp1"
        //      [2] "Lamp2"
        List<String> deviceAndZoneNames = ServiceRegistry.getAcpHandler().splitDeviceConfig(
            deviceSelection.getPrimaryName());

        //  Check if the user logged in is the site owner
        boolean isOwner = GtoApplication.getLoggedInUserId().equalsIgnoreCase(
            site.getSiteConfiguration().getOwnerId());

        // based on the deviceSelection.getGuid(), get the data from site
        CellData mainDevice = site.getCellData(deviceSelection.getGuid());
        // With no cell for the selected guid every list stays empty, so the screen shows no rows.
        if (mainDevice == null)
        {
            return;
        }

        // Main row, header, then one row per zone. Each row here gets a showStates entry and a
        // null viewHolders slot, so onBindViewHolder can set its holder at the same position and
        // isDeviceShowChanged can compare at the same index.
        if (showConnectedDevices)
        {
            itemTypes.add(ITEM_TYPE_MAIN_DEVICE);
            items.add(mainDevice);
            showStates.add(mainDevice.mShow);
            viewHolders.add(null);

            itemTypes.add(ITEM_TYPE_SHOW_CONNECTED_HEADER);
            items.add(null);
            showStates.add(false);
            viewHolders.add(null);

            // get start index of main device
            //  this sub-cell is the first sub-cell in the main device
            int startIndex = mainDevice.mIndex;

            // Zone cells are read by index right after the main cell: with mIndex 5 and names
            // "DoorG", "Lamp1", "Lamp2", cells 6 and 7 are looked up. A missing cell is skipped,
            // so there can be fewer zone rows than names minus one.
            for (int index = 1; index < deviceAndZoneNames.size(); index++)
            {
                // get the cell info from the site
                CellData cellData2 = site.getCellData(startIndex + index);
                if (cellData2 == null)
                {
                    continue;
                }

                // Refreshes the zone's display text from the site before the row is stored, so the
                // first bind already shows it.
                SiteViewGroup.updateConnectedCellViewText(site, cellData2);

                itemTypes.add(ITEM_TYPE_CELL_DATA);
                items.add(cellData2);
                showStates.add(cellData2.mShow);
                viewHolders.add(null);
            }
        }

        // allow activity log and tech info to be shown only for devices the user can operate in this site
        if (site.isDeviceOperableByUserInThisSite(deviceSelection.getGuid()))
        {
            // Activity section: header, one row per report, then a spacer. eventStartIndex is the
            // item count just after the header; with main, header, two zones and the activity
            // header it is 5.
            if (showActivity)
            {
                itemTypes.add(ITEM_TYPE_ACTIVITY_HEADER);
                items.add(null);

                eventStartIndex = items.size();
                eventCount = eventReports.size();
                for (HistoryService.EventReport eventReport : (List<HistoryService.EventReport>) eventReports)
                {
                    itemTypes.add(ITEM_TYPE_EVENT_REPORT);
                    items.add(eventReport);
                }

                // separate space after the Activity items
                itemTypes.add(ITEM_TYPE_SEPARATE_SPACE);
                items.add(null);
            }

            // Only the header is added; the ten detail rows are inserted when its chevron is
            // tapped.
            if (showTechInfo)
            {
                itemTypes.add(ITEM_TYPE_TECH_INFO_HEADER);
                items.add(null);
            }

            // allow the removal of device if user is the owner of the site
            if (isOwner && allowRemoval)
            {
                // Removal is offered only to the site owner and only when the caller allowed it;
                // the string payload is stored but the row binds only a click handler.
                itemTypes.add(ITEM_TYPE_REMOVE_DEVICE);
                items.add(context.getString(R.string.remove_device));
            }
        }
        else
        {
            // Marks the activity section as absent; updateEventReports also does nothing here
            // because itemTypes holds no activity header.
            eventStartIndex = -1;
            eventCount = 0;
        }
    }

    public String getDeviceID()
    {
        return deviceID == null ? "" : deviceID;
    }

    /**
     * Maps the cell state to a status text, with door wording for the main device (opening, open,
     * partially open, closing, closed) and light wording for zones (on, dimmed, off). Where a
     * branch sets nothing, such as IN_ACTION or a zone in the opening state, the passed
     * deviceStatus is returned unchanged; callers pass an empty string.
     */
    public String getDeviceStatus(boolean mainDevice,CellData cellData, String deviceStatus)
    {
        // if the cell is in open animation
        if (cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON)
        {
            if (mainDevice)
            {
                deviceStatus = context.getString(R.string.opening_status);
            }
        }
        else if (cellData.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON ||
            cellData.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON)
        {
            // if the cell is on, calculate the openPercent
            if (mainDevice)
            {
                // openPercent has values 0..100
                int openPercent = cellData.getOpenPercent();

                // if the open percent is greater than 0, and less than 100
                if (openPercent > 0 && openPercent < 100)
                {
                    deviceStatus = context.getString(R.string.partially_open_status);
                }
                else
                {
                    deviceStatus = context.getString(R.string.open_status);
                }
            }
            else
            {
                // A light zone in an on state dimmed to 40 shows the dimmed text with 40; 0 or
                // 100, or a zone of another type, shows on.
                int lightDimPercent = cellData.getLightDimPercent();
                if (cellData.mDeviceType == CellView.DeviceType.LIGHT &&
                    lightDimPercent > 0 &&
                    lightDimPercent < 100)
                {
                    // show the percentage
                    deviceStatus = context.getString(R.string.on_dimmed_to_status,lightDimPercent);
                }
                else
                {
                    deviceStatus = context.getString(R.string.on_status);
                }
            }
        }

        // if the cell is in closing animation
        else if (cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF)
        {
            if (mainDevice)
            {
                // gdo
                deviceStatus = context.getString(R.string.closing_status);
            }
            else
            {
                // light
                if (cellData.mIsLaunchPad)
                {
                    deviceStatus = context.getString(R.string.off_status);
                }
            }
        }

        else if (cellData.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF ||
            cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF)
        {
            // if the gdo is closed
            if (mainDevice)
            {
                // The closed branch also reads the open percent: 30 shows partially open, while 0
                // or 100 shows closed.
                int closePercent = cellData.getOpenPercent();

                // if the open percent is greater than 0, and less than 100
                if (closePercent > 0 && closePercent < 100)
                {
                    deviceStatus = context.getString(R.string.partially_open_status);
                }
                else
                {
                    // otherwise, we just report the status
                    deviceStatus = context.getString(R.string.close_status);
                }
            }
            else
            {
                int lightDimPercent = cellData.getLightDimPercent();

                // if the dim percent is greater than 0, and less than 100
                if (cellData.mDeviceType == CellView.DeviceType.LIGHT &&
                    lightDimPercent > 0 &&
                    lightDimPercent < 100)
                {
                    // show the dim percentage
                    deviceStatus = context.getString(R.string.on_dimmed_to_status,lightDimPercent);
                }
                else
                {
                    deviceStatus = context.getString(R.string.off_status);
                }
            }
        }

        // if the cell is Offline
        else if (cellData.isOffline())
        {
            // Reached only when none of the state branches above matched, so an offline cell that
            // is in an open or closed state shows that state instead.
            deviceStatus = context.getString(R.string.offline_status);
        }

        else if ((cellData.getCellViewState() == CellView.State.NO_DEVICE_CONNECTED) || (cellData.getCellViewState() == CellView.State.DEFAULT))
        {
            deviceStatus = context.getString(R.string.no_device_connected_status);
        }
        else if (cellData.getCellViewState() == CellView.State.IN_ACTION)
        {
            // leave the status text as it is
        }
        else
        {
            // empty string
            deviceStatus = "";
        }

        return deviceStatus;
    }

    /**
     * Returns the live list, including null slots for rows not yet bound, not a copy.
     */
    public List<RecyclerView.ViewHolder> getDeviceViewHolders()
    {
        return viewHolders;
    }

    public String getIPAddress()
    {
        return ipAddress == null ? "" : ipAddress;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return (Integer)itemTypes.get(position);
    }

    public String getMACAddress()
    {
        return macAddress == null ? "" : macAddress;
    }

    public String getProfileID()
    {
        return profileID == null ? "" : profileID;
    }

    public String getProfileVersion()
    {
        return profileVersion == null ? "" : profileVersion;
    }

    /**
     * Finds the row of a device cell by matching mIndex rather than object identity, searching
     * only the rows before the activity section; returns -1 when the cell is not shown, such as
     * for a zone with no cell in the site.
     */
    public int getPosition(CellData cellData)
    {
        for (int position = 0; position < items.size(); position++)
        {
            Object item = items.get(position);
            if ((item instanceof CellData) && ((CellData)item).mIndex == cellData.mIndex)
            {
                return position;
            }

            // We only bother searching until we get to the begin of the Activity items
            if ((Integer)itemTypes.get(position) >= ITEM_TYPE_ACTIVITY_HEADER)
            {
                break;
            }
        }

        return -1;
    }

    public String getSSID()
    {
        return ssid == null ? "" : ssid;
    }

    public String getSerialNumber()
    {
        return serialNumber == null ? "" : serialNumber;
    }

    /**
     * True when any device row's current mShow differs from the value captured by getData, such as
     * after a switch was flipped; it stays true until getData runs again.
     */
    public boolean isDeviceShowChanged()
    {
        for (int index = 0; index < items.size(); index++)
        {
            if (items.get(index) instanceof CellData)
            {
                // Only device rows reach this comparison, and showStates has entries at exactly
                // those positions, so the index is always in range.
                if ((Boolean)showStates.get(index) != ((CellData)items.get(index)).mShow)
                {
                    return true;
                }
            }

            // We only bother searching until we get to the begin of the Activity items
            if ((Integer)itemTypes.get(index) == ITEM_TYPE_ACTIVITY_HEADER)
            {
                break;
            }
        }

        return false;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        // The holder's own view type is used, which matches itemTypes at this position since the
        // holder was created for it.
        int itemType = holder.getItemViewType();
        switch (itemType)
        {
            case ITEM_TYPE_MAIN_DEVICE:
            {
                ViewHolderMainDevice viewHolderMainDevice = (ViewHolderMainDevice)holder;

                // Main device row: configures the cell, shows its status, wires the show-on-site
                // switch and fills the warning list.
                CellData cellData = (CellData)items.get(position);

                // configure the cell
                // this will update the status of the deviceStatus
                CellView cellView = viewHolderMainDevice.getBubbleView();
                // The cell must be set on the view first, because configureCell reads the cell
                // data back from the view.
                cellView.setCell(cellData);

                configureCell(cellView);

                String deviceStatus = "";
                deviceStatus = getDeviceStatus(true, cellData, deviceStatus);

                viewHolderMainDevice.getDeviceStatus().setText(deviceStatus);

                // update the Door Show Checkbox
                String deviceName = SiteManager.getInstance().getDeviceName(cellData.getDeviceId());
                // The switch label is formatted with the device name and the site name.
                String showDeviceText = context.getString(R.string.show_on,deviceName,site.getSiteName());

                SwitchCompat showDevice = viewHolderMainDevice.getShowDevice();
                TextView showDeviceLabel = viewHolderMainDevice.getShowDeviceText();
                showDeviceLabel.setText(showDeviceText);

                // ---------------------------------------------------

                showDevice.setTag(cellData);
                // The listener reads the cell from the switch's tag instead of capturing it, so a
                // recycled switch always acts on the cell it was last bound to. It is installed
                // before setChecked below; when that call changes a recycled switch's state the
                // listener runs with the cell's own value, and the old-versus-new comparison keeps
                // that call from saving.
                showDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // we need to get what cell is this
                        CellData cellData = (CellData)buttonView.getTag();

                        // change the showDev value of that cell
                        boolean oldShowDev = cellData.mShow;

                        cellData.mShow = isChecked;

                        // The main device's show state changes the zone texts, so they are
                        // recomputed before the zone switches are enabled or disabled to match.
                        refreshConnectedCellTexts();

                        setConnectedShowTogglesEnabled(isChecked);

                        if (oldShowDev != cellData.mShow)
                        {
                            // save the changed show state of the cell
                            saveCellShowState(cellData);
                        }
                    }
                });
                showDevice.setChecked(cellData.mShow);

                // Called explicitly because setChecked only runs the listener when the checked
                // state actually changes.
                setConnectedShowTogglesEnabled(cellData.mShow);

                // Stored at this position, which is slot 0 when the connected block exists, so the
                // zone helpers can reach the main switch.
                viewHolders.set(position,viewHolderMainDevice);

                if (cellInitListener != null)
                {
                    cellInitListener.onCellInitialized(cellView,true);
                }

                // The warnings are rebuilt on every bind, so they follow the cell's latest status
                // values.
                updateErrorAndWarningText(viewHolderMainDevice, cellData);

                break;
            }
            case ITEM_TYPE_SHOW_CONNECTED_HEADER:
            {
                break;
            }
            case ITEM_TYPE_CELL_DATA:
            {
                // subCell data
                ViewHolderConnectedDevice viewHolderConnectedDevice = (ViewHolderConnectedDevice)holder;

                // we need to get what cell is this
                CellData cellData = (CellData)items.get(position);

                CellView cellView = viewHolderConnectedDevice.getBubbleView();

                cellView.setCell(cellData);
                configureCell(cellView);

                String deviceStatus = "";
                deviceStatus = getDeviceStatus(false, cellData, deviceStatus);
                viewHolderConnectedDevice.getDeviceStatus().setText(deviceStatus);

                // light icon is set before this method is called. see configureCell
                updateLightSlider(viewHolderConnectedDevice, cellData);

                // set the enabled state of the slider, in one go
                View slider = viewHolderConnectedDevice.getSlider();
                // The slider is usable only when the selected device is operable by the user in
                // this site and the zone is not under UL lockout.
                if (site.isDeviceOperableByUserInThisSite(deviceSelection.getGuid())
                    && !cellData.isUlLockout())
                {
                    slider.setEnabled(true);
                }
                else
                {
                    slider.setEnabled(false);
                }

                // update the Door Show Checkbox
                String showDeviceText = context.getString(R.string.show_on,cellData.getSubDeviceTag(),site.getSiteName());

                SwitchCompat showDevice = viewHolderConnectedDevice.getShowDevice();
                TextView showDeviceLabel = viewHolderConnectedDevice.getShowDeviceText();
                showDeviceLabel.setText(showDeviceText);

                // ---------------------------------------------------

                showDevice.setTag(cellData);
                // Same tag-based handling as the main switch, but a zone change only enables or
                // disables the main switch.
                showDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // we need to get what cell is this
                        CellData cellData = (CellData)buttonView.getTag();

                        // change the showDev value of that cell
                        boolean oldShowDev = cellData.mShow;

                        cellData.mShow = isChecked;

                        setMainShowToggleEnabled(isChecked);

                        if (oldShowDev != cellData.mShow)
                        {
                            // save the changed show state of the cell
                            saveCellShowState(cellData);
                        }
                    }
                });
                // After setting the switch, updateMainShowToggle syncs the main switch and this
                // switch's enabled state to the zone's show value.
                showDevice.setChecked(cellData.mShow);

                // get the mShow value in the cellData,
                updateMainShowToggle(cellData.mShow, showDevice);

                // Stored so setConnectedShowTogglesEnabled, refreshConnectedCellTexts and
                // updateVisualState can reach this row later.
                viewHolders.set(position,viewHolderConnectedDevice);

                if (cellInitListener != null)
                {
                    cellInitListener.onCellInitialized(cellView,false);
                }

                break;
            }
            case ITEM_TYPE_ACTIVITY_HEADER:
            {
                break;
            }
            case ITEM_TYPE_EVENT_REPORT:
            {
                DeviceViewRecyclerAdapter.ActivityViewHolder activityViewHolder = (DeviceViewRecyclerAdapter.ActivityViewHolder)holder;

                // Guarded by type, so a row whose payload is not a report stays as it was last
                // bound.
                if (items.get(position) instanceof HistoryService.EventReport)
                {
                    bindEventReport(activityViewHolder, (HistoryService.EventReport)items.get(position));
                }

                break;
            }
            case ITEM_TYPE_SEPARATE_SPACE:
            {
                break;
            }
            case ITEM_TYPE_ADD_RECEIPT:
            {
                break;
            }
            case ITEM_TYPE_TECH_INFO_HEADER:
            {
                final ImageView icon = ((TechInfoHeaderViewHolder)holder).getTechInfoIcon();
                // The header counts as expanded when the row after it is a tech info row; the
                // chevron points up then and down otherwise.
                boolean expanded = itemTypes.size() > position + 1 &&
                    (Integer)itemTypes.get(position + 1) == ITEM_TYPE_TECH_INFO;
                icon.setImageResource(expanded ? R.drawable.chevron_up_grey : R.drawable.chevron_down_grey);
                icon.setTag(String.valueOf(position));
                // Toggles the ten tech info rows below the header, using the header's current
                // adapter position read at tap time.
                icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        // The header's current position: event rows inserted or removed above it
                        // since it was bound move it. The ten rows go in or out relative to it.
                        int pos = holder.getAdapterPosition();
                        int headerPos = pos;
                        int itemCount = itemTypes.size();

                        // Expanded case: removes the ten rows from the highest position down, so
                        // the positions still to be removed don't shift; with the header at 7 it
                        // removes 17 down to 8, then notifies a removal of 10 rows starting at 8.
                        if (itemCount > headerPos + 1 &&
                            (Integer)itemTypes.get(headerPos + 1) == ITEM_TYPE_TECH_INFO)
                        {
                            // remove the tech info items
                            for (int index = 10; index > 0; index--)
                            {
                                itemTypes.remove(headerPos + index);
                                items.remove(headerPos + index);
                            }
                            icon.setImageResource(R.drawable.chevron_down_grey);
                            notifyItemRangeRemoved(headerPos + 1,10);
                        }
                        else
                        {
                            // add the tech info items right after the header
                            int start = headerPos + 1;
                            // With the header at 7 the new rows take positions 8 to 17 and end is
                            // 18, so end minus start is the ten rows inserted.
                            int end = headerPos + 11;

                            itemTypes.add(start,ITEM_TYPE_TECH_INFO);
                            // Each row is a label followed by the current value; an unset value
                            // shows the label alone until the setters and updateTechnicalInfo fill
                            // it.
                            items.add(start,context.getString(R.string.techinfo_build_number) + getBuildNumber());
                            itemTypes.add(start + 1,ITEM_TYPE_TECH_INFO);
                            items.add(start + 1,context.getString(R.string.techinfo_build_date) + getBuildDate());
                            itemTypes.add(start + 2,ITEM_TYPE_TECH_INFO);
                            items.add(start + 2,context.getString(R.string.techinfo_profile_id) + getProfileID());
                            itemTypes.add(start + 3,ITEM_TYPE_TECH_INFO);
                            items.add(start + 3,context.getString(R.string.techinfo_profile_version) + getProfileVersion());
                            itemTypes.add(start + 4,ITEM_TYPE_TECH_INFO);
                            items.add(start + 4,context.getString(R.string.techinfo_serial_number) + getSerialNumber());
                            itemTypes.add(start + 5,ITEM_TYPE_TECH_INFO);
                            items.add(start + 5,context.getString(R.string.techinfo_device_id) + getDeviceID());
                            itemTypes.add(start + 6,ITEM_TYPE_TECH_INFO);
                            items.add(start + 6,context.getString(R.string.techinfo_bssid) + getBSSID());
                            itemTypes.add(start + 7,ITEM_TYPE_TECH_INFO);
                            items.add(start + 7,context.getString(R.string.techinfo_ssid) + getSSID());
                            itemTypes.add(start + 8,ITEM_TYPE_TECH_INFO);
                            items.add(start + 8,context.getString(R.string.techinfo_ip_address) + getIPAddress());
                            itemTypes.add(start + 9,ITEM_TYPE_TECH_INFO);
                            items.add(start + 9,context.getString(R.string.techinfo_mac_address) + getMACAddress());

                            icon.setImageResource(R.drawable.chevron_up_grey);
                            notifyItemRangeInserted(start,end - start);

                            // The listener receives the previous flag value, false on the first
                            // expansion and true on later ones, together with the position of the
                            // build number row.
                            if (buildInfoListener !=  null)
                            {
                                buildInfoListener.onRequestBuildInfo(buildInfoRequested, start);
                                buildInfoRequested = true;
                            }
                        }
                    }
                });

                break;
            }
            case ITEM_TYPE_TECH_INFO:
            {
                ((TechInfoViewHolder)holder).getTechInfoText().setText((String)items.get(position));
                break;
            }
            case ITEM_TYPE_REMOVE_DEVICE:
            {
                // The button reads the device and site only when tapped, so the dialog uses their
                // values at that moment.
                Button button = ((RemoveDeviceViewHolder)holder).getRemoveButton();
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The title of the dialog will have the device name.
                        // If the device has no name, the first element of the split primary name is used.
                        //
                        // TITLE: Device Name
                        // MESSAGE: Remove device named <devicename> from site <sitename>?
                        List<String> deviceAndZoneNames = ServiceRegistry.getAcpHandler().splitDeviceConfig(deviceSelection.getPrimaryName());
                        final String deviceName = deviceSelection.getName();
                        String siteName = site.getSiteName();

                        // An empty or null device name falls back to the first element of the
                        // split primary name: a primary name that splits into "DoorG", "Lamp1"
                        // gives the title "DoorG".
                        String title = deviceName;

                        if (TextUtils.isEmpty(title))
                        {
                            title = deviceAndZoneNames.get(0);
                        }

                        // Shows the removal dialog with the title and site name, using the
                        // adapter's fragment manager and the tag "Remove device".
                        DeviceViewDialogFragment deviceViewDialogFragment = DeviceViewDialogFragment.newInstance(title, siteName);
                        deviceViewDialogFragment.show(fragmentManager, "Remove device");
                    }
                });

                break;
            }
        }
    }

    /**
     * Inflates the layout for each row type against the parent without attaching it, and wraps it
     * in the matching holder; a type not listed here returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        View itemView = null;

        switch (viewType)
        {
            case ITEM_TYPE_MAIN_DEVICE:
                itemView = inflater.inflate(R.layout.dv_list_item_main_device,parent,false);
                viewHolder = new ViewHolderMainDevice(context,itemView);

                break;
            case ITEM_TYPE_SHOW_CONNECTED_HEADER:
                itemView = inflater.inflate(R.layout.dv_list_item_device_header,parent,false);
                viewHolder = new DeviceHeaderViewHolder(itemView);
                break;
            case ITEM_TYPE_CELL_DATA:
                itemView = inflater.inflate(R.layout.dv_list_item_connected_device,parent,false);
                viewHolder = new ViewHolderConnectedDevice(context,itemView);

                break;
            case ITEM_TYPE_ACTIVITY_HEADER:
                itemView = inflater.inflate(R.layout.dv_list_item_activity_header,parent,false);
                viewHolder = new ActivityHeaderViewHolder(itemView);
                break;
            case ITEM_TYPE_EVENT_REPORT:
                itemView = inflater.inflate(R.layout.dv_list_item_activity,parent,false);
                viewHolder = new DeviceViewRecyclerAdapter.ActivityViewHolder(itemView);
                break;
            case ITEM_TYPE_SEPARATE_SPACE:
                itemView = inflater.inflate(R.layout.dv_list_item_separate_space,parent,false);
                viewHolder = new SeparatorViewHolder(itemView);
                break;
            case ITEM_TYPE_ADD_RECEIPT:
                itemView = inflater.inflate(R.layout.dv_list_item_add_receipt,parent,false);
                viewHolder = new AddReceiptViewHolder(itemView);
                break;
            case ITEM_TYPE_TECH_INFO_HEADER:
                itemView = inflater.inflate(R.layout.dv_list_item_tech_info_header,parent,false);
                viewHolder = new TechInfoHeaderViewHolder(itemView);
                break;
            case ITEM_TYPE_TECH_INFO:
                itemView = inflater.inflate(R.layout.dv_list_item_tech_info,parent,false);
                viewHolder = new TechInfoViewHolder(itemView);
                break;
            case ITEM_TYPE_REMOVE_DEVICE:
                itemView = inflater.inflate(R.layout.dv_list_item_remove_device,parent,false);
                viewHolder = new RemoveDeviceViewHolder(itemView);
                break;
        }

        return viewHolder;
    }

    /**
     * Tap callbacks from the cells configured in configureCell arrive here and are passed on to
     * tapListener when one was given.
     */
    @Override
    public void onDoubleTap(CellData cellData)
    {
        if (tapListener != null)
        {
            tapListener.onDoubleTap(cellData);
        }
    }

    @Override
    public void onLongPress(CellData cellData)
    {
        if (tapListener != null)
        {
            tapListener.onLongPress(cellData);
        }
    }

    @Override
    public void onSingleTap(CellData cellData)
    {
        if (tapListener != null)
        {
            tapListener.onDoubleTap(cellData);
        }
    }

    /**
     * Pushes the site's configuration through configStore after some show state was saved, and
     * does nothing while no change is pending.
     */
    public void saveDeviceItems()
    {
        if (!changesPending)
        {
            return;
        }

        for (int index = 0; index < items.size(); index++)
        {
            if ((Integer)itemTypes.get(index) == ITEM_TYPE_ADD_NOTIFICATION)
            {
                throw new NullPointerException();
            }
        }

        // Push config data update
        SiteConfiguration site2Config = site.getSiteConfiguration();
        // With no configuration on the site nothing is pushed.
        if (site2Config != null)
        {
            configStore.updateSiteConfig(site2Config);
        }
    }

    /**
     * Setting a technical value does not refresh any row by itself; it shows on the next expansion
     * or after updateTechnicalInfo.
     */
    public void setBSSID(String bssid)
    {
        this.bssid = bssid;
    }

    public void setBuildDate(String buildDate)
    {
        this.buildDate = buildDate;
    }

    public void setBuildNumber(String buildNumber)
    {
        this.buildNumber = buildNumber;
    }

    public void setDeviceID(String deviceID)
    {
        this.deviceID = deviceID;
    }

    public void setIPAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public void setMACAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public void setProfileID(String profileID)
    {
        this.profileID = profileID;
    }

    public void setProfileVersion(String profileVersion)
    {
        this.profileVersion = profileVersion;
    }

    public void setSSID(String ssid)
    {
        this.ssid = ssid;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    /**
     * Later binds and getData use the new site; rows already built keep their CellData objects
     * until getData runs again.
     */
    public void setSite(Site site)
    {
        this.site = site;
    }

    /**
     * Looks the cell up with indexOf, refreshes its icon through ImageAssets and rebinds only that
     * row; a cell that is not in the list is ignored.
     */
    public void updateDeviceIcon(CellData cellData)
    {
        int index = items.indexOf(cellData);
        if (index >= 0)
        {
            ImageAssets.getInstance().updateDeviceIcon(cellData);
            notifyItemChanged(index);
        }
    }

    /**
     * The adapter must be refilled before setListViewHeight runs, because the height is measured
     * from the rows of the new warnings list.
     */
    public void updateErrorAndWarningText(ViewHolderMainDevice viewHolder, CellData cellData)
    {
        ViewHolderMainDevice.ErrorAndWarningListAdapter adapter =
            (ViewHolderMainDevice.ErrorAndWarningListAdapter)viewHolder.getErrorAndWarningList().getAdapter();
        adapter.getData(cellData);

        adapter.notifyDataSetChanged();
        viewHolder.setListViewHeight();
    }

    /**
     * Brings the event rows in line with a new report list in place: overwrites rows that already
     * exist, removes surplus rows and inserts extra ones, notifying each range. Null or empty
     * input, or a screen without an activity header, changes nothing.
     */
    public void updateEventReports(List<HistoryService.EventReport> eventReports)
    {
        if (eventReports == null || eventReports.size() <= 0 ||
            !itemTypes.contains(ITEM_TYPE_ACTIVITY_HEADER))
        {
            return;
        }

        int oldEventCount = eventCount;
        this.eventReports = eventReports;
        eventCount = eventReports.size();
        int itemUpdateCount = oldEventCount;
        // Shrinking: with 5 old rows, 3 new reports and start 5, rows 8 and 9 are removed, a
        // removal of 2 at 8 is notified, and only the first 3 rows are then overwritten.
        if (oldEventCount > eventCount)
        {
            // Remove extra items from the outdated Activity log
            for (int index = eventCount; index < oldEventCount; index++)
            {
                // Always removes at the same position, since each removal moves the following row
                // up into it.
                itemTypes.remove(eventStartIndex + eventCount);
                items.remove(eventStartIndex + eventCount);
            }
            notifyItemRangeRemoved(eventStartIndex + eventCount, oldEventCount - eventCount);
            itemUpdateCount = eventCount;
        }

        if (eventReports.size() <= 0)
        {
            return;
        }

        int index = 0;
        // Growing: with 2 old rows, 4 new reports and start 5, rows 5 and 6 are overwritten and
        // the other two reports are inserted at 7 and 8, notifying a change of 2 at 5 and an
        // insertion of 2 at 7.
        if (itemUpdateCount > 0)
        {
            for (HistoryService.EventReport eventReport : eventReports)
            {
                // Update currently displayed items
                if (index < itemUpdateCount)
                {
                    itemTypes.set(eventStartIndex + index, ITEM_TYPE_EVENT_REPORT);
                    items.set(eventStartIndex + index, eventReport);
                }
                // Insert newly received items into the Activity log
                else
                {
                    itemTypes.add(eventStartIndex + index, ITEM_TYPE_EVENT_REPORT);
                    items.add(eventStartIndex + index, eventReport);
                }

                index++;
            }

            notifyItemRangeChanged(eventStartIndex, itemUpdateCount);

            if (itemUpdateCount < eventCount)
            {
                notifyItemRangeInserted(eventStartIndex + itemUpdateCount, eventCount - itemUpdateCount);
            }
        }
        else
        {
            // No rows existed before, so every report is inserted right after the activity header
            // and one insertion range is notified.
            for (HistoryService.EventReport eventReport : eventReports)
            {
                itemTypes.add(eventStartIndex + index, DeviceViewRecyclerAdapter.ITEM_TYPE_EVENT_REPORT);
                items.add(eventStartIndex + index, eventReport);

                index++;
            }

            notifyItemRangeInserted(eventStartIndex, eventCount);
        }
    }

    /**
     * A launch pad zone shows 100 or 0 from its on or off state; any other zone shows its dim
     * percent.
     */
    public void updateLightSlider(ViewHolderConnectedDevice viewHolder, CellData cellData)
    {
        ProgressBar slider = viewHolder.getSlider();
        if (cellData.mIsLaunchPad)
        {
            int progress = cellData.isOpenOrOn() ? 100 : 0;
            slider.setProgress(progress);
        }
        else
        {
            slider.setProgress(cellData.getLightDimPercent());
        }
    }

    public void updateTechnicalInfo()
    {
        int itemCount = itemTypes.size();
        int techInfoPosition = -1;
        // Scans from the end for the last tech info row; the ten rows always sit together, so that
        // row ends the block.
        for (int index = itemCount - 1; index >= 0; index--)
        {
            if ((Integer)itemTypes.get(index) == ITEM_TYPE_TECH_INFO)
            {
                techInfoPosition = index;
                break;
            }
        }

        if (techInfoPosition > -1)
        {
            // With the rows at 8 to 17 the last one is 17, so the block starts at 8; when the rows
            // are collapsed nothing changes.
            int start = techInfoPosition - 9;
            items.set(start,context.getString(R.string.techinfo_build_number) + getBuildNumber());
            items.set(start + 1,context.getString(R.string.techinfo_build_date) + getBuildDate());
            items.set(start + 2,context.getString(R.string.techinfo_profile_id) + getProfileID());
            items.set(start + 3,context.getString(R.string.techinfo_profile_version) + getProfileVersion());
            items.set(start + 4,context.getString(R.string.techinfo_serial_number) + getSerialNumber());
            items.set(start + 5,context.getString(R.string.techinfo_device_id) + getDeviceID());
            items.set(start + 6,context.getString(R.string.techinfo_bssid) + getBSSID());
            items.set(start + 7,context.getString(R.string.techinfo_ssid) + getSSID());
            items.set(start + 8,context.getString(R.string.techinfo_ip_address) + getIPAddress());
            items.set(start + 9,context.getString(R.string.techinfo_mac_address) + getMACAddress());

            notifyItemRangeChanged(start,10);
        }
    }

    /**
     * Redraws the bound device cells whose device id matches, ignoring case; null slots and
     * holders of other types are skipped, and an empty or null id returns at once.
     */
    public void updateVisualState(String deviceId)
    {
        // validate arguments
        if (TextUtils.isEmpty(deviceId))
        {
            // done
            return;
        }

        List<RecyclerView.ViewHolder> cellViewHolders = viewHolders;

        for (RecyclerView.ViewHolder viewHolder : cellViewHolders)
        {
            CellView cellView;
            if (viewHolder instanceof ViewHolderMainDevice)
            {
                ViewHolderMainDevice mainDeviceViewHolder = (ViewHolderMainDevice)viewHolder;
                cellView = mainDeviceViewHolder.getBubbleView();
            }
            else if (viewHolder instanceof ViewHolderConnectedDevice)
            {
                ViewHolderConnectedDevice connectedDeviceViewHolder = (ViewHolderConnectedDevice)viewHolder;
                cellView = connectedDeviceViewHolder.getBubbleView();
            }
            else
            {
                // ignore invalid view holder
                continue;
            }

            if (cellView != null)
            {
                CellData cellData = cellView.getCellData();

                if (cellData != null)
                {
                    if (deviceId.equalsIgnoreCase(cellData.getDeviceId()))
                    {
                        // forcefully cause the cell view to update its icons etc.
                        cellView.updateVisualState();
                    }
                }
            }
        }
    }
}
