package app.channel;

import java.util.concurrent.atomic.AtomicInteger;
import websocket.WebSocketClient;

final class AccessPointChannel extends ChannelConnection {
	// }}}
	// {{{ AccessPointChannel:: - Constructors

	/**
	 * Open a connection to an access point.
	 *
	 */
	public AccessPointChannel(
		WebSocketClient.SocketOpener opener)
	{
		super("192.168.1.1", 443,
			"/Connection", opener);
	}

	@Override
	protected int getConnectionId()
	{
		// The id is assigned on first use from a counter shared by all AccessPointChannel
		// instances, starting at 1. A value of 0 means not yet assigned.
		if (this.channelId == 0) {
			this.channelId = idCounter
				.incrementAndGet();
		}
		return this.channelId;
	}

	@Override
	public String toString()
	{
		return "AccessPointChannel to: " + this.host;
	}

	// }}}
	// {{{ AccessPointChannel(properties

	public boolean reconnecting = false;

	public boolean reopenOnClose = false;

	public boolean apInfoAccepted;
	// }}}
	// {{{ AccessPointChannel: - properties

	private static final AtomicInteger idCounter = new AtomicInteger();
	protected int channelId;

	// }}}
}
