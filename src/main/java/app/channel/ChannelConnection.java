package app.channel;

import app.model.Clock;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import websocket.WebSocketClient;

/**
 * Base WebSocket channel that stamps outgoing protocol messages, tracks those awaiting a response,
 * and hands incoming text frames to the registered protocol handler.
 */
abstract class ChannelConnection extends WebSocketClient
{
 /**
  * One queue shared by every connection. An entry leaves it when a matching response arrives, when
  * a send check rejects its message, or when its delay runs out and the tracker thread takes it.
  * Iteration and removal happen under pendingQueueLock.
  */
 private static final DelayQueue<TrackedMessage> pendingQueue = new DelayQueue<TrackedMessage>();
 private static final Object          pendingQueueLock = new Object();
 /**
  * Created on the first tracked message and never replaced, so one daemon thread serves all
  * connections.
  */
 private static Thread                trackerThread;

 private CloudListener.ChannelState   state        = CloudListener.ChannelState.Closed;
 private boolean                      closeRequested = false;

 private String                       assignedName;

 public class ProtocolException extends Exception
 {
  public ProtocolException(String s)
  {
   super(s);
  }
 }

 ChannelConnection(String host, int port, String resource, WebSocketClient.SocketOpener opener)
 {
  super(host, port, resource, opener);
  // Set up the channel protocol handler.
  ServiceRegistry.getCmpHandler().configureChannel(this);
 }

 /**
  * The delay is computed from live state on each call rather than fixed when the entry is queued.
  */
 public abstract static class TrackedMessage implements Delayed
 {
  protected final Message message;
  protected ChannelConnection  connection;
  private final long       timeoutNanos;
  private long           lastTouched;

  public TrackedMessage(Message msg, long timeoutMillis)
  {
   message = msg;
   // Milliseconds to nanoseconds, e.g. 30000 ms becomes 30,000,000,000 ns.
   timeoutNanos = timeoutMillis * 1000000L;
  }

  private void attach(ChannelConnection conn)
  {
   connection = conn;
  }

  @Override
  public long getDelay(TimeUnit unit)
  {
   return unit.convert(remainingDelay(), TimeUnit.NANOSECONDS);
  }

  public Message getMessage() { return message; }

  /**
  Returns the delay until this message expires.  If the connection is
  dead, the message expires at once.  If the message hasn't been sent
  yet, or if no data has been received, the delay is 10 minutes.
 */
  private long remainingDelay()
  {
   // A dead connection makes the entry expire at once, so its timeout handler runs without
   // waiting.
   if (connection.isDead()) return 0;
   // Until the frame has gone out (touch sets lastTouched), time spent waiting in the send queue
   // does not count toward the timeout.
   if (lastTouched == 0) return TimeUnit.NANOSECONDS.convert(10, TimeUnit.MINUTES);
   if (connection.getFramesRead() == 0) return TimeUnit.NANOSECONDS.convert(10, TimeUnit.MINUTES);
   long elapsed = System.nanoTime() - lastTouched;
   // This goes negative once the timeout has passed, and the queue treats any delay of zero or
   // less as expired. E.g. a 5000 ms timeout touched 7 s ago gives -2 s.
   return timeoutNanos - elapsed;
  }

  public boolean matchesResponse(Message response)
  {
   return (message.getHeader("MessageID").equals(response.getHeader("ResponseTo")));
  }

  public void onResponse(Message response) {}
  public abstract void onTimeout();

  /** Resets the timer for this message to the timeout period again. */
  public void touch()   { lastTouched = System.nanoTime(); }

  @Override
  public int compareTo(Delayed delayed)
  {
   // Any other Delayed sorts after tracked messages.
   if (!(delayed instanceof TrackedMessage)) return 1;
   TrackedMessage other = (TrackedMessage)delayed;
   // The ordering uses the delays as they are right now, so it shifts as messages are touched or
   // connections die.
   long myDelay = remainingDelay(), theirDelay = other.remainingDelay();
   if (myDelay < theirDelay) return -1;
   if (myDelay > theirDelay) return 1;
   return 0;
  }

  @Override
  public String toString()
  {
   return "MessageTracker: " + message.summary() + " delay: " + getDelay(TimeUnit.SECONDS) + " via: " + connection;
  }
 }


 private void trackMessage(final TrackedMessage message)
 {
  synchronized(pendingQueueLock)
  {
   // The thread is started under the queue lock, so only one is ever created.
   if (trackerThread == null)
   {
    trackerThread = new Thread("MessageTracker")
    {
     @Override
     public void run()
     {
      for(;;)
      {
       try
       {
        // take blocks until the head's delay reaches zero and removes it, so onTimeout runs only
        // for expired entries.
        TrackedMessage m = (TrackedMessage)pendingQueue.take();
        m.onTimeout();
       }
       catch(Throwable t)
       {
        // Catching Throwable keeps the tracker thread alive after a failing timeout handler.
        ProtocolLog.info("MessageTracker: Error handling message timeout: "+t);
       }
      }
     }
    };
    trackerThread.setDaemon(true);
    trackerThread.start();
    ProtocolLog.info(describe()+" Started message tracking thread");
   }
   // Attach this connection to the message and add the message to the queue.
   message.attach(this);
   pendingQueue.add(message);
  }
 }

 private void resolveTracked(Message response)
 {
  TrackedMessage tracked = null;
  synchronized(pendingQueueLock)
  {
   // Find and remove the corresponding message from the queue.
   for(Iterator iter = pendingQueue.iterator(); iter.hasNext();)
   {
    TrackedMessage m = (TrackedMessage)iter.next();
    // Only the first matching entry is removed.
    if (m.matchesResponse(response))
    {
     iter.remove();
     tracked = m;
     break;
    }
   }
  }
  // Notify the event handler outside the lock.
  if (tracked != null) tracked.onResponse(response);
 }

 private void untrackMessage(Message message)
 {
  synchronized(pendingQueueLock)
  {
   for(Iterator iter = pendingQueue.iterator(); iter.hasNext();)
   {
    TrackedMessage m = (TrackedMessage)iter.next();
    // Identity comparison, so only the exact instance passed to sendTracked matches.
    if (m.getMessage() == message)
    {
     iter.remove();
     break;
    }
   }
  }
 }

 @Override
 protected boolean isSendable(WebSocketClient.Frame frame, WebSocketClient.Frame[] others)
 {
  // Ping and Pong messages are sendable.
  if (!(frame instanceof Message)) return true;
  Message m = (Message)frame;

  // If the target protocol is enabled, allow the protocol to check this particular message.
  MessageService proc = ServiceRegistry.findProtocol(m.getProtocol(), m.getVersion());
  // Messages whose protocol has no accepting handler are sent without further checks.
  if (proc == null) return true;
  if (proc.acceptsOptions(m, others)) return true;
  // A rejected message is dropped from tracking so that no timeout fires for it.
  untrackMessage(m);
  return false;
 }

 @Override
 protected boolean shouldSend(WebSocketClient.Frame frame)
 {
  // Ping and Pong messages are always sendable.
  if (!(frame instanceof Message)) return true;
  Message m = (Message)frame;

  // getHeader returns "" for a missing header, and a null user ID is normalised to "", so the
  // isEmpty checks below cannot hit null.
  String targetUserId = m.getHeader("SendingUserID"), myUserId = ServiceRegistry.getCmpHandler().getUserId();
  if (myUserId == null) myUserId = "";
  boolean retval = true;
  if (targetUserId.isEmpty() && myUserId.isEmpty())
  {
   // If neither the source nor target user IDs are present, send only pre-login messages.
   retval = ConnectionManager.isPreLoginMessage(m);
  }
  else if (targetUserId.isEmpty() && !myUserId.isEmpty())
   // If the source user ID is missing, insert the new one as the source.
   m.getHeaders().put("SendingUserID", myUserId);
  else if (!targetUserId.isEmpty() && !myUserId.isEmpty())
   // If both are present, then the message can only be sent if they match.
   retval = (targetUserId.equals(myUserId));
  else if (!targetUserId.isEmpty() && myUserId.isEmpty())
  {
   // If only the message's user ID is present, the message is still sent.
  }
  // If the message doesn't meet the criteria to be sent, remove it from the outgoing queue.
  if (!retval) untrackMessage(m);
  return retval;
 }

 /**
  Enqueues a message for transmission to a remote endpoint, associating
  this channel with the message and adding the the message to the
  tracking queue so that a timeout notification will be sent if
  a response is not received within its timeout period.
 */
 public void sendTracked(TrackedMessage tracker)
 {
  // Tracking comes before sending so onFrameSent can find and touch the entry. Otherwise the
  // message would keep the 10-minute default delay.
  trackMessage(tracker);
  stampAndSend(tracker.getMessage());
 }

 /**
  Sends a message to a remote endpoint.  The message is added to the
  send queue, but is not added to the tracked message queue or
  associated with the message.  This version of the method should
  only be used for messages which cannot time out and which
  don't rely on a synchronous response from the remote endpoint.
 */
 public void stampAndSend(Message message)
 {
  // Add the send time and current device ID to the message.
  StringBuilder sendTimes = new StringBuilder(message.getHeader("SendTime"));
  // Each send appends a time, so a resent message carries a comma-separated list, e.g. "t1"
  // becomes "t1,t2".
  if (sendTimes.length() > 0) sendTimes.append(',');
  sendTimes.append(Clock.now());
  message.getHeaders().put("SendTime", sendTimes.toString());
  message.getHeaders().put("SendingDeviceID", ServiceRegistry.getCmpHandler().getThisDeviceId().getDeviceId());
  // Send the message to the remote endpoint.
  ProtocolLog.info(describe()+" enqueueChannelMessage ("+message.summary()+") to "+host+":"+port);
  send(message);
 }

 public CloudListener.ChannelState getState()           { return state; }
 public String getAssignedName()                     { return assignedName; }
 public void setAssignedName(String n)     { closeRequested = true; assignedName = n; }

 public String describe()
 {
  return String.format("%s[%d]", this.getClass().getSimpleName(), getConnectionId());
 }

 @Override
 protected void onBinaryMessage(byte[] bytes)
 {
  // This application does not support, request, or expect binary messages, so it's an error.
  closeWithCode(1002, "Binary frames not allowed");
 }

 @Override
 protected void onClose(int statusCode, String reason)
 {
  ProtocolLog.info(describe()+" RX: CLOSE "+statusCode+" "+reason);
  switch(state)
  {
   case Closed:   state = CloudListener.ChannelState.Unreachable; break;
   // A close from Closed means the socket never opened, which gives Unreachable. A close while
   // Open counts as Rejected unless closeRequested is set. Other states are left as they are.
   case Open:     state = closeRequested? CloudListener.ChannelState.Closed : CloudListener.ChannelState.Rejected; break;
   default:
  }
  ServiceRegistry.getCmpHandler().channelStateChanged(this, state, reason);
 }

 @Override
 protected void onOpen(List headerLines)
 {
  ProtocolLog.info(describe()+" CONNECTED: "+host+":"+port+resource+" ("+remoteName+")");
  ConnectionManager cmp = ServiceRegistry.getCmpHandler();
  state = CloudListener.ChannelState.Open;
  // Reset on open, so a later close counts as Rejected unless a close is requested again.
  closeRequested = false;
  cmp.channelStateChanged(this, state, host+":"+port+resource+" ("+remoteName+")");
 }

 @Override
 protected void onFrameSent(WebSocketClient.Frame frame)
 {
  // We've sent the message.  If it's a protocol message, then update the timeout.
  if (!(frame instanceof Message)) return;
  Message message = (Message)frame;
  // Touching restarts the timeout from the moment the frame actually went out.
  synchronized(pendingQueueLock)
  {
   // Find the corresponding request in the queue.
   for(TrackedMessage m: pendingQueue)
    if (m.getMessage() == message)
    {
     // Update the tracked time and re-queue the entry so the queue order reflects the new delay.
     pendingQueue.remove(m);
     m.touch();
     pendingQueue.add(m);
     break;
    }
  }
 }

 @Override
 protected void onTextMessage(String payload)
 {
  try
  {
   String protocol, version, command;

   // Parse the protocol identifier, which is up to the first space character, and which
   // has an optional protocol version.
   if (payload == null || payload.length() == 0) throw new ProtocolException("Empty protocol message");
   int newline = payload.indexOf('\n');
   // Rejects both a missing newline and an empty first line.
   if (newline <= 0) throw new ProtocolException("No newline in protocol message");
   String firstLine = payload.substring(0, newline).trim();

   int i = firstLine.indexOf(' ');
   if (i > 0)
    protocol = firstLine.substring(0, i).trim();
   else
    protocol = firstLine;
   version = "";
   command = "";
   if (i > 0) { command = firstLine.substring(i+1).trim(); }
   // E.g. "ACP/2 GET" gives protocol "ACP", version "2" and command "GET". The next line reuses i
   // to decide whether to show the version.
   i = protocol.indexOf('/');
   if (i > 0)
   {
    String origProtocol = protocol;
    protocol = origProtocol.substring(0, i);
    version = origProtocol.substring(i+1);
   }

   MessageService proc = ServiceRegistry.findProtocol(protocol, version);
   // An unknown protocol, or a version its handler does not accept, closes the socket with 1002.
   if (proc == null) throw new ProtocolException("Unknown protocol: "+protocol+(i>0? "/"+version : ""));

   Message msg = new Message(protocol, version, command, false);
   // For a protocol that is not visible, the payload still holds the first line, so the whole
   // frame becomes the body.
   if (proc.isVisible())
   {
    // Parse the headers that follow the first line.
    payload = payload.substring(newline+1);
    payload = msg.parseHeaders(payload);
   }

   // If this protocol supports message bodies, retain it.
   if (proc.isEnabled()) msg.setBody(payload);
   ChannelConnection deviceChannel = DeviceChannel.findChannelForMessage(this, msg);
   // Pending trackers get onResponse before the protocol handler sees the message.
   resolveTracked(msg);
   // ECHO and ADMINP messages are not logged.
   if (!proc.getServiceName().equals("ECHO") && !proc.getServiceName().equals("ADMINP"))
    ProtocolLog.info(proc.getServiceName()+": handleMessage: "+(ProtocolLog.enabled? msg.serialize() : msg.summary()));
   // The message is handled on the matching device channel when one exists, otherwise on this
   // connection.
   proc.handleMessage(msg, deviceChannel == null? this : deviceChannel);
  }
  catch(ProtocolException pe)
  {
   ProtocolLog.info(toString()+" handleTextFrame: "+pe);
   pe.printStackTrace();
   // 1002 is used for protocol errors. Any other failure below closes with 1011.
   closeWithCode(1002, pe.getMessage());
  }
  catch(Exception e)
  {
   ProtocolLog.info(toString()+" handleTextFrame: "+e);
   e.printStackTrace();
   closeWithCode(1011, e.getMessage());
  }
 }

 @Override
 public String toString()
 {
  String className = this.getClass().getSimpleName();
  return String.format("%s[%d] to %-20s (%-6s) TX: %d RX: %d",
      className, this.getConnectionId(), remoteName, getState(), getFramesSent(), getFramesRead());
 }
}
