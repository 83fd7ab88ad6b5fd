package app.channel;

import app.model.DeviceId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import websocket.WebSocketClient;

/**
 * A direct LAN channel to one home device, registered under the device id. Nothing opens such
 * channels yet (no local probing), so messages to devices go through the access point channel
 * while provisioning, else through the backend, which relays them.
 */
final class DeviceChannel extends ChannelConnection
{
 private static final Map<String, DeviceChannel> channels = new ConcurrentHashMap<String, DeviceChannel>();

 private final String requestedDeviceId;
 private String deviceId;

 DeviceChannel(String host, int port, String resource, String requestedDeviceId, WebSocketClient.SocketOpener opener)
 {
  super(host, port, resource, opener);
  this.requestedDeviceId = requestedDeviceId;
  this.deviceId = requestedDeviceId;
 }

 private static String key(String deviceId)
 {
  return DeviceId.of(deviceId, DeviceId.DeviceIdType.HomeDevice).getId().toUpperCase();
 }

 /** The registered channel of the message's sending device, or null. */
 static ChannelConnection findChannelForMessage(ChannelConnection received, Message m)
 {
  String sender = m.getHeader("SendingDeviceID");
  return sender.length() == 0 ? null : channels.get(key(sender));
 }

 /** Addresses the message to the device (Targets H/&lt;id&gt;) and sends it the nearest way. */
 static void sendMessageToDevice(Message m, String deviceId)
 {
  m.getHeaders().put("Targets", DeviceId.of(deviceId, DeviceId.DeviceIdType.HomeDevice).toTargets());
  ConnectionManager cmp = ServiceRegistry.getCmpHandler();
  DeviceChannel channel = channels.get(key(deviceId));
  if (channel != null)
   channel.stampAndSend(m);
  else if (!cmp.sendMessageToAccessPoint(m, deviceId))
   cmp.sendMessageToBackend(m);
 }

 static void registerChannel(String deviceId, DeviceChannel channel)
 {
  channels.put(key(deviceId), channel);
 }

 static void closeDeviceChannel(String deviceId, DeviceChannel channel)
 {
  if (channels.remove(key(deviceId), channel)) channel.closeNormally();
 }

 static void closeAllChannels()
 {
  for (Map.Entry<String, DeviceChannel> e : channels.entrySet()) closeDeviceChannel(e.getKey(), e.getValue());
 }

 String getRequestedDeviceId()   { return requestedDeviceId; }
 void setDeviceId(String id)     { deviceId = id; }

 @Override
 protected int getConnectionId()
 {
  return System.identityHashCode(this);
 }

 @Override
 public String toString()
 {
  return "DeviceChannel to: " + deviceId;
 }
}
