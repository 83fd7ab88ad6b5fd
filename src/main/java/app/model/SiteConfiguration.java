/*
 * Models a whole site: a header with a sequence number, an owner id, and lists of members,
 * devices, meters, locations, invitations and images. parse turns "key:value" lines into an
 * ordered map, and fromMap builds the site from it by key prefix, so entries that refer to a
 * device by position must come after it. fillMap, toText and toFilteredText go the other way,
 * numbering each kind of entry from zero and raising the sequence on every write. replaceDevice
 * swaps one device for another and carries over its name, location, profile and members' access.
 */
package app.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class SiteConfiguration
        extends NamedEntity
{
    /**
     * Default owner id. setOwnerId falls back to it for null, and fromMap skips the owner check
     * when the id matches it.
     */
    private String ownerId = "00000000-0000-0000-0000-000000000000";

    private final ArrayList<SiteMember> users = new ArrayList();
    private final ArrayList<Device> devices = new ArrayList();
    private final ArrayList<MeterDevice> meters = new ArrayList();
    private final ArrayList<MeterDevice> specialMeters = new ArrayList();
    private final ArrayList<DeviceModel> locations = new ArrayList();
    private final ArrayList<PendingInvitee> invitations = new ArrayList();
    private final ArrayList<Image> images = new ArrayList();
    /**
     * Read from the Site record and raised by one on each toRecord call.
     */
    private long sequence = 0L;

    public SiteConfiguration(String siteName)
    {
        super(siteName);
    }

    public List<Device> getDevices()
    {
        return devices;
    }

    /**
     * Reads the sequence number from the field right after guid and name.
     */
    private SiteConfiguration(String[] record)
            throws SiteException
    {
        super(record);
        int pos = super.headerSize();

        if (record.length < pos + 1) {
            throw new SiteException("Missing sequence number");
        }
        try
        {
            sequence = Long.parseLong(record[pos]);
        }
        catch (NumberFormatException e)
        {
            throw new SiteException("Invalid sequence number");
        }
    }

    /**
     * The "Site" entry must exist and parse, because the constructor needs its fields. Entries are
     * handled in map order: "AAct-" and "ACls-" entries attach to the most recently added device
     * and need an earlier "HDev-" entry, while "DevOpts-n" looks up device n by list index. Keys
     * matching no prefix, including Site and SiteOwner, are passed over.
     */
    public static SiteConfiguration fromMap(LinkedHashMap<String, String> map)
            throws SiteException
    {
        SiteConfiguration site = new SiteConfiguration(Clock.splitFields(map.get("Site")));
        site.setOwnerId(map.get("SiteOwner"));
        for (String key : map.keySet()) {
            String[] fields = Clock.splitFields(map.get(key));
            if (key.startsWith("User-")) {
                site.users.add(new SiteMember(fields));
            } else if (key.startsWith("HDev-")) {
                site.devices.add(new Device(fields));
            } else if (key.startsWith("DevOpts-")) {
                String[] str = key.split("-");

                // Replaces any settings that splitOptions built from the device's options. An
                // index for a device not yet added throws IndexOutOfBoundsException.
                site.devices.get(Integer.parseInt(str[1])).setMaintenance(new MaintenanceSettings(fields));
            } else if (key.startsWith("MDev-")) {
                MeterDevice meter = new MeterDevice(fields);
                if (!meter.isSpecial()) {
                    site.meters.add(meter);
                } else {
                    site.specialMeters.add(meter);
                }
            } else if (key.startsWith("Locn-")) {
                site.locations.add(new DeviceModel(fields));
            } else if (key.startsWith("Inv-")) {
                site.invitations.add(new PendingInvitee(fields));
            } else if (key.startsWith("Img-")) {
                site.images.add(new Image(fields));
            } else if (key.startsWith("AAct-")) {
                // The number after "AAct-" is used as a position in the current device's action
                // list. fillMap numbers actions across all devices, so if device 0 wrote AAct-0
                // and AAct-1, device 1's first action arrives as position 2 on an empty list and
                // setActionAt appends it.
                int pos = Integer.parseInt(key.split("-")[1]);
                site.devices.get(site.devices.size() - 1).setActionAt(pos, new Action(fields));
            } else if (key.startsWith("ACls-")) {
                site.devices.get(site.devices.size() - 1).setClassInfo(fields);
            }
        }
        // A set owner must be a member, matched by guid ignoring case; that member is then flagged
        // as owner.
        if (!DeviceId.sameId(site.ownerId, "00000000-0000-0000-0000-000000000000", DeviceId.DeviceIdType.User))
        {
            SiteMember owner = site.findUserByName(site.getOwnerId());
            if (owner == null) {
                throw new SiteException("Site (" + site + ") has non-member owner (" + site.getOwnerId() + ")");
            }
            owner.setOwner(true);
        }
        return site;
    }

    /**
     * Splits the text at each '\n' and trims each line, so "\r\n" endings work. The key is the
     * text before the first ':' and the value is the rest. A last line with no newline after it is
     * not read. A repeated key keeps its first position in the map but takes the last value.
     */
    public static SiteConfiguration parse(String text)
            throws SiteException
    {
        LinkedHashMap<String, String> data = new LinkedHashMap();
        // reading stops at the first empty line or line without a key
        for (;;)
        {
            int pos = text.indexOf('\n');

            if (pos < 0) {
                break;
            }
            String line = text.substring(0, pos).trim();
            text = text.substring(pos + 1);
            if (line.length() != 0)
            {
                pos = line.indexOf(':');
                if (pos > 0)
                {
                    String key = line.substring(0, pos).trim();
                    data.put(key, line.substring(pos + 1).trim());
                    continue;
                }
            }
            break;
        }
        return fromMap(data);
    }

    public List<SiteMember> getUsers()
    {
        return users;
    }

    protected int headerSize()
    {
        return super.headerSize() + 1;
    }

    /**
     * Raises the sequence before writing it, so every fillMap, toText and toFilteredText call
     * increases it by one; a site read with sequence 5 writes 6.
     */
    String[] toRecord(String[] args)
    {
        args = super.toRecord(padRecord(args, headerSize()));
        int pos = super.headerSize();
        incrementSequence();
        args[pos] = Long.toString(sequence);
        return args;
    }

    public List<MeterDevice> getSpecialMeters()
    {
        return specialMeters;
    }

    public void incrementSequence()
    {
        sequence += 1L;
    }

    /**
     * Writes Site and SiteOwner, then one numbered entry per item of each kind, reusing a single
     * record array that padRecord clears. Each device gets HDev-n, DevOpts-n, its sorted actions
     * as AAct entries numbered across all devices, and an ACls entry when its class line is
     * non-empty. Regular meters come before special ones and share one MDev numbering; for
     * example, 2 regular meters and 1 special give MDev-0 to MDev-2.
     */
    public void fillMap(LinkedHashMap<String, String> map, boolean isPublic)
    {
        String[] record = toRecord(null);

        LinkedHashMap map2 = new LinkedHashMap();

        map.put("Site", Clock.joinFields(record));
        map.put("SiteOwner", ownerId);

        int recordNumber = 0;
        for (SiteMember item : users)
        {
            record = item.toRecord(record);
            map.put("User-" + recordNumber, Clock.joinFields(record));
            recordNumber++;
        }
        recordNumber = 0;
        int routerIndex = 0;
        int entryIndex = 0;
        for (Device dev : devices)
        {
            // Read before writing. When auto-close is off, each of the device's actions is
            // disabled on the stored Action object itself, not only in the output.
            boolean withoutStart = !dev.isAutoCloseDoorIdle();
            record = dev.toRecord(record);
            map.put("HDev-" + recordNumber, Clock.joinFields(record));

            // getMaintenance supplies defaults when none were set, so every device gets a DevOpts
            // entry.
            record = dev.getMaintenance().toStringArray();
            map.put("DevOpts-" + recordNumber, Clock.joinFields(record));

            List<Action> actions = dev.getSortedActions();
            int routerId = recordNumber;
            for (Action action : actions)
            {
                if (withoutStart) {
                    action.setEnabled(false);
                }
                // routerId is the device's index, while entryIndex keeps rising across all
                // devices.
                map.put("AAct-" + entryIndex++, action.toLine(routerId));
            }
            if (!dev.toClassLine(recordNumber).isEmpty())
            {
                map.put("ACls-" + routerIndex, dev.toClassLine(recordNumber));
                routerIndex++;
            }
            recordNumber++;
        }
        recordNumber = 0;
        for (MeterDevice md : meters)
        {
            record = md.toRecord(record);
            map.put("MDev-" + recordNumber, Clock.joinFields(record));
            recordNumber++;
        }
        for (MeterDevice md : specialMeters)
        {
            record = md.toRecord(record);
            map.put("MDev-" + recordNumber, Clock.joinFields(record));
            recordNumber++;
        }
        recordNumber = 0;
        for (DeviceModel d : locations)
        {
            record = d.toRecord(record);
            map.put("Locn-" + recordNumber, Clock.joinFields(record));
            recordNumber++;
        }
        recordNumber = 0;
        for (PendingInvitee inv : invitations)
        {
            record = inv.toRecord(record);
            map.put("Inv-" + recordNumber, Clock.joinFields(record));
            recordNumber++;
        }
        recordNumber = 0;
        for (Image img : images) {
            // Images without a file path return null and are skipped without using a number.
            // record then becomes null, and the next padRecord call allocates a new array.
            if ((record = img.toRecord(record)) != null)
            {
                map.put("Img-" + recordNumber, Clock.joinFields(record));
                recordNumber++;
            }
        }
    }

    public long getSequence()
    {
        return sequence;
    }

    public Image findImageByGuid(String guid)
    {
        for (int n = 0; n < images.size(); n++) {
            if (images.get(n).getGuid().equals(guid)) {
                return images.get(n);
            }
        }
        return null;
    }

    public SiteMember findOwnerUser()
    {
        for (SiteMember sm : users) {
            if (DeviceId.sameId(sm.getGuid(), ownerId, DeviceId.DeviceIdType.User)) {
                return sm;
            }
        }
        return null;
    }

    public String getOwnerId()
    {
        return ownerId;
    }

    public Device findDeviceByName(String deviceGuid)
    {
        for (Device d : devices) {
            if (d.getGuid().equalsIgnoreCase(deviceGuid)) {
                return d;
            }
        }
        return null;
    }

    public SiteMember findUserByName(String ownerGuid)
    {
        for (SiteMember m : users) {
            if (m.getGuid().equalsIgnoreCase(ownerGuid)) {
                return m;
            }
        }
        return null;
    }

    public List<DeviceModel> getLocations()
    {
        return locations;
    }

    public List<MeterDevice> getMeters()
    {
        return meters;
    }

    public String toString()
    {
        return super.toString() + "/#" + sequence;
    }

    public List<PendingInvitee> getInvitations()
    {
        return invitations;
    }

    /**
     * oldDevice must be in the list and must be the same object findDeviceByName returns for its
     * guid. The new device always takes the old name and location, and takes the old profile ID,
     * version and primary name only where its own are unset ("" or "?", 0, empty). Each member
     * gets the old device's access level on the new guid, and the old guid is set to Operable.
     */
    public boolean replaceDevice(Device oldDevice, Device newDevice)
    {
        int index = devices.indexOf(oldDevice);
        if (index < 0) {
            return false;
        }
        // indexOf matches by guid ignoring case, so this check makes sure the first device with
        // that guid is this exact object.
        if (findDeviceByName(oldDevice.getGuid()) != oldDevice) {
            return false;
        }
        newDevice.setName(oldDevice.getName());
        newDevice.setSiteLocationId(oldDevice.getSiteLocationId());

        String profileName = newDevice.getProfileId();
        if ((profileName.equals("")) || (profileName.equals("?"))) {
            newDevice.setProfileId(oldDevice.getProfileId());
        }
        if (newDevice.getProfileVersion() == 0) {
            newDevice.setProfileVersion(oldDevice.getProfileVersion());
        }
        if (newDevice.getPrimaryName().equals("")) {
            newDevice.setOptionsName(oldDevice.getPrimaryName());
        }
        devices.set(index, newDevice);
        for (SiteMember sm : users)
        {
            sm.setAccess(newDevice.getGuid(), sm.getAccess(oldDevice.getGuid()));
            sm.setAccess(oldDevice.getGuid(), SiteMember.AccessLevel.Operable);
        }
        return true;
    }

    /**
     * Looks for an image whose guid equals path exactly and gives it modTime as its file path. If
     * none matches, it adds a new image with guid path, name "site-image" and file path modTime.
     */
    public void setImage(String path, String modTime)
    {
        boolean isFound = false;
        for (int j = 0; j < images.size(); j++) {
            if (images.get(j).getGuid().equals(path))
            {
                images.get(j).setFilePath(modTime);
                isFound = true;
                break;
            }
        }
        if (isFound) {
            return;
        }
        try
        {
            Image site = new Image(new String[] { path, "site-image" }, modTime);

            images.add(site);
        }
        catch (SiteException se)
        {
            se.printStackTrace();
        }
    }

    public void setOwnerId(String ownerId)
    {
        this.ownerId = (ownerId == null ? "00000000-0000-0000-0000-000000000000" : ownerId);
    }

    /**
     * Writes each entry as "key:value" followed by "\r\n" in map order, a form parse reads back.
     * Each call raises the sequence through fillMap.
     */
    public String toText()
    {
        LinkedHashMap map = new LinkedHashMap();

        fillMap(map, false);
        StringBuilder sb = new StringBuilder(1000);
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext())
        {
            String header = (String)iterator.next();

            sb.append(header).append(':').append((String)map.get(header)).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Same output as toText, except that keepOptions is passed to fillMap as its isPublic
     * argument.
     */
    public String toFilteredText(boolean keepOptions)
    {
        LinkedHashMap map = new LinkedHashMap();

        fillMap(map, keepOptions);
        StringBuilder sb = new StringBuilder(1000);
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext())
        {
            String header = (String)iterator.next();

            sb.append(header).append(':').append((String)map.get(header)).append("\r\n");
        }
        return sb.toString();
    }
}
