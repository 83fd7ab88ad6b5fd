// Stands in for the app-status service that tells the app whether its version is current, has an update or has expired.
package stubs.appstatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app-status service (GtoApplication.APP_STATUS_API): an HTTPS server on this
 * machine answering POST /status/app_status_service?req=APP, whose JSON body carries reqBodyData,
 * with {"message":...,"appStatus":...} of that app as its data holds them. Data file
 * (stubs/appstatus/status.txt): "app|appStatus|message" lines; appStatus 1 or 2: an update is
 * offered, 3: the version has expired; "\n" in a message is a line break. Its certificate is the
 * stand-in backend's (stubs/backend/server.keystore), signed by the CA the app ships.
 */
public class AppStatusServer {
    final Map<String, String[]> apps = new HashMap<>();
    private HttpsServer server;

    public AppStatusServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", 3);
            set(f[0], Integer.parseInt(f[1]), f[2].replace("\\n", "\n"));
        }
    }

    /** Sets the status held for an app, as the service's operator does when a version is superseded or expires. */
    public synchronized void set(String app, int appStatus, String message) {
        apps.put(app, new String[] {String.valueOf(appStatus), message});
    }

    /** Listens on the given port (0 picks one) and returns the port. */
    public int start(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend/server.keystore")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/status/app_status_service", this::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized void answer(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = x.getRequestURI().getQuery();
        String[] status = query != null && query.startsWith("req=") ? apps.get(query.substring(4)) : null;
        byte[] out = new byte[0];
        if (x.getRequestMethod().equals("POST") && body.contains("\"reqBodyData\"") && status != null) {
            out = ("{\"message\":\"" + status[1].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                    + "\",\"appStatus\":" + status[0] + "}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
        }
        x.sendResponseHeaders(out.length > 0 ? 200 : 400, out.length > 0 ? out.length : -1);
        x.getResponseBody().write(out);
        x.close();
    }

    public static void main(String[] args) throws Exception {
        AppStatusServer s = new AppStatusServer(new File(args.length > 1 ? args[1] : "stubs/appstatus/status.txt"));
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8444);
        System.out.println("Stand-in app-status service on https://localhost:" + port + "/status/app_status_service?req=entrematic");
    }
}
