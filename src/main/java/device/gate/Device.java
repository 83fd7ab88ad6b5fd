/*
 * Tracks home devices in one shared cache keyed by home-device DeviceId and keeps each device's
 * online flag in step with events from three service handlers. Devices enter the cache through
 * getOrCreate, which is reached directly, through fromSiteHomeDevice and addSiteDevices, or
 * through the site listener set up by registerListeners. Only profiles whose descriptor is a
 * CloudDescriptor yield a device, always a DeviceGroup. The ACP and CMP listeners look devices up
 * with findById, change the online flag and then call the subclass hook onStateChanged. All access
 * to the cache map is synchronized on the map itself.
 */
package device.gate;

import java.util.HashMap;
import java.util.List;

import app.channel.AcpHandler;
import app.channel.CloudEventAdapter;
import app.channel.CloudListener;
import app.channel.DeviceStateListener;
import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.model.DeviceId;
import app.model.DeviceId.DeviceIdType;
import app.model.SiteConfiguration;
import protocol.CloudDescriptor;
import protocol.DeviceDescriptor;

/**
 * Represents a home device.
 */
public abstract class Device implements Comparable
{
  /** Home devices by ID; also guards access to itself. */
  private static final HashMap deviceCache;
  /** Set once the listeners are registered. */
  private static boolean initialized;
  static
  {
    initialized = false;
    deviceCache = new HashMap();
  }

  public static void clearCache()
  {
    synchronized (deviceCache)
    {
      deviceCache.clear();
    }
  }

  /** Bulk add site devices. */
  public static void addSiteDevices(SiteConfiguration siteConfig)
  {
    if (siteConfig == null)
      throw new IllegalArgumentException("siteConfig null");

    // Each entry goes through getOrCreate, so an entry with a bad home-device or profile ID throws
    // IllegalArgumentException and ends the loop; devices added before it stay cached.
    for (app.model.Device siteHomeDevice : (List<app.model.Device>)siteConfig.getDevices())
      fromSiteHomeDevice(siteHomeDevice);
  }

  public static Device findById(String deviceId)
  {
    synchronized (deviceCache)
    {
      // The key is built with DeviceId.of as a home-device ID; returns null when no device with
      // that ID has been cached.
      return (Device)deviceCache.get(DeviceId.of(deviceId, DeviceIdType.HomeDevice));
    }
  }

  /** Creates, if not exists, and adds a home device. */
  public static Device getOrCreate(String homeDeviceId, String prodProfileId, String name)
  {
    if (homeDeviceId == null)
      throw new IllegalArgumentException("deviceID null");
    if (prodProfileId == null)
      throw new IllegalArgumentException("profileID null");
    if (name == null)
      name = "";

    // The type check rejects an ID that ofType did not resolve to a home-device ID, for example a
    // profile ID passed in the wrong argument.
    DeviceId deviceId = DeviceId.ofType(homeDeviceId, DeviceIdType.HomeDevice);
    if (deviceId.getType() != DeviceIdType.HomeDevice)
      throw new IllegalArgumentException("deviceID not a home device ID: " + homeDeviceId);

    DeviceId profileId = DeviceId.ofType(prodProfileId, DeviceIdType.Profile);
    if (profileId.getType() != DeviceIdType.Profile)
      throw new IllegalArgumentException("profileID not a profile ID: " + prodProfileId);

    // The lock covers only the map lookup. Building the group and loading its sub-devices below
    // run outside it, and the lock is taken again just for the put.
    synchronized (deviceCache)
    {
      Device result = (Device)deviceCache.get(deviceId);
      if (result != null)
        return result;
    }

    // Only a CloudDescriptor profile produces a device. Any other descriptor returns null and
    // caches nothing, so a later call with the same ID repeats the lookup.
    DeviceDescriptor descriptor = DeviceDescriptor.fromProfileId(profileId);
    if (descriptor instanceof CloudDescriptor)
    {
      DeviceGroup deviceGroup = new DeviceGroup(deviceId, descriptor);
      deviceGroup.loadSubDevices(name);
      synchronized (deviceCache)
      {
        deviceCache.put(deviceId, deviceGroup);
      }
      // refreshGroup runs after the put, so findById already returns this group during and after
      // the refresh.
      deviceGroup.refreshGroup();

      return deviceGroup;
    }

    return null;
  }

  public static Device fromSiteHomeDevice(app.model.Device siteHomeDevice)
  {
    if (siteHomeDevice == null)
      throw new IllegalArgumentException("siteHomeDevice null");

    return getOrCreate(siteHomeDevice.getGuid(), siteHomeDevice.getProfileId(), siteHomeDevice.getPrimaryName());
  }

  /** Register external listeners, only once. */
  public static void registerListeners()
  {
    // The flag is checked and set without a lock, and once set, later calls return at once.
    if (initialized)
      return;
    initialized = true;

    ServiceRegistry.getAcpHandler().deliver(new DeviceStateListener()
    {
      @Override
      public void deviceState(String connectionId, String deviceGuid, long timestamp,
        AcpHandler.ReportMode reportMode, HashMap deviceStates)
      {
        // Reports for IDs that are not cached are ignored.
        Device device = Device.findById(deviceGuid);
        if (device == null)
          return;
        // Order matters: the flag changes and onStateChanged runs before a group's sub-device
        // lists are reassigned from deviceStates, so the hook still sees the lists from before
        // this report.
        device.online = false;
        device.onStateChanged();
        if (device instanceof DeviceGroup)
        {
          DeviceGroup deviceGroup = (DeviceGroup)device;
          deviceGroup.assignSubDeviceLists(deviceStates);
        }
      }
    });
    ServiceRegistry.getCmpHandler().addListener(new CloudEventAdapter()
    {
      @Override
      public void deviceOffline(String deviceID, CloudListener.UpdateKind updateKind)
      {
        Device device = Device.findById(deviceID);
        if (device == null)
          return;
        device.online = true;
        device.onStateChanged();
      }

      @Override
      public void userWelcomedToDevice(String action, String deviceID)
      {
        Device device = Device.findById(deviceID);
        if (device == null)
          return;
        device.online = false;
        device.onStateChanged();
      }
    });

    ServiceRegistry.getSmpHandler().addListener(new SiteListener()
    {
      @Override
      public void deviceDetails(String deviceClass, String uuid, String homeDeviceId, String prodProfileId,
        String state, String shortName, String name, String uvParentKey, String ipAddress, String nameFrozen,
        String updateDate, String customField1, String serialNumber)
      {
        // Details create a device only when all three values are present; getOrCreate would
        // otherwise turn a null name into an empty string.
        if (homeDeviceId != null && prodProfileId != null && name != null)
          getOrCreate(homeDeviceId, prodProfileId, name);
      }
    });
  }

  /** Home device ID. */
  protected final DeviceId deviceId;

  private final DeviceDescriptor descriptor;

  private boolean online = true;

  protected Device(DeviceId id, DeviceDescriptor descriptor)
  {
    this.deviceId = id;
    this.descriptor = descriptor;
  }

  public int compareDevices(Device other)
  {
    // A null other sorts before this device, so the result is 1; otherwise order follows the
    // DeviceId comparison alone.
    if (other == null)
      return 1;
    int compareBytes = this.deviceId.compareTo(other.deviceId);
    return compareBytes;
  }

  /**
   * Callback on state change. Invoked after device state events are received from ACP or connection events from
   * CMP.
   */
  protected abstract void onStateChanged();

  public final DeviceId getDeviceId()
  {
    return deviceId;
  }

  /**
   * True until device state arrives, and again after CMP reports the device offline. Cleared by device state and
   * welcome events.
   */
  public final boolean isOnline()
  {
    return online;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(deviceId.toString());
    // Produces the ID followed by the descriptor in parentheses, for example "<id>
    // (<descriptor>)".
    builder.append(" (").append(descriptor).append(")");
    return builder.toString();
  }

  /** Implement comparable by identity field. */
  @Override
  public int compareTo(Object obj)
  {
    // A non-Device argument throws ClassCastException at the cast; two distinct devices with equal
    // IDs compare as 0.
    return this.compareDevices((Device)obj);
  }
}
