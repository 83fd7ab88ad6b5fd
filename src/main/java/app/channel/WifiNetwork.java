package app.channel;

import app.model.Clock;

/*=== WifiNetwork ============================================================*/

public class WifiNetwork
{
	// }}}
	// {{{ WifiNetwork:: - Constructor

	/**
	 * Given an encoded descriptive string, construct a network
	 * descriptive object. The fields are, in order: ssid, security
	 * ("Open", "WEP", anything else means WPA2), rssi in dBm, and tag.
	 * Missing fields take defaults.
	 * 
	 * @param encase
	 *                 the encoded network descriptor
	 */
	WifiNetwork(String encase)
	{
		// Fields are positional. Example: fields "Home", "Open", "-55" give ssid Home, Open
		// security, -55 dBm and tag "??".
		String comps[] = Clock.splitFields(
			encase);
		if (comps.length < 1) {
			ssid = "";
		} else {
			ssid = comps[0];
		}
		if (comps.length < 2) {
			security = ConnectionManager.SecurityType.WPA2;
		} else {
			// Exact, case-sensitive match; "open", "wep" or any other text gives WPA2.
			security = comps[1].equals("Open")
				? ConnectionManager.SecurityType.Open
				: comps[1].equals("WEP")
					? ConnectionManager.SecurityType.WEP
					: ConnectionManager.SecurityType.WPA2;
		}
		if (comps.length < 3) {
			rssi = -100;
		} else {
			// strip out the number
			int i_rssi = -100;
			try {
				// parseInt takes the whole field, so a field such as "-60 dBm" falls back to -100.
				i_rssi = Integer
					.parseInt(comps[2]);
			} catch (NumberFormatException x) {
				// ignore - keep -100
			}
			rssi = i_rssi;
		}
		if (comps.length < 4) {
			tag = "??";
		} else {
			tag = comps[3];
		}
	}

	// }}}
	// {{{ WifiNetwork:: - Operations

	public int getRssi()
	{
		return rssi;
	}

	public String getTag()
	{
		return tag;
	}

	@Override
	public String toString()
	{
		return ssid
			+ " "
			+ security
			+ " "
			+ rssi
			+ " dBm "
			+ tag;
	}

	// }}}
	// {{{ WifiNetwork:: - properties

	private final String ssid;
	private final ConnectionManager.SecurityType security;
	private final int rssi;
	private final String tag;

	// }}}
}
