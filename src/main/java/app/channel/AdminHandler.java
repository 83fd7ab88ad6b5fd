package app.channel;

/**
 * 
 * The Admin (Administration) micro-service.
 * 
 */

public final class AdminHandler
extends MessageService
{
	// }}}
	// {{{ AdminHandler:: - Constructors

	AdminHandler()
	{
		super("ADMINP");
	}

	// }}}
	// {{{ ADMINHandler:: - MessageService

	private void handleLog(
		Message2 m,
		ChannelConnection conn)
	{
		// The LOG body is passed straight to Log2.logColored.
		Log2.logColored(
			m.getBody());
	}

	@Override
	protected void handleMessage(
		Message2 m,
		ChannelConnection conn)
	{
		if (m.getCommand().equals("LOG")) {
			handleLog(m, conn);
		} else {
			// Other commands are only logged, and only when logging is on, so serialize() runs
			// only in that case.
			if (Log2.enabled) {
				Log2.info(
					"ADMINP: handleMessage:");
				Log2.info(m.serialize());
			}
		}
	}

	@Override
	boolean isEnabled()
	{
		return true;
	}

	// }}}
	// {{{ AdminHandler:: - MessageService - isVisible

	@Override
	boolean isVisible()
	{
		return true;
	}

	// }}}
}
