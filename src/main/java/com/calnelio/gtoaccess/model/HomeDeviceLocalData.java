/*
 * Holds the locally stored settings and last known status of one home automation device, and turns
 * that status into a display state for its cell. The constructor parses the device type from its
 * enum name and keeps the status map and auto-event list by reference. getDeviceState picks one
 * status entry by device type and a fixed priority, and updateCellState uses that entry to move a
 * cell in an action or empty-group state to an open/on or closed/off default, consuming a progress
 * entry on the way. Timers, visibility, favorite, notification and geofence flags are plain fields
 * with getters and setters.
 */
package com.calnelio.gtoaccess.model;

import android.util.Log;

import app.channel.AcpHandler;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import java.util.ArrayList;
import java.util.Map;

public class HomeDeviceLocalData {

    /**
     * Identifier, group and position are fixed at construction; friendName has no setter either.
     */
    private final String guid;

    private String friendName;
    private final int group;
    private final int position;
    /**
     * Decides which status keys getDeviceState reads; changed later only through setType.
     */
    private CellView.DeviceType type;
    private boolean show;
    private boolean enableNotification;
    private boolean favorite;
    private int timeOpen;
    private int timeClose;
    private int timeClosePulse;
    private int timeLight;
    /**
     * Display state of the cell; updateCellState is the only method here that changes it, and only
     * out of the in-action and empty-group states.
     */
    private CellView.State cellState;
    /**
     * Status values by key: progress keys hold Integer, with -1 meaning no value, and boolean keys
     * hold Boolean. Public and shared by reference with the constructor's caller and
     * getDeviceStateValues.
     */
    public Map<AcpHandler.StatusKey, Object> mDeviceStateValues;
    private boolean geofenceStatus = false;

    private boolean geofenceCloseGarageOnLeave = false;
    private boolean geofenceOpenGarageOnArrival = false;
    private boolean geofenceAskWhenActivating = false;

    /**
     * The constructor replaces this empty list with the one it is given.
     */
    public ArrayList<CellData.AutoEvent> mAutoEvents = new ArrayList<CellData.AutoEvent>();

    public HomeDeviceLocalData(String deviceId, String friendName, int group, int position, String deviceTypeString,
            boolean isShow, boolean enableNotification, boolean isFavorite, int timeOpen, int timeClose,
            int timeClosePulse, int timeLight, boolean show_location_status, boolean auto_close_when_leave,
            boolean auto_open_when_arrive, boolean ask_when_open_close_button_pressed,
            ArrayList<CellData.AutoEvent> mAutoEvents, CellView.State mCellState,
            Map<AcpHandler.StatusKey, Object> mDeviceStateValues) {
        super();
        this.guid = deviceId;
        this.friendName = friendName;
        this.group = group;
        this.position = position;
        // valueOf needs the exact enum constant name: an unknown string throws
        // IllegalArgumentException and null throws NullPointerException.
        this.type = CellView.DeviceType.valueOf(deviceTypeString);
        this.show = isShow;
        this.enableNotification = enableNotification;
        this.favorite = isFavorite;
        this.timeOpen = timeOpen;
        this.timeClose = timeClose;
        this.timeClosePulse = timeClosePulse;
        this.timeLight = timeLight;
        // Map and auto-event list are stored as given, with no copy, so later changes through
        // either reference are seen on both sides.
        this.cellState = mCellState;
        this.mDeviceStateValues = mDeviceStateValues;
        this.geofenceStatus = show_location_status;
        this.geofenceCloseGarageOnLeave = auto_close_when_leave;
        this.geofenceOpenGarageOnArrival = auto_open_when_arrive;
        this.geofenceAskWhenActivating = ask_when_open_close_button_pressed;
        this.mAutoEvents = mAutoEvents;
    }

    public CellView.State getCellState() {
        return cellState;
    }

    public AcpHandler.StateValue getDeviceState() {
        boolean boolValue;
        int intValue;
        // type must be non-null, as switching on a null enum throws NullPointerException.
        switch (type) {
            case GARAGE:
            case GATE:
            case DUAL_SWING_GATE:
            case AUX_SWING:
            case AUX_DUAL_SWING:
                // Door-type priority is Open_P unless missing or -1, then Open_B, then Opening_P
                // unless missing or -1; a value of the wrong type makes the cast throw
                // ClassCastException. With Open_P at -1, Open_B absent and Opening_P at 40, the
                // result is Opening_P with 40.
                if (mDeviceStateValues.get(AcpHandler.StatusKey.Open_P) != null) {
                    intValue = (Integer) mDeviceStateValues.get(AcpHandler.StatusKey.Open_P);
                    if (intValue != -1) return new AcpHandler.StateValue(AcpHandler.StatusKey.Open_P, intValue);
                }
                // A present Open_B is returned whatever its value, so Opening_P is reached only
                // when Open_P is unusable and Open_B is absent.
                if (mDeviceStateValues.get(AcpHandler.StatusKey.Open_B) != null) {
                    boolValue = (Boolean) mDeviceStateValues.get(AcpHandler.StatusKey.Open_B);
                    return new AcpHandler.StateValue(AcpHandler.StatusKey.Open_B, boolValue);
                }
                if (mDeviceStateValues.get(AcpHandler.StatusKey.Opening_P) != null) {
                    intValue = (Integer) mDeviceStateValues.get(AcpHandler.StatusKey.Opening_P);
                    if (intValue != -1) return new AcpHandler.StateValue(AcpHandler.StatusKey.Opening_P, intValue);
                }
                break;
            case LIGHT:
            case OUTLET:
                // Lights and outlets read On_P unless missing or -1, then On_B; no progress key is
                // checked for them.
                if (mDeviceStateValues.get(AcpHandler.StatusKey.On_P) != null) {
                    intValue = (Integer) mDeviceStateValues.get(AcpHandler.StatusKey.On_P);
                    if (intValue != -1) return new AcpHandler.StateValue(AcpHandler.StatusKey.On_P, intValue);
                }
                if (mDeviceStateValues.get(AcpHandler.StatusKey.On_B) != null) {
                    boolValue = (Boolean) mDeviceStateValues.get(AcpHandler.StatusKey.On_B);
                    return new AcpHandler.StateValue(AcpHandler.StatusKey.On_B, boolValue);
                }
                break;
            default:
                break;
        }

        // Reached when no key qualifies, and for any other device type; the value is null.
        return new AcpHandler.StateValue(AcpHandler.StatusKey.Unknown, null);
    }

    public Map<AcpHandler.StatusKey, Object> getDeviceStateValues() {
        return mDeviceStateValues;
    }

    public String getFriendName() {
        return friendName;
    }

    public boolean getGeofenceStatus() {
        return geofenceStatus;
    }

    public int getGroup() {
        return group;
    }

    public String getGuid() {
        return guid;
    }

    public int getPosition() {
        return position;
    }

    public int getTimeClose() {
        return timeClose;
    }

    public int getTimeClosePulse() {
        return timeClosePulse;
    }

    public int getTimeLight() {
        return timeLight;
    }

    public int getTimeOpen() {
        return timeOpen;
    }

    public CellView.DeviceType getType() {
        return type;
    }

    public boolean isEnableNotification() {
        return enableNotification;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isGeofenceAskWhenActivating() {
        return geofenceAskWhenActivating;
    }

    public boolean isGeofenceCloseGarageOnLeave() {
        return geofenceCloseGarageOnLeave;
    }

    public boolean isGeofenceOpenGarageOnArrival() {
        return geofenceOpenGarageOnArrival;
    }

    public boolean isShow() {
        return show;
    }

    public void setEnableNotification(boolean enableNotification) {
        this.enableNotification = enableNotification;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setGeofenceAskWhenActivating(boolean ask_when_open_close_button_pressed) {
        this.geofenceAskWhenActivating = ask_when_open_close_button_pressed;
    }

    public void setGeofenceCloseGarageOnLeave(boolean auto_close_when_leave) {
        this.geofenceCloseGarageOnLeave = auto_close_when_leave;
    }

    public void setGeofenceOpenGarageOnArrival(boolean auto_open_when_arrive) {
        this.geofenceOpenGarageOnArrival = auto_open_when_arrive;
    }

    public void setGeofenceStatus(boolean show_location_status) {
        this.geofenceStatus = show_location_status;
    }

    public void setShow(boolean isShow) {
        this.show = isShow;
    }

    public void setTimeClose(int auto_close_timer) {
        this.timeClose = auto_close_timer;
    }

    public void setTimeClosePulse(int mTimeClosePulse) {
        this.timeClosePulse = mTimeClosePulse;
    }

    public void setTimeLight(int mTimeLight) {
        this.timeLight = mTimeLight;
    }

    public void setTimeOpen(int auto_close_timer) {
        this.timeOpen = auto_close_timer;
    }

    public void setType(CellView.DeviceType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Geofence flags, auto events and the status map are not included.
        return "deviceId: " + guid + "  friendlyName: " + friendName + "  group: " + group + "  position: " + position
                + "  type: " + type + "  isShow: " + show + "  enableNotification: " + enableNotification + "  isFavorite: "
                + favorite + "  mTimeOpen: " + timeOpen + "  mTimeClose: " + timeClose + "  mTimeClosePulse: "
                + timeClosePulse + "  mTimeLight: " + timeLight + "  mCellState: " + cellState;
    }

    public void updateCellState() {
        // cellState must be non-null, since switching on null throws; states outside the listed
        // ones are only logged.
        switch (getCellState()) {
        case IN_ACTION:
        case IN_ACTION_OPENING_OR_TURNING_ON:
        case IN_ACTION_CLOSING_OR_TURNING_OFF:
        case IN_ACTION_OPEN_OR_ON:
        case IN_ACTION_CLOSE_OR_OFF:
        case ENTER_EMPTY_NEW_GROUP:
        case EMPTY_NEW_GROUP: {
            // The key is one that getDeviceState produced; Unknown falls to default and leaves
            // cellState as it was.
            AcpHandler.StateValue pair = getDeviceState();
            Log.d("HomeDeviceLocalData", "updateCellState: " + pair.getKey() + ": " + pair.getValue());
            switch (pair.getKey()) {
                // Opening progress is consumed here: both progress keys are reset to -1, the value
                // getDeviceState skips. Open_P is then set to that level, so a later getDeviceState returns
                // Open_P ahead of any Open_B or progress value.
                case Closing_P:
                case Opening_P:
                    mDeviceStateValues.put(AcpHandler.StatusKey.Closing_P, -1);
                    mDeviceStateValues.put(AcpHandler.StatusKey.Opening_P, -1);
                    // Opening_P at 60 sets both progress keys to -1, cellState to
                    // DEFAULT_OPEN_OR_ON and Open_P to 60; a level of 0 gives DEFAULT_CLOSE_OR_OFF
                    // and Open_P 0.
                    if (pair.getLevel() > 0) {
                        cellState = CellView.State.DEFAULT_OPEN_OR_ON;
                    } else {
                        cellState = CellView.State.DEFAULT_CLOSE_OR_OFF;
                    }
                    mDeviceStateValues.put(AcpHandler.StatusKey.Open_P, pair.getLevel());
                    break;
                case Open_P:
                case On_P:
                    // Any positive percentage counts as open or on and 0 as closed or off; -1
                    // never arrives here because getDeviceState skips it.
                    if (pair.getLevel() > 0) {
                        cellState = CellView.State.DEFAULT_OPEN_OR_ON;
                    } else {
                        cellState = CellView.State.DEFAULT_CLOSE_OR_OFF;
                    }
                    break;
                case Open_B:
                case On_B:
                    // true maps to DEFAULT_OPEN_OR_ON and false to DEFAULT_CLOSE_OR_OFF.
                    if (pair.isEnabled()) {
                        cellState = CellView.State.DEFAULT_OPEN_OR_ON;
                    } else {
                        cellState = CellView.State.DEFAULT_CLOSE_OR_OFF;
                    }
                    break;
                default:
                    break;
            }
            // Logged whether or not the key changed cellState.
            Log.d("HomeDeviceLocalData", "Updating state        ID " + getGuid() + ", mCellState " + getCellState());
            break;
        }
        default:
            Log.d("HomeDeviceLocalData", "Leaving state alone.  ID " + getGuid() + ", mCellState " + getCellState());
            break;
        }
    }
}
