package app.model;

/**
 * One site of the user's site list: id, name, and either a sequence number (stamp) or a version
 * id (then the sequence number is 0).
 */
public class SiteListEntry
{
    private final DeviceId siteId;
    private final String siteName;
    private final long sequenceNumber;
    private final DeviceId version;

    public SiteListEntry(DeviceId siteId, String siteName, DeviceId version)
    {
        this.siteId = siteId;
        this.siteName = siteName;
        this.sequenceNumber = 0;
        this.version = version;
    }

    public SiteListEntry(DeviceId siteId, String siteName, long sequenceNumber)
    {
        this.siteId = siteId;
        this.siteName = siteName;
        this.sequenceNumber = sequenceNumber;
        this.version = null;
    }

    public String getSiteId()          { return siteId.getId(); }
    public SiteListEntry getSiteInfo() { return this; }
    public String getSiteName()        { return siteName; }
    public long getSequenceNumber()    { return sequenceNumber; }

    @Override
    public String toString()
    {
        return siteName + " (" + siteId + ") #" + (version != null ? version.toString() : "" + sequenceNumber);
    }
}
