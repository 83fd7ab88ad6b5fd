/*
 * Checks parsing rules of the model: the text forms of DeviceId and which type each prefix gives,
 * the order Device returns its actions in, and how MaintenanceSettings reads its positional fields
 * when some are empty.
 */
package app.model;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.List;
import org.junit.Test;

public class ModelTest {

    @Test
    public void deviceIdTextFormAndTargets() {
        // The "H/" prefix gives HomeDevice, and toTargets writes that prefix back.
        DeviceId home = DeviceId.parse("H/1f0c0000-0000-0000-0000-000000000001");
        assertEquals(DeviceId.DeviceIdType.HomeDevice, home.getType());
        assertEquals("1f0c0000-0000-0000-0000-000000000001", home.getId());
        assertEquals("H/1f0c0000-0000-0000-0000-000000000001", home.toTargets());
        // A bare id takes the type it is read as, and ids match ignoring case.
        assertEquals(home, DeviceId.of("1F0C0000-0000-0000-0000-000000000001", DeviceId.DeviceIdType.HomeDevice));
        assertEquals(DeviceId.DeviceIdType.Unspecified, DeviceId.parse("1F0C0000-0000-0000-0000-000000000001").getType());
        assertEquals(DeviceId.DeviceIdType.Backend, DeviceId.parse("B/*").getType());
        // An unknown prefix or empty text gives null instead of throwing.
        assertNull(DeviceId.parse("X/1"));
        assertNull(DeviceId.parse(""));
        assertTrue(new DeviceId("00000000-0000-0000-0000-000000000000", DeviceId.DeviceIdType.User).isUnset());
    }

    /**
     * The day is fixed in local time, so actions built with this differ only in hour and minute.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 2, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void actionsSortByHourThenMinute() {
        Device device = new Device("DE000000-0000-0000-0000-000000000001");
        // The slots are filled out of time order: 10:05, 9:50, 10:01.
        device.setActionAt(0, new Action(true, 0, 1, at(10, 5), true, 1440));
        device.setActionAt(1, new Action(true, 0, 0, at(9, 50), true, 1440));
        device.setActionAt(2, new Action(true, 1, 1, at(10, 1), true, 1440));

        List<Action> sorted = device.getSortedActions();

        assertEquals(at(9, 50), sorted.get(0).getTime());
        assertEquals(at(10, 1), sorted.get(1).getTime());
        assertEquals(at(10, 5), sorted.get(2).getTime());
    }

    @Test
    public void emptyGeofenceSizeKeepsLaterFieldsInPlace() throws SiteException {
        // Twelve fields where the three after the first two are empty; the auto-close flag and
        // everything after it must still be read from their own positions.
        MaintenanceSettings m = new MaintenanceSettings(new String[] {
            "1", "0", "", "", "", "1", "30 min", "Installer", "M-100", "http://inst.example", "555-0100", "1700000000000" });

        // An empty field reads as size 0.
        assertEquals(0, m.getGeofenceSize());
        assertTrue(m.getAutoCloseDoorIdle());
        assertEquals("30 min", m.getCloseDoorIdleTime());
        assertEquals("555-0100", m.getInstallerPhoneNumber());
        assertEquals(1700000000000L, m.maintenanceDate);
    }
}
