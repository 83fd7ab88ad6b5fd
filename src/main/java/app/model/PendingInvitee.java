/*
 * Reads and writes an invitation record of five fields, keeping the per-device access in a
 * Permissions object that is rebuilt from field 4 and written back to it.
 */
package app.model;

/**
 * An invitation not yet accepted. Record (Inv-n): inviteId, name (e-mail), userId, administrator
 * 1/0, perms (see Permissions).
 */
public class PendingInvitee extends NamedEntity
{
    private String userId = "";
    private boolean administrator;
    private Permissions permissions = new Permissions("");

    PendingInvitee(String[] fields) throws SiteException
    {
        super(fields);
        // A missing field keeps its default: empty user id, not administrator, and no listed
        // devices, so every device reads as Operable.
        if (fields.length > 2) userId = fields[2];
        administrator = fields.length > 3 && fields[3].equals("1");
        permissions = new Permissions(fields.length > 4 ? fields[4] : "");
    }

    String[] toRecord(String[] output)
    {
        output = super.toRecord(padRecord(output, 5));
        output[2] = userId;
        output[3] = administrator ? "1" : "0";
        output[4] = permissions.toString();
        return output;
    }

    public String getUserId()                      { return userId; }
    public boolean isAdministrator()               { return administrator; }
    public boolean isAdmin()                       { return administrator; }
    public void setAdministrator(boolean admin)    { administrator = admin; }
    /**
     * Lookups and changes go straight to the Permissions object, so a change shows up in the next
     * toRecord.
     */
    public SiteMember.AccessLevel getPermission(String deviceGuid)              { return permissions.get(deviceGuid); }
    public void setPermission(String deviceGuid, SiteMember.AccessLevel level)  { permissions.set(deviceGuid, level); }
}
