package app.channel;

import device.gate.Device;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import websocket.WebSocketClient;

/**
 * Static registry of protocol handlers keyed by upper-cased service name, plus the socket factory
 * and network status.
 */
public final class ServiceRegistry
{
 public enum NetworkType { Unknown, NoNetwork, WiFi, Cellular }

 public interface NetworkStatusProvider
 {
  public NetworkType getType();

  public boolean isOnline();
 }

 private static NetworkStatusProvider networkChecker;
 private static NetworkType           networkType = NetworkType.Unknown;

 /**
  * This must stay above the static block, which registers into instance.handlers. Static
  * initialisers run in textual order.
  */
 private static ServiceRegistry       instance = new ServiceRegistry();
 /**
  * The getters look up the fixed keys "CMP", "SMP", "ECHO", "ACP" and "ERP", so the service names
  * registered here must match them.
  */
 static
 {
  registerProtocol(new ConnectionManager());   // CMP
  registerProtocol(new SiteManagementProtocol());   // SMP
  registerProtocol(new EchoService());
  registerProtocol(new AcpHandler());
  registerProtocol(new HistoryService());   // ERP
  registerProtocol(new AdminHandler());

  Device.registerListeners();
 }

 private ServiceRegistry()
 {
 }

 private SocketFactory                socketFactory;
 private final ConcurrentHashMap      handlers   = new ConcurrentHashMap<String, MessageService>();

 // Cache the hostname->IP mapping of the backend host.
 static String cachedHost = null, cachedAddress = null;

 static AccessPointChannel createDeviceChannel()
 {
  if (getSocketFactory() != null)
  {
   return new AccessPointChannel(new WebSocketClient.SocketOpener()
   {
    @Override
    public Socket openSocket(String host, int port)
    throws IOException
    {
     return getSocketFactory().createSocketForDeviceChannel(host, port);
    }
   });
  }
  reportUnavailable();
  return null;
 }

 static KeepAliveChannel createBackendChannel(String host, int port, String resource)
 {
  if (getSocketFactory() != null)
  {
   return new KeepAliveChannel(host, port, resource, new WebSocketClient.SocketOpener()
   {
    @Override
    public Socket openSocket(String host, int port)
    throws IOException
    {
     // If the host is different than the one we have cached, then uncache it.
     if (!host.equals(cachedHost))
     {
      cachedHost = null;
      cachedAddress = null;
     }

     // If the host is the same as the one we have cached, try to connect directly to the IP address
     // without associating the outgoing connection with a host name.  If that fails, assume that the
     // IP address has changed, invalidate the cache, and switch to explicit host name mode.
     try
     {
      // Connecting by IP skips the name lookup. If that connect throws, the code falls through to
      // connect by host name.
      if (host.equals(cachedHost) && cachedAddress != null)
      {
       ProtocolLog.info("Using cached address of backend host ("+host+" -> "+cachedAddress+")");
       return getSocketFactory().createSocketForBackendChannel(cachedAddress, port);
      }
     }
     catch(IOException e)
     {
      cachedHost = null;
      cachedAddress = null;
     }

     // Create the connection with the host name.
     cachedHost = null;
     cachedAddress = null;
     Socket sock = getSocketFactory().createSocketForBackendChannel(host, port);

     // Cache the IP address associated with the host name.
     try
     {
      InetAddress ip = sock.getInetAddress();
      // The address is cached only after a successful connection.
      if (ip != null)
      {
       cachedHost = host;
       cachedAddress = ip.getHostAddress();
      }
     }
     catch(Throwable t)
     {
      ProtocolLog.info("Can't cache IP address of backend host: "+t);
     }

     return sock;
    }
   });
  }
  reportUnavailable();
  return null;
 }

 public static AcpHandler getAcpHandler()     { return (AcpHandler)instance.handlers.get("ACP"); }
 public static ConnectionManager getCmpHandler()    { return (ConnectionManager)instance.handlers.get("CMP"); }
 public static SocketFactory getSocketFactory()       { return instance.socketFactory; }
 public static void reportUnavailable()
 {
  // Does nothing; no channel is available.
 }

 public static EchoService getEchoHandler()    { return (EchoService)instance.handlers.get("ECHO"); }
 public static HistoryService getErpHandler()     { return (HistoryService)instance.handlers.get("ERP"); }

 public static NetworkType getNetworkType()
 {
  // If the network type hasn't been determined, try to get it.
  if (networkType == NetworkType.Unknown && networkChecker != null)
  {
   try { networkType = networkChecker.getType(); }
   catch(Throwable t) {}
  }
  // If the network type could not be determined, assume a cellular network.
  if (networkType == null || networkType == NetworkType.Unknown) networkType = NetworkType.Cellular;
  return networkType;
 }

 static MessageService findProtocol(String protocol, String version)
 {
  // Protocol names match case-insensitively. The version check is left to the handler.
  MessageService retval = (MessageService)instance.handlers.get(protocol.toUpperCase());
  if (retval == null || !retval.acceptsTarget(version)) return null;
  return retval;
 }
 public static SiteManagementProtocol getSmpHandler()    { return (SiteManagementProtocol)instance.handlers.get("SMP"); }

 static boolean isNetworkAvailable()
 {
  // If there's a network checker, then use that.  Otherwise, assume a
  // network is not available.
  if (networkChecker != null)
  {
   try { return networkChecker.isOnline(); }
   catch(Throwable t) { return false; }
  }
  else
   return false;
 }

 static void registerProtocol(MessageService handler)
 {
  instance.handlers.put(handler.getServiceName().toUpperCase(), handler);
 }

 public static void setSocketFactory(SocketFactory factory)
 {
  // A null factory is ignored, so once a factory is set it can be replaced but not cleared.
  if (factory != null) instance.socketFactory = factory;
 }

 public static void setNetworkChecker(NetworkStatusProvider provider)
 {
  networkChecker = provider;
 }

 static NetworkType setNetworkType(NetworkType nt)
 {
  if (nt == NetworkType.Unknown) nt = NetworkType.Cellular;
  return (networkType = nt);
 }
}
