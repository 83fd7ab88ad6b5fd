package app.channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import app.model.Clock;
import app.model.DeviceId;
import websocket.WebSocketClient;

/**
 * 
 * The ACP micro-service: device state reports and device operations.
 * 
 */

public final class AcpHandler
extends MessageService
{
	// }}}
	// {{{ AcpHandler:: - Constructors

	AcpHandler()
	{
		super("ACP");
	}

	// }}}
	// {{{ AcpHandler:: - Helpers

	/**
	 * Check to see if a given action can be initiated with a level.
	 * 
	 * @param action
	 *                 the DeviceAction to examine
	 * @return true if the DeviceAction takes a level parameter
	 */
	private boolean takesLevel(DeviceAction action)
	{
		// Only DimPercent returns true, so operateDevice appends ":level" for that action alone
		// and ignores the level for every other action.
		boolean rc;
		switch (action) {
		case DimPercent:
			rc = true;
			break;
		default:
			rc = false;
			break;
		}
		return rc;
	}

	/**
	 * Parse a value component from a key/value pair sent in an ACP
	 * DEVICE_STATE message. The parsed value is of a type indicated by the
	 * suffix of the key. If the key doesn't represent a type we understand,
	 * the value returned is simply the string 'key:value'. If the value is
	 * null, or the key is "Unknown", an empty object is returned rather
	 * than null.
	 * 
	 * @param key
	 *                 the key token that declares the type.
	 * @param value
	 *                 the string representation of the value.
	 * @return the parsed value as a concrete Java type.
	 */
	private static Object parseValue(
		String key,
		String value)
	{
		Object rc;

		// The suffix is taken from the raw key name, not from StatusKey. A name that
		// parseStatusKey maps to Unknown is still parsed by its suffix, e.g. "Foo_I" with "7"
		// gives 7. Only the literal name "Unknown" yields an empty Object.
		if ((value == null)
			|| key.equalsIgnoreCase("Unknown")) {
			rc = new Object();
		} else if (key.endsWith("_B")) {
			// _B fields are booleans
			rc = Boolean.valueOf(value);
		} else if (key.endsWith("_I")) {
			// _I fields are integers.
			int value_I = 0;
			try {
				// The caller has already trimmed the value, but Integer.valueOf still rejects
				// decimals and units. "12.5" or "12%" leaves the result at 0.
				value_I = Integer.valueOf(value).intValue();
			} catch (NumberFormatException x) {
				// ignore
			}
			rc = value_I;
		} else if (key.endsWith("_P")) {
			// _P fields are percentages
			int value_P = 0;
			try {
				value_P = Integer.valueOf(value).intValue();
				// Clamping runs only after a successful parse: "-5" gives 0, "150" gives 100, and
				// "abc" stays 0.
				if (value_P < 0) {
					value_P = 0;
				} else if (value_P > 100) {
					value_P = 100;
				}
			} catch (NumberFormatException x) {
				// ignore
			}
			rc = value_P;
		} else if (key.endsWith("_S")) {
			// _S fields are strings.
			rc = value;
		} else if (key.endsWith("_D")) {
			// _D fields are doubles, clamped to 0 .. 100
			double value_D = 0.0;
			try {
				value_D = Double.valueOf(value).doubleValue();
				if (value_D < 0.0) {
					value_D = 0.0;
				} else if (value_D > 100.0) {
					value_D = 100.0;
				}
			} catch (NumberFormatException x) {
				// ignore
			}
			// A _D value is clamped to 0..100 the same way as _P: "-1.5" gives 0.0, "250" gives
			// 100.0.
			rc = value_D;

		} else {
			// unknown field format
			rc = key + ":" + value;
		}
		return rc;
	}

	// }}}
	// {{{ AcpHandler:: - MessageService 

	private void handleDeviceState(
		Message m,
		ChannelConnection conn)
	{
		String sendingSiteID = m.getHeader("SendingSiteID");
		String deviceID = new DeviceId(
			m.getHeader("SendingDeviceID")).getId();
		String ESN = m.getHeader("ESN");
		// esn_long stays 0 when the ESN header is empty or not a decimal long.
		long esn_long = 0;
		if (ESN.length() > 0) {
			try {
				esn_long = Long.parseLong(ESN);
			} catch (NumberFormatException x) {
				// nope
			}
		}

		// Drop a state update that is older than the latest one
		// seen for this device.
		synchronized(lastUpdates) {
			// The lock covers the timestamp check, the parsing and the listener callbacks. State
			// updates for all devices are therefore handled one at a time, and listeners run while
			// holding lastUpdates.
			Date last = (Date) lastUpdates.get(deviceID);
			Date current = m.getSendTime();
			// On the first update for a device there is nothing to compare against, so the update
			// is always accepted.
			if (last == null) {
				last = current;
			}
			// If either time is null the check is skipped, and a null send time is stored. The
			// device's next update then counts as a first update again.
			if ((last != null)
				&& (current != null)) {
				// The test is strictly less-than, so an update with the same timestamp as the last
				// one is delivered again.
				if (current.getTime()
					< last.getTime()) {
					// current update happened
					// before the previous
					// update. Ignore this one.
					ProtocolLog.info(
						"Ignoring out-of-date device state for "
							+ deviceID
							+ " most recent: "
							+ Clock.formatDate(last)
							+ " this one: "
							+ Clock.formatDate(current));
					return;
				}
			}
			// The time is recorded before parsing and callbacks, so the same update cannot be
			// replayed even if a listener throws.
			lastUpdates.put(deviceID, current);

			ProtocolLog.info(
				"Issuing device state callbacks for "
					+ deviceID);

			ReportMode isEvent;
			HashMap sevMap = new HashMap();

			for (String key : (Set<String>) m.getHeaders().keySet()) {
				if (!key.startsWith("SubDev-"))
					continue;
				// Removes the 7-character "SubDev-" prefix: "SubDev-GDO.1" gives "GDO.1", the same
				// address form that operateDevice writes.
				String sevName = key.substring(7);
				List sevList = (List) new ArrayList();
				// Every SubDev- header gets an entry in sevMap, even one with no values.
				sevMap.put(sevName, sevList);

				for (String state : m.getHeaderValues(key)) {
					String name;
					String value;
					int colon = state.indexOf(':');
					// colon > 0 rather than >= 0, so an entry starting with ':' is treated as a
					// name with no value. "On_B:true" splits into On_B and "true"; "On_B" alone
					// gets a null value, which parseValue turns into an empty Object.
					if (colon > 0) {
						name = state.substring(0, colon)
							.trim();
						value = state.substring(
							colon + 1).trim();
					} else {
						// no value: the whole entry is the key
						name = state;
						value = null;
					}
					// Unrecognised names map to StatusKey.Unknown, but their values are still kept
					// in the list.
					StatusKey status_key =
						parseStatusKey(name);
					StateValue sev = new StateValue(
						status_key,
						parseValue(name, value));
					sevList.add(sev);
				}
			}

			try {
				// Matching is case-sensitive: "Event" maps to Event, while "event" or any other
				// unrecognised value falls back to Report.
				isEvent = ReportMode.valueOf(
					m.getHeader("Type"));
			} catch (IllegalArgumentException x) {
				isEvent = ReportMode.Report;
			}

			// Issue callback
			for (Listener listener : (List<Listener>) this.getListeners()) {
				// Listeners of other types are skipped. Every DeviceStateListener receives the
				// same sevMap instance.
				if (listener instanceof DeviceStateListener) {
					((DeviceStateListener) listener)
						.deviceState(
							sendingSiteID,
							deviceID,
							esn_long,
							isEvent,
							sevMap);
				}
			}
		}
	}

	/**
	 * Any exception counts as "not an integer", so null, "" and "1.5" all give false.
	 */
	private boolean isInteger(String s)
	{
		try {
			Integer.parseInt(s);
		} catch (Exception x) {
			return false;
		}
		return true;
	}

	@Override
	protected void handleMessage(
		Message m,
		ChannelConnection conn)
	{
		// Only DEVICE_STATE is handled; every other ACP command is dropped without logging.
		if (m.getCommand().equals(
			"DEVICE_STATE")) {
			handleDeviceState(m, conn);
		}
	}

	@Override
	boolean isEnabled()
	{
		return false;
	}

	// }}}
	// {{{ AcpHandler:: - MessageService - isVisible

	@Override
	boolean isVisible()
	{
		return true;
	}

	// }}}
	// {{{ AcpHandler:: - MessageService - acceptsOptions

	@Override
	boolean acceptsOptions(
		Message m,
		WebSocketClient.Frame[] frames)
	{
		// Discard a REQUEST_DEVICE_STATE whose targets match
		// those of a REQUEST_DEVICE_STATE among the given frames.

		if (m.getCommand().equals(
			"REQUEST_DEVICE_STATE")) {
			// Targets are compared as exact strings. The first queued REQUEST_DEVICE_STATE with
			// equal targets causes m to be rejected.
			String targets = m.getHeader("Targets");
			for (WebSocketClient.Frame f : frames) {
				if (!(f instanceof Message))
					continue;
				Message m2 = (Message) f;
				if (!m2.getCommand().equals(
					"REQUEST_DEVICE_STATE")) {
					continue;
				}
				if (m2.getHeader("Targets").equals(
					targets)) {
					ProtocolLog.info(
						"ACP: discarding duplicate: "
							+ m);
					// Returning false drops m; the earlier queued request stays queued.
					return false;
				}
			}
		}
		return true;
	}

	// }}}
	// {{{ AcpHandler:: - Configuration

	private final HashMap lastUpdates = new LinkedHashMap();

	// }}}
	// {{{ AcpHandler:: - Operations for AcpHandler

	/**
	 * Add a listener to the list of listeners for ACP deviceState
	 * messages.
	 * 
	 * @param listener
	 *                 an implementation of the DeviceStateListener
	 *                 interface
	 */
	public void deliver(DeviceStateListener listener)
	{
		// Registration only. Callbacks arrive through handleDeviceState for DEVICE_STATE messages.
		this.addListener(listener);
	}

	// }}}
	// {{{ AcpHandler:: - Operations on Device Actions and status

	/**
	 * A state variable used in device state messages. The variable's type
	 * is encoded by the suffix of the StatusKey declaration: "_B"
	 * (boolean), "_I" (integer), "_P" (integer percentage), "_D"
	 * (double) or "_S" (string).
	 */
	public enum StatusKey {
		/**
		 * Names must match header keys exactly, because parseStatusKey uses case-sensitive
		 * valueOf. The suffix after the first '_' selects the value type, so renaming a constant
		 * changes both matching and parsing.
		 */
		Unknown, Open_B, Open_P, Opening_P, CloseWarning_P,
		Closing_P, Fault_I, On_B, On_P, VcnMode_B, LastObs_I,
		ACDisc_B, BatChrg_B, BatLvl_I, BatCond_I, BeamBlk_B,
		UOpDis_B, Event_B;

		/**
		 * Extract the value for a key from a state string of the
		 * form [ key : ] value [, ...] and parse it by the key's
		 * type suffix.
		 * 
		 * @param state
		 *                 the generic state string
		 * @param key
		 *                 the status key to extract
		 * @return the parsed value
		 */
		public static Object extractValue(
			String state,
			StatusKey key)
		{
			// The colon is searched from the key's position and the value ends at the next comma.
			// Example: "On_B:true, BatLvl_I:80" with BatLvl_I gives "80", then Integer 80.
			int keyIndex = state.indexOf(key.name());
			int colonIndex;
			String rc;
			if (keyIndex >= 0
				&& (colonIndex = state.indexOf(':',
					keyIndex)) >= 0) {
				rc = state.substring(colonIndex + 1)
					.trim();
				int commaIndex = rc.indexOf(',');
				if (commaIndex >= 0) {
					rc = rc.substring(0, commaIndex)
						.trim();
				}
			} else {
				// An empty string rather than null, so a missing key yields the type's fallback:
				// false for B, 0 for I/P, 0.0 for D, "" for S.
				rc = "";
			}
			return valueForKey(rc, key);
		}

		private static Object valueForKey(
			String value,
			StatusKey key)
		{
			if (value == null || key == Unknown) {
				return new Object();
			}
			// The suffix is the text after the first underscore: "BatLvl_I" gives "I".
			String suffix = key.name();
			int underscore = suffix.indexOf('_');
			if (underscore >= 0) {
				suffix = suffix.substring(underscore + 1);
			}
			return valueForSuffix(value, suffix);
		}

		private static Object valueForSuffix(
			String value,
			String suffix)
		{
			if (value == null || suffix == null) {
				return new Object();
			}
			// Accepts both "I" and "_I".
			if (suffix.startsWith("_")) {
				suffix = suffix.substring(1);
			}
			if (suffix.equals("B")) {
				return Boolean.valueOf(value);
			}
			// Unlike parseValue, P values are not clamped here, and neither are D values: "150"
			// stays 150.
			if (suffix.equals("P") || suffix.equals("I")) {
				try {
					return Integer.valueOf(value);
				} catch (NumberFormatException x) {
					return 0;
				}
			}
			if (suffix.equals("D")) {
				try {
					return Double.valueOf(value);
				} catch (NumberFormatException x) {
					return 0.0;
				}
			}
			if (suffix.equals("S")) {
				return value;
			}
			// An unknown suffix yields a plain Object.
			return new Object();
		}
	};

	/**
	 * A Device action issued in an OPERATE_DEVICE message.
	 */
	public enum DeviceAction {
		/**
		 * operateDevice sends name() on the wire, so constant names are protocol values.
		 */
		Unknown,
		Open,
		Close,
		On,
		Off,
		// Takes a level: the amount of dimming.
		DimPercent,
		EnableVacationMode,
		DisableVacationMode
	};

	/**
	 * A DeviceType represents a single type of device.
	 */
	public enum DeviceType {
		/**
		 * parseAddress matches these names with case-sensitive valueOf: "gdo" gives Unknown.
		 */
		Unknown,
		GDO,
		Gate,
		DSwing,
		Light,
		Outlet,
		Aux
	};

	/**
	 * A device state reporting mode, taken from the "Type" header.
	 */
	public enum ReportMode {
		/**
		 * Matched against the "Type" header with case-sensitive valueOf.
		 */
		Report,
		Event,
	};

	/**
	 * A StateValue is a value that matches a <code>StatusKey</code>
	 * type. The <code>StatusKey</code> defines the type and role of a
	 * status value.
	 */
	public static class StateValue
	{
		// }}}
		// {{{ StateValue:: - Constructor

		/**
		 * An immutable status whose value corresponds to a state
		 * represented by the key.
		 */
		public StateValue(
			StatusKey key,
			Object value)
		{
			this.key = key;
			this.value = value;
		}

		// }}}
		// {{{ StateValue:: - is[xxx]

		/**
		 * Return <b>true</b> if the value is a Boolean and is true.
		 *
		 * @return <b>true</b> if this status is boolean and the
		 *         status value is <b>true</b>
		 */
		public boolean isEnabled()
		{
			// A non-Boolean value, such as an Integer 1, gives false.
			return value != null
				&& value instanceof Boolean
				&& ((Boolean) value)
					.booleanValue();
		}

		// }}}
		// {{{ StateValue: - - getKey

		/**
		 * Gets the key
		 *
		 * @return the key
		 */
		public StatusKey getKey()
		{
			return key;
		}

		// }}}
		// {{{ StateValue: - - getIntValue

		public int getIntValue()
		{
			// Only Integer values count; a Double from a _D field gives 0.
			int rc = 0;
			if (value != null
				&& value instanceof Integer) {
				rc = ((Integer) value).intValue();
			}
			return rc;
		}

		// }}}
		// {{{ StateValue: - - getLevel

		/**
		 * Gets the integer value as a level.
		 *
		 * @return the value capped at 100, -1 if it is negative, or
		 *         0 if the value is not an integer
		 */
		public int getLevel()
		{
			// Example: 150 gives 100, -5 gives -1, and a non-integer value gives 0.
			int rc = this.getIntValue();
			if (rc > 100) {
				rc = 100;
			} else if (rc < 0) {
				rc = -1;
			}
			return rc;
		}

		// }}}
		// {{{ StateValue:: - getValue

		/**
		 * Gets the value
		 *
		 * @return the value
		 */
		public Object getValue()
		{
			return value;
		}

		// }}}
		// {{{ StateValue:: - toString

		/**
		 * Create a String representation for this status.
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			sb.append('=');
			sb.append(value);
			return sb.toString();
		}

		// }}}
		// {{{ StateValue:: - properties

		private final StatusKey key;
		private final Object value;
	}

	/**
	 * Parse a status key name.
	 * 
	 * @param key_s
	 *                 the name of the status key
	 * @return the matching StatusKey, or StatusKey.Unknown
	 */
	StatusKey parseStatusKey(String key_s)
	{
		StatusKey rc;
		try {
			// Case-sensitive: "on_b" gives Unknown.
			return StatusKey.valueOf(key_s);
		} catch (IllegalArgumentException x) {
			// ignore - return Unknown
			rc = StatusKey.Unknown;
		}
		return rc;
	}

	// }}}
	// {{{ AcpHandler:: - Operations on subdivisions

	/**
	 * Split a device configuration string into its fields.
	 * 
	 * @param device
	 *                 the device configuration string
	 * @return a list of the fields
	 */
	public List splitDeviceConfig(String device)
	{
		Clock.requireString(device, "deviceConfig");
		String[] comps = Clock.splitFields(
			device);
		// Returns a new mutable list that the caller owns.
		List rc = new ArrayList();
		Collections.addAll(rc, comps);
		return rc;
	}

	/**
	 * Performs an action on a subdevice by sending an OPERATE_DEVICE
	 * message to the device.
	 * 
	 * @param deviceID
	 *                 ID of the device
	 * @param subDevAddr
	 *                 the address of the sub-device. example:
	 *                 "GDO.1"
	 * @param action
	 *                 the DeviceAction to perform on the sub-device
	 * @param level
	 *                 a percent used in some actions (e.g. when
	 *                 DeviceAction=DimPercent)
	 */
	public void operateDevice(
		String deviceID,
		String subDevAddr,
		DeviceAction action,
		int level)
	{
		Clock.requireString(deviceID, "deviceID");
		Clock.requireString(subDevAddr,
			"subDeviceTag");
		Clock.requireNonNull(action, "action");

		Message m = new Message(
			"ACP",
			"1.0",
			"OPERATE_DEVICE");
		// Example: DimPercent with level 40 gives "DimPercent:40" under header "SubDev-GDO.1";
		// Open gives just "Open".
		String value = action.name()
			+ (takesLevel(action)
				? ":" + level
				: "");
		m.getHeaders().put(
			"SubDev-" + subDevAddr, value);
		DeviceChannel.sendMessageToDevice(m,
			deviceID);
	}

	// }}}
	// {{{ AcpHandler:: - Operations on device status

	/**
	 * Request a transmission of a device state.
	 * 
	 * @param deviceID
	 *                 ID of the device
	 */
	public void requestDeviceState(String deviceID)
	{
		Clock.requireString(deviceID, "deviceID");
		Message m = new Message(
			"ACP",
			"1.0",
			"REQUEST_DEVICE_STATE");
		DeviceChannel.sendMessageToDevice(m,
			deviceID);
	}

	/**
	 * Request a device state, asking the device to report it as an
	 * event or not.
	 * 
	 * @param deviceID
	 *                 ID of the device
	 * @param reportAsEvent
	 *                 value of the ReportAsEvent header
	 */
	public void requestReportAsEvent(
		String deviceID,
		boolean reportAsEvent)
	{
		Clock.requireString(deviceID, "deviceID");
		Message m = new Message(
			"ACP",
			"1.0",
			"REQUEST_DEVICE_STATE");
		// Boolean concatenation sends "true" or "false".
		m.getHeaders().put(
			"ReportAsEvent", "" + reportAsEvent);
		DeviceChannel.sendMessageToDevice(m,
			deviceID);
	}

	// }}}
	// {{{ AcpHandler:: - Parsing device addresses

	/**
	 * Interpret a String device address.
	 * <p>With two dots the address is read as group.type.instance.
	 * With one dot, the numeric part is taken as the group and the
	 * other part as the type; if both or neither part is numeric, the
	 * type is Unknown. Without a dot the whole string is the type.
	 * 
	 * @param s
	 *                 the String representation of the device
	 * @param data
	 *                 a 2-integer array. <b>data[0]</b> receives the
	 *                 device group (default 0) and <b>data[1]</b>
	 *                 the instance (default 0).
	 * @return <b>DeviceType</b> The type of the device, or
	 *         DeviceType.Unknown if it is not recognised.
	 * @see DeviceType
	 */
	public DeviceType parseAddress(
		String s,
		int[] data)
	{
		Clock.requireString(s, "s");
		Clock.requireNonNull(data, "groupAndInstance");
		// index and last_index are both -1 or both >= 0, so the test below reduces to "at least
		// one dot".
		int index = s.indexOf('.');
		int last_index = s.lastIndexOf('.');
		String instance = "0";
		String group = "0";
		if ((index >= 0) || (last_index >= 0)) {
			// Have at least one dot.
			if (index != last_index) {
				// Two dots: group.type.instance
				group = s.substring(0, index);
				// "1.GDO.2" gives group 1, type GDO, instance 2. With three or more dots the
				// middle keeps inner dots, e.g. "1.A.B.2" gives type "A.B", which becomes Unknown.
				instance = s.substring(
					last_index + 1);
				s = s.substring(index + 1,
					last_index);
			} else {
				String first = s.substring(
					0, index);
				String second = s.substring(
					last_index + 1);

				boolean firstIsInt = isInteger(first);
				boolean secondIsInt =
					isInteger(second);
				if (firstIsInt == secondIsInt) {
					// Either both are
					// integers, or
					// neither are.
					s = "Unknown";
					// e.g. "1.2" or "A.B" gives Unknown, group 0, instance 0.
					group = "0"; // undefined
					instance = "0";
				} else if (firstIsInt) {
					// first value is an
					// integer, so consider
					// it to be the group
					// and the second
					// term the device
					// type
					group = first;
					// "1.GDO" gives group 1, type GDO, instance 0.
					s = second;
					instance = "0";
				} else {
					// second value is the
					// group, first the type
					s = first;
					// "GDO.1" also gives group 1, type GDO; the instance keeps its default of "0".
					group = second;
				}
			}
		}
		// data needs at least two slots. A non-numeric group or instance becomes 0 without
		// affecting the type, e.g. "x.GDO.y" gives GDO, 0, 0.
		try {
			data[0] = Integer
				.parseInt(group);
		} catch (NumberFormatException x) {
			data[0] = 0;
		}
		try {
			data[1] = Integer
				.parseInt(instance);
		} catch (NumberFormatException x) {
			data[1] = 0;
		}
		DeviceType rc;
		try {
			// With no dot the whole string is matched, so "GDO" gives group 0, instance 0.
			return DeviceType.valueOf(s);
		} catch (IllegalArgumentException x) {
			rc = DeviceType.Unknown;
		}
		return rc;
	}

	// }}}
}

/* vim: set noexpandtab: */
