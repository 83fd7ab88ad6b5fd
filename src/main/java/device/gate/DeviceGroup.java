/*
 * Represents a group device that owns its sub-devices. They are created once from the group id by
 * splitting it into device addresses and picking a subclass by each address's kind. Status arrives
 * as a map from sub-device id to a status list, and each known sub-device receives its own list. A
 * state change of the group makes every sub-device recompute its state. Refresh and event-report
 * requests go to the ACP handler under the group's id string.
 */
package device.gate;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.model.DeviceId;
import app.channel.AcpHandler;
import app.channel.ServiceRegistry;
import protocol.DeviceDescriptor;

public final class DeviceGroup extends Device {
    private String groupId;
    /**
     * LinkedHashMap keeps sub-devices in the order loadSubDevices added them, so iteration and
     * notification follow that order; the raw type is why reads are cast.
     */
    private final HashMap subDevices = new LinkedHashMap<>();

    @Override
    protected final void onStateChanged() {
        for (SubDevice subDev : (Collection<SubDevice>) subDevices.values()) {
            subDev.refreshState();
        }
    }

    final void assignSubDeviceLists(HashMap subDeviceLists) {
        for (SubDevice subDev : (Collection<SubDevice>) subDevices.values()) {
            // Sub-devices missing from the map keep their previous status, and ids in the map with
            // no matching sub-device are ignored.
            List subDevList = (List) subDeviceLists.get(subDev.getDeviceId());
            if (subDevList != null) {
                subDev.applyStatusList(subDevList);
            }
        }
    }

    protected final void refreshGroup() {
        requestRefresh();
    }

    protected final void loadSubDevices(String groupId) {
        this.groupId = groupId;
        // parseAddress fills this two-element array, which is reused for each address and not read
        // here.
        final int[] type_var = new int[2];
        for (String devId : (List<String>) ServiceRegistry.getAcpHandler().splitDeviceConfig(groupId)) {
            AcpHandler.DeviceType devKind = ServiceRegistry.getAcpHandler().parseAddress(devId, type_var);
            // Addresses of any other kind get no entry, and a repeated address replaces the
            // earlier sub-device under the same key.
            if (GarageDoorDevice.isGarageDoor(devKind)) {
                subDevices.put(devId, new GarageDoorDevice(this, devId));
            } else if (LightDevice.isLight(devKind)) {
                subDevices.put(devId, new LightDevice(this, devId));
            } else if (GateSubDevice.isGateKind(devKind)) {
                subDevices.put(devId, new GateSubDevice(this, devId));
            } else if (OutletDevice.isOutlet(devKind)) {
                subDevices.put(devId, new OutletDevice(this, devId));
            }
        }
    }

    public final SubDevice getSubDevice(String devId) {
        SubDevice subDevice = (SubDevice) subDevices.get(devId);
        if (subDevice != null) {
            return subDevice;
        }
        // Throws rather than returning null, so callers must only ask for ids created by
        // loadSubDevices.
        throw new IllegalArgumentException("No such sub-device: " + devId);
    }

    public final void requestRefresh() {
        ServiceRegistry.getAcpHandler().requestDeviceState(deviceId.getIdString());
    }

    public final void setEnabled(boolean enable) {
        ServiceRegistry.getAcpHandler().requestReportAsEvent(deviceId.getIdString(), enable);
    }

    DeviceGroup(DeviceId deviceId, DeviceDescriptor deviceDescriptor) {
        super(deviceId, deviceDescriptor);
    }
}
