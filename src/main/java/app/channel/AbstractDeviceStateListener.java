/*
 * A do-nothing DeviceStateListener, so subclasses override only what they need.
 */
package app.channel;

import java.util.HashMap;

public abstract class AbstractDeviceStateListener implements DeviceStateListener {
	@Override
	public void deviceState(String deviceID, String state, long epoch, AcpHandler.ReportMode reportMode, HashMap attrs) {
		
	}
}
