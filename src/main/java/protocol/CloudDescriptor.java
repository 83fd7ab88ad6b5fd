package protocol;

/**
 * A cloud-connected device product. The catalogue of profile ids (the third field of an HDev
 * record, matched ignoring case): GDO (garage door opener), GATE (gate operator), DSWING (swing
 * door operator), LIGHT (light controller), OUTLET (outlet controller). Which sub-devices a device
 * has comes from its sub-device list (e.g. "GDO.1,Light.1"), not from the profile.
 */
public final class CloudDescriptor extends DeviceDescriptor
{
    private static final CloudDescriptor[] catalogue = {
        new CloudDescriptor("GDO", "Garage door opener"),
        new CloudDescriptor("GATE", "Gate operator"),
        new CloudDescriptor("DSWING", "Swing door operator"),
        new CloudDescriptor("LIGHT", "Light controller"),
        new CloudDescriptor("OUTLET", "Outlet controller"),
    };

    private final String id;

    private CloudDescriptor(String profileId, String description)
    {
        super(profileId, description);
        id = profileId;
    }

    static CloudDescriptor find(String profileId)
    {
        for (CloudDescriptor d : catalogue)
            if (d.id.equalsIgnoreCase(profileId)) return d;
        return null;
    }
}
