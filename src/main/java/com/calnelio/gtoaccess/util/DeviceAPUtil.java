package com.calnelio.gtoaccess.util;

import java.util.regex.Pattern;

/**
 * Tells the access points that devices open while in setup mode from ordinary Wi-Fi networks.
 */
public class DeviceAPUtil
{
    /** SSID pattern of a device's setup access point; null (the default) matches no network. */
    public static Pattern deviceNetworkPattern = null;

    public static boolean isDeviceNetwork(String ssid)
    {
        return deviceNetworkPattern != null && ssid != null && deviceNetworkPattern.matcher(ssid).matches();
    }
}
