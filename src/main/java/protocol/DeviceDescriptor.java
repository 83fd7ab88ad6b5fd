package protocol;

import app.model.DeviceId;

/**
 * The description of a device product, found by its profile id.
 */
public abstract class DeviceDescriptor
{
    private final String profileId;
    private final String description;

    DeviceDescriptor(String profileId, String description)
    {
        this.profileId = profileId;
        this.description = description;
    }

    /** The catalogue entry of the profile (see CloudDescriptor), or null for an unknown profile. */
    public static DeviceDescriptor fromProfileId(DeviceId profileId)
    {
        return profileId == null ? null : CloudDescriptor.find(profileId.getId());
    }

    @Override
    public String toString()
    {
        return profileId + ": " + description;
    }
}
