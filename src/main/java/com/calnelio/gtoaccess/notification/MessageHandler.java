/*
 * An Android Service, reached as a shared instance through getInstance, that turns news of device
 * events into notifications. receivedNewsOfDeviceEvent compares an announced event serial number
 * (esn) with per-device state and, after three seconds, asks the erp handler for the missing
 * reports. The history listener registered in the constructor receives those reports, skips ones
 * already seen and persists the newest esn through EventHistoryStore. For devices whose
 * notification preference is on, it posts one grouped notification built from
 * HumanReadableEventReport text. GDO open events also start an idle timer, and
 * sendHeadsUpNotification posts a notification with buttons handled by
 * UserInputNotificationReceiver.
 */
package com.calnelio.gtoaccess.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.calnelio.gtoaccess.activity.LaunchActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.AutomaticEventsManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import androidx.core.app.NotificationCompat;

import app.model.Device;

import app.channel.AbstractDeviceStateListener;
import app.channel.AcpHandler;
import app.channel.EventHistoryListener;
import app.channel.HistoryService;
import app.channel.ServiceRegistry;

/**
 * Service that keeps track of the last event seen for each device, requests newer event
 * reports and posts notifications.
 */
public class MessageHandler extends Service {

    /**
     * Preferences file holding per-device notification switches, keyed by device id followed by
     * lightTag or gdoTag.
     */
    private final String preferencesName = "NOTIFICATIONS_SHARED_LOCATION";
    private final String lightTag = "LIGHT";
    private final String gdoTag = "GDO";

    /**
     * Filled lazily from the application context by the send methods when still null.
     */
    private Context context;
    /**
     * Decoded once on first use and reused by all three send methods.
     */
    private Bitmap notificationIcon;
    /**
     * Entries are removed when a state report for that device arrives through stateListener.
     */
    final List pendingDevices = new ArrayList();
    private EventHistoryStore eventHistory = new EventHistoryStore();
    private static Date startTime;
    private EventHistoryListener historyListener;
    private AbstractDeviceStateListener stateListener;

    /**
     * Maps device id to DeviceEventState and persists each device's last processed esn as a long
     * in its own preferences file. The map is rebuilt from that file on construction.
     */
    private class EventHistoryStore
    {
        private HashMap states = new LinkedHashMap();

        EventHistoryStore()
        {
            load();
        }

        private void load()
        {
            states.clear();
            // Every stored value is cast to Long, so only save() should write to this preferences
            // file.
            HashMap map = (HashMap) GtoApplication.getAppContext()
                    .getSharedPreferences("gto_event_history_hasmhmap", 0)
                    .getAll();
            for(Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
            {
                String key = (String)iterator.next();
                DeviceEventState tmpState = new DeviceEventState();
                tmpState.lastEsn = ((Long)map.get(key));
                // previousEsn is not stored, so it is restored equal to lastEsn. The next
                // announced esn is then counted from the last processed event.
                tmpState.previousEsn = ((Long)map.get(key));
                getStates().put(key, tmpState);
            }
        }

        public HashMap getStates()
        {
            return states;
        }

        /**
         * Writes only lastEsn for every known device. commit() writes synchronously, and it runs
         * once per new event in the history listener.
         */
        public void save()
        {
            SharedPreferences.Editor editor = GtoApplication.getAppContext()
                    .getSharedPreferences("gto_event_history_hasmhmap", 0)
                    .edit();
            for(Iterator iterator = states.keySet().iterator(); iterator.hasNext();)
            {
                String key = (String)iterator.next();
                editor.putLong(key, ((DeviceEventState)states.get(key)).lastEsn);
            }
            editor.commit();
        }
    }

    /**
     * lastEsn is the newest event already turned into notifications; previousEsn is the newest esn
     * announced through receivedNewsOfDeviceEvent. Zero in either means nothing is recorded yet.
     */
    private static class DeviceEventState {
        public long lastEsn;
        public long previousEsn;
    }

    /**
     * Send a notification to the Android notification drawer.
     *
     * @param messageString
     */
    public void sendNotification(String messageString){

        if(context == null)
            context = GtoApplication.getAppContext();

        // The context and intent define what Activity will be loaded when a user selects the pushed notification from the status bar.
        Intent eventIntent = new Intent(context, LaunchActivity.class);
        // The pending intent opens LaunchActivity in a fresh task, replacing whatever task the app
        // had.
        eventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. With request code
        // 0 and the same intent, these notifications resolve to one PendingIntent, which each of
        // them can send.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, eventIntent,
                PendingIntent.FLAG_IMMUTABLE);

        if(notificationIcon == null) {
            notificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
        }

        String appName = context.getString(R.string.app_name);
        // Derived from the app name, so all three send methods post to the same high-importance
        // channel.
        String channelId =  appName + "_channel";

        NotificationChannel channel = new NotificationChannel(
                channelId,
                appName,
                NotificationManager.IMPORTANCE_HIGH);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon_status_bar)
                .setLargeIcon(notificationIcon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(messageString)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationCompat.InboxStyle big = new NotificationCompat.InboxStyle();
        big.setBigContentTitle(context.getString(R.string.app_name));
        big.addLine(messageString);
        notificationBuilder.setStyle(big);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // The channel is created on every send; recreating an existing channel id does not reset
        // the user's settings for it.
        notificationManager.createNotificationChannel(channel);
        // Each notification gets its own id from GtoApplication; reusing an id would replace the
        // earlier notification instead of adding one.
        notificationManager.notify(GtoApplication.getUniqueNotificationID(), notificationBuilder.build());

    }

    /**
     * Send a notification to the Android notification drawer.
     * The first message is the notification text; all messages are shown in the expanded view.
     *
     * @param messages Messages to display.
     */
    public void sendNotification(List<String> messages) {

        // messages.get(0) below requires a non-empty list; the history listener only calls this
        // when at least one message exists.
        if(context == null)
            context = GtoApplication.getAppContext();
        // The context and intent define what Activity will be loaded when a user selects the pushed notification from the status bar.
        Intent eventIntent = new Intent(context, LaunchActivity.class);
        eventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, eventIntent,
                PendingIntent.FLAG_IMMUTABLE);

        if(notificationIcon == null) {
            notificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
        }

        String appName = context.getString(R.string.app_name);
        String channelId =  appName + "_channel";

        NotificationChannel channel = new NotificationChannel(
                channelId,
                appName,
                NotificationManager.IMPORTANCE_HIGH);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon_status_bar)
                .setLargeIcon(notificationIcon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(messages.get(0))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationCompat.InboxStyle big = new NotificationCompat.InboxStyle();
        big.setBigContentTitle(context.getString(R.string.app_name));
        // The expanded inbox view shows every message, one per line, while the collapsed view
        // shows only the first.
        for (String message: messages) {
            big.addLine(message);
        }
        notificationBuilder.setStyle(big);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        notificationManager.notify(GtoApplication.getUniqueNotificationID(), notificationBuilder.build());

    }

    /**
     * Like sendNotification(), but displays a heads up notification with an action button for the
     * device and a dismiss button.
     *
     * @param serialNum
     * @param action
     * @param messageString
     */
    public void sendHeadsUpNotification(String serialNum, String action, String messageString){

        if(context == null)
            context = GtoApplication.getAppContext();
        // Only "OPEN" and "CLOSE" pass through; any other action leaves the intent action and the
        // button label empty.
        String actionStr = "";
        switch(action){
            case("OPEN"):
                actionStr = "OPEN";
                break;
            case("CLOSE"):
                actionStr = "CLOSE";
                break;
        }
        // The action buttons are delivered to UserInputNotificationReceiver.
        Intent openIntent = new Intent(context, UserInputNotificationReceiver.class);
        openIntent.setAction(actionStr);
        openIntent.putExtra("DEVICE_ID", serialNum);
        // PendingIntents are matched by action and component, not extras, so each device gets its
        // own request code; otherwise FLAG_UPDATE_CURRENT would rewrite another door's DEVICE_ID.
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, serialNum.hashCode(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent dismissIntent = new Intent(context, UserInputNotificationReceiver.class);
        dismissIntent.setAction("DISMISS");
        dismissIntent.putExtra("DEVICE_ID", serialNum);
        // Both pending intents share the serial-number request code, but their actions differ, so
        // they stay separate pending intents.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, serialNum.hashCode(), dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if(notificationIcon == null) {
            notificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
        }

        String appName = context.getString(R.string.app_name);
        String channelId =  appName + "_channel";

        NotificationChannel channel = new NotificationChannel(
                channelId,
                appName,
                NotificationManager.IMPORTANCE_HIGH);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Action openAction = new NotificationCompat.Action.Builder(R.drawable.notification_icon, actionStr, openPendingIntent).build();
        NotificationCompat.Action dismissAction = new NotificationCompat.Action.Builder(R.drawable.notification_icon, "DISMISS", dismissPendingIntent).build();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon_status_bar)
                .setLargeIcon(notificationIcon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(messageString)
                .setSound(alarmSound)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setOngoing(true)
                .addAction(openAction)
                .addAction(dismissAction);

        NotificationCompat.InboxStyle big = new NotificationCompat.InboxStyle();
        big.setBigContentTitle(context.getString(R.string.app_name));
        big.addLine(messageString);

        notificationBuilder.setStyle(big);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(channel);
        notificationManager.notify(GtoApplication.getUniqueNotificationID(), notificationBuilder.build());

    }

    /**
     * On first use a zeroed state is created and stored in the map; it is persisted only when
     * save() is next called.
     */
    private DeviceEventState getEventState(String deviceId)
    {
        DeviceEventState eventState = (DeviceEventState)eventHistory.getStates().get(deviceId);
        if(eventState == null)
        {
            eventState = new DeviceEventState();
            eventHistory.getStates().put(deviceId, eventState);
        }
        return eventState;
    }

    /**
     * Registers both listeners once per instance. Because getInstance always returns the same
     * instance, the app registers them only once through that path.
     */
    public MessageHandler() {
        super();

        // Listen for event history reports from the erp handler.
        ServiceRegistry.getErpHandler().addHistoryListener(historyListener = new EventHistoryListener()
        {
            @Override
            public void receivedEventHistory(String siteId, String deviceId,
                                             List events)
            {
                Log.d("MessageHandler","receivedEventHistory: site: "+siteId+" device: "+deviceId+" doNotifications: "+true);
                Site site = SiteManager.getInstance().getSite(siteId);
                if (site == null)
                {
                    Log.d("MessageHandler","receivedEventHistory: site: "+siteId+" site data not available");
                    return;
                }

                // Same state object that receivedNewsOfDeviceEvent updates, so the two share
                // lastEsn for the device.
                DeviceEventState state = getEventState(deviceId);
                List<String> messages = new ArrayList<>();
                for (HistoryService.EventReport ev : (List<HistoryService.EventReport>) events)
                {
                    // Skip events that were already seen.
                    if (ev.eventNumber <= state.lastEsn)
                        continue;

                    // Record and persist the newest esn.
                    state.lastEsn = ev.eventNumber;
                    // Saved before the notification check, so events are marked seen even when no
                    // notification is posted for them.
                    eventHistory.save();

                    // Check if notification is wanted.
                    boolean notifyForThisDeviceAndSubTag = isDeviceNotificationOn (site, deviceId, ev.value);
                    Log.d("MessageHandler","receivedEventHistory: site: "+siteId+" device: "+deviceId+" subDev: "+ev.value+" notifyForThisDeviceAndSubTag: "+notifyForThisDeviceAndSubTag);
                    if (notifyForThisDeviceAndSubTag)
                    {
                        HumanReadableEventReport report = HumanReadableEventReport.getHumanReadableEventReport(GtoApplication.getAppContext(), site, ev);
                        // trim removes the trailing space left when the initiator is empty, e.g.
                        // "Garage's <gdo label> <opened> ".
                        messages.add((report.devicePossessive + report.whatHappened + " " + report.initiator).trim());
                    }
                    // Matches only a source that is exactly "E.OPEN", not one where that token is
                    // combined with others.
                    if (ev.value.equals("GDO") && ev.source.equals("E.OPEN"))
                    {
                        AutomaticEventsManager.getInstance().startIdleTimer(ev.sendingDeviceId);
                    }
                }
                if (!messages.isEmpty())
                    sendNotification(messages);
            }

        });

        // Track device state reports.
        AccessControlManager.getInstance().addListener(stateListener = new AbstractDeviceStateListener()
                {
                    @Override
                    public void deviceState(String site, String deviceId, long esn, AcpHandler.ReportMode reportMode,
                                            HashMap params)
                    {
						Log.d("MessageHandler","deviceState: Device "+deviceId);
                        pendingDevices.remove(deviceId);
                    }
                }

                , false);

        // Get singletons so they're ready when we need to respond to erp notifications.
        AccessControlManager.getInstance();
        SiteManager.getInstance();

        startTime = new Date(System.currentTimeMillis());
    }

    public static MessageHandler getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The instance is built when this holder class is first initialised on the first getInstance
     * call; class initialisation runs once, so concurrent first calls share one instance.
     */
    private static abstract class InstanceHolder {
        private static final MessageHandler instance = new MessageHandler();
    }

    /**
     *
     * @param s
     * @param deviceId
     * @param subTag
     * @return true if the specified device event type is currently configured to provide notifications
     */
    public boolean isDeviceNotificationOn (Site s,String deviceId, String subTag)
    {
        if (s == null)
                return false;
        Device d = s.getHomeDevice(deviceId);
        if (d == null)
            return false;

        // The device's primary name is split into sub-device names, and each is looked up as a
        // cell of the site.
        List de = ServiceRegistry.getAcpHandler().splitDeviceConfig(d.getPrimaryName());
        for (int i = 0; i < de.size(); ++i)
        {
            CellData cd = s.getCellData(deviceId, (String) de.get(i));
            if (cd == null)
                continue;
            // The first cell whose sub-device tag matches subTag, ignoring case, decides the
            // result.
            if (subTag == null || subTag.equalsIgnoreCase(cd.getSubDeviceTag()))
            {
                SharedPreferences preferences = GtoApplication.getAppContext().getSharedPreferences(preferencesName, 0);
                // Only LIGHT and GDO tags can return true, and their switch defaults to on.
                // Example: device "D1" with subTag "Light" reads key "D1LIGHT", because the
                // constant is appended, not subTag.
                if (subTag.equalsIgnoreCase(lightTag) ? preferences.getBoolean(deviceId+lightTag,true) :
                        subTag.equalsIgnoreCase(gdoTag)  ? preferences.getBoolean(deviceId+gdoTag,true) : false)
                    return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Records news of a new event for a device and, after a short delay, requests the
     * event reports since the previously recorded esn (at most 75).
     */
    public void receivedNewsOfDeviceEvent (final String siteId, final String deviceId, long esn)
    {
        // An esn of zero is treated as no event, just like a missing site or device id.
        if ((siteId == null) || (deviceId == null) || (esn == 0))
            return;
        Log.d("MessageHandler","receivedNewsOfDeviceEvent: Site: "+siteId+" Device: "+deviceId+" ESN: "+esn);
        DeviceEventState state = getEventState(deviceId);

        // Only esns newer than the last processed event trigger a request.
        if (esn <= state.lastEsn) {
            Log.d("MessageHandler","receivedNewsOfDeviceEvent: Not newer, ignoring");
            return;
        }

        // With no previous record one report is requested. Otherwise the gap is used: previousEsn
        // 40 and esn 43 request 3 reports, esn 200 is capped at 75, and an esn below previousEsn
        // requests none.
        long diff = state.previousEsn == 0 ? 1 : esn - state.previousEsn;
        if (diff < 0)
            diff = 0;

        // Limit the number of event reports requested at once
        if (diff > 75)
            diff = 75;
        // Updated even when nothing is requested, so the next announcement is counted from this
        // esn.
        state.previousEsn = esn;

        if (diff > 0)
        {
            final int count = (int) diff;
            // Runs on the main thread three seconds later. The reports then arrive through
            // historyListener, which filters them against lastEsn.
            Handler handler = new Handler(Looper.getMainLooper());
            // Delay for 3 seconds before we query
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("MessageHandler","receivedNewsOfDeviceEvent: Requesting "+count+" event reports");
                    ServiceRegistry.getErpHandler().requestHistory(siteId, deviceId, count);
                }
            }, 3000);
        }
    }
}
