/*
 * Wraps one Wi-Fi network, built either from a scan result or from a saved configuration, into a
 * sortable record of SSID, security class, PSK variant, raw signal level and network id.
 * Scan-built points carry a real RSSI, while configuration-built ones start with level at
 * Integer.MAX_VALUE, which getLevel reports as no bars and compareTo sorts after every reachable
 * point. Later scans are folded in through update, which accepts a result only when matches finds
 * the same SSID and security class. Ordering, equality and hashing all depend on level and SSID,
 * and getWifiIcon maps the bucketed level and security to a drawable.
 */
package com.calnelio.gtoaccess.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.gtoaccess.entrematic.R;

/**
 * Represents an Access Point and its associated information.
 */
public class AccessPoint implements Comparable<AccessPoint> {
    /**
     * Security classes; parseSecurity and parseSecurityFromConfig each return exactly one of
     * these.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    /** These values are used to interpret getLevel() returns by the AP. */
    public static final int SIGNAL_STRENGTH_1_BAR = 0;
    public static final int SIGNAL_STRENGTH_2_BARS = 1;
    public static final int SIGNAL_STRENGTH_3_BARS = 2;
    public static final int SIGNAL_STRENGTH_4_BARS = 3;
    public static final int SIGNAL_STRENGTH_NO_BARS = -1;

    /**
     * Kept by scan-built points, which have no saved configuration id.
     */
    public static final int INVALID_NETWORK_ID = -1;

    /**
     * PSK variants, parsed only when security is SECURITY_PSK; for any other class pskType stays
     * PSK_UNKNOWN.
     */
    public static final int PSK_UNKNOWN = 0;
    public static final int PSK_WPA = 1;
    public static final int PSK_WPA2 = 2;
    public static final int PSK_WPA_WPA2 = 3;

    private int security;
    private int pskType = PSK_UNKNOWN;
    /**
     * Raw RSSI in dBm from the last accepted scan, or Integer.MAX_VALUE when no scan has been
     * seen, which the class treats as unreachable.
     */
    private int level;
    private long timestamp;
    public String mSSID; // SSID of the network, as human readable text
    private int networkId;
    public String mBSSID; // BSSID in string format
    public String mCapabilities;

    /**
     * Builds a reachable point from a scan; the scan's capabilities string must be non-null, since
     * parseSecurity calls contains on it.
     */
    public AccessPoint(ScanResult result) {
        security = SECURITY_NONE;
        networkId = INVALID_NETWORK_ID;
        level = Integer.MAX_VALUE;
        timestamp = 0;

        mSSID = result.SSID;
        mBSSID = result.BSSID;
        mCapabilities = result.capabilities;
        mIsConnected = false;
        timestamp = Long.MAX_VALUE;

        timestamp = result.timestamp;
        security = parseSecurity(result);

        if (security == SECURITY_PSK) {
            pskType = parsePskType(result);
        }
        level = result.level;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes through compareTo, so two points are equal when they share reachability,
        // compare equal in signal and have the same SSID ignoring case; BSSID and security take no
        // part.
        if (!(o instanceof AccessPoint)) {
            return false;
        }
        return (this.compareTo((AccessPoint) o) == 0);
    }

    /**
     * Updates the AccessPoint's signal level, timestamp and PSK type from a ScanResult.
     *
     * @param result
     *            new sample from the AP
     *
     * @return Whether the scan result matched this AccessPoint.
     */
    public boolean update(ScanResult result) {
        // Only level, timestamp and PSK variant are refreshed; SSID, security and network id keep
        // their values.
        if (matches(result)) {
            level = result.level;
            timestamp = result.timestamp;
            if (security == SECURITY_PSK) {
                pskType = parsePskType(result);
            }
            return true;
        }
        return false;
    }

    public AccessPoint(WifiConfiguration configuration) {
        security = SECURITY_NONE;
        networkId = INVALID_NETWORK_ID;
        level = Integer.MAX_VALUE;
        timestamp = 0;

        // Passpoint profiles use the provider's friendly name; an ordinary SSID is stored quoted,
        // so a stored "Home" with its quotes becomes Home.
        if (configuration.isPasspoint()) {
            mSSID = configuration.providerFriendlyName;
        } else {
            mSSID = (configuration.SSID == null ? "" : removeDoubleQuotes(configuration.SSID));
        }

        // Level is left at Integer.MAX_VALUE, so this point reads as no bars and sorts after
        // scanned points until update accepts a scan for it.
        security = parseSecurityFromConfig(configuration);
        networkId = configuration.networkId;
        timestamp = 0;
    }

    public void clearConfig() {

    }

    /**
     * Return whether the given {@link ScanResult} can be represented by this AccessPoint.
     */
    public boolean matches(ScanResult result) {
        // SSID is compared exactly, case included, and BSSID is ignored, so any radio of the same
        // network and security class matches; a Home/PSK point accepts a Home scan with
        // "[WPA2-PSK-CCMP][ESS]".
        return (mSSID.equals(result.SSID) && security == parseSecurity(result));
    }

    public String getConnectedString() {
        return null;
    }

    private int parseSecurity(ScanResult result) {
        // Checks run WEP, then PSK, then EAP, and the first hit wins: "[WPA2-PSK-CCMP][ESS]" gives
        // SECURITY_PSK, a string naming both PSK and EAP also gives SECURITY_PSK, and one naming
        // none gives SECURITY_NONE.
        final String cap = result.capabilities;
        if (cap.contains("WEP")) {
            return SECURITY_WEP;
        } else if (cap.contains("PSK")) {
            return SECURITY_PSK;
        } else if (cap.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    private int parseSecurityFromConfig(WifiConfiguration config) {
        // A PSK key-management bit wins over EAP and 802.1X; with none of them set, a non-null
        // first WEP key decides between WEP and open.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    private int parsePskType(ScanResult result) {
        // "WPA2-PSK" does not contain "WPA-PSK", so the two flags are independent:
        // "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" yields PSK_WPA_WPA2, while "[WPA2-PSK-CCMP]" alone
        // yields PSK_WPA2.
        boolean wpa = result.capabilities.contains("WPA-PSK");
        boolean wpa2 = result.capabilities.contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PSK_WPA_WPA2;
        } else if (wpa2) {
            return PSK_WPA2;
        } else if (wpa) {
            return PSK_WPA;
        } else {
            Log.w("AccessPoint", "Received abnormal flag string: " + result.capabilities);
            return PSK_UNKNOWN;
        }
    }

    public static String removeDoubleQuotes(String string) {
        // Null and empty both give ""; quotes are removed only when present at both ends of a
        // string of length two or more, so a lone quote character comes back unchanged.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    /**
     * Get whether the network is open, secured with WEP, or secured with WPA/EAP.
     *
     * @return One of {@link #SECURITY_NONE}, {@link #SECURITY_WEP}, {@link #SECURITY_PSK} or {@link #SECURITY_EAP}.
     */
    public int getSecurity() {
        return security;
    }

    public String getSSIDStr() {
        return mSSID;
    }

    public String getBSSID() {
        return mBSSID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLevel() {
        // The unreachable sentinel maps to SIGNAL_STRENGTH_NO_BARS; any real RSSI is bucketed into
        // the four levels 0 to 3 that the bar constants name.
        if (level == Integer.MAX_VALUE) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(level, 4);
    }

    @Override
    public int compareTo(AccessPoint other) {
        // Reachable one goes before unreachable one.
        if (level != Integer.MAX_VALUE && other.level == Integer.MAX_VALUE) {
            return -1;
        } else if (level == Integer.MAX_VALUE && other.level != Integer.MAX_VALUE) {
            return 1;
        }

        // Sort by raw signal strength, stronger first
        int compareSignalLevel = WifiManager.compareSignalLevel(other.level, level);
        if (compareSignalLevel != 0) {
            return compareSignalLevel;
        }

        // Sort by ssid.
        return mSSID.compareToIgnoreCase(other.mSSID);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Uses the raw level plus a case-folded SSID hash, in step with compareTo's
        // case-insensitive SSID comparison.
        result += 19 * level;
        int ssidHash = 0;
        for (int i = 0; i < mSSID.length(); i++) {
            // Each character is folded through upper and then lower case, so SSIDs differing only
            // in case hash alike.
            ssidHash = 31 * ssidHash + Character.toLowerCase(Character.toUpperCase(mSSID.charAt(i)));
        }
        result += 29 * ssidHash;
        return result;
    }

    /**
     * Indexed by getLevel's bucket 0 to 3, weakest signal first.
     */
    final int[] openWifiIcons = new int[] { R.drawable.wifi_25_percent_locked_header, R.drawable.wifi_50_percent_locked_header,
            R.drawable.wifi_75_percent_locked_header, R.drawable.wifi_100_percent_locked_header };
    final int[] lockedWifiIcons = new int[] { R.drawable.wifi_25_percent_locked_header, R.drawable.wifi_50_percent_locked_header,
            R.drawable.wifi_75_percent_locked_header, R.drawable.wifi_100_percent_locked_header };

    public boolean mIsConnected;

    /**
     * Open networks take their icon from openWifiIcons and every other security class from
     * lockedWifiIcons; an unreachable point returns 0, which is not a resource id.
     */
    public int getWifiIcon() {
        int level = getLevel();
        // Clamp to the four icon buckets
        if (level >= 4) {
            level = 3;
        }

        if (level != -1) {
            switch (security) {
                case SECURITY_NONE:
                    return openWifiIcons[level];
                default:
                    return lockedWifiIcons[level];
            }
        } else {
            return 0;
        }
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getPskType() {
        return pskType;
    }
}
