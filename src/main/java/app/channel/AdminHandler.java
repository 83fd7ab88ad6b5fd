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
		Message m,
		ChannelConnection conn)
	{
		// The LOG body is passed straight to ProtocolLog.logColored.
		ProtocolLog.logColored(
			m.getBody());
	}

	@Override
	protected void handleMessage(
		Message m,
		ChannelConnection conn)
	{
		if (m.getCommand().equals("LOG")) {
			handleLog(m, conn);
		} else {
			// Other commands are only logged, and only when logging is on, so serialize() runs
			// only in that case.
			if (ProtocolLog.enabled) {
				ProtocolLog.info(
					"ADMINP: handleMessage:");
				ProtocolLog.info(m.serialize());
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
