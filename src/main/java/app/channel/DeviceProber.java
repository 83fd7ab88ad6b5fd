package app.channel;

/**
 * Probing for devices on the local network. Not done: devices are reached through the backend,
 * so a probe request does nothing.
 */
final class DeviceProber
{
 void enqueueProbe(int seconds, String deviceId)
 {
  ProtocolLog.info("DeviceProber: probe for " + seconds + "s" + (deviceId == null ? "" : " for " + deviceId) + " (no local probing)");
 }

 void cancelProbe()
 {
 }
}
