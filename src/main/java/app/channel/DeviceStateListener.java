/*
 * A callback for a device's reported state, with its epoch time, report mode and per-attribute
 * value lists.
 */
package app.channel;

import java.util.HashMap;
import java.util.List;

public interface DeviceStateListener extends Listener {
	void deviceState(String deviceID, String state, long epoch, AcpHandler.ReportMode reportmode, HashMap<String, List<AcpHandler.StateValue>> attrs);	
}
