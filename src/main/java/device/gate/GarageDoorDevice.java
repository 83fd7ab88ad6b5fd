/*
 * Models a garage door opener that belongs to a DeviceGroup. It turns the key/value reports from
 * the device handler into a GarageDoorStatus snapshot and sends vacation-mode commands.
 * buildStatus reads each StateValue by key and fills the matching status field. isChanged on the
 * status and state classes compares every field, so callers can detect an update. setVacationMode
 * chooses between the enable and disable commands, and each one records the action as the pending
 * command before sending it.
 */
package device.gate;

import java.util.List;

import app.channel.AcpHandler;
import app.channel.AcpHandler.DeviceAction;
import app.channel.AcpHandler.DeviceType;
import app.channel.AcpHandler.StateValue;

/**
 * A garage door sub-device.
 */
public final class GarageDoorDevice extends SubDevice
{
  /**
   * Matches the single type that isGarageDoor accepts.
   */
  public static final DeviceType type = DeviceType.GDO;

  /** Door motion reported by the device. */
  public static enum DoorMotion
  {
    None,

    Opening,

    CloseWarning,

    Closing
  }

  public static enum BatteryLevel
  {
    Good, Low, CriticallyLow
  }

  public static enum BatteryCondition
  {
    Good, ReplaceSoon, ReplaceNow, NoBattery
  }

  /**
   * A non-static inner class, so each status is bound to a GarageDoorDevice instance; buildStatus
   * creates them from inside the device.
   */
  public final class GarageDoorStatus extends DeviceStatus
  {
    public DoorMotion doorMotion = DoorMotion.None;

    /** Position in percent. */
    public int position = 0;

    public boolean vacationMode = false;

    /** Seconds since the door last stopped due to an obstruction. Negative if none. */
    public int lastObstruction = -1;

    public boolean acDisconnected = false;
    public boolean batteryCharging = false;
    public BatteryLevel batteryLevel = BatteryLevel.Good;
    public BatteryCondition batteryCondition = BatteryCondition.Good;
    public boolean beamBlocked = false;
    public boolean unattendedDisabled = false;

    @Override
    public boolean isChanged(DeviceStatus status)
    {
      // A status of any other class, null included, counts as changed.
      if (!(status instanceof GarageDoorStatus))
        return true;

      GarageDoorStatus target = (GarageDoorStatus)status;
      // The result is equal only when the base fields and all ten door fields match; the method
      // returns the negation, so a single differing field, for example position 40 against 41,
      // reports a change.
      boolean equal = !super.isChanged(target)
        && doorMotion == target.doorMotion
        && position == target.position
        && vacationMode == target.vacationMode
        && lastObstruction == target.lastObstruction
        && acDisconnected == target.acDisconnected
        && batteryCharging == target.batteryCharging
        && batteryLevel == target.batteryLevel
        && batteryCondition == target.batteryCondition
        && beamBlocked == target.beamBlocked
        && unattendedDisabled == target.unattendedDisabled;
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
      StringBuilder builder = new StringBuilder(super.toString());
      builder.append(", Door motion: ").append(doorMotion);
      builder.append(", Position: ").append(position).append("%");
      builder.append(", Vacation Mode: ").append(vacationMode ? "YES" : "NO");
      builder.append(", Last obstruction: ");
      // The default of -1 prints "NONE"; a value of 45 prints "45s ago".
      if (lastObstruction < 0)
        builder.append("NONE");
      else
        builder.append(lastObstruction).append("s ago");
      builder.append(", AC: ").append(acDisconnected ? "DISCONNECTED" : "CONNECTED");
      builder.append(", Battery: ").append(batteryCharging ? "CHARGING" : "NOT CHARGING");
      builder.append(", Battery level: ").append(batteryLevel);
      builder.append(", Battery condition: ").append(batteryCondition);
      builder.append(", Beam: ").append(beamBlocked ? "BLOCKED" : "NOT BLOCKED");
      builder.append(", Unattended operation: ").append(unattendedDisabled ? "DISABLED" : "ENABLED");
      return builder.toString();
    }
  }

  public static enum DoorSensor
  {
    None, DoorOpen, DoorClosed, DoorPartiallyOpen
  }

  /** Motion stage of the door state. */
  public static enum MotionStage
  {
    None, Opening, CloseWarning, Closing
  }

  /**
   * Holds the door's motion stage, sensor reading and level.
   */
  public final class GarageDoorState extends DeviceState
  {
    public MotionStage motion = MotionStage.None;
    public DoorSensor sensorState = DoorSensor.None;
    public int level = 0;

    @Override
    public boolean isChanged(DeviceState state)
    {
      // Any other state type, null included, counts as changed; otherwise base fields, motion,
      // sensorState and level must all match.
      if (!(state instanceof GarageDoorState))
        return true;

      GarageDoorState target = (GarageDoorState)state;
      boolean equal = !super.isChanged(target)
        && motion == target.motion
        && sensorState == target.sensorState
        && level == target.level;
      return !equal;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
      return super.clone();
    }
  }

  GarageDoorDevice(DeviceGroup parentGroup, String subID)
  {
    super(parentGroup, subID);
    // Both slots start as default states (motion None, sensor None, level 0).
    previousState = new GarageDoorState();
    currentState = new GarageDoorState();
  }

  static boolean isGarageDoor(DeviceType deviceType)
  {
    return deviceType == DeviceType.GDO;
  }

  @Override
  protected final DeviceStatus buildStatus(List stateValues)
  {
    GarageDoorStatus deviceStatus = new GarageDoorStatus();
    // Values are applied in list order, so a later key overwrites fields an earlier one set:
    // Open_B true followed by Closing_P with level 40 leaves motion Closing at position 40. Keys
    // without a case are ignored.
    for (StateValue value : (List<StateValue>)stateValues)
    {
      switch (value.getKey())
      {
        // The boolean open flag sets only the end points: enabled gives 100, disabled gives 0, and
        // motion is None.
        case Open_B:
          deviceStatus.doorMotion = DoorMotion.None;
          deviceStatus.position = value.isEnabled() ? 100 : 0;
          break;
        // The four percentage keys share one rule: position comes from getLevel, and the key sets
        // the motion, with Open_P meaning stopped.
        case Open_P:
          deviceStatus.doorMotion = DoorMotion.None;
          deviceStatus.position = value.getLevel();
          break;
        case Opening_P:
          deviceStatus.doorMotion = DoorMotion.Opening;
          deviceStatus.position = value.getLevel();
          break;
        case CloseWarning_P:
          deviceStatus.doorMotion = DoorMotion.CloseWarning;
          deviceStatus.position = value.getLevel();
          break;
        case Closing_P:
          deviceStatus.doorMotion = DoorMotion.Closing;
          deviceStatus.position = value.getLevel();
          break;
        case VcnMode_B:
          deviceStatus.vacationMode = value.isEnabled();
          break;
        case LastObs_I:
          deviceStatus.lastObstruction = value.getIntValue();
          break;
        case ACDisc_B:
          deviceStatus.acDisconnected = value.isEnabled();
          break;
        case BatChrg_B:
          deviceStatus.batteryCharging = value.isEnabled();
          break;
        case BatLvl_I:
          // Codes 0 to 2 map to Good, Low and CriticallyLow. Any other code leaves the level as it
          // was, which is Good unless an earlier BatLvl_I set it.
          switch (value.getIntValue())
          {
            case 0:
              deviceStatus.batteryLevel = BatteryLevel.Good;
              break;
            case 1:
              deviceStatus.batteryLevel = BatteryLevel.Low;
              break;
            case 2:
              deviceStatus.batteryLevel = BatteryLevel.CriticallyLow;
              break;
          }
          break;
        case BatCond_I:
          // Codes 0 to 3 map in order to Good, ReplaceSoon, ReplaceNow and NoBattery; other codes
          // keep the current value.
          switch (value.getIntValue())
          {
            case 0:
              deviceStatus.batteryCondition = BatteryCondition.Good;
              break;
            case 1:
              deviceStatus.batteryCondition = BatteryCondition.ReplaceSoon;
              break;
            case 2:
              deviceStatus.batteryCondition = BatteryCondition.ReplaceNow;
              break;
            case 3:
              deviceStatus.batteryCondition = BatteryCondition.NoBattery;
              break;
          }
          break;
        case BeamBlk_B:
          deviceStatus.beamBlocked = value.isEnabled();
          break;
        case UOpDis_B:
          deviceStatus.unattendedDisabled = value.isEnabled();
          break;
        case Event_B:
          deviceStatus.event = value.isEnabled();
          break;
      }
    }
    return deviceStatus;
  }

  private AcpHandler.DeviceAction pendingCommand = DeviceAction.Unknown;
  private int position = 0;
  private boolean vacationOn = false;

  public void disableVacationMode()
  {
    // The pending command is recorded before sendCommand runs.
    pendingCommand = DeviceAction.DisableVacationMode;
    sendCommand(DeviceAction.DisableVacationMode);
  }

  public void enableVacationMode()
  {
    pendingCommand = DeviceAction.EnableVacationMode;
    sendCommand(DeviceAction.EnableVacationMode);
  }

  @Override
  public GarageDoorState computeNextState(DeviceState currentState)
  {
    // Returns a new default GarageDoorState on every call, whatever state is passed in.
    GarageDoorState newState = (currentState instanceof GarageDoorState)
      ? (GarageDoorState)currentState
      : new GarageDoorState();
    return new GarageDoorState();
  }

  public void setVacationMode(boolean on)
  {
    // true sends EnableVacationMode and false sends DisableVacationMode, each through its own
    // method so pendingCommand is set.
    if (on)
      enableVacationMode();
    else
      disableVacationMode();
  }
}
