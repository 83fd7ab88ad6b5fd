/*
 * Opens the sockets that device channels and backend channels connect through, given host and
 * port.
 */
package app.channel;

import java.io.IOException;
import java.net.Socket;

public interface SocketFactory
{
 public Socket createSocketForDeviceChannel(String host, int port)
 throws IOException;

 public Socket createSocketForBackendChannel(String host, int port)
 throws IOException;
}
