/*
 * Connects to the access point at the configured URL: the public constructor parses the setting as
 * a URI and passes its host, port and path, with the socket opener, to the ChannelConnection base.
 * Each instance takes its connection ID lazily from a counter shared by all instances.
 */
package app.channel;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import config.AppConfig;
import websocket.WebSocketClient;

final class AccessPointChannel extends ChannelConnection {
	// }}}
	// {{{ AccessPointChannel:: - Constructors

	/**
	 * Open a connection to an access point, at the address of the setting
	 * AppConfig.getAccessPointUrl().
	 *
	 */
	public AccessPointChannel(
		WebSocketClient.SocketOpener opener)
	{
		this(URI.create(AppConfig.getAccessPointUrl()), opener);
	}

	private AccessPointChannel(URI address, WebSocketClient.SocketOpener opener)
	{
		super(address.getHost(), address.getPort(),
			address.getPath(), opener);
	}

	@Override
	protected int getConnectionId()
	{
		// Zero marks an unassigned ID, so the first call takes the next shared counter value (1
		// for the first instance) and later calls return that same value.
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
