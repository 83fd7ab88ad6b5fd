package device.gate;

/**
 * The state a sub-device shows, computed from its statuses. Subclasses compare their own fields
 * in isChanged (or isChangedFrom) and call the base for these.
 */
public abstract class DeviceState implements Cloneable
{
    /** Mirrors DeviceGroup.isOnline(). */
    public boolean online;

    public SubDevice.OperationState operationState = SubDevice.OperationState.OperationNone;

    /** True when state is null, of another kind, or differs in any field. */
    public boolean isChanged(DeviceState state)
    {
        return state == null || online != state.online || operationState != state.operationState;
    }

    public boolean isChangedFrom(DeviceState state)
    {
        return isChanged(state);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public String toString()
    {
        return "Online flag: " + online + ", Operation: " + operationState;
    }
}
