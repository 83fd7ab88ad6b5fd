package app.channel;

import java.util.concurrent.atomic.AtomicInteger;
import websocket.WebSocketClient;

final class KeepAliveChannel extends ChannelConnection {
	// }}}
	// {{{ KeepAliveChannel:: - Constructors

	public KeepAliveChannel(
		String host,
		int port,
		String resource,
		WebSocketClient.SocketOpener opener)
	{
		super(host, port, resource, opener);
		// 540000 ms is 9 minutes between user pings.
		setUserPingInterval(540000L);
	}

	@Override
	protected boolean isResponsive(
		long idleTimeSec)
	{
		boolean rc = true;
		// Idle too long with no network available: give up on
		// the connection.
		if (idleTimeSec > 20l
			&& !ServiceRegistry
				.isNetworkAvailable()) {
			rc = false;
			ProtocolLog.info(
				this
					+ ": Auto-close on inactivity of "
					+ idleTimeSec
					+ " seconds");
		}
		return rc;
	}

	@Override
	protected void onUserPing()
	{
		// when offline, do not send pings
		if (ServiceRegistry
			.isNetworkAvailable()) {
			ProtocolLog.info(
				this + ": send keepalive");
			ServiceRegistry
				.getEchoHandler()
				.sendEcho("keepalive",
					2);
		}
	}

	// }}}
	// {{{ KeepAliveChannel - properties

	private static final AtomicInteger idCounter = new AtomicInteger();

	@Override
	protected int getConnectionId()
	{
		// This counter is separate from AccessPointChannel's, so ids are unique only within this
		// class. A value of 0 means not yet assigned.
		if (this.channelId == 0) {
			this.channelId = idCounter
				.incrementAndGet();
		}
		return this.channelId;
	}

	protected int channelId;

	/**
	 * Handle a close event: report the cause of the close and, unless
	 * the code is -1, start probing for devices.
	 * 
	 * @param code
	 *                 the close event code
	 * @param reason
	 *                 text describing disconnect reason
	 */
	@Override
	protected void onClose(int code,
		String reason)
	{
		// Base close handling runs before the reason is logged or probing starts.
		super.onClose(code, reason);
		ProtocolLog.info(this
			+ ": handleCloseFrame: "
			+ reason);
		// Code -1 skips device probing; every other close code starts it.
		if (code != -1) {
			ConnectionManager cmp = ServiceRegistry
				.getCmpHandler();
			ProtocolLog.info(this
				+ ": handleCloseFrame: "
				+ "Probe for devices");
			cmp.startDeviceProbing(3);
		}
	}

	// }}}
}

/* vim: set noexpandtab: */
