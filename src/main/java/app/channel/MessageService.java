package app.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import websocket.WebSocketClient;

/**
 * A protocol handler ("CMP", "SMP", ...), registered in ServiceRegistry under its service name.
 */
public abstract class MessageService
{
 private final String serviceName;
 private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

 MessageService(String name)
 {
  serviceName = name;
 }

 public String getServiceName()        { return serviceName; }

 protected abstract void handleMessage(Message m, ChannelConnection channel);

 /** Whether an incoming message keeps its body. */
 abstract boolean isEnabled();

 /** Whether the headers of an incoming message are parsed. */
 abstract boolean isVisible();

 /** Whether an outgoing message may join the queue (pending = the queued frames). */
 boolean acceptsOptions(Message m, WebSocketClient.Frame[] pending) { return true; }

 /** Whether an incoming message of this protocol version is handled. */
 boolean acceptsTarget(String version) { return true; }

 public void addListener(Listener listener)
 {
  if (listener != null && !listeners.contains(listener)) listeners.add(listener);
 }

 public void removeListener(Listener listener)
 {
  listeners.remove(listener);
 }

 /** A snapshot, so listeners may add or remove themselves while being called. */
 public List<Listener> getListeners()
 {
  return new ArrayList<Listener>(listeners);
 }
}
