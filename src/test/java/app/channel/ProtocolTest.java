/*
 * Checks the message layer from text to listener. A frame written by Message parses back with the
 * same command, headers and body. A SITE_CONFIG frame given to the site handler yields a
 * SiteConfiguration that writes back the same records. DEVICE_STATE frames reach a registered
 * listener as typed values, and a stale report is dropped. Each test adds its listener to a shared
 * handler from ServiceRegistry and removes it in a finally block, so no later test gets its
 * callbacks.
 */
package app.channel;

import static org.junit.Assert.*;

import app.model.Clock;
import app.model.SiteConfiguration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.junit.Test;

public class ProtocolTest {

    /** Parses one frame's text the way ChannelConnection does (first line, then headers). */
    static Message parse(String text) {
        // The first line ends at the first newline; trim drops the carriage return of the CRLF
        // ending. A frame with no newline makes substring throw.
        int nl = text.indexOf('\n');
        // For example, "CMP/1.0 HELLO" splits into "CMP/1.0" and "HELLO".
        String[] first = text.substring(0, nl).trim().split(" ");
        String[] proto = first[0].split("/");
        Message m = new Message(proto[0], proto[1], first[1], false);
        // parseHeaders fills the headers from the text after the first line and returns what
        // follows them, which becomes the body ("body text" in the first test).
        m.setBody(m.parseHeaders(text.substring(nl + 1)));
        return m;
    }

    @Test
    public void messageIsWrittenAndParsedBack() {
        Message sent = new Message("CMP", "1.0", "HELLO");
        sent.getHeaders().put("UserEmail", "a@b.c");
        sent.getHeaders().put("Targets", "B/*");
        sent.setBody("body text");

        String text = sent.serialize();
        // The written frame starts with protocol/version and command, then a MessageID header
        // ahead of the headers the test put.
        assertTrue(text.startsWith("CMP/1.0 HELLO\r\nMessageID:"));
        Message received = parse(text);

        assertEquals("HELLO", received.getCommand());
        // Header entries are compared as ordered lists, so their order must survive the round
        // trip, not just their content.
        assertEquals(new ArrayList<>(sent.getHeaders().entrySet()), new ArrayList<>(received.getHeaders().entrySet()));
        assertEquals("body text", received.getBody());
    }

    @Test
    public void siteConfigIsParsedAndWrittenBackWithTheSameRecords() {
        String[] records = {
            "Site:5A1E0000-0000-0000-0000-000000000001,Home,7",
            "SiteOwner:0BE00000-0000-0000-0000-000000000001",
            "User-0:0BE00000-0000-0000-0000-000000000001,Ann Lee,1,0,DE000000-0000-0000-0000-000000000001:Operable",
            "User-1:0BE00000-0000-0000-0000-000000000002,Bob,0,0,DE000000-0000-0000-0000-000000000001:Visible",
            "HDev-0:DE000000-0000-0000-0000-000000000001,Garage,GDO,3,10C00000-0000-0000-0000-000000000001,GDO.1\\,Light.1",
            "DevOpts-0:1,0,-73.9,40.7,150,1,30 min,Installer Co,M-100,http://inst.example,555-0100,1700000000000",
            "AAct-0:0,1,0,1,1700000000000,1,1440",
            "ACls-0:1,HDev-0,30",
            "MDev-0:3E000000-0000-0000-0000-000000000001,Meter,0",
            "Locn-0:10C00000-0000-0000-0000-000000000001,Home network,1 Main St,Springfield,IL,62701,US,HomeWiFi,00:11:22:33:44:55",
            "Inv-0:1E000000-0000-0000-0000-000000000001,carl@example.com,0BE00000-0000-0000-0000-000000000003,0,",
        };
        // The blank line after the last record ends the header block.
        Message m = parse("SMP/1.0 SITE_CONFIG\r\n" + String.join("\r\n", records) + "\r\n\r\n");
        // A one-element array lets the anonymous listener hand its result out, since captured
        // locals must be effectively final.
        final SiteConfiguration[] received = new SiteConfiguration[1];
        SiteListener listener = new SiteListener() {
            @Override public void siteConfig(SiteConfiguration site) { received[0] = site; }
        };
        SiteManagementProtocol smp = ServiceRegistry.getSmpHandler();
        smp.addListener(listener);
        try {
            smp.handleMessage(m, null);
        } finally {
            smp.removeListener(listener);
        }

        assertNotNull(received[0]);
        // The owner is found by matching the SiteOwner record's guid against the User records.
        assertEquals("0BE00000-0000-0000-0000-000000000001", received[0].findOwnerUser().getGuid());
        LinkedHashMap<String, String> written = new LinkedHashMap<>();
        // A LinkedHashMap keeps the order fillMap writes in, so the lines can be compared record
        // by record, including the escaped comma in the HDev record.
        received[0].fillMap(written, false);
        List<String> lines = new ArrayList<>();
        for (String key : written.keySet()) lines.add(key + ":" + written.get(key));
        // Writing raises the sequence number (7 -> 8); every other record comes back unchanged.
        records[0] = "Site:5A1E0000-0000-0000-0000-000000000001,Home,8";
        assertEquals(java.util.Arrays.asList(records), lines);
    }

    @Test
    public void deviceStateReachesListenerTypedAndOutOfDateReportIsDropped() {
        final List<HashMap<String, List<AcpHandler.StateValue>>> reports = new ArrayList<>();
        final List<String> devices = new ArrayList<>();
        DeviceStateListener listener = new DeviceStateListener() {
            @Override
            public void deviceState(String site, String device, long esn, AcpHandler.ReportMode mode,
                                    HashMap<String, List<AcpHandler.StateValue>> states) {
                devices.add(site + " " + device + " " + esn + " " + mode);
                reports.add(states);
            }
        };
        AcpHandler acp = ServiceRegistry.getAcpHandler();
        acp.deliver(listener);
        try {
            // ESN and SendTime are filled in per report; the frame's other headers and sub-device
            // values stay the same.
            String state = "ACP/1.0 DEVICE_STATE\r\nSendingSiteID:S1\r\nSendingDeviceID:H/DE000000-0000-0000-0000-0000000000AA\r\n"
                + "ESN:%d\r\nType:Event\r\nSendTime:%s\r\nSubDev-GDO.1:Open_B:true,Open_P:100,BatLvl_I:1,Event_B:true\r\n\r\n";
            acp.handleMessage(parse(String.format(state, 8, Clock.formatDate(new Date(2_000_000)))), null);
            // This report has a lower ESN (7 against 8) and an earlier send time, so it is out of
            // date and never reaches the listener.
            acp.handleMessage(parse(String.format(state, 7, Clock.formatDate(new Date(1_000_000)))), null);
        } finally {
            acp.removeListener(listener);
        }

        assertEquals(1, reports.size());
        // The "H/" prefix is gone from the device id handed to the listener.
        assertEquals("S1 DE000000-0000-0000-0000-0000000000AA 8 Event", devices.get(0));
        // States are keyed by sub-device name without the "SubDev-" prefix, with values in frame
        // order.
        List<AcpHandler.StateValue> gdo = reports.get(0).get("GDO.1");
        assertEquals(AcpHandler.StatusKey.Open_B, gdo.get(0).getKey());
        assertEquals(Boolean.TRUE, gdo.get(0).getValue());
        // Open_B arrives as Boolean and Open_P as Integer, so the key's suffix decides the value's
        // type.
        assertEquals(Integer.valueOf(100), gdo.get(1).getValue());
        assertEquals(1, gdo.get(2).getIntValue());
        assertTrue(gdo.get(3).isEnabled());
    }
}
