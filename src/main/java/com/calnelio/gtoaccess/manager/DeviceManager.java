/*
 * Keeps, in one shared instance, a map from site id to that site's list of HomeDeviceLocalData
 * records, plus a separate list of discovered Device objects. Static helpers sort DeviceType
 * values into groups and copy settings between CellData and HomeDeviceLocalData:
 * assignDefaultHomeDeviceLocalData seeds a new cell, assignHomeDeviceLocalData loads a saved
 * record into a cell, and createHomeDeviceLocalData turns cells back into records. toJSONString
 * writes one site's records as a JSON object with "siteId" and a "subDevices" array. fromJSON,
 * reached from a database row through createHomeDeviceLocalDataFromCursor, reads that shape back
 * and stores the list under its siteId. The query methods read the stored lists to find
 * favourites, look up a device by id, count groups and check whether a layout has been set.
 */
package com.calnelio.gtoaccess.manager;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.CellView.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Device;

import app.channel.AcpHandler.StatusKey;

public class DeviceManager
{
    /**
     * Timings are in milliseconds. They seed every new cell in assignDefaultHomeDeviceLocalData
     * and are the fallbacks fromJSON uses when a saved entry lacks a timing key.
     */
    public final static int DEFAULT_TIME_OPEN = 10000; // 10s
    public final static int DEFAULT_TIME_CLOSE = 15000; // 15s
    public final static int DEFAULT_TIME_CLOSE_PULSE = 5000; // 5s
    public final static int DEFAULT_TIME_LIGHT = 250; // 250ms

    private final static String TAG = "DeviceManager";
    /**
     * Raw map from site id to a List of HomeDeviceLocalData. setHomeDeviceLocalData and fromJSON
     * replace a site's list as a whole, and each reader casts the value back to a List.
     */
    private Map homeDevicesBySite = new HashMap();
    /**
     * Kept apart from the per-site map, so clear() leaves it alone; only clearDiscoveredDevices
     * empties it.
     */
    private List discoveredDevices = new ArrayList();

    /**
     * Private so that getInstance is the one way to reach the shared instance.
     */
    private DeviceManager()
    {
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so INSTANCE is
     * built lazily without explicit locking.
     */
    private static abstract class SingletonHolder {
        private static final DeviceManager INSTANCE = new DeviceManager();
    }

    public static DeviceManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Tag names are matched ignoring case against a cell's sub-device tag in
     * assignDefaultHomeDeviceLocalData; UNKNOWN is never matched by name there.
     */
    public enum SubDeviceTag {
        GDO, DSwing, Light, Aux, UNKNOWN
    }

    public static boolean isGdo(DeviceType type)
    {
        return type == DeviceType.GARAGE;
    }

    /**
     * The three gate types here are the same set isGate checks, so this equals isGdo(type) ||
     * isGate(type).
     */
    public static boolean isMainDevice(DeviceType type)
    {
        return type == DeviceType.GARAGE || type == DeviceType.GATE
                || type == DeviceType.SWING_GATE || type == DeviceType.DUAL_SWING_GATE;
    }

    public static boolean isGate(DeviceType type)
    {
        return type == DeviceType.GATE || type == DeviceType.SWING_GATE
                || type == DeviceType.DUAL_SWING_GATE;
    }

    public static boolean isLight(DeviceType type)
    {
        return type == DeviceType.LIGHT;
    }

    /**
     * This set does not overlap the set isMainDevice accepts; UNKNOWN belongs to neither.
     */
    public static boolean isConnectedDevice(DeviceType type)
    {
        return type == DeviceType.LIGHT || type == DeviceType.OUTLET
                || type == DeviceType.AUX_SWING || type == DeviceType.AUX_DUAL_SWING;
    }

    /**
     * Drops the stored lists for every site; discovered devices stay.
     */
    public void clear()
    {
        this.homeDevicesBySite.clear();
    }

    /**
     * Resets a cell to first-use settings. The device type comes from the sub-device tag, compared
     * ignoring case. "Gate" is treated like DSwing, "Outlet" gives OUTLET, and any other tag, null
     * included, gives UNKNOWN.
     */
    public static void assignDefaultHomeDeviceLocalData(CellData cellData)
    {
        cellData.mShow = true;
        cellData.mReceiveNotification = true;
        // A cell with a linked value starts with its display text as the friendly name; an
        // unlinked cell gets an empty name.
        if (!TextUtils.isEmpty(cellData.mLinked))
        {
            cellData.mFriendlyName = cellData.mText;
        }
        else
        {
            cellData.mFriendlyName = "";
        }
        // Each test calls getSubDeviceTag again. Examples: "gdo" gives GARAGE, "GATE" gives
        // DUAL_SWING_GATE rather than GATE, and "AUX" gives AUX_DUAL_SWING.
        if (SubDeviceTag.GDO.name().equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = DeviceType.GARAGE;
        } else if (SubDeviceTag.DSwing.name().equalsIgnoreCase(cellData.getSubDeviceTag())
                || "Gate".equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = DeviceType.DUAL_SWING_GATE;
        } else if (SubDeviceTag.Light.name().equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = DeviceType.LIGHT;
        } else if (SubDeviceTag.Aux.name().equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = DeviceType.AUX_DUAL_SWING;
        } else if ("Outlet".equalsIgnoreCase(cellData.getSubDeviceTag())) {
            cellData.mDeviceType = DeviceType.OUTLET;
        } else {
            cellData.mDeviceType = DeviceType.UNKNOWN;
        }
        // Group, position, ask-when-activating and auto events are not set here, so the cell keeps
        // whatever values it already holds for them.
        cellData.mFavorite = false;
        cellData.mTimeOpen = DEFAULT_TIME_OPEN;
        cellData.mTimeClose = DEFAULT_TIME_CLOSE;
        cellData.mTimeClosePulse = DEFAULT_TIME_CLOSE_PULSE;
        cellData.mTimeLight = DEFAULT_TIME_LIGHT;
        cellData.mGeofenceStatus = false;
        cellData.mGeofenceCloseGarageOnLeave = false;
        cellData.mGeofenceOpenGarageOnArrival = false;
        // The view state is forced to DEFAULT, unlike assignHomeDeviceLocalData, which keeps a
        // state the cell already has. The state-value map is refilled before initMainState runs
        // last.
        cellData.setCellViewState(CellView.State.DEFAULT);
        applyDefaultDeviceStateValues(cellData);
        cellData.initMainState();
    }

    /**
     * Copies a saved record onto a cell. With ignoreGroup true, the cell keeps its current group
     * and position, so a record can be applied without moving the cell in the layout.
     */
    public static void assignHomeDeviceLocalData(
            CellData cellData, HomeDeviceLocalData homeDeviceLocalData,
            boolean ignoreGroup
    )
    {
        cellData.mShow = homeDeviceLocalData.isShow();
        cellData.mReceiveNotification = homeDeviceLocalData.isEnableNotification();
        // Uses the same linked rule as the defaults: an unlinked cell gets an empty friendly name
        // whatever the record holds.
        if (!TextUtils.isEmpty(cellData.mLinked))
        {
            cellData.mFriendlyName = homeDeviceLocalData.getFriendName();
        } else
        {
            cellData.mFriendlyName = "";
        }
        cellData.mDeviceType = homeDeviceLocalData.getType();
        cellData.mFavorite = homeDeviceLocalData.isFavorite();
        if (!ignoreGroup)
        {
            cellData.mGroup = homeDeviceLocalData.getGroup();
            cellData.mPosition = homeDeviceLocalData.getPosition();
        }
        cellData.mTimeOpen = homeDeviceLocalData.getTimeOpen();
        cellData.mTimeClose = homeDeviceLocalData.getTimeClose();
        cellData.mTimeClosePulse = homeDeviceLocalData.getTimeClosePulse();
        cellData.mTimeLight = homeDeviceLocalData.getTimeLight();
        cellData.mGeofenceStatus = homeDeviceLocalData.getGeofenceStatus();
        cellData.mGeofenceCloseGarageOnLeave = homeDeviceLocalData.isGeofenceCloseGarageOnLeave();
        cellData.mGeofenceOpenGarageOnArrival = homeDeviceLocalData.isGeofenceOpenGarageOnArrival();
        cellData.mGeofenceAskWhenActivating = homeDeviceLocalData.isGeofenceAskWhenActivating();
        cellData.mAutoEvents = homeDeviceLocalData.mAutoEvents;
        // The saved view state is applied only when the cell has none yet, so a state already set
        // on the cell wins over the stored one.
        if (cellData.getCellViewState() == null) {
            cellData.setCellViewState(homeDeviceLocalData.getCellState());
        }
        cellData.setDeviceStateValues(homeDeviceLocalData.mDeviceStateValues);
        cellData.setMainState(homeDeviceLocalData.getDeviceState());
    }

    // Parse auto events
    private ArrayList parseAutoEvents(JSONArray autoEvents)
    {
        // Each array element is read as an object with a string "eventTime" and int "eventDevice"
        // and "eventAction". The first JSONException ends the loop, and the events read before it
        // are returned.
        ArrayList autoEventsValues = new ArrayList();
        try
        {
            for (int autoEvent = 0; autoEvent < autoEvents.length(); autoEvent++)
            {
                CellData.AutoEvent autoEventValue = new CellData.AutoEvent();
                JSONObject tpJSON = (JSONObject) autoEvents.get(autoEvent);
                autoEventValue.event_time = tpJSON.getString("eventTime");
                autoEventValue.event_device = tpJSON.getInt("eventDevice");
                autoEventValue.event_action = tpJSON.getInt("eventAction");
                autoEventsValues.add(autoEventValue);
            }
        } catch (JSONException tpJSON)
        {
            Log.e(TAG, "getAutoEventValuesFromJSON: Error creating json object");
        }
        return autoEventsValues;
    }

    // Parse device state values
    private Map parseDeviceStateValues(JSONObject deviceStates)
    {
        // Reads the same 16 status keys, in the same order, that setDeviceStateValuesToJSON
        // writes. JSONObject.get throws when a key is missing, so filling stops there. For
        // example, if "Open_P" is absent, the map holds only Unknown and Open_B.
        Map deviceStateValues = new HashMap();
        try
        {
            deviceStateValues.put(StatusKey.Unknown, deviceStates.get(StatusKey.Unknown.name()));
            deviceStateValues.put(StatusKey.Open_B, deviceStates.get(StatusKey.Open_B.name()));
            deviceStateValues.put(StatusKey.Open_P, deviceStates.get(StatusKey.Open_P.name()));
            deviceStateValues.put(StatusKey.Opening_P, deviceStates.get(StatusKey.Opening_P.name()));
            deviceStateValues.put(StatusKey.Closing_P, deviceStates.get(StatusKey.Closing_P.name()));
            deviceStateValues.put(StatusKey.Fault_I, deviceStates.get(StatusKey.Fault_I.name()));
            deviceStateValues.put(StatusKey.On_B, deviceStates.get(StatusKey.On_B.name()));
            deviceStateValues.put(StatusKey.On_P, deviceStates.get(StatusKey.On_P.name()));
            deviceStateValues.put(StatusKey.VcnMode_B, deviceStates.get(StatusKey.VcnMode_B.name()));
            deviceStateValues.put(StatusKey.LastObs_I, deviceStates.get(StatusKey.LastObs_I.name()));
            deviceStateValues.put(StatusKey.ACDisc_B, deviceStates.get(StatusKey.ACDisc_B.name()));
            deviceStateValues.put(StatusKey.BatChrg_B, deviceStates.get(StatusKey.BatChrg_B.name()));
            deviceStateValues.put(StatusKey.BatLvl_I, deviceStates.get(StatusKey.BatLvl_I.name()));
            deviceStateValues.put(StatusKey.BatCond_I, deviceStates.get(StatusKey.BatCond_I.name()));
            deviceStateValues.put(StatusKey.BeamBlk_B, deviceStates.get(StatusKey.BeamBlk_B.name()));
            deviceStateValues.put(StatusKey.UOpDis_B, deviceStates.get(StatusKey.UOpDis_B.name()));
        } catch (JSONException tpJSON)
        {
            Log.e(TAG, "getDeviceStateValuesFromJSON: Error creating json object");
        }
        return deviceStateValues;
    }

    /**
     * Apply default value for all device state values.
     *
     * @param cellData
     */
    private static void applyDefaultDeviceStateValues(CellData cellData)
    {
        // The map is reset before it is fetched and filled. Then every one of the 16 keys the JSON
        // methods use gets a value: false for the _B keys, -1 for the _P and _I keys, and
        // JSONObject.NULL for Unknown, which serializes as JSON null.
        cellData.resetDeviceStateValues();
        Map<StatusKey, Object> deviceStateValues = cellData.getDeviceStateValues();
        deviceStateValues.put(StatusKey.Unknown, JSONObject.NULL);
        deviceStateValues.put(StatusKey.Open_B, Boolean.FALSE);
        deviceStateValues.put(StatusKey.Open_P, -1);
        deviceStateValues.put(StatusKey.Opening_P, -1);
        deviceStateValues.put(StatusKey.Closing_P, -1);
        deviceStateValues.put(StatusKey.Fault_I, -1);
        deviceStateValues.put(StatusKey.On_B, Boolean.FALSE);
        deviceStateValues.put(StatusKey.On_P, -1);
        deviceStateValues.put(StatusKey.VcnMode_B, Boolean.FALSE);
        deviceStateValues.put(StatusKey.LastObs_I, -1);
        deviceStateValues.put(StatusKey.ACDisc_B, Boolean.FALSE);
        deviceStateValues.put(StatusKey.BatChrg_B, Boolean.FALSE);
        deviceStateValues.put(StatusKey.BatLvl_I, -1);
        deviceStateValues.put(StatusKey.BatCond_I, -1);
        deviceStateValues.put(StatusKey.BeamBlk_B, Boolean.FALSE);
        deviceStateValues.put(StatusKey.UOpDis_B, Boolean.FALSE);
    }

    /**
     * Appends without checking for duplicates, so adding the same device twice lists it twice.
     */
    public void addDiscoveredDevice(Device discoveredDevice)
    {
        discoveredDevices.add(discoveredDevice);
    }

    public void clearDiscoveredDevices()
    {
        discoveredDevices.clear();
    }

    /**
     * Returns the live list, so changes a caller makes show up in the manager.
     */
    public List<Device> getDiscoveredDevices()
    {
        return discoveredDevices;
    }

    /**
     * Builds one record per cell, in list order, and does not store them; a caller hands the
     * result to setHomeDeviceLocalData or toJSONString. The type goes in as text via
     * String.valueOf, the same constructor form fromJSON uses, so a null type becomes the text
     * "null".
     */
    public static List<HomeDeviceLocalData> createHomeDeviceLocalData(
            List<CellData> cellDataList
    )
    {
        List<HomeDeviceLocalData> out = new ArrayList<>();
        for (CellData cellData : cellDataList)
        {
            out.add(new HomeDeviceLocalData(
                    cellData.getDeviceId(),
                    cellData.mFriendlyName,
                    cellData.mGroup,
                    cellData.mPosition,
                    String.valueOf(cellData.mDeviceType),
                    cellData.mShow,
                    cellData.mReceiveNotification,
                    cellData.mFavorite,
                    cellData.mTimeOpen,
                    cellData.mTimeClose,
                    cellData.mTimeClosePulse,
                    cellData.mTimeLight,
                    cellData.mGeofenceStatus,
                    cellData.mGeofenceCloseGarageOnLeave,
                    cellData.mGeofenceOpenGarageOnArrival,
                    cellData.mGeofenceAskWhenActivating,
                    cellData.mAutoEvents,
                    cellData.getCellViewState(),
                    cellData.getDeviceStateValues()
            ));
        }
        return out;
    }

    /**
     * An unknown site id leaves the map unchanged.
     */
    public void removeHomeDeviceLocalData(String siteId)
    {
        if (homeDevicesBySite.containsKey(siteId))
        {
            homeDevicesBySite.remove(siteId);
        }
    }

    /**
     * Stores the caller's list itself and replaces any earlier list for the site.
     */
    public void setHomeDeviceLocalData(String siteId, List<HomeDeviceLocalData> homeDevices)
    {
        homeDevicesBySite.put(siteId, homeDevices);
    }

    /**
     * Writes the given list, not the stored one, under the given siteId. There are three outcomes:
     * a JSON text for a non-empty list, "" for a null or empty list, and null when a JSONException
     * occurs.
     */
    public String toJSONString(String siteId, List<HomeDeviceLocalData> homeDeviceLocalDataList)
    {
        if (homeDeviceLocalDataList != null && homeDeviceLocalDataList.size() != 0)
        {
            JSONObject JSONString = new JSONObject();
            JSONArray subDeviceArray = new JSONArray();
            try
            {
                for (HomeDeviceLocalData homeDeviceLocalData : homeDeviceLocalDataList)
                {
                    JSONObject homeDeviceLocalDataJSON = new JSONObject();
                    // These key names must match what fromJSON reads; the geofence keys start with
                    // a capital G on both sides.
                    homeDeviceLocalDataJSON.put("deviceId", homeDeviceLocalData.getGuid());
                    homeDeviceLocalDataJSON.put("friendlyName", homeDeviceLocalData.getFriendName());
                    homeDeviceLocalDataJSON.put("group", homeDeviceLocalData.getGroup());
                    homeDeviceLocalDataJSON.put("position", homeDeviceLocalData.getPosition());
                    homeDeviceLocalDataJSON.put("type", homeDeviceLocalData.getType().name());
                    homeDeviceLocalDataJSON.put("show", homeDeviceLocalData.isShow());
                    homeDeviceLocalDataJSON.put("enableNotification", homeDeviceLocalData.isEnableNotification());
                    homeDeviceLocalDataJSON.put("favorite", homeDeviceLocalData.isFavorite());
                    homeDeviceLocalDataJSON.put("timeOpen", homeDeviceLocalData.getTimeOpen());
                    homeDeviceLocalDataJSON.put("timeClose", homeDeviceLocalData.getTimeClose());
                    homeDeviceLocalDataJSON.put("timeClosePulse", homeDeviceLocalData.getTimeClosePulse());
                    homeDeviceLocalDataJSON.put("timeLight", homeDeviceLocalData.getTimeLight());
                    homeDeviceLocalDataJSON.put("GeofenceStatus", homeDeviceLocalData.getGeofenceStatus());
                    homeDeviceLocalDataJSON.put("GeofenceCloseGarageOnLeave", homeDeviceLocalData.isGeofenceCloseGarageOnLeave());
                    homeDeviceLocalDataJSON.put("GeofenceOpenGarageOnArrival", homeDeviceLocalData.isGeofenceOpenGarageOnArrival());
                    homeDeviceLocalDataJSON.put("GeofenceAskWhenActivating", homeDeviceLocalData.isGeofenceAskWhenActivating());
                    // fromJSON reads this back with CellView.State.valueOf and falls back to
                    // DEFAULT when the key is missing or holds an unmatched name.
                    homeDeviceLocalDataJSON.put(
                            "cellState", homeDeviceLocalData.getCellState()
                    );
                    Map<StatusKey, Object> deviceStateValues =
                            homeDeviceLocalData.getDeviceStateValues();
                    // When the record has no state map, the "deviceStateValues" key is left out of
                    // the entry.
                    if (deviceStateValues != null) {
                        JSONObject deviceStateValuesJSON = setDeviceStateValuesToJSON(deviceStateValues);
                        homeDeviceLocalDataJSON.put("deviceStateValues", deviceStateValuesJSON);
                    }
                    // Auto events are written in list order, one object per event.
                    JSONArray autoEventValues = setAutoEventValuesToJSON(homeDeviceLocalData.mAutoEvents);
                    homeDeviceLocalDataJSON.put("autoEvents", autoEventValues);
                    subDeviceArray.put(homeDeviceLocalDataJSON);
                }
                JSONString.put("siteId", siteId);
                JSONString.put("subDevices", subDeviceArray);
            } catch (JSONException tpJSON)
            {
                Log.e(TAG, "toJSONString: Error creating json object");
                return null;
            }
            return JSONString.toString();
        } else
        {
            return "";
        }
    }

    /**
     * Reads the "local_device_data" column of the row the cursor is currently on, so the caller
     * must move the cursor to a row first. A null cursor or an empty value only logs and leaves
     * the stored lists unchanged.
     */
    public void createHomeDeviceLocalDataFromCursor(Cursor cursor)
    {
        if (cursor == null)
        {
            Log.d(TAG, "createHomeDeviceLocalDataFromCursor: cursor is null.");
            return;
        }
        String homeDeviceLocalData = cursor.getString(
                cursor.getColumnIndex("local_device_data")
        );
        if (!TextUtils.isEmpty(homeDeviceLocalData))
        {
            fromJSON(homeDeviceLocalData);
        }
        else
        {
            Log.d(TAG, "createHomeDeviceLocalDataFromCursor: homeDeviceLocalData is empty.");
        }
    }

    /**
     * Parses into a new list and stores it under siteId only after every entry parses. A
     * JSONException, such as one from a missing required key, logs and leaves the site's previous
     * list in place. Required keys are siteId, subDevices, and, per entry, deviceStateValues,
     * autoEvents, deviceId, friendlyName, group, position, show and enableNotification; the other
     * keys have defaults.
     */
    public void fromJSON(String JSONString)
    {
        Log.d(TAG, "fromJSON: " + JSONString);
        List homeDeviceLocalDataListByHome = new ArrayList();
        try
        {
            JSONObject JSONValues = new JSONObject(JSONString);
            String siteId = JSONValues.getString("siteId");
            JSONArray localDeviceDataList = JSONValues.getJSONArray("subDevices");
            for (int i = 0; i < localDeviceDataList.length(); i++)
            {
                JSONObject tpJSON = (JSONObject) localDeviceDataList.get(i);
                CellView.State cellState;
                try
                {
                    // A missing key gives the name "DEFAULT". An unknown name makes valueOf throw,
                    // and the catch maps that to DEFAULT, so a bad cellState never aborts the
                    // parse.
                    cellState = CellView.State.valueOf(
                            tpJSON.optString(
                                    "cellState", CellView.State.DEFAULT.name()
                            )
                    );
                }
                catch (Exception ex)
                {
                    cellState = CellView.State.DEFAULT;
                }
                // Both are required, so an entry without either one throws here and ends the whole
                // parse.
                JSONObject deviceStateValuesJSON = tpJSON.getJSONObject("deviceStateValues");
                JSONArray autoEvents = tpJSON.getJSONArray("autoEvents");
                // Optional fields fall back as follows: type to GARAGE, each timing to its
                // DEFAULT_ constant, and favorite and the four geofence flags to false.
                HomeDeviceLocalData homeDeviceLocalData = new HomeDeviceLocalData(
                        tpJSON.getString("deviceId"),
                        tpJSON.getString("friendlyName"),
                        tpJSON.getInt("group"),
                        tpJSON.getInt("position"),
                        tpJSON.optString("type", CellView.DeviceType.GARAGE.name()),
                        tpJSON.getBoolean("show"),
                        tpJSON.getBoolean("enableNotification"),
                        tpJSON.optBoolean("favorite", false),
                        tpJSON.optInt("timeOpen", DEFAULT_TIME_OPEN),
                        tpJSON.optInt("timeClose", DEFAULT_TIME_CLOSE),
                        tpJSON.optInt("timeClosePulse", DEFAULT_TIME_CLOSE_PULSE),
                        tpJSON.optInt("timeLight", DEFAULT_TIME_LIGHT),
                        tpJSON.optBoolean("GeofenceStatus", false),
                        tpJSON.optBoolean("GeofenceCloseGarageOnLeave", false),
                        tpJSON.optBoolean("GeofenceOpenGarageOnArrival", false),
                        tpJSON.optBoolean("GeofenceAskWhenActivating", false),
                        parseAutoEvents(autoEvents),
                        cellState,
                        parseDeviceStateValues(deviceStateValuesJSON)
                );
                homeDeviceLocalData.updateCellState();
                homeDeviceLocalDataListByHome.add(homeDeviceLocalData);
            }
            // Replaces any list already stored for this site rather than merging into it.
            homeDevicesBySite.put(siteId, homeDeviceLocalDataListByHome);
        } catch (JSONException tpJSON)
        {
            Log.e(TAG, "fromJSON: Error creating json object");
        }
    }

    // Set Auto events.
    private JSONArray setAutoEventValuesToJSON(ArrayList autoEvents)
    {
        // Writes the three keys parseAutoEvents reads, in list order. A JSONException stops the
        // loop, and the events written so far are returned.
        JSONArray JSONArrayAutoEvents = new JSONArray();
        try
        {
            for (int autoEvent = 0; autoEvent < autoEvents.size(); autoEvent++)
            {
                JSONObject JSONObjectAutoEvent = new JSONObject();
                JSONObjectAutoEvent.put("eventTime", ((CellData.AutoEvent) autoEvents.get(autoEvent)).event_time);
                JSONObjectAutoEvent.put("eventDevice", ((CellData.AutoEvent) autoEvents.get(autoEvent)).event_device);
                JSONObjectAutoEvent.put("eventAction", ((CellData.AutoEvent) autoEvents.get(autoEvent)).event_action);
                JSONArrayAutoEvents.put(JSONObjectAutoEvent);
            }
        } catch (JSONException tpJSON)
        {
            Log.e(TAG, "setAutoEventValuesToJSON: Error creating json object");
        }
        return JSONArrayAutoEvents;
    }

    // Set device state values.
    private JSONObject setDeviceStateValuesToJSON(Map deviceStateValues)
    {
        // Writes the same 16 keys in the same order parseDeviceStateValues reads. A key absent
        // from the map gives null, and JSONObject.put with null leaves the key out; when parsed
        // back, the map then ends just before that key.
        JSONObject JSONObjectStates = new JSONObject();
        try
        {
            JSONObjectStates.put(StatusKey.Unknown.name(), deviceStateValues.get(StatusKey.Unknown));
            JSONObjectStates.put(StatusKey.Open_B.name(), deviceStateValues.get(StatusKey.Open_B));
            JSONObjectStates.put(StatusKey.Open_P.name(), deviceStateValues.get(StatusKey.Open_P));
            JSONObjectStates.put(StatusKey.Opening_P.name(), deviceStateValues.get(StatusKey.Opening_P));
            JSONObjectStates.put(StatusKey.Closing_P.name(), deviceStateValues.get(StatusKey.Closing_P));
            JSONObjectStates.put(StatusKey.Fault_I.name(), deviceStateValues.get(StatusKey.Fault_I));
            JSONObjectStates.put(StatusKey.On_B.name(), deviceStateValues.get(StatusKey.On_B));
            JSONObjectStates.put(StatusKey.On_P.name(), deviceStateValues.get(StatusKey.On_P));
            JSONObjectStates.put(StatusKey.VcnMode_B.name(), deviceStateValues.get(StatusKey.VcnMode_B));
            JSONObjectStates.put(StatusKey.LastObs_I.name(), deviceStateValues.get(StatusKey.LastObs_I));
            JSONObjectStates.put(StatusKey.ACDisc_B.name(), deviceStateValues.get(StatusKey.ACDisc_B));
            JSONObjectStates.put(StatusKey.BatChrg_B.name(), deviceStateValues.get(StatusKey.BatChrg_B));
            JSONObjectStates.put(StatusKey.BatLvl_I.name(), deviceStateValues.get(StatusKey.BatLvl_I));
            JSONObjectStates.put(StatusKey.BatCond_I.name(), deviceStateValues.get(StatusKey.BatCond_I));
            JSONObjectStates.put(StatusKey.BeamBlk_B.name(), deviceStateValues.get(StatusKey.BeamBlk_B));
            JSONObjectStates.put(StatusKey.UOpDis_B.name(), deviceStateValues.get(StatusKey.UOpDis_B));
        } catch (JSONException tpJSON)
        {
            Log.e(TAG, "setDeviceStateValuesToJSON: Error creating json object");
        }
        return JSONObjectStates;
    }

    /**
     * An unknown site gives a new empty list. Otherwise null entries and non-favourites are
     * skipped and order is kept. The list is new, but the records in it are the stored ones.
     */
    public List<HomeDeviceLocalData> getFavoriteHomeDevice(String siteId)
    {
        List<HomeDeviceLocalData> homeDeviceLocalDataList = (List) homeDevicesBySite.get(siteId);
        if (homeDeviceLocalDataList != null)
        {
            List<HomeDeviceLocalData> out = new ArrayList<>();
            for (HomeDeviceLocalData homeDeviceLocalData : homeDeviceLocalDataList) {
                if (homeDeviceLocalData != null && homeDeviceLocalData.isFavorite()) {
                    out.add(homeDeviceLocalData);
                }
            }
            return out;
        } else
        {
            return new ArrayList<>();
        }
    }

    /**
     * Finds the match at the given index, counting from 0, among records whose id equals deviceId
     * ignoring case. Example: ids "A", "B", "a" with deviceId "a" and index 1: "A" lowers the
     * index to 0, "B" is skipped, and "a" is returned. A negative index or a null deviceId matches
     * nothing and gives null.
     */
    public HomeDeviceLocalData getHomeDeviceLocal(
            String siteId, String deviceId, int sameDeviceAtPosition
    )
    {
        List<HomeDeviceLocalData> homeDevices = (List) homeDevicesBySite.get(siteId);
        if (homeDevices != null)
        {
            for (HomeDeviceLocalData homeDeviceLocalData : homeDevices) {
                if (homeDeviceLocalData != null && homeDeviceLocalData.getGuid() != null
                        && homeDeviceLocalData.getGuid()
                        .equalsIgnoreCase(deviceId)
                    && sameDeviceAtPosition >= 0) {
                    if (sameDeviceAtPosition == 0)
                    {
                        return homeDeviceLocalData;
                    }
                    sameDeviceAtPosition--;
                }
            }
            return null;
        } else
        {
            return null;
        }
    }

    /**
     * Returns the stored list itself, or null for an unknown site.
     */
    public List<HomeDeviceLocalData> getHomeDevices(String siteId)
    {
        return (List) homeDevicesBySite.get(siteId);
    }

    /**
     * Counts the records in the given group, including hidden ones, unlike getNumGroup. Example:
     * groups 0, 1, 1 with group 1 give 2. A negative group or an unknown site gives 0.
     */
    public int getLastGroupSize(String siteId, int group)
    {
        List<HomeDeviceLocalData> homeDevices = (List) homeDevicesBySite.get(siteId);
        int size = 0;
        if (homeDevices != null && group >= 0)
        {
            for (HomeDeviceLocalData home : homeDevices) {
                if (home.getGroup() == group) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Returns the highest group among shown records plus one, so gaps count. Example: shown
     * records in groups 0 and 2 plus a hidden one in group 5 give 3. No shown records, or an
     * unknown site, give 0.
     */
    public int getNumGroup(String siteId)
    {
        List<HomeDeviceLocalData> homeDevices = (List) homeDevicesBySite.get(siteId);
        if (homeDevices == null)
        {
            return 0;
        }
        int lastGroup = -1;
        for (HomeDeviceLocalData homeDeviceLocalData : homeDevices) {
            if (homeDeviceLocalData.isShow() && homeDeviceLocalData.getGroup() > lastGroup) {
                lastGroup = homeDeviceLocalData.getGroup();
            }
        }
        if (lastGroup >= 0)
        {
            return lastGroup + 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Returns true when there is exactly one record, or when any record has a group or a position
     * above 0. Every record at group 0 and position 0 gives false; so do an empty list and an
     * unknown site.
     */
    public boolean hasSetGroupAndPosition(String siteId)
    {
        List<HomeDeviceLocalData> homeDeviceLocalDataList =
                (List) homeDevicesBySite.get(siteId);
        if (homeDeviceLocalDataList == null)
        {
            return false;
        }
        if (homeDeviceLocalDataList.size() == 1)
        {
            return true;
        }
        for (HomeDeviceLocalData homeDeviceLocalData : homeDeviceLocalDataList) {
            if (homeDeviceLocalData.getGroup() > 0) {
                return true;
            }
            if (homeDeviceLocalData.getPosition() > 0) {
                return true;
            }
        }
        return false;
    }
}
