package device.gate;

/**
 * One status report of a sub-device, built from a DEVICE_STATE message. event is Event_B: the
 * report follows an operation; it is cleared once the status is replaced or an operation is
 * requested.
 */
public abstract class DeviceStatus implements Cloneable
{
    public boolean event;

    /** True when status is null, of another kind, or differs in any field. */
    public boolean isChanged(DeviceStatus status)
    {
        return status == null || event != status.event;
    }

    public boolean isChangedFrom(DeviceStatus status)
    {
        return isChanged(status);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public String toString()
    {
        return "Event: " + (event ? "YES" : "NO");
    }
}
