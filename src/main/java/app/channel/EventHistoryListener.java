package app.channel;

import java.util.List;

/**
 * Receives the event history of a device (a list of HistoryService.EventReport). Implement either
 * method; receivedEventHistory is the one called.
 */
public interface EventHistoryListener extends Listener
{
 default void receivedEventHistory(String siteId, String deviceId, List reports)
 {
  onEventReports(siteId, deviceId, reports);
 }

 default void onEventReports(String siteId, String deviceId, List reports)
 {
 }
}
