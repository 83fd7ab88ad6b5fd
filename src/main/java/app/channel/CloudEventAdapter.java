/*
 * Gives every CloudListener callback an empty body, so a listener can extend this class, override
 * only the notifications it needs and ignore the rest. The class is abstract although it declares
 * no abstract method, so it is used only through a subclass.
 */
package app.channel;

import java.util.List;

/**
 * A convenience class for implementors of the <code>CloudListener</code>
 * interface.
 *
 */
public abstract class CloudEventAdapter
implements CloudListener
{
	/**
	 * These raw List parameters override the interface's generic List signatures, which Java
	 * accepts because both have the same erased type.
	 */
	@Override
	public void deviceFoundForProvisioning(
		String originalSSID,
		String deviceName,
		String xferHash,
		List aps)
	{
		// empty
	}

	@Override
	public void deviceOffline(
		String deviceID,
		UpdateKind kind)
	{
		// empty
	}

	@Override
	public void deviceRespondedToProbe(
		String deviceID,
		String deviceIP,
		boolean deviceAP,
		OtaState ota_state)
	{
		// empty
	}

	@Override
	public void deviceNotFoundForProvisioning()
	{
		// empty
	}

	@Override
	public void deviceProvisioningResult(
		boolean success,
		String description)
	{
		// empty
	}

	@Override
	public void deviceProvisionResult(
		String deviceID,
		String desc)
	{
		// empty
	}

	@Override
	public void deviceAccessPointInfo(
		String deviceID,
		List accessPoints)
	{
		// empty
	}

	@Override
	public void userWelcomedToDevice(
		String userID,
		String deviceID)
	{
		// empty
	}

	@Override
	public void userWelcomedToBackend(
		String backendID,
		String userID,
		boolean success,
		List deviceIDs,
		List groups,
		List sharedUsers)
	{
		// empty
	}

	@Override
	public void goodbye(DisconnectReason reason)
	{
		// empty
	}

	@Override
	public void backendChannelStateChanged(
		ChannelState state,
		String deviceIP)
	{
		// empty
	}

	@Override
	public void deviceChannelStateChanged(
		String deviceID,
		ChannelState state,
		String deviceIP)
	{
		// empty
	}

	@Override
	public void notificationRegistrationTokenStatus(
		String service,
		String pushID,
		String status)
	{
		// empty
	}

	@Override
	public void networkConnectivityChanged(
		ServiceRegistry.NetworkType type,
		String desc)
	{
		// empty
	}
}
