package app.channel;

import app.model.Clock;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import websocket.WebSocketClient;

/**
  A protocol message.
 */
final class Message implements WebSocketClient.Frame
{
 /**
  * Shared across all messages. %08X gives eight hex digits, e.g. 26 becomes "0000001A". After
  * Integer.MAX_VALUE the counter wraps to "80000000".
  */
 private static final AtomicInteger messageCounter = new AtomicInteger();

 private final String protocol, version, command;
 /**
  * Insertion order is kept, so headers serialise in the order they were added or parsed.
  */
 private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
 private String body;

 public Message(String proto, String ver, String cmd)
 {
  this(proto, ver, cmd, true);
 }

 /**
  * addHeaders is false for parsed incoming frames, so those get no fresh MessageID or
  * SendingUserID.
  */
 public Message(String proto, String ver, String cmd, boolean addHeaders)
 {
  protocol = (proto == null ? "" : proto);
  version = (ver == null ? "" : ver);
  command = (cmd == null ? "" : cmd);

  if(addHeaders) {
   // Add the unique message ID to the message.
   String msgId = String.format("%08X", messageCounter.getAndIncrement());
   headers.put("MessageID", msgId);

   // Add the current user ID to the message, if there is one.
   String userId = ServiceRegistry.getCmpHandler().getUserId();
   if (userId != null && userId.length() > 0) headers.put("SendingUserID", userId);
  }
 }

 @Override
 public byte getOpcode()
 {
  // WebSocket text frame.
  return 1;
 }

 @Override
 public byte[] getPayload()
 {
  // Serialize as UTF-8.
  try
  {
   return serialize().getBytes("UTF-8");
  }
  catch(UnsupportedEncodingException e)
  {
   // Should never happen.
   return new byte[0];
  }
 }

 public String getBody()               { return(body); }
 public String[] getBodyLines() {
  // The body must be set first. Splitting accepts both CRLF and LF endings.
  return body.split("\\r?\\n");
 }

 public Date getSendTime()
 {
  String[] sendTime = getHeaderValues("SendTime");
  if (sendTime == null || sendTime.length == 0) {
   return null;
  }
  // Only the first SendTime entry is used, which is the time of the first send.
  return Clock.parse(sendTime[0]);
 }

 public String getHeader(String name)
 {
  String retval = headers.get(name);
  return (retval == null ? "" : retval);
 }

 public String[] getHeaderValues(String name) {
  return Clock.split(getHeader(name));
 }

 public LinkedHashMap<String, String> getHeaders()     { return(headers); }
 public String getCommand()       { return(command); }
 public String getProtocol()      { return(protocol); }
 public String getVersion()       { return(version); }

 // Returns the remainder of the original string excluding those lines which
 // were consumed to parse the headers.  If the original string is null, the
 // method returns null; a malformed header line ends the parsing.
 public String parseHeaders(String prologue)
 {
  if (prologue == null) return null;
  for(;;)
  {
   int i = prologue.indexOf('\n');

   // If there are no more newlines, then return whatever we have left.
   if (i < 0) return prologue;
   String hdr = prologue.substring(0, i).trim();
   prologue = prologue.substring(i+1);
   // If we find a blank line, then return what follows it.
   if (hdr.length() == 0) return prologue;
   i = hdr.indexOf(':');
   // A line with no colon, or with the colon first, ends parsing. That line is consumed and is not
   // part of the returned remainder.
   if (i <= 0) return prologue;
   String hdrName = hdr.substring(0, i).trim();
   String hdrValue = hdr.substring(i+1).trim();
   headers.put(hdrName, hdrValue);
  }
 }

 public void setBody(String b)      { body = b; }

 public String summary()
 {
  return protocol+"/"+version+" "+
    command+
    " MessageID: "+getHeader("MessageID")+
    " to: "+getHeader("Targets");
 }

 /** Serialize the message into a format suitable for transmission. */
 public String serialize()
 {
  StringBuilder retval = new StringBuilder(1000);
  retval.append(protocol);
  if (version.length() != 0)
  {
   retval.append('/');
   retval.append(version);
  }
  if (command.length() != 0)
  {
   retval.append(' ');
   retval.append(command);
  }
  // Lines end in CRLF. The parser splits on LF and trims the CR. The blank separator line is
  // written only when there are headers.
  retval.append("\r\n");

  if (headers.size() > 0)
  {
   for(Iterator iter = headers.keySet().iterator(); iter.hasNext();)
   {
    String hdr = (String)iter.next();
    retval.append(hdr);
    retval.append(':');
    retval.append(headers.get(hdr));
    retval.append("\r\n");
   }
   retval.append("\r\n");
  }

  if (body != null && body.length() > 0) retval.append(body);
  return(retval.toString());
 }

 @Override
 public String toString()
 {
  return summary();
 }
}
