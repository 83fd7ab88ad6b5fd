// Stands in for the Wi-Fi access point a device opens while it is set up (the device is outside hardware).
package stubs.backend;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the access point of one device being set up: a TLS WebSocket server on this machine
 * (the backend's key store) that the app reaches through AccessPointChannel (setting
 * gto.accesspoint.url). It answers CMP HELLO with a WELCOME naming the device, the site it is in
 * and the Wi-Fi networks it sees ("Net-nn:ssid,Open|WEP|WPA2,rssi"), and CONNECT_TO_AP with
 * WILL_CONNECT_TO_AP. The device then joins the backend: it stays in its own site, or else is added
 * to the first site owned by the user who sent CONNECT_TO_AP, at the location with the given SSID.
 */
public class AccessPointServer extends BackendServer {
    final BackendServer backend;
    final String deviceId = uuid(), name, profileId, subDevices;
    final String[] networks;

    public AccessPointServer(BackendServer backend, String name, String profileId, String subDevices, String... networks) {
        this.backend = backend;
        this.name = name;
        this.profileId = profileId;
        this.subDevices = subDevices;
        this.networks = networks;
    }

    /** Runs a backend (port, data file) and beside it the access point (port) of a new gate. */
    public static void main(String[] args) throws Exception {
        BackendServer b = new BackendServer(new File(args.length > 2 ? args[2] : "stubs/backend/data.txt"));
        System.out.println("Stand-in backend listening on wss://localhost:" + b.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443) + "/Connection");
        AccessPointServer ap = new AccessPointServer(b, "Side gate", "GATE", "Gate", "HomeWiFi,WPA2,-48");
        System.out.println("Stand-in device access point listening on wss://localhost:" + ap.start(args.length > 1 ? Integer.parseInt(args[1]) : 8444) + "/Connection");
        Thread.currentThread().join();
    }

    @Override
    synchronized void handle(Conn c, Msg m) {
        Msg r;
        if (m.proto.equals("CMP") && m.cmd.equals("HELLO")) {
            String siteId;
            synchronized (backend) {
                LinkedHashMap<String, String> site = backend.siteOfDevice(deviceId);
                siteId = site == null ? "" : fields(site.get("Site"))[0];
            }
            r = new Msg("CMP", "WELCOME").put("TargetsHere", "H/" + deviceId).put("SendingDeviceID", "H/" + deviceId)
                    .put("SendingSiteID", siteId).put("ProfileID", profileId);
            for (int i = 0; i < networks.length; i++) r.put(String.format("Net-%02d", i), networks[i]);
        } else if (m.proto.equals("CMP") && m.cmd.equals("CONNECT_TO_AP")) {
            r = new Msg("CMP", "WILL_CONNECT_TO_AP").put("SendingSiteID", join(m.get("SendingUserID"), m.get("SSID")))
                    .put("SendingDeviceID", "H/" + deviceId);
        } else {
            return;
        }
        c.send(r.put("ResponseTo", m.get("MessageID")));
    }

    /** Puts the device in a backend site as described above; returns the site id, "" if none. */
    String join(String userId, String ssid) {
        synchronized (backend) {
            LinkedHashMap<String, String> site = backend.siteOfDevice(deviceId);
            for (LinkedHashMap<String, String> s : backend.sites.values())
                if (site == null && isOwner(s, userId)) site = s;
            if (site == null) return "";
            if (backend.hdev(site, deviceId) == null) {
                String location = "";
                for (Map.Entry<String, String> e : site.entrySet())
                    if (e.getKey().startsWith("Locn-") && fields(e.getValue()).length > 7 && fields(e.getValue())[7].equals(ssid))
                        location = fields(e.getValue())[0];
                long n = site.keySet().stream().filter(k -> k.startsWith("HDev-")).count();
                site.put("HDev-" + n, String.join(",", deviceId, name, profileId, "1", location, subDevices.replace(",", "\\,")));
                String[] f = fields(site.get("Site"));
                site.put("Site", f[0] + "," + f[1] + "," + (Long.parseLong(f[2]) + 1));
                backend.changed(null, site);
            }
            return fields(site.get("Site"))[0];
        }
    }
}
