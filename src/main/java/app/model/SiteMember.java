/*
 * Holds one site member's flags and per-device access levels, and converts them to and from a
 * field array. parse splits a text into fields and hands them to the array constructor, which lets
 * the superclass read its fields and then reads administrator, inactive and permissions from
 * fields 2 to 4; serialize goes the other way through toRecord and joinFields. The owner flag
 * changes only through setOwner and is not written to the record.
 */
package app.model;

/**
 * A site member. Record (User-n): userId, name, administrator 1/0, inactive 1/0, perms (see
 * Permissions). serialize/parse give and read the same record as one text.
 */
public class SiteMember extends NamedEntity
{
    /**
     * isVisible is true for both Visible and Operable, while isOperable is true only for Operable.
     */
    public enum AccessLevel
    {
        Invisible, Visible, Operable;

        public boolean isInvisible() { return this == Invisible; }
        public boolean isVisible()   { return this != Invisible; }
        public boolean isOperable()  { return this == Operable; }
    }

    private boolean administrator;
    private boolean inactive;
    private boolean owner;
    private Permissions permissions = new Permissions("");

    public SiteMember(String guid)
    {
        super(guid);
    }

    public SiteMember(String[] fields) throws SiteException
    {
        super(fields);
        // A missing field, or any value other than "1", reads as false. For example, a record of
        // only two fields gives an active non-administrator with empty permissions.
        administrator = fields.length > 2 && fields[2].equals("1");
        inactive = fields.length > 3 && fields[3].equals("1");
        permissions = new Permissions(fields.length > 4 ? fields[4] : "");
    }

    public static SiteMember parse(String text) throws SiteException
    {
        return new SiteMember(Clock.splitFields(text));
    }

    public String serialize()
    {
        return Clock.joinFields(toRecord(null));
    }

    String[] toRecord(String[] output)
    {
        // Fields 2 to 4, written below, must exist in the array returned here. The pad call asks
        // for five entries before the superclass fills its own fields.
        output = super.toRecord(padRecord(output, 5));
        output[2] = administrator ? "1" : "0";
        output[3] = inactive ? "1" : "0";
        output[4] = permissions.toString();
        return output;
    }

    public String getUserId()                      { return getGuid(); }
    public boolean isAdministrator()               { return administrator; }
    public boolean isAdmin()                       { return administrator; }
    public void setAdministrator(boolean admin)    { administrator = admin; }
    /** Owner or administrator. */
    public boolean hasAdminRole()                  { return owner || administrator; }
    public boolean isInactive()                    { return inactive; }
    public void setOwner(boolean owner)            { this.owner = owner; }
    public String getDevicePermissions()           { return permissions.toString(); }

    /**
     * Each get/set pair below forwards to permissions, so all three names read and write the same
     * level for a device.
     */
    public AccessLevel getAccess(String deviceGuid)                   { return permissions.get(deviceGuid); }
    public void setAccess(String deviceGuid, AccessLevel level)       { permissions.set(deviceGuid, level); }
    public AccessLevel getAccessLevel(String deviceGuid)              { return getAccess(deviceGuid); }
    public void setAccessLevel(String deviceGuid, AccessLevel level)  { setAccess(deviceGuid, level); }
    public AccessLevel getPermission(String deviceGuid)               { return getAccess(deviceGuid); }
    public void setPermission(String deviceGuid, AccessLevel level)   { setAccess(deviceGuid, level); }
}
