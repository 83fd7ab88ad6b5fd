package app.channel;

/**
 * ECHO/1.0, the keepalive (allowed before login). Request:
 * <pre>ECHO/1.0 REQUEST  Targets:B/*  Payload:&lt;text&gt;  Count:&lt;replies asked for&gt;</pre>
 * The backend answers with Count "ECHO/1.0 REPLY" messages (ResponseTo, Payload); replies only
 * keep the channel busy and are otherwise ignored.
 */
public final class EchoService extends MessageService
{
 EchoService()
 {
  super("ECHO");
 }

 public void sendEcho(String payload, int count)
 {
  Message m = new Message("ECHO", "1.0", "REQUEST");
  m.getHeaders().put("Targets", "B/*");
  m.getHeaders().put("Payload", payload);
  m.getHeaders().put("Count", Integer.toString(count));
  ServiceRegistry.getCmpHandler().sendMessageToBackend(m);
 }

 @Override
 protected void handleMessage(Message m, ChannelConnection channel)
 {
 }

 @Override
 boolean isEnabled() { return false; }

 @Override
 boolean isVisible() { return true; }
}
