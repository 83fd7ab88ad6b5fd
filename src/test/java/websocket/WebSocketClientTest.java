/*
 * Runs WebSocketClient against a hand-written server on a loopback socket. The test reads the
 * client's upgrade request, answers 101 with a first text frame in the same write, and expects
 * that frame at onTextMessage. It then has the client send a text frame, unmasks it by hand and
 * echoes it back. The anonymous subclass lets every frame through and ignores the other callbacks,
 * so only the handshake and framing are exercised.
 */
package websocket;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class WebSocketClientTest {

    /**
     * 0x81 is the final-frame bit plus the text opcode, and the single length byte limits the
     * payload to 125 bytes: "welcome" becomes 0x81, 7, then its seven bytes.
     */
    private static byte[] serverTextFrame(String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x81);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Reads one masked client text frame (payload < 126 bytes). */
    private static String readClientFrame(InputStream in) throws Exception {
        assertEquals(0x81, in.read());
        int len = in.read();
        // The second byte's high bit is the mask flag; the low seven bits are the length, read
        // correctly only below 126 because extended lengths are not handled.
        assertTrue("client frames are masked", (len & 0x80) != 0);
        len &= 0x7f;
        byte[] mask = in.readNBytes(4);
        byte[] payload = in.readNBytes(len);
        // Each payload byte is XORed with the mask byte at its index modulo 4.
        for (int i = 0; i < len; i++) payload[i] ^= mask[i % 4];
        return new String(payload, StandardCharsets.UTF_8);
    }

    @Test
    public void textFramesRoundTripOverLoopback() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, and the loopback address keeps the listener on
        // this machine.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket factory ignores the host name and dials the loopback address on the given
            // port.
            WebSocketClient client = new WebSocketClient("localhost", server.getLocalPort(), "/Connection",
                    (host, port) -> new Socket(InetAddress.getLoopbackAddress(), port)) {
                @Override protected boolean isSendable(Frame nu, Frame[] queue) { return true; }
                @Override protected boolean shouldSend(Frame f) { return true; }
                @Override protected int getConnectionId() { return 1; }
                @Override protected void onFrameSent(Frame f) {}
                @Override protected void onOpen(List<String> headers) {}
                @Override protected void onClose(int code, String reason) {}
                @Override protected void onTextMessage(String text) { received.add(text); }
                @Override protected void onBinaryMessage(byte[] data) {}
            };
            // The handshake is read and answered only after connect() returns, so the test relies
            // on connect() not waiting for the 101.
            client.connect();

            try (Socket peer = server.accept()) {
                InputStream in = peer.getInputStream();
                OutputStream out = peer.getOutputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                while (!request.toString("UTF-8").endsWith("\r\n\r\n")) request.write(in.read());
                // The request is read byte by byte up to the blank line that ends its headers, and
                // its request line must target /Connection.
                assertTrue(request.toString("UTF-8").startsWith("GET /Connection HTTP/1.1\r\n"));

                // The 101 and a first frame arrive in one write: no byte of the frame may be lost.
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: Lid2prCu66W+islCcKMjofY3Ljc=\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                reply.write(serverTextFrame("welcome"));
                out.write(reply.toByteArray());
                out.flush();
                // poll waits at most five seconds, so a lost frame fails the test with null
                // instead of hanging it.
                assertEquals("welcome", received.poll(5, TimeUnit.SECONDS));

                // Opcode 1 marks a text frame.
                client.send(new WebSocketClient.Frame() {
                    @Override public byte getOpcode() { return 1; }
                    @Override public byte[] getPayload() { return "round trip".getBytes(StandardCharsets.UTF_8); }
                });
                // readClientFrame asserts that the client masked this frame before it unmasks it.
                String echoed = readClientFrame(in);
                assertEquals("round trip", echoed);
                out.write(serverTextFrame(echoed));
                out.flush();
                assertEquals("round trip", received.poll(5, TimeUnit.SECONDS));
            } finally {
                // The client is closed in finally, so it is closed even when an assertion fails
                // and before the server socket closes.
                client.closeNormally();
            }
        }
    }
}
