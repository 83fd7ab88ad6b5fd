/*
 * Models an on/off outlet or auxiliary output in a DeviceGroup. It turns device reports into an
 * OutletStatus and computes a display state with a transition and an icon. computeNextState reads
 * the previous and pending statuses under the shared lock to detect on and off flips. An
 * event-flagged flip completes a requested or started operation. The state then carries an
 * animation forward until the reported status contradicts it.
 */
package device.gate;

import java.util.List;

import app.channel.AcpHandler.DeviceType;
import app.channel.AcpHandler.StateValue;
import app.channel.ProtocolLog;

/**
 * An outlet or auxiliary sub-device.
 */
public final class OutletDevice extends SubDevice
{
  public static final DeviceType type = DeviceType.Outlet;

  /** Outlet animation. */
  public static enum OutletTransition
  {
    None, TurningOn, TurningOff
  }

  public static enum OutletIcon
  {
    None, OutletOn, OutletOff
  }

  public final class OutletStatus extends DeviceStatus
  {
    public boolean on;

    @Override
    public boolean isChanged(DeviceStatus status)
    {
      if (!(status instanceof OutletStatus))
        return true;

      OutletStatus target = (OutletStatus)status;
      boolean equal = !super.isChanged(target) && on == target.on;
      return !equal;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
      return super.clone();
    }

    @Override
    public String toString()
    {
      return super.toString() + ", Outlet: " + (on ? "ON" : "OFF");
    }
  }

  public final class OutletState extends DeviceState
  {
    public OutletTransition transition = OutletTransition.None;
    public OutletIcon icon = OutletIcon.None;

    @Override
    public boolean isChanged(DeviceState state)
    {
      if (!(state instanceof OutletState))
        return true;

      OutletState target = (OutletState)state;
      boolean equal = !super.isChanged(target) && transition == target.transition && icon == target.icon;
      return !equal;
    }

    public OutletState copy()
    {
      try
      {
        return (OutletState)super.clone();
      }
      catch (CloneNotSupportedException e)
      {
      }

      return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
      return super.clone();
    }
  }

  OutletDevice(DeviceGroup parentGroup, String subID)
  {
    super(parentGroup, subID);
    previousState = new OutletState();
    currentState = new OutletState();
  }

  /**
   * Two device types map to this class: Outlet and Aux.
   */
  static boolean isOutlet(DeviceType deviceType)
  {
    return (deviceType == DeviceType.Outlet || deviceType == DeviceType.Aux);
  }

  @Override
  protected final DeviceStatus buildStatus(List stateValues)
  {
    // Only On_B and Event_B are read; if On_B is missing, on keeps its default of false.
    OutletStatus deviceStatus = new OutletStatus();
    for (StateValue value : (List<StateValue>)stateValues)
    {
      switch (value.getKey())
      {
        case On_B:
          deviceStatus.on = value.isEnabled();
          break;
        case Event_B:
          deviceStatus.event = value.isEnabled();
          break;
      }
    }
    return deviceStatus;
  }

  @Override
  public OutletState computeNextState(DeviceState currentState)
  {
    // A state of another type falls back to a default OutletState, so the transition starts from
    // None.
    OutletState lastState = (currentState instanceof OutletState) ? (OutletState)currentState : new OutletState();

    boolean statusEvent;
    boolean statusTargetOn;
    boolean turningOn;
    boolean turningOff;

    synchronized (lock)
    {
      OutletStatus prev = (OutletStatus)previousStatus;
      OutletStatus status = (OutletStatus)pendingStatus;

      // No status received yet.
      if (status == null)
        return lastState.copy();

      statusEvent = status.event;
      statusTargetOn = status.on;
      // From off, or with no earlier status, to on counts as turningOn; from on to off needs an
      // earlier status. Two reports that are both on give neither.
      turningOn = (prev == null || !prev.on) && status.on;
      turningOff = (prev != null) && prev.on && !status.on;
    }

    OutletState newState = new OutletState();
    // online is copied from the parent group on each call.
    newState.online = getGroup().isOnline();

    OperationState operationState = getOperationState();
    newState.operationState = operationState;

    // completion logic
    if (statusEvent && (turningOn || turningOff))
    {
      // An operation completes only on an event-flagged flip while it is requested or started, and
      // operationState is read again afterwards.
      if ((operationState == OperationState.OperationRequested)
        || (operationState == OperationState.OperationStarted))
      {
        ProtocolLog.info(this + " Operation completed");
        markOperationCompleted();
        operationState = getOperationState();
        newState.operationState = operationState;
      }
    }

    // animation behavior
    newState.transition = lastState.transition;
    // use previous state by default
    newState.icon = lastState.icon;
    // From None a flip starts the matching transition. A running transition stays until the status
    // contradicts it, then switches direction if this report flips the other way, or stops
    // otherwise.
    switch (newState.transition)
    {
      case None:
        // no animation ongoing, check if animations need to be scheduled
        if (turningOn)
          newState.transition = OutletTransition.TurningOn;
        else if (turningOff)
          newState.transition = OutletTransition.TurningOff;
        break;
      case TurningOn:
        if (!statusTargetOn)
        {
          if (turningOff)
            newState.transition = OutletTransition.TurningOff;
          else
            newState.transition = OutletTransition.None;
        }
        break;
      case TurningOff:
        if (statusTargetOn)
        {
          if (turningOn)
            newState.transition = OutletTransition.TurningOn;
          else
            newState.transition = OutletTransition.None;
        }
        break;
    }

    // An online group always ends with no transition; the icon below depends only on the reported
    // on flag.
    if (newState.online)
      newState.transition = OutletTransition.None;

    // static icon for off and on
    if (!statusTargetOn)
      newState.icon = OutletIcon.OutletOff;
    else
      newState.icon = OutletIcon.OutletOn;

    return newState;
  }
}
