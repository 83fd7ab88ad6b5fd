package app.channel;

import java.util.List;

/**
 * A client is any object that wishes to receive messages from the cloud.
 */

public interface CloudListener
extends Listener
{
	// }}}
	// {{{ CloudListener:: - Constants and configuration
	/**
	 * Reasons for disconnecting.
	 */

	public enum DisconnectReason {
		/**
		 * Delivered to listeners through goodbye().
		 */
		None,
		Unexpected,
		InvalidLogin,
		LoginChanged,
		ServerError,
		ClientLogout,
		PasswordChanged,
		AccountLockedOut,
	};

	// }}}
	// {{{ CloudListener:: - Client callbacks

	// {{{ CloudListener:: - - userWelcomedToBackend

	/**
	 * Callback for an attempt to log in to the backend.
	 * 
	 * @param systemID
	 *                 the backend ID
	 * @param userID
	 *                 the user ID in use with the login
	 * @param success
	 *                 true if the login succeeded
	 * @param deviceIDs
	 *                 a list of device IDs
	 * @param groups
	 *                 a list of groups
	 * @param sharedUsers
	 *                 a list of shared users
	 */
	public abstract void userWelcomedToBackend(
		String systemID,
		String userID,
		boolean success,
		List<String> deviceIDs,
		List<String> groups,
		List<Long> sharedUsers);

	// }}}
	// {{{ CloudListener:: - - userWelcomedToDevice

	public abstract void userWelcomedToDevice(
		String deviceID,
		String userID);

	// }}}
	// {{{ CloudListener:: - - deviceOffline

	/**
	 * Deliver notice that a device has gone offline.
	 * 
	 * @param sendingDeviceID
	 *                 the ID of the offline device
	 * @param kind
	 *                 why the device went offline
	 */
	public abstract void deviceOffline(
		String sendingDeviceID,
		UpdateKind kind);

	// }}}
	// {{{ CloudListener:: - - goodbye

	/**
	 * Deliver notice of a disconnect and its reason.
	 */
	public abstract void goodbye(
		DisconnectReason reason);

	// }}}
	// {{{ CloudListener:: - - networkConnectivityChanged

	/**
	 * Deliver notice of a change to our network connectivity state
	 * 
	 * @param networkType
	 *                 the type of network connection
	 * @param networkIdentString
	 *                 a String identifying the network
	 */
	public abstract void networkConnectivityChanged(
		ServiceRegistry.NetworkType networkType,
		String networkIdentString);

	// }}}
	// {{{ CloudListener:: - - backendChannelStated (cloud link)

	/**
	 * Deliver notice of a change of state of the backend channel.
	 * 
	 * @param state
	 *                 the channel state
	 * @param baseURL
	 *                 remote host name or IP address
	 */
	public abstract void backendChannelStateChanged(
		ChannelState state,
		String baseURL);

	// }}}
	// {{{ CloudListener:: - - deviceChannelStateChanged

	/**
	 * Deliver notice of a change of state of a device channel.
	 * 
	 * @param commID
	 *                 the device ID
	 * @param state
	 *                 the channel state
	 * @param baseURL
	 *                 remote host name or IP address
	 */
	public abstract void deviceChannelStateChanged(
		String commID,
		ChannelState state,
		String baseURL);

	// }}}
	// {{{ CloudListener:: - - deviceAccessPointInfo

	/**
	 * Deliver info about access points seen by a device.
	 */
	public abstract void deviceAccessPointInfo(
		String deviceID,
		List<WifiNetwork> list_hashmap);

	// }}}
	// {{{ CloudListener:: - - deviceProvisioningResult

	/**
	 * Deliver the result of an attempt to provision a device.
	 *
	 * @param success
	 *                 true if provisioning succeeded
	 * @param desc
	 *                 detail on the result
	 */
	public abstract void deviceProvisioningResult(
		boolean success,
		String desc);

	// }}}
	// {{{ CloudListener:: - - deviceProvisionResult

	/**
	 * Deliver a device's provisioning result.
	 *
	 * @param deviceID
	 *                 the device identifier
	 * @param desc
	 *                 a status description
	 */
	public abstract void deviceProvisionResult(
		String deviceID,
		String desc);

	// }}}
	// {{{ CloudListener:: - - deviceFoundForProvisioning

	/**
	 * Deliver a report of having found a device that is ready to be
	 * provisioned.
	 * 
	 * @param originalSSID
	 *                 the device's original SSID
	 * @param ssidFound
	 *                 the SSID found
	 * @param serverID
	 *                 the server ID
	 * @param rssi
	 *                 a list of signal information
	 */
	public abstract void deviceFoundForProvisioning(
		String originalSSID,
		String ssidFound,
		String serverID,
		List<WifiNetwork> rssi);

	// }}}
	// {{{ CloudListener:: - - deviceNotFoundForProvisioning

	/**
	 * Indicate that no device ready for provisioning was found.
	 */
	public abstract void deviceNotFoundForProvisioning();

	// }}}
	// {{{ CloudListener:: - - deviceProbeResponse

	/**
	 * Deliver a device's response to a probe.
	 */
	public abstract void deviceRespondedToProbe(
		String deviceID,
		String deviceIPAddress,
		boolean deviceAP,
		OtaState ota_state);

	// }}}
	// {{{ CloudListener:: - - notificationRegistrationTokenStatus

	/**
	 * Deliver the status of a push notification token registration.
	 */
	public abstract void notificationRegistrationTokenStatus(
		String push_id,
		String push_token,
		String description);

	// }}}
	// }}}

	public enum UpdateKind {
		/**
		 * Delivered with deviceOffline() to say why the device went offline.
		 */
		Unexpected,
		OTA,
		FactoryReset
	};

	/**
	 * The OTA state of a device.
	 */
	public enum OtaState {
		/**
		 * fromChar matches these characters, so each constant's character must stay unique.
		 */
		OTA_STATE_IDLE('0'),

		OTA_STATE_BUSY('1');

		//
		//  properties of OTAState
		//
		private char stateChar;

		//
		//  constructor of OTAState
		//
		OtaState(char c)
		{
			// stateChar is set only here, so each constant's character never changes after
			// construction.
			this.stateChar = c;
		}

		//
		//  static method fromChar of OTAState
		//
		public static OtaState fromChar(
			char ota_c)
		{
			// A linear scan over the constants. Any unmatched character returns idle, so parsing
			// never throws or returns null.
			for (OtaState t : values()) {
				if (t.stateChar == ota_c) {
					return t;
				}
			}
			// Treat unknown characters as idle
			return OTA_STATE_IDLE;
		}
	};

	// }}}

	public enum ChannelState {
		/**
		 * Reported by both backendChannelStateChanged and deviceChannelStateChanged.
		 */
		Open, Closed, Unreachable, Rejected
	};
};
