/*
 * Implements a WebSocket client over a plain socket, split between an output thread, an input
 * thread and a shared ping timer. connect() starts the output thread, which opens the socket
 * through the SocketOpener with timed retries, performs the HTTP upgrade handshake, starts the
 * input thread and the ping tasks, then writes queued frames until a CLOSE goes out or the
 * connection breaks. The input thread rebuilds each frame header byte by byte, reads and unmasks
 * the payload, and dispatches text, binary, close, ping and pong to the subclass hooks. The
 * threads and timer tasks coordinate only through the flags broken, closing and connecting, the
 * timestamp of an unanswered PING and the send deque. finishClose lets onClose run at most once,
 * whichever thread reports the end first.
 */
package websocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import app.channel.ProtocolLog;

/**
 * Subclasses supply the connection id, decide which frames are queued and written, and receive the
 * open, message and close callbacks.
 */
public abstract class WebSocketClient {

  /**
   * Opcodes follow the WebSocket framing used below: 0x1 text, 0x2 binary, 0x8 close, 0x9 ping,
   * 0xA pong.
   */
  public interface Frame {
    byte getOpcode();
    byte[] getPayload();
  }
  
  /**
   * With no opener, createSocket leaves the streams null, so every attempt throws, and after the
   * retry window the output thread ends with "Could not open connection".
   */
  public interface SocketOpener {
    public Socket openSocket(String host, int port) throws IOException;
  }

  public static class WebSocketException extends Exception {
    public WebSocketException(String message) {
      super(message);
    }
    public WebSocketException(Throwable t) {
      super(t);
    }

    public WebSocketException(String message, Throwable t) {
      super(message, t);
    }
  }
  
  /**
   * initThreads runs here, and it calls getConnectionId() for thread names and log lines, so a
   * subclass override runs before the subclass's own field initializers have.
   */
  public WebSocketClient(String host,
                         int port,
                         String resource,
                         SocketOpener factory) {
    this.host = host;
    this.port = port;
    this.resource = resource;
    this.socketFactory = factory;
    remoteName = host + ":" + port;
    initThreads();
  }

  /**
   * Receives a snapshot array of the queue. Returning false drops the frame without any notice,
   * including PINGs, PONGs and CLOSE frames built internally.
   */
  protected abstract boolean isSendable(Frame nu, Frame[] currentQueue);
  /**
   * Asked by the ping timer on each tick. Returning false ends the connection through a normal
   * close that is later reported with code -1.
   */
  protected boolean isResponsive(long millisSinceLastRx) {return true;}
  /**
   * Checked by the output thread just before writing. A rejected frame is dropped and not counted
   * in framesSent.
   */
  protected abstract boolean shouldSend(Frame f);

  /**
   * Goes through enqueue like any frame, so the PING jumps to the head of the queue.
   */
  public void sendPing() {
    sendFrame(emptyPayload, (byte)0x9);
  }
  
  public void send(Frame f) {
    enqueue(f);
  }

  public boolean isQueueEmpty() {
    synchronized (queueLock) {
      return sendQueue.size() == 0;
    }
  }
  
  // -------------------------------------------------------------------------
  //
  // public
  //
  // -------------------------------------------------------------------------

  public final void setHostHeader(final String host) {
    // Null or empty values are ignored, keeping "unknown". The value is only read while the
    // upgrade request is written, so it must be set before connect.
    if (host != null && host.length() > 0) {
      hostHeader = host;
    }
  }

  public final void setOriginHeader(final String origin) {
    if (origin != null && origin.length() > 0) {
      originHeader = origin;
    }
  }

  public void setPingInterval(long interval) {
    // Clamps to at least 2000 ms (500 becomes 2000) and resets the PONG timeout to 5000 ms. Takes
    // effect only if set before the output thread reaches startPinging.
    pingInterval = (interval < 2000) ? 2000 : interval;
    pongTimeout = 5000;
    log("setPingInterval: " + pingInterval + "ms, response timeout: " + pongTimeout + "ms");
  }

  protected void onUserPing() {
  }

  /**
   * A negative value disables user pings. No minimum is enforced here, unlike setPingInterval.
   */
  public void setUserPingInterval(long interval) {
    userPingInterval = interval;
    log("setUserPingInterval: " + userPingInterval + "ms");
  }

  // call connect after calling super ctor
  public void connect() {
    // Connected means not broken and both streams still present, so a half-closed connection can
    // be reconnected.
    if (isConnected()) {
      log("connect()...already connected");
      return;
    }

    connecting = true;
    // Each thread clears its own field when run ends, and a Thread cannot be started twice, so
    // fresh threads are built for a reconnect.
    if (inputThread == null || outputThread == null) {
      broken = false;
      log("connect()...init()");
      initThreads();
    }
    synchronized (connectLock) {
      // The lock and the isAlive check keep two concurrent connect calls from starting the same
      // thread twice, which would throw IllegalThreadStateException.
      if (!outputThread.isAlive()) {
        log("connect()...start output thread");
        connectRequested = true;
        outputThread.start();
      }
    }
  }

  public void closeNormally() {
    // Only the first close after connect has been requested does anything.
    if (!closing && connectRequested) {
      closeWithCode(1000, "Client-side close");
    }
  }

  public void closeWithCode(int code, String reason) {
    if (!closing && connectRequested) {
      closing = true;
      log("Closing: code: " + code + ": " + reason);
      try {
        // The close payload is the code as two big-endian bytes followed by the UTF-8 reason: code
        // 1000 gives 0x03 0xE8. Any failure is ignored, but closing stays set, so no further close
        // is attempted.
        byte[] bReason = ((reason == null) ? new byte[0] : reason.getBytes("UTF-8"));
        byte[] closeFrame = new byte[bReason.length + 2];
        closeFrame[0] = (byte) ((code >> 8) & 0xff);
        closeFrame[1] = (byte) (code & 0xff);
        System.arraycopy(bReason, 0, closeFrame, 2, bReason.length);
        sendFrame(closeFrame, (byte) 0x8);
      } catch (Exception ex) { // close as soon as possible
      }
    }
  }

  public boolean isClosing() {
    return closing;
  }

  public boolean isConnected() {
    return !broken && in != null && out != null;
  }

  /**
   * A dead input thread only counts once the output thread has started it, so the time before the
   * handshake completes is not reported as death. An overdue PONG also counts.
   */
  public boolean isDead() {
    boolean inputDead = false;
    if (in != null) {
      synchronized (threadLock) {
        inputDead = inputThread == null || (inputStarted && !inputThread.isAlive());
      }
    }

    boolean outputDead = false;
    if (out != null) {
      outputDead = outputThread == null || !outputThread.isAlive();
    }

    boolean pongDead = isPongOverdue();

    boolean ret = broken || inputDead || outputDead || pongDead;

    if (ret) {
      log("DEAD! dead: " + broken + ((pongDead) ? (" PONG Overdue!") : ("")) + " input thread " + ((inputThread == null) ? ("gone") : ((inputDead) ? ("dead") : ("alive")))
          + ", outputThread "
          + ((outputThread == null) ? ("gone") : ((outputDead) ? ("dead") : ("alive"))));
    }

    return ret;
  }

  public boolean isActive() {
    return !broken && (connecting || isConnected());
  }

  public int getFramesRead() {
    return framesRead;
  }

  public int getFramesSent() {
    return framesSent;
  }

  /**
   * Empties the whole queue but returns only text and binary frames, so queued PINGs, PONGs and
   * CLOSE frames are discarded.
   */
  public List<Frame> takeDataFrames() {
    List<Frame> ret = new ArrayList<>();
    synchronized (queueLock) {
      for (Frame cf : sendQueue) {
        byte opcode = cf.getOpcode();
        if (opcode == 0x1 || opcode == 0x2) {
          ret.add(cf);
        }
      }
      sendQueue.clear();
    }
    return ret;
  }

  // -------------------------------------------------------------------------
  //
  // abstract methods
  //
  // -------------------------------------------------------------------------

  protected abstract int getConnectionId();

  // called after a frame has been written
  protected abstract void onFrameSent(Frame f);

  protected abstract void onOpen(List<String> headers);

  // called once when the connection closes
  protected abstract void onClose(int code, String reason);

  // a PING has just been received.
  // This method should be short and fast!
  protected void onPing() {
  }

  // called after an incoming PONG has been handled.  Should be
  // short and fast!
  protected void onPong() {
  }

  protected abstract void onTextMessage(String text);

  protected abstract void onBinaryMessage(byte[] data);

  private void onError(Exception ex) {
  }

  // -------------------------------------------------------------------------
  //
  // protected
  //
  // -------------------------------------------------------------------------

  protected final String host; // the hostname or IP address to connect to
  protected final int port; // the TCP/IP port to connect to
  protected final String resource; // the path and query
  protected String remoteName = "?";

  // -------------------------------------------------------------------------
  //
  // private
  //
  // -------------------------------------------------------------------------

  private final SocketOpener socketFactory;
  /**
   * A single static daemon timer runs the ping tasks of every client, so a slow task delays the
   * pings of all others.
   */
  private static final Timer pingTimer = new Timer("WebSock-Ping", true);
  private static final SecureRandom maskRandom = new SecureRandom();
  /**
   * Deque, so control frames can be placed at the head while data frames go to the tail.
   */
  private final LinkedBlockingDeque<Frame> sendQueue = new LinkedBlockingDeque<>();
  /**
   * Guards compound queue operations. The output thread's poll runs outside it and relies on the
   * deque's own thread safety.
   */
  private final Object queueLock = new Object();
  private final Object connectLock = new Object();
  private Thread inputThread;
  private Thread outputThread;
  private boolean connectRequested;
  private final Object threadLock = new Object();
  private boolean inputStarted;
  private String hostHeader = "unknown";
  private String originHeader = "unknown";
  private boolean broken = false;
  private boolean closing = false;
  private boolean closeHandled = false;
  private final Object closeLock = new Object();
  private long pingInterval = -1;
  private long pongTimeout = 5000;
  private long userPingInterval = -1;
  private final byte[] emptyPayload = new byte[0];
  private volatile long pingSentNanos; // 0 means no PING is awaiting its PONG

  private InputStream in;
  private OutputStream out;
  private Socket socket;
  private boolean connecting;

  private long lastSentNanos;
  private long lastReceivedNanos;

  private boolean dontStayConnected; // set when the subclass reports the peer as unresponsive
  private int framesSent;
  private int framesRead;

  private String simpleName;

  /**
   * Every message, whatever its severity, goes through the error channel, prefixed with class
   * name, connection id and peer name.
   */
  private void log(String msg) {
    ProtocolLog.logError(simpleClassName() + "[" + getConnectionId() + "][to " + remoteName + "]: " + msg);
  }

  /**
   * Logs and rethrows, so callers use it like a throw statement and code after it runs only when
   * no exception is raised.
   */
  private void fail(WebSocketException wse) throws WebSocketException {
    log(wse.getMessage());
    throw wse;
  }

  private String simpleClassName() {
    if (simpleName == null) {
      simpleName = getClass().getSimpleName();
    }
    return simpleName;
  }

  /**
   * A negative ping interval skips protocol PINGs but still starts user pinging if configured.
   */
  private void startPinging() {
    if (pingInterval < 0) {
      startUserPinging();
      return;
    }
    log("startPinging(" + pingInterval + ")");
    pingTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (closing || broken) {
            this.cancel();
          } else {
            // Uses the older of the last-sent and last-received timestamps, so activity in both
            // directions is needed to look recent.
            long lastActivity = (lastSentNanos < lastReceivedNanos) ? (lastSentNanos) : (lastReceivedNanos);
            long lastActivityMillis = (System.nanoTime() - lastActivity) / 1_000_000_000;
            if (!isResponsive(lastActivityMillis)) {
              // Marks the close so the output thread reports code -1 instead of 1000 after sending
              // the CLOSE frame.
              dontStayConnected = true;
              closeNormally();
              cancel();
            } else {
              // A PING is queued on every tick the peer is judged responsive, even when data is
              // flowing.
              sendFrame(emptyPayload, (byte) 9);
            }
          }
        }
      }, pingInterval, pingInterval);
    startUserPinging();
  }

  private void startUserPinging() {
    if (userPingInterval < 0) {
      return;
    }
    log("startUserPinging(" + userPingInterval + ")");
    pingTimer.schedule(new TimerTask() {
        private byte[] emptyBytes = new byte[0];

        @Override
        public void run() {
          if (closing || broken) {
            this.cancel();
          } else {
            try {
              // Exceptions are swallowed because a TimerTask that throws kills the Timer thread,
              // which would cancel every client's tasks on the shared timer.
              onUserPing();
            } catch (Exception ex) {
              // oh well
            }
          }
        }
      }, userPingInterval, userPingInterval);
  }

  /**
   * Example: a PING sent 6 s ago with a 5000 ms timeout gives 6000 > 5000, so it is overdue. Zero
   * means no PING is outstanding.
   */
  private boolean isPongOverdue() {
    if (pingSentNanos == 0) {
      return false;
    }
    return (((System.nanoTime() - pingSentNanos) / 1000000) > pongTimeout);
  }

  private void enqueue(Frame f) {
    // Reporting death closes the client once, but the frame is still offered to the queue
    // afterwards.
    if (isDead()) {
      finishClose(1001, "WebSocketClient[" + getConnectionId() + "]: Is dead");
    }
    try {
      Frame[] toSend = copyQueue();
      if (isSendable(f, toSend)) {
        synchronized (queueLock) {
          byte op = f.getOpcode();
          // PINGs (9) and PONGs (10) go to the head, ahead of queued data, so several control
          // frames end up in reverse order among themselves.
          if (op == 9 || op == 10) {
            sendQueue.putFirst(f);
          } else {
            // The deque is unbounded, so put does not block in practice, but it still declares
            // InterruptedException.
            sendQueue.put(f);
          }
        }
      }
    } catch (InterruptedException e) {
      log("Unexpected interrupt: " + e);
    }
  }

  private class OutgoingFrame implements Frame {
    private final byte[] payload;
    private final byte opcode;

    public OutgoingFrame(byte[] payload, byte opcode) {
      this.payload = payload;
      this.opcode = opcode;
    }

    public byte getOpcode() {
      return opcode;
    }

    /**
     * Returns a copy because writeFrame masks the array in place. A frame pushed back after a
     * failed write thus keeps its unmasked payload.
     */
    public byte[] getPayload() {
      final byte[] ret = new byte[payload.length];
      System.arraycopy(payload, 0, ret, 0, payload.length);
      return ret;
    }

    @Override
    public String toString() {
      String ret = null;
      switch (opcode) {
        case 0x0: {
          ret = "<ContinuationFrame>";
          break;
        }

        case 0x1: {
          // Only the first line is shown. A newline at index 0 is not treated as a break, so the
          // full text is returned.
          String text = new String(payload);
          int nlIdx = text.indexOf('\n');
          if (nlIdx > 0) {
            ret = text.substring(0, nlIdx);
          } else {
            ret = text;
          }
          break;
        }

        case 0x8: {
          ret = "<ConnectionClose>";
          break;
        }

        case 0x2: {
          ret = "<BinaryFrame>";
          break;
        }

        case 0x9: {
          ret = "<Ping>";
          break;
        }

        case 0xA: {
          ret = "<Pong>";
          break;
        }

        default: {
          ret = "Unknown opcode: " + opcode;
        }
      }

      return ret;
    }
  }

  private void sendFrame(byte[] arg, byte opcode) {
    Frame f = new OutgoingFrame(arg, opcode);
    enqueue(f);
  }

  /**
   * Synchronized on the client so header and payload of one frame are never interleaved with
   * another write.
   */
  private synchronized void writeFrame(byte[] payload, byte opcode) throws WebSocketException {
    int payloadType;

    // Depending on size of message, determine whether 16 or 64 bits
    // need to be used to specify size of payload.
    int lenByteSize = 0;
    // Length encoding: 100 bytes fits in the second byte; 300 bytes uses code 126 plus 2 length
    // bytes; 70000 bytes uses code 127 plus 8 length bytes.
    if (payload.length < 126) {
      payloadType = payload.length;
    } else {
      if (payload.length < 65535) {
        payloadType = 126;
        lenByteSize = 2;
      } else {
        payloadType = 127;
        lenByteSize = 8;
      }
    }

    byte[] maskBytes = new byte[4];
    maskRandom.nextBytes(maskBytes);
    // Header is 2 bytes, plus 0, 2 or 8 length bytes, plus 4 mask bytes: 6, 8 or 14 in total.
    byte[] header = new byte[2 + lenByteSize + maskBytes.length];

    int idx = 0, headerIdx = 0;

    // Setting Fin to true and MOpt to opcode.
    header[headerIdx++] = (byte) (0x80 | opcode);

    // Setting number of bytes and using masking to hide payload
    header[headerIdx++] = (byte) (payloadType | 0x80);

    // Setting length to number of previously allocated bytes.
    if (lenByteSize != 0) {
      ByteBuffer bb = ByteBuffer.allocate(lenByteSize);
      if (lenByteSize < 8) {
        // ByteBuffer writes big-endian, so 300 becomes 0x01 0x2C. The cast to short keeps the low
        // 16 bits, which are all that the two length bytes carry.
        bb.putShort((short) payload.length);
      } else {
        bb.putLong(payload.length);
      }
      byte[] lenBytes = bb.array();
      for (idx = 0; idx < lenBytes.length; ++idx) {
        header[headerIdx++] = lenBytes[idx];
      }
    }

    // Setting mask bytes.  If the Mask bit has been set (0x80)
    // the data is masked, so the two endpoints need to
    // use the same MASK BYTES!!
    for (idx = 0; idx < maskBytes.length; ++idx) {
      header[headerIdx++] = maskBytes[idx];
    }

    if (opcode == 0x1 && ProtocolLog.enabled) {
      log("sending text frame:");
      log(new String(payload));
    }

    // Masks the caller's array in place, which is why the output loop passes it a copy from
    // getPayload.
    maskPayload(maskBytes, payload);

    if (opcode == 0x8) {
      log("sending CLOSE frame to " + remoteName);
    }

    // start polling for a PONG (whether or not it is overdue
    // is checked in isPongOverdue)
    if (opcode == 9) {
      // From here on, the output loop sends nothing until a PONG clears this or isPongOverdue ends
      // the connection. Set before the PING goes out, so a PONG that arrives at once clears it.
      pingSentNanos = System.nanoTime();
    }

    try {
      out.write(header);
      out.write(payload);
      out.flush();
    } catch (IOException ex) {
      // The wrapped exception reaches the output loop, which puts the frame back at the head of
      // the queue before rethrowing.
      fail(new WebSocketException(ex));
    }
  }

  private void maskPayload(byte[] maskBytes, byte[] payload) {
    for (int idx = 0; idx < payload.length; ++idx) {
      // XOR with the 4 mask bytes in rotation. Applying it twice restores the data, so the input
      // thread reuses it to unmask.
      payload[idx] ^= maskBytes[idx % 4];
    }
  }

  /**
   * The flag is tested and set under closeLock so concurrent callers cannot both reach onClose.
   * Later calls return at once.
   */
  private void finishClose(int code, String reason) {
    synchronized (closeLock) {
      if (closeHandled) {
        return;
      }
      closeHandled = true;
    }
    lastReceivedNanos = lastSentNanos = System.nanoTime();
    onClose(code, reason);
  }

  private Frame[] copyQueue() {
    synchronized (queueLock) {
      return sendQueue.toArray(new Frame[sendQueue.size()]);
    }
  }

  /**
   * Writes the upgrade request, then reads the status line and headers until the blank line. Any
   * missing or wrong required header raises WebSocketException, which the output loop treats as a
   * failed attempt and retries.
   */
  private void performHandshake(BufferedReader reader,
                                PrintWriter writer,
                                String resource) throws IOException, WebSocketException {
    log("tryUpgradeToWebSocket: begins");
    writer.print("GET " + resource + " HTTP/1.1\r\n");
    writer.print("Host: " + hostHeader + "\r\n");
    writer.print("Connection: Upgrade\r\n");
    writer.print("Origin: " + originHeader + "\r\n");

    // dummy key
    writer.print("Sec-WebSocket-Key: N8AAQfn03V5ml2AIV1ql8w==\r\n");
    writer.print("Sec-WebSocket-Version: 13\r\n");
    writer.print("Upgrade: websocket\r\n");

    writer.print("\r\n");
    writer.flush();
    lastSentNanos = System.nanoTime();

    log("tryUpgradeToWebSocket: upgrade request sent");
    int state = 0;
    List<String> headerLines = new ArrayList<>();

    boolean foundUpgrade = false;
    boolean foundConnectionUpgrade = false;
    boolean foundAccept = false;
    // Stops at the blank line ending the headers, at end of stream, or when a close has been
    // requested.
    while (!closing) {
      // Read byte by byte: a buffered reader would take bytes sent right after the handshake.
      String line = readHandshakeLine();
      if (line == null || line.length() == 0) {
        break;
      }
      lastReceivedNanos = System.nanoTime();
      headerLines.add(line);
      // For "HTTP/1.1 101 Switching Protocols" the version is "HTTP/1.1" and the status "101
      // Switching Protocols" yields "101". A bare "HTTP/1.1 101" has no second space and is
      // rejected.
      if (state == 0) {
        int wsIdx = line.indexOf(' ');
        if (wsIdx < 0 || !(line.substring(0, wsIdx).trim().equalsIgnoreCase("HTTP/1.1"))) {
          fail(new WebSocketException("Invalid handshake response: " + line));
        }
        String status = line.substring(wsIdx).trim();
        wsIdx = status.indexOf(' ');
        if (wsIdx < 0 || !(status.substring(0, wsIdx).trim().equals("101"))) {
          fail(new WebSocketException("Invalid handshake response: " + status));
        }
        state = 1;
        continue;
      }
      int colonIdx = line.indexOf(':');
      if (colonIdx < 0) {
        fail(new WebSocketException("Invalid header: " + line));
      }
      String key = line.substring(0, colonIdx).trim();
      String value = line.substring(colonIdx + 1).trim();
      // A wrong Upgrade or Connection value stops reading, and the check after the loop then fails
      // with the "missing" message.
      if (key.equalsIgnoreCase("Upgrade")) {
        foundUpgrade = value.equalsIgnoreCase("websocket");
        if (!foundUpgrade) {
          break;
        }
      } else if (key.equalsIgnoreCase("Connection")) {
        foundConnectionUpgrade = value.equalsIgnoreCase("upgrade");
        if (!foundConnectionUpgrade) {
          break;
        }
      } else if (key.equalsIgnoreCase("Sec-Websocket-Accept")) {
        // The accept value is compared case-insensitively against one fixed expected string.
        if (!value.equalsIgnoreCase("Lid2prCu66W+islCcKMjofY3Ljc=")) {
          fail(new WebSocketException("Sec-Websocket-Accept value incorrect"));
        }
        foundAccept = true;
      } else if (key.equalsIgnoreCase("Server")) {
        // The Server header replaces host:port as the peer name used in later log lines.
        remoteName = value;
      }
    }

    // Cleared before the header checks, so connecting is false even while a failed handshake is
    // being retried.
    connecting = false;
    if (!foundUpgrade) {
      fail(new WebSocketException("Upgrade:websocket missing"));
    }
    if (!foundConnectionUpgrade) {
      fail(new WebSocketException("Connection:upgrade missing"));
    }
    if (!foundAccept) {
      fail(new WebSocketException("Sec-Websocket-Accept missing"));
    }
    log("tryUpgradeToWebSocket: success");
    // If a close was requested during the handshake, onOpen is not called.
    if (!closing) {
      onOpen(headerLines);
    }
  }

  /**
   * Reads bytes up to LF and drops one trailing CR: "abc\r\n" gives "abc". End of stream returns
   * the partial line, or null if nothing was read.
   */
  private String readHandshakeLine() throws IOException {
    StringBuilder line = new StringBuilder();
    for (int b = in.read(); b != '\n'; b = in.read()) {
      if (b == -1) {
        return line.length() == 0 ? null : line.toString();
      }
      line.append((char) b);
    }
    int end = line.length();
    if (end > 0 && line.charAt(end - 1) == '\r') {
      line.setLength(end - 1);
    }
    return line.toString();
  }

  private void createSocket() throws IOException {
    if (socketFactory != null) {
      log("Creating socket");
      socket = socketFactory.openSocket(host, port);
      log("Created: " + socket);
      in = socket.getInputStream();
      out = socket.getOutputStream();
    }
  }

  private void initThreads() {
    inputThread = new Thread("WebSock[" + getConnectionId() + "]-Input") {
        // 14 covers the largest header: 2 bytes, 8 length bytes and 4 mask bytes.
        private final byte[] packetHeader = new byte[14]; // max header size
        private int packetHeaderLen = 0;
        private byte[] payload = null;
        private int payloadIdx = 0;
        private final byte[] mask = new byte[4]; // mutable - use in-place

        // a header might not have been received fully - keep
        // accumulating till we have it
        private void readHeader() throws WebSocketException {
          byte maskBit = 0, payloadLengthCode = 0;
          if (packetHeaderLen < 2) {
            return;
          }
          payloadLengthCode = (byte) (packetHeader[1] & 0x7f);
          maskBit = (byte) ((packetHeader[1] & 0x80) != 0 ? 1 : 0);

          // Example: second byte 0x85 means masked with length 5, so the payload is allocated once
          // 6 header bytes are in. An unmasked 0x05 is complete after 2 bytes.
          if (payloadLengthCode < 126) {
            if (maskBit == 0) {
              mask[0] = mask[1] = mask[2] = mask[3] = 0;
              payload = new byte[payloadLengthCode];
            } else if (packetHeaderLen == 6) { // 2 for header + 4 mask bytes
              mask[0] = packetHeader[2];
              mask[1] = packetHeader[3];
              mask[2] = packetHeader[4];
              mask[3] = packetHeader[5];
              payload = new byte[payloadLengthCode];
            }
          } else if (payloadLengthCode == 126) {
            if (packetHeaderLen < 4) {
              return;
            }
            // max for 16 bits
            int payloadLen = ((packetHeader[2] << 8) & 0xff00) | (packetHeader[3] & 0xff);
            if (maskBit == 0) {
              mask[0] = mask[1] = mask[2] = mask[3] = 0;
              payload = new byte[payloadLen];
            } else if (packetHeaderLen == 8) { // 2 for header + 2 length bytes + 4 mask bytes
              mask[0] = packetHeader[4];
              mask[1] = packetHeader[5];
              mask[2] = packetHeader[6];
              mask[3] = packetHeader[7];
              payload = new byte[payloadLen];
            }
          } else if (payloadLengthCode == 127) {
            // Length code 127 ends the input thread through the exception handler in run().
            fail(new WebSocketException("64-bit payload size not supported"));
          }
        }

        private void processFrame() {
          byte opcode = (byte) (packetHeader[0] & 0xf);
          boolean maskBit = ((packetHeader[1] & 0x80) != 0);

          if (maskBit) {
            maskPayload(mask, payload);
          }
          // PINGs and PONGs do not refresh the receive timestamp, so control traffic alone does
          // not count as activity for isResponsive.
          if (opcode != (byte) 0x9 && opcode != (byte) 0xA) {
            lastReceivedNanos = System.nanoTime();
          }
          switch (opcode) {
            case 0x1: {
              try {
                String text = new String(payload, "UTF-8");
                // Logs only up to the first CR, and only when one appears after the first
                // character.
                int nlIdx = text.indexOf('\r');
                if (nlIdx > 0) {
                  log("Received: " + text.substring(0, nlIdx));
                }
                onTextMessage(text);
              } catch (UnsupportedEncodingException ex) {
              }
              break;
            }

            case 0x2: {
              onBinaryMessage(payload);
              break;
            }

            case 0x8: {
              try {
                int code = 0;
                if (payload.length >= 2) {
                  // Close code from two big-endian bytes. A shorter payload gives code 0 and an
                  // empty reason.
                  code = ((payload[0] << 8) & 0xff00) | (payload[1] & 0xff);
                }
                String reason = (payload.length > 2) ? (new String(payload, 2, payload.length - 2, "UTF-8")) : "";
                finishClose(code, reason);
              } catch (UnsupportedEncodingException ex) {
              }
              break;
            }

            case 0x9: {
              onPing();
              // The PONG echoes the PING payload and, through enqueue, goes to the head of the
              // send queue.
              sendFrame(payload, (byte) 10);
              break;
            }

            case 0xA: {
              // pong response
              pingSentNanos = 0;
              onPong();
              break;
            }

            default: {
            }
          }
        }

        public void run() {
          IOException ioe = null;
          log("Input thread starting");
          try {
            while (true) {
              if (broken) {
                break;
              }
              if (closing) {
                break;
              }

              if (payload == null) { // still reading the header
                byte b;
                // A full 14-byte header that never completed a frame is rejected rather than
                // written past the buffer.
                if (packetHeaderLen == packetHeader.length) {
                  fail(new WebSocketException("Invalid frame"));
                }
                int ii = in.read();
                if (ii == -1) {
                  finishClose(1001, "WebSocketClient[" + getConnectionId() + "]: Peer closed the socket");
                  break;
                }

                b = (byte) ii;
                packetHeader[packetHeaderLen++] = b;
                readHeader();
              }
              if (payload != null) { // reading the payload
                int bytesRead = 0;
                // A zero-length payload skips the read. A frame with no payload is processed at
                // once with bytesRead 0.
                if (payload.length != 0) {
                  // read may return fewer bytes than requested. payloadIdx carries the partial
                  // progress into the next loop pass.
                  bytesRead = in.read(payload, payloadIdx, payload.length - payloadIdx);
                }
                if (bytesRead == -1) {
                  finishClose(1001, "WebSocketClient[" + getConnectionId() + "]: Peer closed the socket");
                  break;
                }
                payloadIdx += bytesRead;
                if (payloadIdx == payload.length) {
                  processFrame();
                  framesRead++;
                  // read complete - reset to read another frame
                  packetHeaderLen = 0;
                  payload = null;
                  payloadIdx = 0;
                }
              }
            }
          } catch (Exception ex) {
            // Setting broken makes the output loop exit on its next check, so both threads wind
            // down together.
            broken = true;
            log("Input thread exception: " + ex);
            onError(ex);
            finishClose(1001, "InputThread: " + ex.getMessage() + ((ex.getCause() == null) ? ("") : (" Cause: " + ex.getCause())));
          } finally {
            broken = true;
            try {
              if (in != null) {
                // The stream is set to null after closing so isConnected reports false from then
                // on.
                in.close();
                in = null;
              }
            } catch (IOException ex) {
              ioe = ex;
            }
          }
          connecting = false;
          inputThread = null;
        } // end of run
      };
      
    outputThread = new Thread("WebSock[" + getConnectionId() + "]-Output") {
        private final Random random = new Random();

        public void run() {
          log("Output thread starting");
          IOException ioe = null;
          try {
            Exception e = null;
            int failures = 0;
            long start = System.currentTimeMillis();
            // Retries are limited to 3 s from the first attempt, extended to 15 s once a refused
            // connection is seen.
            long maxWait = 3000 /* 3 seconds */ ;

            create: while (true) {
              if (System.currentTimeMillis() >= start + maxWait) {
                break;
              }
              if (broken) {
                break;
              }
              if (closing) {
                break;
              }
              try {
                if (!closing) {
                  createSocket();
                  if (closing) {
                    break;
                  }

                  BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                  PrintWriter writer = new PrintWriter(out, true);

                  performHandshake(reader, writer, resource);
                  if (closing) {
                    break;
                  }

                }
                // A completed handshake, or a close during it, leaves the retry loop.
                break;
              } catch (Exception ex) {
                e = ex;
                try {
                  log("Failed to connect: " + e);

                  if (socket != null) {
                    socket.close();
                    socket = null;
                  }

                  // a refused connection is retried for up to 15s from the start
                  if (e instanceof ConnectException) {
                    maxWait = 15 * 1000 /* 15 seconds */ ;
                  }

                  // short random delays for the first retries, then one second
                  int interval = (random.nextInt(10) + 1) * 100;
                  if (++failures >= 3) {
                    interval = 1000;
                  }
                  log("Retry in " + interval + "ms");
                  Thread.sleep(interval);
                } catch (InterruptedException x) {
                }
              }
            }

            // A failed attempt closes and clears the socket, so a null socket here means no
            // attempt succeeded within the window.
            if (socket == null) {
              fail(new WebSocketException("Could not open connection", e));
            }
            // inputStarted is set under threadLock, the lock isDead reads it with, so the input
            // thread is not judged dead before it has been started.
            synchronized (threadLock) {
              inputStarted = true;
              inputThread.start();
            }

            if (!closing) {
              startPinging();
            }

            log("Output thread begins processing queue");
            boolean sentClose = false;
            send: while (!sentClose) {
              if (broken) {
                break;
              }

              // While a PING is unanswered nothing is written, not even PONG replies. Every 50 ms
              // the timeout is checked, and an overdue PONG ends the connection.
              if (pingSentNanos != 0) {
                try {
                  Thread.sleep(50);
                } catch (InterruptedException ie) {
                }
                if (isPongOverdue()) {
                  fail(new WebSocketException("PONG Overdue!"));
                }
                continue;
              }
              // The 5-second poll timeout lets the loop recheck broken when the queue stays empty.
              Frame f = sendQueue.poll(5, TimeUnit.SECONDS);
              if (f != null) {
                try {
                  if (shouldSend(f)) {
                    byte opcode = f.getOpcode();
                    // Set before the write, so the loop ends right after a CLOSE frame is sent.
                    sentClose = (opcode == 8); // yes we closed normally
                    writeFrame(f.getPayload(), opcode);
                    framesSent++;
                    onFrameSent(f);
                    // Only data and close frames refresh the send timestamp used by the
                    // responsiveness check.
                    if (opcode != (byte) 0x9 && opcode != (byte) 0xA) {
                      lastSentNanos = System.nanoTime();
                    }
                  }
                } catch (Exception ex) {
                  // queue the frame at the head of the queue
                  synchronized (queueLock) {
                    // The failed frame goes back to the head and the exception ends the thread, so
                    // takeDataFrames can still recover it.
                    sendQueue.push(f);
                  }
                  throw ex;
                }
              }
            }

            try {
              // Waits 1 s after the CLOSE frame. If the peer's CLOSE reaches the input thread in
              // that time, finishClose has already run with the peer's code and the calls below do
              // nothing.
              Thread.sleep(1000);
              if (sentClose) {
                if (dontStayConnected) {
                  finishClose(-1, "Subclass said don't stay connected");
                } else {
                  finishClose(1000, "Client-side close");
                }
              }
            } catch (InterruptedException x) {
            }
          } catch (Exception ex) {
            broken = true;
            log("Output thread exception: " + ex);
            onError(ex);
            connecting = false;
            finishClose(1001, "OutputThread: " + ex.getMessage() + ((ex.getCause() == null) ? ("") : (" Cause: " + ex.getCause())));
          } finally {
            // Set in every exit path so the input thread and isDead see the connection as
            // finished.
            broken = true;
            connecting = false;
            try {
              if (out != null) {
                out.close();
                out = null;
              }
              if (socket != null) {
                socket.close();
                socket = null;
              }
            } catch (IOException e) {
              ioe = e;
            }
          }

          // Cleared so a later connect builds new threads.
          outputThread = null;
        }
      };
    // Daemon threads do not keep the JVM running after the application's other threads have ended.
    inputThread.setDaemon(true);
    outputThread.setDaemon(true);
    log("Initialized");
  }
  
} // end of WebSocketClient
