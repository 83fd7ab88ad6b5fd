/*
 * Base for one addressable device inside a DeviceGroup, tracking its latest status, a state
 * derived from it and the progress of a user operation. Status lists from the group pass through
 * the subclass's buildStatus; a status that differs from the pending one replaces it and triggers
 * a recompute through computeNextState. Commands go to the ACP handler with the group's id as path
 * and then mark the operation requested. The next status list marks it started, and a completed or
 * failed operation reads as none once 2.75 seconds have passed. Updates to these fields are made
 * while holding lock.
 */
package device.gate;

import java.util.List;

import app.channel.AcpHandler;
import app.channel.ProtocolLog;
import app.channel.ServiceRegistry;

public abstract class SubDevice {
    private final DeviceGroup group;
    private final String deviceId;
    private final AcpHandler.DeviceType kind;
    private final int typeCode;
    private final int typeVariant;
    private OperationState operationState = OperationState.OperationNone;
    protected DeviceState previousState;
    protected DeviceState currentState;
    protected DeviceStatus previousStatus = null;
    /**
     * Null until the first status list arrives; because null counts as changed, that first list is
     * always stored.
     */
    protected DeviceStatus pendingStatus = null;
    /**
     * System.nanoTime of the last operation state change, reset to 0 when a finished operation
     * falls back to none.
     */
    private long stateChangeTime;
    public enum OperationState {
        OperationNone,
        OperationRequested,
        OperationStarted,
        OperationCompleted,
        OperationFailed
    }

    public abstract DeviceState computeNextState(DeviceState prevState);
    protected abstract DeviceStatus buildStatus(List subDeviceList);

    /**
     * Java monitors are reentrant, so methods holding this lock can call setOperationState and
     * advanceState, which lock it again.
     */
    protected final Object lock = new Object();

    SubDevice(DeviceGroup deviceGroup, String str) {
        group = deviceGroup;
        deviceId = str;
        int[] args = new int[2];
        // parseAddress returns the kind and fills args with the type code and the variant.
        kind = ServiceRegistry.getAcpHandler().parseAddress(str, args);
        typeCode = args[0];
        typeVariant = args[1];
    }

    private void setOperationState(OperationState op) {
        synchronized (lock) {
                ProtocolLog.info("setOperationState: oldState: " + operationState + " newState: " + op);
            operationState = op;
            stateChangeTime =System.nanoTime();
        }
    }

    private void advanceState() {
        synchronized (lock) {
            DeviceState newState = computeNextState(currentState);
            // The state is replaced only when the subclass reports a difference, so previousState
            // holds the last distinct state.
            if (newState.isChangedFrom(currentState)) {
                previousState = currentState;
                currentState = newState;
            }
        }
    }

    final void refreshState() {
        synchronized (lock) {
            advanceState();
        }
    }

    public final void markOperationRequested() {
        synchronized (lock) {
                ProtocolLog.info("applyOperationInitiated: " + this);
            setOperationState(OperationState.OperationRequested);
            // Clears the event flag on the stored status, so it no longer reports an event once an
            // operation is requested.
            if (pendingStatus != null) {
                pendingStatus.event = false;
            }
            advanceState();
        }
    }

    public final void markOperationTimedOut() {
        synchronized (lock) {
                ProtocolLog.info("applyOperationTimedOut: " + this);
            // A timeout with no operation in progress is ignored; otherwise the operation is
            // marked failed and the state is recomputed.
            if (operationState != OperationState.OperationNone) {
                setOperationState(OperationState.OperationFailed);
                advanceState();
            }
        }
    }

    final void applyStatusList(List statusList) {
        // buildStatus runs before the lock is taken; only the comparison and the swap are guarded.
        DeviceStatus newStatus = buildStatus(statusList);
        synchronized (lock) {
            // The first status list after a request is taken as the operation having started,
            // whether or not the status changed.
            if (operationState == OperationState.OperationRequested) {
                markOperationStarted();
            }
            if (newStatus.isChangedFrom(pendingStatus)) {
                previousStatus = pendingStatus;
                // The outgoing status becomes previousStatus with its event flag cleared.
                if (pendingStatus != null) {
                    pendingStatus.event = false;
                }
                pendingStatus = newStatus;
                advanceState();
            }
        }
    }

    public final DeviceGroup getGroup() {
        return group;
    }

    public OperationState getOperationState() {
        synchronized(lock) {
            // Completed or failed operations fall back to none after 2.75 seconds
            if ((operationState == OperationState.OperationCompleted || operationState == OperationState.OperationFailed)
                    && System.nanoTime() - stateChangeTime >= 2750000000L) {
                setOperationState(OperationState.OperationNone);
                stateChangeTime = 0;
            }
            return operationState;
        }
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final boolean isOnline() {
        return group.isOnline();
    }

    protected void sendCommand(AcpHandler.DeviceAction action) {
        // Sends 0 as the value for commands without a parameter, then marks the request, which
        // also recomputes the state.
        ServiceRegistry.getAcpHandler().operateDevice(getDevicePath(), deviceId, action, 0);
        markOperationRequested();
    }

    protected void sendCommandWithParam(AcpHandler.DeviceAction action, int value) {
        ServiceRegistry.getAcpHandler().operateDevice(getDevicePath(), deviceId, action, value);
        markOperationRequested();
    }

    /**
     * These three change only the operation state; unlike markOperationRequested, they do not
     * recompute the device state.
     */
    protected final void markOperationCompleted() {
        setOperationState(OperationState.OperationCompleted);
    }

    protected final void markOperationFailed() {
        setOperationState(OperationState.OperationFailed);
    }

    protected final void markOperationStarted() {
        setOperationState(OperationState.OperationStarted);
    }

    public String getDevicePath() {
        return group.getDeviceId().getIdString();
    }

    @Override
    public String toString() {
        return group + " " + kind + ": " + deviceId;
    }

    public long getStateChangeTime() {
        return stateChangeTime;
    }
}
