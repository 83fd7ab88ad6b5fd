/*
 * Models a gate sub-device. It decides which address kinds count as gates, and turns the key/value
 * entries reported for the device into a GateStatus covering motion, position percent, vacation
 * mode, last obstruction, AC power, battery and beam. GateStatus and GateBasicState compare
 * themselves field by field, which lets SubDevice keep a new status or state only when a value
 * differs. The constructor gives the device default previous and current states, and
 * computeNextState returns a fresh default GateBasicState.
 */
package device.gate;

import java.util.List;

import app.channel.AcpHandler;

public final class GateSubDevice extends SubDevice {

    /**
     * Holds Gate alone, while isGateKind accepts DSwing as well, so comparing against this
     * constant does not match every kind this class is created for.
     */
    public static final AcpHandler.DeviceType GATE_TYPE = AcpHandler.DeviceType.Gate;

    /**
     * DeviceGroup.loadSubDevices uses this test to create a GateSubDevice for an address; there it
     * is checked after the garage door and light tests.
     */
    static boolean isGateKind(AcpHandler.DeviceType kind) {
        return kind == AcpHandler.DeviceType.Gate || kind == AcpHandler.DeviceType.DSwing;
    }

    /**
     * Motion reported by buildStatus: Opening_P, CloseWarning_P and Closing_P set the matching
     * value, and Open_B and Open_P reset it to None.
     */
    public enum GateMotion {
        None,
        Opening,
        CloseWarning,
        Closing
    }

    /**
     * Decoded from BatLvl_I codes 0, 1 and 2, in declaration order.
     */
    public enum BatteryLevel {
        Good,
        Low,
        CriticallyLow
    }

    /**
     * Decoded from BatCond_I codes 0 through 3, in declaration order.
     */
    public enum BatteryCondition {
        Good,
        ReplaceSoon,
        ReplaceNow,
        NoBattery
    }

    public enum GatePosition {
        None,
        GateOpen,
        GateClosed,
        GatePartiallyOpen
    }

    public enum GateMovement {
        None,
        Opening,
        CloseWarning,
        Closing
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing GateSubDevice; rawValue
     * starts at 0 and both enums start at None.
     */
    public final class GateBasicState extends DeviceState {
        public GateMovement movement;
        public GatePosition position;
        public int rawValue;

        public GateBasicState() {
            super();
            movement = GateMovement.None;
            position = GatePosition.None;
            rawValue = 0;
        }

        @Override
        public boolean isChangedFrom(DeviceState prevState) {
            // Starts as changed, so a null previous state or one of another class counts as a
            // change; it is cleared only when the inherited fields and movement, position and
            // rawValue all match.
            boolean result = true;
            if (prevState instanceof GateBasicState) {
                GateBasicState gateState = (GateBasicState) prevState;
                if (!super.isChangedFrom(gateState)
                        && movement == gateState.movement
                        && position == gateState.position
                        && rawValue == gateState.rawValue) {
                    result = false;
                }
            }
            return result;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Snapshot of one status list; buildStatus creates a new one for each list, starting from the
     * defaults set in the constructor.
     */
    public final class GateStatus extends DeviceStatus {
        public GateMotion gateMotion;
        public int positionPercent;
        public boolean vacationMode;
        public int lastObstructionSeconds;
        public boolean acDisconnected;
        public boolean batteryCharging;
        public BatteryLevel batteryLevel;
        public BatteryCondition batteryCondition;
        public boolean beamBlocked;
        public boolean unattendedOperationDisabled;

        @Override
        public boolean isChangedFrom(DeviceStatus status) {
            // Same pattern as GateBasicState. The first status is compared against a null
            // pendingStatus in SubDevice.applyStatusList, so it is always reported as changed. Any
            // single differing field, such as positionPercent 40 against 45, also counts as a
            // change.
            boolean rv = true;
            if (status instanceof GateStatus) {
                GateStatus gateStatus = (GateStatus) status;
                if (!super.isChangedFrom(gateStatus)
                        && gateMotion == gateStatus.gateMotion
                        && positionPercent == gateStatus.positionPercent
                        && vacationMode == gateStatus.vacationMode
                        && lastObstructionSeconds == gateStatus.lastObstructionSeconds
                        && acDisconnected == gateStatus.acDisconnected
                        && batteryCharging == gateStatus.batteryCharging
                        && batteryLevel == gateStatus.batteryLevel
                        && batteryCondition == gateStatus.batteryCondition
                        && beamBlocked == gateStatus.beamBlocked
                        && unattendedOperationDisabled == gateStatus.unattendedOperationDisabled) {
                    rv = false;
                }
            }
            return rv;
        }

        public GateStatus() {
            super();
            gateMotion = GateMotion.None;
            positionPercent = 0;
            vacationMode = false;
            // -1 marks no reported obstruction; toString prints NONE for any negative value.
            lastObstructionSeconds = -1;
            acDisconnected = false;
            batteryCharging = false;
            // These defaults remain when the list has no battery entries, or only codes outside
            // the decoded ranges.
            batteryLevel = BatteryLevel.Good;
            batteryCondition = BatteryCondition.Good;
            beamBlocked = false;
            unattendedOperationDisabled = false;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            // Appends the gate fields after the inherited description, giving for example ",
            // Position: 40%, Vacation Mode: NO" partway through the string.
            StringBuilder stringBuilder = new StringBuilder(super.toString());
            stringBuilder.append(", Gate motion: ");
            stringBuilder.append(gateMotion);
            stringBuilder.append(", Position: ");
            stringBuilder.append(positionPercent);
            stringBuilder.append("%");
            stringBuilder.append(", Vacation Mode: ");
            stringBuilder.append(vacationMode ? "YES" : "NO");
            stringBuilder.append(", Last obstruction: ");
            // With 42 this prints "42s ago"; with the default -1 it prints "NONE".
            if (lastObstructionSeconds < 0) {
                stringBuilder.append("NONE");
            } else {
                stringBuilder.append(lastObstructionSeconds);
                stringBuilder.append("s ago");
            }
            stringBuilder.append(", AC: ");
            stringBuilder.append(acDisconnected ? "DISCONNECTED" : "CONNECTED");
            stringBuilder.append(", Battery: ");
            stringBuilder.append(batteryCharging ? "CHARGING" : "NOT CHARGING");
            stringBuilder.append(", Battery level: ");
            stringBuilder.append(batteryLevel);
            stringBuilder.append(", Battery condition: ");
            stringBuilder.append(batteryCondition);
            stringBuilder.append(", Beam: ");
            stringBuilder.append(beamBlocked ? "BLOCKED" : "NOT BLOCKED");
            stringBuilder.append(", Unattended operation: ");
            stringBuilder.append(unattendedOperationDisabled ? "DISABLED" : "ENABLED");
            return stringBuilder.toString();
        }
    }

    @Override
    public GateBasicState computeNextState(DeviceState deviceState) {
        if (!(deviceState instanceof GateBasicState)) {
            new GateBasicState();
        }
        return new GateBasicState();
    }

    @Override
    protected final GateStatus buildStatus(List subDeviceList) {
        GateStatus gateStatus = new GateStatus();
        // Entries are applied in list order, and a later entry for the same field overwrites an
        // earlier one. For example, Open_P at 40 followed by Closing_P at 35 leaves motion Closing
        // and position 35.
        for (AcpHandler.StateValue stateVal : (List<AcpHandler.StateValue>) subDeviceList) {
            switch (stateVal.getKey()) {
                // Open_B (open 100 or closed 0) and Open_P both clear motion and set the position percent.
                case Open_B:
                    gateStatus.gateMotion = GateMotion.None;
                    gateStatus.positionPercent = stateVal.isEnabled() ? 100 : 0;
                    break;
                case Open_P:
                    gateStatus.gateMotion = GateMotion.None;
                    gateStatus.positionPercent = stateVal.getLevel();
                    break;
                case Opening_P:
                    gateStatus.gateMotion = GateMotion.Opening;
                    gateStatus.positionPercent = stateVal.getLevel();
                    break;
                case CloseWarning_P:
                    gateStatus.gateMotion = GateMotion.CloseWarning;
                    gateStatus.positionPercent = stateVal.getLevel();
                    break;
                case Closing_P:
                    gateStatus.gateMotion = GateMotion.Closing;
                    gateStatus.positionPercent = stateVal.getLevel();
                    break;
                case VcnMode_B:
                    gateStatus.vacationMode = stateVal.isEnabled();
                    break;
                // Copied as is, so a negative value from the device keeps the NONE meaning in
                // toString.
                case LastObs_I:
                    gateStatus.lastObstructionSeconds = stateVal.getIntValue();
                    break;
                case ACDisc_B:
                    gateStatus.acDisconnected = stateVal.isEnabled();
                    break;
                case BatChrg_B:
                    gateStatus.batteryCharging = stateVal.isEnabled();
                    break;
                case BatLvl_I:
                    // An unknown code leaves the level as it was, which is Good unless an earlier
                    // BatLvl_I entry in the same list set it.
                    switch (stateVal.getIntValue()) {
                        case 0:
                            gateStatus.batteryLevel = BatteryLevel.Good;
                            break;
                        case 1:
                            gateStatus.batteryLevel = BatteryLevel.Low;
                            break;
                        case 2:
                            gateStatus.batteryLevel = BatteryLevel.CriticallyLow;
                            break;
                        default:
                            break;
                    }
                    break;
                case BatCond_I:
                    // Codes outside 0 to 3 are ignored the same way, keeping the current
                    // condition.
                    switch (stateVal.getIntValue()) {
                        case 0:
                            gateStatus.batteryCondition = BatteryCondition.Good;
                            break;
                        case 1:
                            gateStatus.batteryCondition = BatteryCondition.ReplaceSoon;
                            break;
                        case 2:
                            gateStatus.batteryCondition = BatteryCondition.ReplaceNow;
                            break;
                        case 3:
                            gateStatus.batteryCondition = BatteryCondition.NoBattery;
                            break;
                        default:
                            break;
                    }
                    break;
                case BeamBlk_B:
                    gateStatus.beamBlocked = stateVal.isEnabled();
                    break;
                case UOpDis_B:
                    gateStatus.unattendedOperationDisabled = stateVal.isEnabled();
                    break;
                // Sets the inherited event flag; SubDevice clears it when this status is replaced
                // or a new operation is requested.
                case Event_B:
                    gateStatus.event = stateVal.isEnabled();
                    break;
                // Keys not handled above are ignored.
                default:
                    break;
            }
        }
        return gateStatus;
    }

    GateSubDevice(DeviceGroup parent, String str) {
        super(parent, str);
        // Non-null initial states are needed because SubDevice.advanceState passes currentState to
        // computeNextState and isChangedFrom.
        previousState = new GateBasicState();
        currentState = new GateBasicState();
    }
}
