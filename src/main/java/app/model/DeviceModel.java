/*
 * Holds a location's seven text values after the NamedEntity header and maps them to and from a
 * record: the constructor copies record fields 2 to 8 into the values array, and toRecord writes
 * them back into the same slots after the header.
 */
package app.model;

/**
 * A site location (the Wi-Fi network devices are on). Record (Locn-n): guid, name, address,
 * city, state, postal code, country, SSID, BSSID. Devices point at it by their site location id.
 */
public class DeviceModel extends NamedEntity
{
    /**
     * Slots in record order: address, city, state, postal code, country, SSID, BSSID; all start as
     * "" so a short record leaves the rest empty.
     */
    private final String[] values = { "", "", "", "", "", "", "" };

    public DeviceModel(String guid)
    {
        super(guid);
    }

    DeviceModel(String[] fields) throws SiteException
    {
        super(fields);
        // Stops at whichever runs out first; e.g. a 5-field record fills only address, city and
        // state.
        for (int i = 0; i < values.length && i + 2 < fields.length; i++) values[i] = fields[i + 2];
    }

    String[] toRecord(String[] output)
    {
        output = super.toRecord(padRecord(output, 2 + values.length));
        // Runs after super.toRecord, so the values fill slots 2 to 8 behind the header.
        System.arraycopy(values, 0, output, 2, values.length);
        return output;
    }

    private static String orEmpty(String s)    { return s == null ? "" : s; }

    public String getId()                      { return getGuid(); }
    public String getLocationId()              { return getGuid(); }
    public String getAddress()                 { return values[0]; }
    public void setAddress(String s)           { values[0] = orEmpty(s); }
    public String getCity()                    { return values[1]; }
    public void setCity(String s)              { values[1] = orEmpty(s); }
    public String getState()                   { return values[2]; }
    public void setState(String s)             { values[2] = orEmpty(s); }
    public String getPostalCode()              { return values[3]; }
    public void setPostalCode(String s)        { values[3] = orEmpty(s); }
    public String getCountry()                 { return values[4]; }
    public void setCountry(String s)           { values[4] = orEmpty(s); }
    public String getSsid()                    { return values[5]; }
    public void setSsid(String s)              { values[5] = orEmpty(s); }
    public String getBssid()                   { return values[6]; }
}
