/*
 * Models a dimmable light in a DeviceGroup. It sends on, off and dim commands and turns device
 * reports into a display state with an animation and an icon. Commands go out only when the
 * current level shows they would change something, or when no status has arrived yet or an
 * operation is still in progress. getLevel prefers a dim level that has been requested but not yet
 * confirmed, and isOn, the command guards and computeNextState all build on it. computeNextState
 * compares the previous and pending statuses under the shared lock to detect on, off and dim
 * transitions, finishes pending operations and chooses the animation and icon.
 */
package device.gate;

import java.util.List;

import app.channel.AcpHandler;
import app.channel.AcpHandler.DeviceAction;
import app.channel.AcpHandler.DeviceType;
import app.channel.AcpHandler.StateValue;
import app.channel.ProtocolLog;

/**
 * A dimmable light sub-device.
 */
public final class LightDevice extends SubDevice
{
  public static final DeviceType type = DeviceType.Light;

  /** Light animation. */
  public static enum LightTransition
  {
    None, TurningOn, TurningOff
  }

  public static enum LightIcon
  {
    None, LightOn, LightOff, LightPartiallyOn
  }

  /**
   * Built by buildStatus. on comes from On_B and level from On_P, and the two are read
   * independently.
   */
  public static class LightStatus extends DeviceStatus
  {
    public boolean on;

    /** Level in percent. */
    public int level = 0;

    @Override
    public boolean isChanged(DeviceStatus status)
    {
      if (!(status instanceof LightStatus))
        return true;

      LightStatus target = (LightStatus)status;
      // Equal only when the base fields, on and level all match; a status of another class counts
      // as changed.
      boolean equal = !super.isChanged(target) && on == target.on && level == target.level;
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
      return super.toString() + ", Light: " + (on ? "ON" : "OFF") + ", Level: " + level + "%";
    }
  }

  public static class LightState extends DeviceState
  {
    public int level = 0;
    public LightTransition animation = LightTransition.None;
    public LightIcon iconState = LightIcon.None;

    @Override
    public boolean isChanged(DeviceState state)
    {
      if (!(state instanceof LightState))
        return true;

      LightState target = (LightState)state;
      boolean equal = !super.isChanged(target)
        && animation == target.animation
        && iconState == target.iconState
        && level == target.level;
      return !equal;
    }

    /**
     * Returns a clone made through the base clone, or null if cloning throws; computeNextState and
     * getLightState pass that result on unchanged.
     */
    public LightState copy()
    {
      try
      {
        return (LightState)super.clone();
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

    @Override
    public String toString()
    {
      // ON or OFF here depends on level > 0, not on an on flag.
      return super.toString() + ", Light: " + (level > 0 ? "ON" : "OFF")
        + ", Level: " + level + "%"
        + ", Animation: " + animation
        + ", static icon: " + iconState;
    }
  }

  LightDevice(DeviceGroup parentGroup, String subID)
  {
    super(parentGroup, subID);
    // Both slots start as default LightState objects (level 0, no animation, icon None).
    previousState = new LightState();
    currentState = new LightState();
  }

  static boolean isLight(DeviceType deviceType)
  {
    return deviceType == DeviceType.Light;
  }

  public final void turnOff(boolean force)
  {
    synchronized (lock)
    {
      // The log line is written before the guard, so calls that send nothing are still recorded.
      ProtocolLog.info("" + this
        + ": turnLightOff(" + "forced=" + force + ")"
        + " light is " + (isOn() ? "on" : "off"));
      // Off is sent when forced or when getLevel is above 0, so a pending dim level counts as on.
      if (force || isOn())
      {
        pendingCommand = DeviceAction.Off;
        sendCommand(DeviceAction.Off);
      }
    }
  }

  public final void requestOn()
  {
    OperationState operationState = getOperationState();
    // Forces the command when no status has arrived or an operation is requested or started,
    // because in those cases the level isOn reads is not yet a confirmed one.
    boolean hasNoStatusYet = (pendingStatus == null);
    turnOn(hasNoStatusYet
      || (operationState == OperationState.OperationRequested)
      || (operationState == OperationState.OperationStarted));
  }

  public final void turnOn(boolean force)
  {
    synchronized (lock)
    {
      ProtocolLog.info("" + this
        + ": turnLightOn(" + "forced=" + force + ")"
        + " light is " + (isOn() ? "on" : "off"));
      if (force || !isOn())
      {
        pendingCommand = DeviceAction.On;
        sendCommand(DeviceAction.On);
      }
    }
  }

  public final void setDimLevel(int targetLevel)
  {
    // The target is clamped to 0..100: -5 becomes 0 and 150 becomes 100.
    if (targetLevel < 0)
      targetLevel = 0;
    if (targetLevel > 100)
      targetLevel = 100;

    synchronized (lock)
    {
      OperationState operationState = getOperationState();

      boolean isTemporary = (pendingStatus == null)
        || (operationState == OperationState.OperationRequested)
        || (operationState == OperationState.OperationStarted);

      boolean isOffState = !isOn();

      boolean isAlreadySet = getLevel() == targetLevel;

      // The command is skipped only when no operation is pending, a status exists, the light is on
      // and the level already matches. A settled light at 60 given 60 sends nothing; the same call
      // sends while the light is off.
      if (isTemporary || isOffState || !isAlreadySet)
      {
        pendingCommand = DeviceAction.DimPercent;
        // dimLevel is stored before sending, so getLevel reports the target while the DimPercent
        // operation is pending.
        dimLevel = targetLevel;
        sendCommandWithParam(DeviceAction.DimPercent, targetLevel);
      }
    }
  }

  @Override
  protected final DeviceStatus buildStatus(List stateValues)
  {
    LightStatus deviceStatus = new LightStatus();
    for (StateValue value : (List<StateValue>)stateValues)
    {
      switch (value.getKey())
      {
        case On_B:
          deviceStatus.on = value.isEnabled();
          break;
        case On_P:
          deviceStatus.level = value.getIntValue();
          break;
        case Event_B:
          deviceStatus.event = value.isEnabled();
          break;
      }
    }
    return deviceStatus;
  }

  /** Used command value while in RequestedState state. */
  private AcpHandler.DeviceAction pendingCommand = DeviceAction.Unknown;
  private int dimLevel = 0;
  private boolean unused = false;

  public final void toggle()
  {
    // Chooses the direction from getLevel, so a pending dim level decides whether the toggle turns
    // the light off or on.
    if (isOn())
      requestOff();
    else
      requestOn();
  }

  @Override
  public LightState computeNextState(DeviceState currentState)
  {
    // A state of another type falls back to a default LightState, so the animation then starts
    // from None.
    LightState lastState = (currentState instanceof LightState) ? (LightState)currentState : new LightState();

    boolean statusEvent;
    boolean statusTargetOn;
    boolean turningOn;
    boolean turningOff;
    int level;
    int dimRequested;

    // Both statuses are read together under the lock; everything after the block works on local
    // copies.
    synchronized (lock)
    {
      LightStatus prev = (LightStatus)previousStatus;
      LightStatus status = (LightStatus)pendingStatus;

      // No status received yet.
      if (status == null)
        return lastState.copy();

      statusEvent = status.event;
      statusTargetOn = status.on;
      level = getLevel();
      // turningOn is true when there is no earlier status or it was off and the new one is on;
      // turningOff needs an earlier status that was on and a new one that is off.
      turningOn = (prev == null || !prev.on) && status.on;
      turningOff = (prev != null) && prev.on && !status.on;
      // Without an earlier status this is 0; going from level 40 to 70 gives +30, which counts as
      // brightening.
      dimRequested = (prev == null) ? 0 : (status.level - prev.level);
    }

    LightState newState = new LightState();
    newState.online = getGroup().isOnline();

    OperationState operationState = getOperationState();
    newState.operationState = operationState;

    // a pending operation fails while the group is flagged
    if (newState.online
      && ((operationState == OperationState.OperationRequested)
        || (operationState == OperationState.OperationStarted)))
    {
      // This check runs before the completion check, and operationState is read again, so the
      // completion block below works on the updated state.
      ProtocolLog.info(this + " Operation failed (device offline)");
      markOperationFailed();
      operationState = getOperationState();
      newState.operationState = operationState;
    }

    // completion logic
    if (statusEvent && (turningOn || turningOff || (dimRequested != 0)))
    {
      // An operation completes only when the report is flagged as an event and shows an on/off
      // flip or a level change.
      if ((operationState == OperationState.OperationRequested)
        || (operationState == OperationState.OperationStarted))
      {
        ProtocolLog.info(this + " Operation completed");
        markOperationCompleted();
        operationState = getOperationState();
        newState.operationState = operationState;
      }
    }

    // Level comes from getLevel, so while a dim is pending it is the requested level, and it
    // drives the icon: with the status on, 100 gives LightOn and 1 to 99 gives LightPartiallyOn.
    newState.level = level;

    // animation behavior
    newState.animation = lastState.animation;
    // use previous state by default
    newState.iconState = lastState.iconState;
    // An animation carries over from the last state until the reported on flag contradicts it.
    // TurningOn with the status now off becomes TurningOff if this report dims or turns the light
    // off, and None otherwise.
    switch (newState.animation)
    {
      case None:
        if (turningOn || (dimRequested > 0))
          newState.animation = LightTransition.TurningOn;
        else if (turningOff || (dimRequested < 0))
          newState.animation = LightTransition.TurningOff;
        break;
      case TurningOn:
        if (!statusTargetOn)
        {
          if (turningOff || (dimRequested < 0))
            newState.animation = LightTransition.TurningOff;
          else
            newState.animation = LightTransition.None;
        }
        break;
      case TurningOff:
        if (statusTargetOn)
        {
          if (turningOn || (dimRequested > 0))
            newState.animation = LightTransition.TurningOn;
          else
            newState.animation = LightTransition.None;
        }
        break;
    }

    // When the group reports online, the animation is cleared whatever the switch chose; the icon
    // below is still set from the on flag and the level.
    if (newState.online)
      newState.animation = LightTransition.None;

    // static icon
    if (!statusTargetOn)
      newState.iconState = LightIcon.LightOff;
    else if (newState.level == 100)
      newState.iconState = LightIcon.LightOn;
    else
      newState.iconState = LightIcon.LightPartiallyOn;

    return newState;
  }

  /** Snapshot of the light state. */
  public LightState getLightState()
  {
    synchronized (lock)
    {
      // Returns a copy of previousState, not the result of computeNextState, so callers cannot
      // change the stored object.
      return ((LightState)previousState).copy();
    }
  }

  /** Light is on if its level is above 0. */
  public final boolean isOn()
  {
    synchronized (lock)
    {
      // Java monitors are reentrant, so calling getLevel here while holding lock does not block.
      return getLevel() > 0;
    }
  }

  /**
   * Level in percent; while a dim request is pending, the requested level.
   */
  public final int getLevel()
  {
    synchronized (lock)
    {
      // if dim request came, keep that level until status arrives
      OperationState operationState = getOperationState();
      // While an operation is requested or started and the pending command is DimPercent, the
      // requested value wins: after setDimLevel(30) this returns 30 until the operation ends.
      if (((operationState == OperationState.OperationRequested)
        || (operationState == OperationState.OperationStarted))
        && (pendingCommand == DeviceAction.DimPercent))
      {
        return dimLevel;
      }

      DeviceStatus status = (DeviceStatus)pendingStatus;
      // With no status yet the level is 0, so isOn is false and toggle chooses requestOn.
      if (status == null)
        return 0;
      return ((LightStatus)status).level;
    }
  }

  public final void requestOff()
  {
    OperationState operationState = getOperationState();
    boolean hasNoStatusYet = (pendingStatus == null);
    // Uses the same force rule as requestOn, so Off is resent while no status exists or an
    // operation is in flight.
    turnOff(hasNoStatusYet
      || (operationState == OperationState.OperationRequested)
      || (operationState == OperationState.OperationStarted));
  }
}
