package app.channel;

import java.util.HashMap;

public interface DeviceStateListener extends Listener {
	/**
	 * Called with each device state report received on the channel.
	 */
	void deviceState(String deviceID, String state, long epoch, DeviceStateProtocol.ReportMode reportmode, HashMap attrs);	
}
