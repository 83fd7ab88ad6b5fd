/*
 * Holds the per-cell model behind one grid tile: the device id, a sub-device tag, layout and
 * animation fields, scheduled events and a map of the latest device status values. Incoming status
 * lists pass through applyDeviceStateUpdate, which stores each value and promotes only certain
 * keys to the main state. updateCell and getCellViewState then turn that state into a
 * CellView.State. operateDevice either drives a LightDevice directly or derives an
 * open/close/on/off action from the main state and sends it through the registry's AcpHandler. The
 * map and main state start null, so resetDeviceStateValues or setDeviceStateValues and
 * initMainState must run before updates, operations or the state queries.
 */
package com.calnelio.gtoaccess.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.util.FirebaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import device.gate.Device;
import device.gate.DeviceGroup;
import device.gate.GarageDoorDevice;
import device.gate.LightDevice;
import device.gate.SubDevice;

import app.channel.AcpHandler;
import app.channel.ServiceRegistry;

public class CellData {
    public static final float CALCULATED_TEXT_SIZE = -1.0F;
    private final String deviceId;
    private final String profileId;
    private final String subDeviceTag;
    private final String openValue = "Open";
    private final String closeValue = "Close";
    private final String gdoValue = "GDO";
    public CellView.DrawingSize mSize;
    public String mFriendlyName;
    /**
     * Snapshot of the Open_P value taken at the start of each applyDeviceStateUpdate call, so it
     * holds the percentage from before that batch was applied.
     */
    public int mPreOpenPValue;
    /**
     * Set only when an On_P update differs from the stored one, so it keeps the last level the
     * light had before its most recent change; it stays 0 until such a change arrives.
     */
    public int mPreviousDimPercent = 0;
    /**
     * Written by operateDevice when a toggle is derived from On_P or On_B: 0 when turning off and
     * 100 when turning on; a slider dim leaves it untouched.
     */
    public int mSlideToDimPercent;
    public boolean mIsCommandInitiator = false;
    public int mGroup;
    public boolean mShow;
    public int mPosition;
    public boolean mIsLaunchPad;
    public boolean mReceiveNotification;
    public boolean mFavorite;
    public Bitmap mIcon;
    public Bitmap mDeviceIcon;
    public int mIndicatorIconAlign;
    public String mText;
    public float mTextSize;
    public long mOperatingStartTime;
    public long mTimeOutForOperationStarts;
    public int mTag;
    public int mIndex;
    public int mTextColor;
    String label;
    float mAlpha;
    float cellSize;
    float right;
    float bottom;
    float left;
    float top;
    public long mAnimationCompleteStartTime;
    public long mAnimationClosePulseStartTime;
    public long mAnimationStartTime;
    public String mLinked;
    public Date lastOperateDate = null;
    public ArrayList<AutoEvent> mAutoEvents = new ArrayList<AutoEvent>();
    public int mLinkedTo = -1;
    public int mTimeClose;
    public int mTimeClosePulse;
    public int mTimeOpen;
    public int mTimeLight;
    public boolean mGeofenceStatus;
    public boolean mGeofenceAskWhenActivating;
    public boolean mGeofenceOpenGarageOnArrival;
    public boolean mGeofenceCloseGarageOnLeave;
    float scale;
    /**
     * Cached result of the last resolve; getCellViewState overwrites it on every read.
     */
    private CellView.State cellViewState = CellView.State.DEFAULT_CLOSE_OR_OFF;
    float textPaddingScale;

    private boolean cellHit;

    public CellView.DeviceType mDeviceType = CellView.DeviceType.UNKNOWN;
    /**
     * Keyed by AcpHandler.StatusKey; null until resetDeviceStateValues or setDeviceStateValues
     * runs, and most readers below dereference it without a null check.
     */
    private Map deviceStateValues;
    /**
     * Last value whose key setMainState accepts; it drives action selection in operateDevice and
     * the state mapping in updateCell.
     */
    private AcpHandler.StateValue mainState;
    /**
     * Stored by the two-argument applyDeviceStateUpdate and not read anywhere in this class.
     */
    private AcpHandler.ReportMode deviceInfo;
    private UlLockoutListener ulLockoutListener;
    /**
     * Plain flag with a getter and setter; it starts true, and nothing here checks it before
     * operating the device.
     */
    private boolean operableByUser = true;

    public CellData(String deviceId, String profileId, String subDeviceTag) {
        this.deviceId = deviceId;
        this.profileId = profileId;
        this.subDeviceTag = subDeviceTag;
        if (subDeviceTag.equals(CellView.DeviceType.LIGHT.name())) {
            operableByUser = true;
        }
    }

    // encapsulate the information associated with a Device scheduled event in this class.
    // This includes the event time relative to the start of the day, the device being operated,
    // and the action being performed.
    static public class AutoEvent {
        public String event_time;        // event time is retained in UTC: "8:30 PM"
        public int event_device;
        public int event_action;
    }

    /**
     * Records the report mode and then applies the values exactly as the one-argument overload
     * does, so its result is also always true.
     */
    public boolean applyDeviceStateUpdate(List<AcpHandler.StateValue> stateValue, AcpHandler.ReportMode got_data) {
        deviceInfo = got_data;
        return applyDeviceStateUpdate(stateValue);
    }

    /* -------------------------------------------------------------------------------- */
    /*                     Device state and Cell State Functions */
    /* -------------------------------------------------------------------------------- */

    public void operateDevice() {
        // Passes Unknown as the action, so the real action is derived from the current main state,
        // with no dim level and no slider.
        operateDevice(0, false);
    }

    public void requestDeviceState() {
        requestDeviceState(false);
    }

    public void operateDevice(int dimPercent, boolean slideToDim) {
        operateDevice(AcpHandler.DeviceAction.Unknown, dimPercent, slideToDim);
    }

    /**
     * Looks up the device on each call and passes the flag to the group's setEnabled; nothing
     * happens when the id does not resolve to a DeviceGroup. The no-argument overload passes
     * false.
     */
    public void requestDeviceState(boolean force) {
        Device device = Device.findById(deviceId);
        if (device instanceof DeviceGroup)
            ((DeviceGroup)device).setEnabled(force);
    }

    /**
     * Merges a batch of status values into the map in order, so for a repeated key the later value
     * wins. It fires the lockout listener on a rising UOpDis_B and tracks the previous dim level.
     */
    public boolean applyDeviceStateUpdate(List<AcpHandler.StateValue> stateValues) {
        boolean appliedUpdate = true;

        Log.v("CellData", "applyDeviceStateUpdate: current state: " + this);

        // The cast unboxes the stored object, so a stored Open_P must be an Integer.
        if (getDeviceStateValues().containsKey(AcpHandler.StatusKey.Open_P))
            mPreOpenPValue = (int) getDeviceStateValues().get(AcpHandler.StatusKey.Open_P);

        for(AcpHandler.StateValue stateValue : stateValues) {
            AcpHandler.StatusKey key = stateValue.getKey();

            Object oldValue = getDeviceStateValues().get(key);

            // Runs before the new value is written so isUlLockoutEvent compares against the
            // previous UOpDis_B. The map must already hold a UOpDis_B value, because unboxing a
            // missing one throws.
            if (ulLockoutListener != null) {
                if (isUlLockoutEvent(stateValue))
                    ulLockoutListener.ulLockoutEnabled();
            }

            // Example: stored On_P 40, incoming 75: mPreviousDimPercent becomes 40. If the stored
            // value is absent or also 75, it keeps its old value.
            if (key == AcpHandler.StatusKey.On_P && oldValue != null && !oldValue.equals(stateValue.getValue())) {
                mPreviousDimPercent = (int) oldValue;
            }

            Object value = stateValue.getValue();

            getDeviceStateValues().put(key, value);

            // Every key is stored in the map, but only the keys listed in setMainState replace
            // mainState; the others change only the map.
            setMainState(stateValue);
        }

        // getCellViewState resolves and caches the view state as a side effect, so this comparison
        // also refreshes cellViewState after the batch.
        if (getCellViewState() != CellView.State.DEFAULT)
            isOffline();

        Log.v("CellData", "applyDeviceStateUpdate: update cell:   " + this);

        // Never reassigned, so callers always receive true.
        return appliedUpdate;
    }

    public void operateDevice(AcpHandler.DeviceAction action) {
        operateDevice(action, 0, false);
    }

    /**
     * Lights are operated through the LightDevice proxy. Every other sub-device sends the explicit
     * action, or one derived from the main state when the action is Unknown, to the AcpHandler
     * together with the device id, sub-device tag and dim level. The main state must be
     * initialised, because value.getKey() is dereferenced.
     */
    public void operateDevice(AcpHandler.DeviceAction action, int dimPercent, boolean slideToDim) {
        AcpHandler.StateValue value = getMainState();
        int intValue = 0;

        Log.d("CellData", "operateDevice: action: " + action + " value: " + dimPercent + " useSlider: " + slideToDim
                + " current state: " + this);

        SubDevice subDevice = getSubDeviceProxy();

        // The slider takes precedence over the requested action, and any action other than On or
        // Off toggles the light.
        if (subDevice instanceof LightDevice) {
            LightDevice logicalDevice = (LightDevice)subDevice;

            if (slideToDim)
                logicalDevice.setDimLevel(dimPercent);
            else if (action == AcpHandler.DeviceAction.On)
                logicalDevice.requestOn();
            else if (action == AcpHandler.DeviceAction.Off)
                logicalDevice.requestOff();
            else
                logicalDevice.toggle();

            // Light operations return here, so they never reach the AcpHandler call or the
            // analytics logging below.
            return;
        }

        // Only an Unknown action is derived. The main-state keys without a case here, such as
        // Opening_P, Closing_P or CloseWarning_P, leave it Unknown and nothing is sent.
        if (action == AcpHandler.DeviceAction.Unknown) {
            switch (value.getKey()) {
                case Unknown:
                    Log.d("CellData", deviceId + " operateDevice: " + deviceId + " state is " + value.getKey() + ", cannot operate");
                    break;

                // 0 opens and 100 closes. Between those, Open_B decides: Open_P 40 with Open_B
                // true gives Close. Values below 0 or above 100 leave the action Unknown, and a
                // missing Open_B throws while being unboxed.
                case Open_P:
                    intValue = value.getIntValue();
                    if (intValue == 0)
                        action = AcpHandler.DeviceAction.Open;
                    else if (intValue == 100)
                        action = AcpHandler.DeviceAction.Close;
                    else if (intValue > 0 && intValue < 100)
                        if ((Boolean)getDeviceStateValues().get(AcpHandler.StatusKey.Open_B))
                            action = AcpHandler.DeviceAction.Close;
                        else
                            action = AcpHandler.DeviceAction.Open;
                    break;

                case Open_B:
                    if (value.isEnabled())
                        action = AcpHandler.DeviceAction.Close;
                    else
                        action = AcpHandler.DeviceAction.Open;
                    break;

                // A slider request becomes DimPercent and carries dimPercent. Otherwise the stored
                // On_B flag toggles, and that flag must be present in the map.
                case On_P:
                    if (slideToDim)
                        action = AcpHandler.DeviceAction.DimPercent;
                    else if ((Boolean) getDeviceStateValues().get(AcpHandler.StatusKey.On_B)) {
                        action = AcpHandler.DeviceAction.Off;
                        mSlideToDimPercent = 0;
                    } else {
                        action = AcpHandler.DeviceAction.On;
                        mSlideToDimPercent = 100;
                    }
                    break;

                case On_B:
                    if (value.isEnabled()) {
                        action = AcpHandler.DeviceAction.Off;
                        mSlideToDimPercent = 0;
                    } else {
                        action = AcpHandler.DeviceAction.On;
                        mSlideToDimPercent = 100;
                    }
                    break;

                case Fault_I:
                    Log.d("CellData", deviceId + " operateDevice: " + deviceId + " state is " + value.getKey() + ", cannot operate");
                    break;
            }
        }

        // Reached with Unknown when derivation found no action, for example an Unknown main state
        // or an Open_P above 100; no command or analytics event results.
        if (action != AcpHandler.DeviceAction.Unknown) {
            Log.d("CellData", deviceId + " operateDevice: " + deviceId + " action: " + action + " value: " + dimPercent);

            ServiceRegistry.getAcpHandler().operateDevice(deviceId, subDeviceTag, action, dimPercent);
            // Only normal GDO open/close operations are logged to analytics
            if (subDeviceTag.equals(gdoValue)) {
                //Do Analytics
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("User_ID", GtoApplication.getLoggedInUserId());

                // Matches the action's string form against "Open" and "Close"; any other action
                // sent for a GDO tag is not logged.
                switch(action.toString()){
                    case "Open" :{
                        Log.d("CellData", "Logging DOOR_OPEN_NORMAL to Firebase");
                        FirebaseHelper.logEvent(GtoApplication.getAppContext(),
                                "door_open_normal",
                                analyticsBundle);
                        break;
                        }
                    case "Close" :{
                        Log.d("CellData", "Logging DOOR_CLOSE_NORMAL to Firebase");
                        FirebaseHelper.logEvent(GtoApplication.getAppContext(),
                                "door_close_normal",
                                analyticsBundle);
                        break;
                        }
                    default :
                        break;
                }
            }
        }
    }

    public void setUlLockoutListener(UlLockoutListener listener) {
        ulLockoutListener = listener;
    }

    /**
     * True only on a false-to-true edge: the key is UOpDis_B, the stored value is false and the
     * incoming value is enabled. A repeated true does not fire again.
     */
    private boolean isUlLockoutEvent(AcpHandler.StateValue stateValue) {
        AcpHandler.StatusKey key = stateValue.getKey();

        return (key == AcpHandler.StatusKey.UOpDis_B
                && ! (Boolean) getDeviceStateValues().get(AcpHandler.StatusKey.UOpDis_B)
                && stateValue.isEnabled());
    }

    /**
     * Returns 0 when the cell's sub-device is not a LightDevice or the device cannot be found;
     * otherwise it returns the light's own level.
     */
    public int getLightDimPercent() {
        int dimPercent = 0;

        SubDevice subDevice = getSubDeviceProxy();

        if (subDevice instanceof LightDevice) {
            LightDevice light = (LightDevice)subDevice;

            dimPercent = light.getLevel();
        }

        return dimPercent;
    }

    /**
     * A null state, NO_DEVICE_CONNECTED and the two empty-group states pass through untouched. For
     * lights, the state is rebuilt from the light's next computed state; for other devices, the
     * cached state is kept.
     */
    private CellView.State resolveCellViewState() {
        CellView.State state = cellViewState;

        if (state == null || state == CellView.State.NO_DEVICE_CONNECTED || state == CellView.State.EMPTY_NEW_GROUP || state == CellView.State.ENTER_EMPTY_NEW_GROUP)
            return state;

        SubDevice subDevice = getSubDeviceProxy();

        if (subDevice instanceof LightDevice) {
            LightDevice light = (LightDevice)subDevice;
            // The mapping uses the state that computeNextState produces from the current light
            // state, not the raw light state.
            LightDevice.LightState intentState = light.computeNextState(light.getLightState());

            switch (intentState.operationState) {
                case OperationNone:
                    switch (intentState.iconState) {
                        case LightOff:
                            state = CellView.State.DEFAULT_CLOSE_OR_OFF;
                            break;
                        case LightPartiallyOn:
                        case LightOn:
                            state = CellView.State.DEFAULT_OPEN_OR_ON;
                            break;
                        default:
                            state = CellView.State.DEFAULT_CLOSE_OR_OFF;
                            break;
                    }
                    break;
                // A request that has not started yet shows the generic in-action state; once
                // started, the transition direction picks the opening or closing variant.
                case OperationRequested:
                    state = CellView.State.IN_ACTION;
                    break;
                case OperationStarted:
                    if (intentState.animation == LightDevice.LightTransition.TurningOn)
                        state = CellView.State.IN_ACTION_OPENING_OR_TURNING_ON;
                    else
                        state = CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF;
                    break;
                // Failed and completed operations map alike: off shows the in-action closed state,
                // and partially or fully on shows the in-action open state.
                case OperationFailed:
                case OperationCompleted:
                    switch (intentState.iconState) {
                        case LightOff:
                            state = CellView.State.IN_ACTION_CLOSE_OR_OFF;
                            break;
                        case LightPartiallyOn:
                        case LightOn:
                            state = CellView.State.IN_ACTION_OPEN_OR_ON;
                            break;
                        default:
                            state = CellView.State.IN_ACTION_CLOSE_OR_OFF;
                            break;
                    }
                    break;
            }

            // The light path returns without writing cellViewState; getCellViewState and
            // updateCell store the result instead.
            return state;
        }

        if (isOffline()) {
            state = CellView.State.DEFAULT_CLOSE_OR_OFF;
        }

        cellViewState = state;

        return state;
    }

    /**
     * Returns the argument so a caller can store and use the new state in one expression.
     */
    public CellView.State setCellViewState(CellView.State cellViewState) {
        this.cellViewState = cellViewState;

        return cellViewState;
    }

    /**
     * Parses an "h:mm a" string as UTC and formats it in the default zone; null or empty input
     * gives "". When parsing fails it prints the stack trace and formats the current time instead.
     */
    private String convertUtcToLocal(String tt) {
        String ss = "";

        if (tt != null && tt.isEmpty() == false) {
            SimpleDateFormat sdfLocal = new SimpleDateFormat("h:mm a");
            sdfLocal.setTimeZone(TimeZone.getDefault());
            SimpleDateFormat sdfUTC = new SimpleDateFormat("h:mm a");
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar cal = Calendar.getInstance();
            Date dt = new Date();
            try {
                dt = sdfUTC.parse(tt);
            } catch (Exception e ) {
                e.printStackTrace();
            }
            cal.setTime(dt);
            ss = sdfLocal.format(cal.getTime());
        }
        return ss;
    }

    /**
     * Parses an "h:mm a" string in the default zone and formats it in UTC, despite the formatter
     * names. Example: in a zone five hours behind UTC, "3:30 PM" becomes "8:30 PM". The parsed
     * date defaults to 1 January 1970, so that date's offset is the one applied.
     */
    private String convertLocalToUtc(String tt) {
        String ss = "";

        if (tt != null && tt.isEmpty() == false) {
            SimpleDateFormat sdfLocal = new SimpleDateFormat("h:mm a");
            sdfLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdfUTC = new SimpleDateFormat("h:mm a");
            sdfUTC.setTimeZone(TimeZone.getDefault());
            Calendar cal = Calendar.getInstance();
            Date dt = new Date();
            try {
                dt = sdfUTC.parse(tt);
            } catch (Exception e ) {
                e.printStackTrace();
                // Unlike the reverse conversion, a parse failure here yields "" and no fallback
                // time.
                return ss;
            }
            cal.setTime(dt);
            ss = sdfLocal.format(cal.getTime());
        }
        return ss;
    }

    /**
     * Stores the time converted to UTC; getAutoEventTime converts it back for display.
     */
    public void addAutoEvent(String tt, int event_device, int event_action) {
        AutoEvent temp = new AutoEvent();
        temp.event_time = convertLocalToUtc(tt);
        temp.event_device = event_device;
        temp.event_action = event_action;
        mAutoEvents.add(temp);
    }

    public void clearAutoEvents() {
        mAutoEvents.clear();
    }

    /**
     * The index must lie within 0 and getAutoEventSize() - 1, or the list throws.
     */
    public String getAutoEventTime(int i) {
        return convertUtcToLocal(mAutoEvents.get(i).event_time);
    }

    public int getAutoEventDevice(int i) {
        return mAutoEvents.get(i).event_device;
    }

    public int getAutoEventAction(int i) {
        return mAutoEvents.get(i).event_action;
    }

    public int getAutoEventSize() {
        return(mAutoEvents.size());
    }

    public boolean isOffline() {
        SubDevice subDevice = getSubDeviceProxy();

        return subDevice != null && subDevice.isOnline();
    }

    public void currentOperationTimedOut() {
        SubDevice subDevice = getSubDeviceProxy();

        if (subDevice != null)
            subDevice.markOperationTimedOut();
    }

    /**
     * These casts unbox the stored flag, so the key must be present and Boolean, or they throw.
     */
    public boolean isOn() {
        return (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.On_B);
    }
    public boolean isOpen() {
        return (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.Open_B);
    }
    /**
     * Only an Open_P main state reads Open_B; every other main-state key reads On_B. updateCell
     * calls this for partial Open_P and On_P values.
     */
    public boolean isOpenOrOn() {
        if (getMainState().getKey() == AcpHandler.StatusKey.Open_P)
            return (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.Open_B);
        else
            return (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.On_B);
    }
    /**
     * A null map gives false, but a present map without UOpDis_B throws while unboxing.
     */
    public boolean isUlLockout() {
        return getDeviceStateValues() != null && (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.UOpDis_B);
    }
    /**
     * The GarageDoorDevice check comes first, so VcnMode_B is read only for garage doors.
     */
    public boolean isVacationMode() {
        SubDevice subDevice = getSubDeviceProxy();

        return subDevice instanceof GarageDoorDevice && (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.VcnMode_B);
    }

    /**
     * Lights resolve through resolveCellViewState. Other devices map the main state: boolean keys
     * follow their flag, and percentage keys use the thresholds below. Any other main-state key
     * leaves the view state unchanged.
     */
    public void updateCell() {
        if (getSubDeviceProxy() instanceof LightDevice) {
            setCellViewState(resolveCellViewState());
        } else {
            AcpHandler.StateValue value = getMainState();

            switch (value.getKey()) {
                case Open_B:
                case On_B:
                    if (value.isEnabled())
                        setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                    else
                        setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                    break;

                // 100 or more shows open or on and 0 or less shows closed or off. Between them the
                // boolean flag decides: On_P 60 with On_B false shows DEFAULT_CLOSE_OR_OFF.
                case Open_P:
                case On_P:
                    if (value.getIntValue() >= 100)
                        setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                    else if (value.getIntValue() <= 0)
                        setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                    else
                        setCellViewState(isOpenOrOn() ? CellView.State.DEFAULT_OPEN_OR_ON
                                : CellView.State.DEFAULT_CLOSE_OR_OFF);
                    break;
            }
        }

        Log.d("CellData", "updateCell: " + this);
    }
    /* -------------------------------------------------------------------------------- */
    /*                                 Core Functions */
    /* -------------------------------------------------------------------------------- */

    public boolean isAbnormalOperation() {
        // A null map counts as normal, but every key read below must be present with the right
        // boxed type, or unboxing throws.
        if (getDeviceStateValues() == null) return false;

        int lastObs = (int)getDeviceStateValues().get(AcpHandler.StatusKey.LastObs_I);
        boolean acdisc = (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.ACDisc_B);
        boolean batChg = (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.BatChrg_B);
        int BatLvl = (int) getDeviceStateValues().get(AcpHandler.StatusKey.BatLvl_I);
        int batCond = (int) getDeviceStateValues().get(AcpHandler.StatusKey.BatCond_I);
        boolean beamBlk = (boolean) getDeviceStateValues().get(AcpHandler.StatusKey.BeamBlk_B);
        // Any single condition makes the result true. LastObs_I -1, both flags false, BatLvl_I 0,
        // BatCond_I 0 and BeamBlk_B false give false; changing BatCond_I to 2 alone gives true.
        boolean abnormalOperation =
                lastObs != -1
                || acdisc
                || batChg
                || BatLvl > 0
                || batCond == 1
                || batCond == 2
                || beamBlk;

        return abnormalOperation;
    }

    public boolean isDeviceStateKnown() {
        // Requires initMainState to have run; it is false for the initial Unknown/null state.
        return mainState.getKey()!= AcpHandler.StatusKey.Unknown && mainState.getValue() != null;
    }

    public boolean isEventB() {
        if (getDeviceStateValues() == null) return false;
        // Returns false when Event_B is missing or not a Boolean, so toString can call it safely
        // before any update.
        return getDeviceStateValues().get(AcpHandler.StatusKey.Event_B) instanceof Boolean ?
                (boolean)getDeviceStateValues().get(AcpHandler.StatusKey.Event_B) : false;
    }

    /**
     * Replaces the map with a new empty one; holders of the old map keep it unchanged.
     */
    public void resetDeviceStateValues() {
        deviceStateValues = new HashMap<AcpHandler.StatusKey, Object>();
    }

    /**
     * Sets the Unknown key with a null value, which isDeviceStateKnown reports as unknown and
     * operateDevice logs as not operable.
     */
    public void initMainState() {
        mainState = new AcpHandler.StateValue(AcpHandler.StatusKey.Unknown, null);
    }
    /* -------------------------------------------------------------------------------- */
    /*                                 Getters and Setters */
    /* -------------------------------------------------------------------------------- */

    @Override
    public String toString() {
        // Used by the state and operation log lines; it prints null for the main state before
        // initMainState runs.
        return deviceId + " " + "\"" + mText + "\"" + " " + subDeviceTag + " " + (mainState == null ? null : (mainState.getKey() + ": " + mainState.getValue())) + " " + isEventB() + " " + mIsLaunchPad + " " + mGroup + " " + mPosition + " CellViewState: " + cellViewState;
    }

    public int getTop() {
        // Derives the edge from the far corner, truncating to int: bottom 300.5 with cellSize 120
        // gives 180.
        return (int)(bottom - cellSize);
    }

    public int getLeft() {
        return (int)(right - cellSize);
    }

    public CellView.State getCellViewState() {
        // Each read re-resolves the state and caches it, so callers see the light's live state
        // rather than a stale one.
        return cellViewState = resolveCellViewState();
    }

    public int getOpenPercent() {
        if (getDeviceStateValues() == null) return 0;

        // A present map without Open_P throws while unboxing; only a null map returns 0.
        return (int) getDeviceStateValues().get(AcpHandler.StatusKey.Open_P);
    }

    public boolean isCellHit() {
        return cellHit;
    }

    public void setCellHit(boolean cellHit) {
        Log.d("CellData", deviceId + " setCellHit: " + subDeviceTag + ": " + cellHit);
        this.cellHit = cellHit;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSubDeviceTag() {
        return subDeviceTag;
    }

    /**
     * Looks the device up on every call instead of caching it, and returns null when the id does
     * not resolve to a DeviceGroup.
     */
    public SubDevice getSubDeviceProxy() {
        Device device = Device.findById(deviceId);

        if (device instanceof DeviceGroup)
            return ((DeviceGroup)device).getSubDevice(subDeviceTag);

        return null;
    }

    public Map<AcpHandler.StatusKey, Object> getDeviceStateValues() {
        return deviceStateValues;
    }

    public void setDeviceStateValues(Map<AcpHandler.StatusKey, Object> deviceStateValues) {
        this.deviceStateValues = deviceStateValues;
    }

    public AcpHandler.StateValue getMainState() {
        return mainState;
    }

    /**
     * Only the open, close-motion and on keys listed here become the main state; all other keys
     * are ignored.
     */
    public void setMainState(AcpHandler.StateValue stateValue) {
        switch (stateValue.getKey()) {
            case Unknown:
            case Open_B:
            case Open_P:
            case Opening_P:
            case Closing_P:
            case CloseWarning_P:
            case On_B:
            case On_P:
                mainState = stateValue;
                break;
        }
    }

    public boolean getOperableByUser() {
        return operableByUser;
    }

    public void setOperableByUser(boolean operable) {
        this.operableByUser = operable;
    }

    /**
     * Notified from applyDeviceStateUpdate each time UOpDis_B switches from false to true.
     */
    public interface UlLockoutListener {
        void ulLockoutEnabled();
    }
}
