/*
 * Relays device-state reports from the ACP handler to registered DeviceStateListeners, then
 * applies a default update to the matching site's cell data. The single instance registers itself
 * with ServiceRegistry's ACP handler when first built, and keeps listeners in a map whose value
 * says whether that listener allows the default handler. deviceState drops reports for sites
 * SiteManager doesn't know, notifies a snapshot of the listeners, tells MessageHandler, and
 * updates CellData only when no listener registered with false.
 */
package com.calnelio.gtoaccess.manager;

import android.util.Log;

import app.channel.AcpHandler;
import app.channel.DeviceStateListener;
import app.channel.ServiceRegistry;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.notification.MessageHandler;
import com.calnelio.gtoaccess.view.CellData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessControlManager implements DeviceStateListener {
    /**
     * Keys are listeners, values their allowDefaultHandler flag; every access locks on this map.
     */
    private final Map listeners =  new HashMap();

    /**
     * The copy is taken under the lock, so callers can iterate it while listeners add or remove
     * themselves, even from inside a callback.
     */
    private Map copyListeners() {
        synchronized (listeners) {
            return new HashMap(listeners);
        }
    }

    /**
     * INSTANCE is built the first time getInstance touches this class, so the ACP registration
     * happens once and lazily.
     */
    private static abstract class InstanceHolder {
        private static final AccessControlManager INSTANCE = new AccessControlManager();
    }

    public static AccessControlManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AccessControlManager() {
        ServiceRegistry.getAcpHandler().deliver(this);
    }

    /**
     * A listener already present keeps its first flag; registering it again with a different flag
     * changes nothing.
     */
    public void addListener(DeviceStateListener listener, boolean allowDefaultHandler) {
        synchronized (listeners) {
            if (!listeners.containsKey(listener)) {
                listeners.put(listener, allowDefaultHandler);
            }
        }
    }

    public void removeListener(DeviceStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void deviceState( String siteId, String deviceId, long esn, AcpHandler.ReportMode stateUpdate,
                             HashMap<String, List<AcpHandler.StateValue>> state ) {
        Log.d("AccessControlManager", "deviceState: Device " + deviceId + " in site "
                + (siteId.length() > 0 ? siteId : "<none>") + (esn != 0 ? " ESN: " + esn : ""));
        Log.d("AccessControlManager", "DeviceStateCallbackType: " + stateUpdate);
        for (String subDev: state.keySet())
            Log.d("AccessControlManager", "  " + subDev + ": " + state.get(subDev));

        // Unknown sites stop here, so neither listeners nor MessageHandler hear about them.
        Site site = SiteManager.getInstance().getSite(siteId);
        if (site == null) {
            Log.d("AccessControlManager",
                    "deviceState: Received device update for device " + deviceId + " for a site we do not know about. siteID: '" + siteId + "'");
            return;
        }

        for (DeviceStateListener listener : (Set<DeviceStateListener>)copyListeners().keySet())
            listener.deviceState(siteId, deviceId, esn, stateUpdate, state);

        //Forward the device state update information onto the message handler
        MessageHandler.getInstance().receivedNewsOfDeviceEvent(siteId,deviceId, esn);

        // Example: listeners A(true) and B(false) skip the default; with no listeners at all
        // containsValue(false) is false, so the default runs.
        if (!copyListeners().containsValue(false)) {
            //No listener has opted out of the default handler, so apply it.
            for( Map.Entry<String, List<AcpHandler.StateValue>> subDevStateEntry : state.entrySet() ) {
                String subDevice = subDevStateEntry.getKey();
                // A sub-device without cell data is logged and skipped; the remaining entries are
                // still applied.
                CellData cd = site.getCellData(deviceId, subDevice);
                if (cd == null)
                    Log.d("AccessControlManager", "deviceState: No cellData for " + deviceId + " sub-device: " + subDevice);
                else {
                    Log.d("AccessControlManager", "deviceState: Applying default handler for cellData " + deviceId + " sub-device: " + subDevice);
                    // The state is applied before updateCell so the cell is redrawn from the new
                    // values.
                    cd.applyDeviceStateUpdate(subDevStateEntry.getValue(), stateUpdate);
                    cd.updateCell();
                }
            }
        }
    }
}
