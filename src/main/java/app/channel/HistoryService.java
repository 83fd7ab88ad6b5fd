package app.channel;

import app.model.Clock;
import app.model.DeviceId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * ERP/1.0, the event history of a device. Request, sent to the device:
 * <pre>ERP/1.0 REQUEST_HISTORY  Targets:H/&lt;device&gt;  SiteID:&lt;site&gt;  Count:&lt;max reports&gt;</pre>
 * Reply:
 * <pre>ERP/1.0 EVENT_HISTORY  SendingSiteID:&lt;site&gt;  SendingDeviceID:H/&lt;device&gt;
 * Event-&lt;n&gt;:&lt;eventNumber&gt;,&lt;eventTime ms&gt;,&lt;category&gt;,&lt;subcategory&gt;,&lt;value&gt;,&lt;source&gt;,&lt;extra&gt;,&lt;eventType&gt;</pre>
 * one Event- header per report (n = 0, 1, ...; a record as in Clock.splitFields), e.g.
 * "Event-0:42,1700000000000,ACP,1.0,GDO,E.OPEN,Open_B:true,U/&lt;userId&gt;". category/subcategory
 * name the protocol of the event, value the sub-device, source the event tokens (E.OPEN, E.CLOSE,
 * E.ON, E.OFF, R.STATE ...), extra the state text, eventType the initiator (a user id, "button" or
 * "remote"). Records with a bad number are skipped.
 */
public final class HistoryService extends MessageService
{
 public static class EventReport
 {
  public long eventNumber;
  public Date eventTime;
  public String sendingDeviceId, category, subcategory, value, source, extra, eventType;
 }

 HistoryService()
 {
  super("ERP");
 }

 public void addHistoryListener(EventHistoryListener listener)     { addListener(listener); }
 public void removeHistoryListener(EventHistoryListener listener)  { removeListener(listener); }

 public void requestHistory(String siteId, String deviceId, int count)
 {
  Clock.requireString(deviceId, "deviceID");
  Message m = new Message("ERP", "1.0", "REQUEST_HISTORY");
  if (siteId != null) m.getHeaders().put("SiteID", siteId);
  m.getHeaders().put("Count", Integer.toString(count));
  DeviceChannel.sendMessageToDevice(m, deviceId);
 }

 @Override
 protected void handleMessage(Message m, ChannelConnection channel)
 {
  if (!m.getCommand().equals("EVENT_HISTORY")) return;
  String siteId = m.getHeader("SendingSiteID");
  String deviceId = DeviceId.of(m.getHeader("SendingDeviceID"), DeviceId.DeviceIdType.HomeDevice).getId();
  List<EventReport> reports = new ArrayList<EventReport>();
  for (Map.Entry<String, String> header : m.getHeaders().entrySet())
  {
   if (!header.getKey().startsWith("Event-")) continue;
   String[] f = Clock.splitFields(header.getValue());
   if (f.length < 8) continue;
   EventReport er = new EventReport();
   try
   {
    er.eventNumber = Long.parseLong(f[0].trim());
    er.eventTime = new Date(Long.parseLong(f[1].trim()));
   }
   catch (NumberFormatException e)
   {
    continue;
   }
   er.sendingDeviceId = deviceId;
   er.category = f[2];
   er.subcategory = f[3];
   er.value = f[4];
   er.source = f[5];
   er.extra = f[6];
   er.eventType = f[7];
   reports.add(er);
  }
  for (Listener l : getListeners())
   if (l instanceof EventHistoryListener)
    ((EventHistoryListener) l).receivedEventHistory(siteId, deviceId, reports);
 }

 @Override
 boolean isEnabled() { return false; }

 @Override
 boolean isVisible() { return true; }
}
