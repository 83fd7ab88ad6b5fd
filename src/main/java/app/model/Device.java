/*
 * Holds one device's profile ID, profile version, site location and options text, read from and
 * written back to a flat field record that follows the guid and name header handled by
 * NamedEntity. The record constructor reads the device fields, then splitOptions may turn a
 * '|'-separated tail of twelve values into a MaintenanceSettings and tidies comma lists in the
 * options. The maintenance getters and setters call ensureMaintenance first, so they always work
 * on an existing settings object. Actions are kept in a list that getSortedActions sorts in place;
 * setClassInfo stores a close state in this object's own fields, while toClassLine builds its line
 * from the maintenance settings.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Device
        extends NamedEntity
{
    /**
     * Starts as "?"; SiteConfiguration.replaceDevice treats "?" or an empty ID as unset and copies
     * the old device's ID instead.
     */
    private String profileId = "?";
    /**
     * Zero also counts as unset in replaceDevice, which then copies the old device's version.
     */
    private int profileVersion = 0;
    private String siteLocationId = "";
    /**
     * A primary name, possibly followed by '|' and maintenance values; see splitOptions,
     * setOptionsName and getPrimaryName.
     */
    private String options = "";

    /**
     * Created on demand by ensureMaintenance, or filled from the options text or by
     * setMaintenance.
     */
    private MaintenanceSettings maintenance = null;
    private List<Action> actions = new ArrayList();

    /**
     * Filled by setCloseState or setClassInfo.
     */
    private int closeTimeout = 0;
    private boolean closeEnabled = false;

    public Device(String guid)
    {
        super(guid);
    }

    /**
     * Reads the fields after the two header fields: profile ID at index 2, version at 3, location
     * at 4, and options at 5 only if present. A 5-field record therefore keeps options "", and a
     * 6-field one takes field 5. A non-numeric version is reported as SiteException rather than
     * NumberFormatException.
     */
    Device(String[] record)
            throws SiteException
    {
        super(record);
        int pos = super.headerSize();

        if (record.length < pos + 1) {
            throw new SiteException("Missing profile ID");
        }
        profileId = record[pos];

        if (record.length < pos + 2) {
            throw new SiteException("Missing profile version");
        }
        try
        {
            profileVersion = Integer.parseInt(record[(++pos)]);
        }
        catch (NumberFormatException e)
        {
            throw new SiteException("Invalid profile version");
        }
        if (record.length < pos + 2) {
            throw new SiteException("Missing site location ID");
        }
        siteLocationId = record[(++pos)];

        if (record.length >= pos + 2) {
            options = record[(++pos)];
        }
        // Runs even when no options field was given; with the default empty options neither branch
        // applies.
        splitOptions();
    }

    private void splitOptions()
    {
        // Only a split into exactly 13 pieces is taken apart: piece 0 stays as the options name
        // and pieces 1 to 12 form the 12-entry MaintenanceSettings record. For example,
        // "Main|1|0|lon|lat|50|1|30 min|n|m|w|p|0" leaves options "Main". Any other piece count
        // leaves the text as it was.
        if (options.contains("|"))
        {
            // The -1 limit keeps trailing empty pieces, so a record whose last values are empty
            // still counts as 13 pieces.
            String[] parts = options.split("\\|", -1);
            if ((parts != null) && (parts.length == 13))
            {
                options = parts[0];
                // Existing settings win: the embedded values are then ignored, but options is
                // still cut down to the name.
                if (maintenance == null)
                {
                    int length = parts.length - 1;
                    String[] optionLines = new String[length];
                    for (int n = 0; n < length; n++) {
                        optionLines[n] = parts[(n + 1)];
                    }
                    try
                    {
                        maintenance = new MaintenanceSettings(optionLines);
                    }
                    catch (Exception e)
                    {
                        // A parse failure is only printed; maintenance stays null until
                        // ensureMaintenance fills in defaults.
                        e.printStackTrace();
                    }
                }
            }
        }
        // Drops empty comma entries and rejoins the rest, so "a,,b," becomes "a,b".
        if (options.contains(","))
        {
            String[] values = options.split(",");
            ArrayList acts = new ArrayList();
            for (int n = 0; n < values.length; n++) {
                if (!values[n].isEmpty()) {
                    acts.add(values[n]);
                }
            }
            options = "";
            for (int n = 0; n < acts.size(); n++)
            {
                if (n > 0) {
                    options += ",";
                }
                options += (String)acts.get(n);
            }
        }
    }

    /**
     * Appends when pos is past the last index and otherwise replaces. A pos well beyond the end
     * still appends at the end, not at pos; for example, with 2 actions, pos 5 adds a third action
     * at index 2.
     */
    public void setActionAt(int pos, Action action)
    {
        if (actions.size() - 1 < pos) {
            actions.add(action);
        } else {
            actions.set(pos, action);
        }
    }

    public void setAutoCloseDoorIdle(boolean autoCloseDoorIdle)
    {
        ensureMaintenance();
        maintenance.setAutoCloseDoorIdle(autoCloseDoorIdle);
    }

    public void setCloseState(boolean enabled, int duration)
    {
        closeEnabled = enabled;
        closeTimeout = duration;
    }

    /**
     * Expects values[0] as an integer flag (1 means enabled) and the timeout at values[2],
     * matching the "flag,HDev-n,time" layout of toClassLine. A non-integer values[0] throws
     * NumberFormatException, while a missing or bad values[2] gives a timeout of 0. An empty array
     * changes nothing.
     */
    public void setClassInfo(String[] values)
    {
        if (values.length > 0)
        {
            closeEnabled = (Integer.parseInt(values[0]) == 1);
            try
            {
                closeTimeout = Integer.parseInt(values[2]);
            }
            catch (Exception e)
            {
                closeTimeout = 0;
            }
        }
    }

    public void setCloseDoorIdleTime(String closeDoorIdleTime)
    {
        ensureMaintenance();
        maintenance.setCloseDoorIdleTime(closeDoorIdleTime);
    }

    /**
     * Replaces only the text before the first '|' and keeps the rest; for example, "Old|1|0" with
     * "New" becomes "New|1|0". Without a '|', the whole options text becomes fname.
     */
    public void setOptionsName(String fname)
    {
        if (options.contains("|"))
        {
            int index = options.indexOf("|");
            options = (fname + options.substring(index));
        }
        else
        {
            options = fname;
        }
    }

    public void setMaintenance(MaintenanceSettings maintenance)
    {
        this.maintenance = maintenance;
    }

    public void setDoesNeedMaintenance(boolean needsMaintenance)
    {
        ensureMaintenance();
        maintenance.setDoesNeedMaintenance(needsMaintenance);
    }

    public void setGeofenceLocationLat(String lat)
    {
        ensureMaintenance();
        maintenance.setGeofenceLocationLat(lat);
    }

    public void setGeofenceLocationLon(String lon)
    {
        ensureMaintenance();
        maintenance.setGeofenceLocationLon(lon);
    }

    public void setGeofenceSize(int geofenceSize)
    {
        ensureMaintenance();
        maintenance.setGeofenceSize(geofenceSize);
    }

    public void setInstallerName(String installerName)
    {
        ensureMaintenance();
        maintenance.setInstallerName(installerName);
    }

    public void setInstallerPhoneNumber(String installerPhoneNumber)
    {
        ensureMaintenance();
        maintenance.setInstallerPhoneNumber(installerPhoneNumber);
    }

    public void setInstallerWebPage(String installerWebPage)
    {
        ensureMaintenance();
        maintenance.setInstallerWebPage(installerWebPage);
    }

    public void setModelNumber(String modelNumber)
    {
        ensureMaintenance();
        maintenance.setModelNumber(modelNumber);
    }

    public void setProfileId(String profileId)
    {
        this.profileId = profileId;
    }

    public void setProfileVersion(int profileVersion)
    {
        this.profileVersion = profileVersion;
    }

    public void setSiteLocationId(String locationId)
    {
        siteLocationId = locationId;
    }

    public void reset() {}

    /**
     * Adds the four device fields (profile ID, version, location, options) to the two header
     * fields, giving 6-slot records.
     */
    protected int headerSize()
    {
        return super.headerSize() + 4;
    }

    /**
     * padRecord supplies a cleared array of at least 6 slots, and the base class writes guid and
     * name into slots 0 and 1. Slots 2 to 5 then get profile ID, version, location and options. A
     * reused array loses its earlier contents.
     */
    String[] toRecord(String[] args)
    {
        args = padRecord(args, headerSize());
        args = super.toRecord(args);

        int pos = super.headerSize();
        args[(pos++)] = profileId;
        args[(pos++)] = Integer.toString(profileVersion);
        args[(pos++)] = siteLocationId;
        args[pos] = options;

        return args;
    }

    /**
     * Creates default settings the first time they are needed, including after
     * setMaintenance(null).
     */
    public void ensureMaintenance()
    {
        if (maintenance == null) {
            maintenance = new MaintenanceSettings();
        }
    }

    public boolean isAutoCloseDoorIdle()
    {
        ensureMaintenance();
        return maintenance.getAutoCloseDoorIdle().booleanValue();
    }

    /**
     * Sorts the stored list in place and returns that same list, so callers see the new order and
     * can change it.
     */
    public List<Action> getSortedActions()
    {
        Collections.sort(actions, new ActionTimeComparator());
        return actions;
    }

    public String getCloseDoorIdleTime()
    {
        ensureMaintenance();
        return maintenance.getCloseDoorIdleTime();
    }

    /**
     * Returns the text before the first ",|" when that pair is present, otherwise the whole
     * options. For example, "Front,|x" gives "Front", and "Front" is returned as is.
     */
    public String getPrimaryName()
    {
        if (options.contains(",|"))
        {
            String[] str = options.split(",\\|");
            return str[0];
        }
        return options;
    }

    public MaintenanceSettings getMaintenance()
    {
        ensureMaintenance();
        return maintenance;
    }

    public boolean getDoesNeedMaintenance()
    {
        ensureMaintenance();
        return maintenance.getDoesNeedMaintenance().booleanValue();
    }

    public String getGeofenceLocationLat()
    {
        ensureMaintenance();
        return maintenance.getGeofenceLocationLat();
    }

    public String getGeofenceLocationLon()
    {
        ensureMaintenance();
        return maintenance.getGeofenceLocationLon();
    }

    public int getGeofenceSize()
    {
        ensureMaintenance();
        return maintenance.getGeofenceSize();
    }

    public String getInstallerName()
    {
        ensureMaintenance();
        return maintenance.getInstallerName();
    }

    public String getInstallerPhoneNumber()
    {
        ensureMaintenance();
        return maintenance.getInstallerPhoneNumber();
    }

    public String getInstallerWebPage()
    {
        ensureMaintenance();
        return maintenance.getInstallerWebPage();
    }

    public boolean isMaintenanceNotificationEnabled()
    {
        ensureMaintenance();
        return maintenance.getMaintenanceNotificationEnabled().booleanValue();
    }

    public String getModelNumber()
    {
        ensureMaintenance();
        return maintenance.getModelNumber();
    }

    public String toString()
    {
        return super.toString() + "/" + profileId + "v" + profileVersion + " @" + siteLocationId + " (" + options + ")";
    }

    public String getProfileId()
    {
        return profileId;
    }

    public int getProfileVersion()
    {
        return profileVersion;
    }

    /**
     * Builds "flag,HDev-index,minutes". The flag is 1 when auto-close is on. The last number is
     * the first space-separated word of the close idle time, or 0 for "never" in any letter case
     * or for an empty time. For example, auto-close on, "30 min" and index 2 give "1,HDev-2,30". A
     * non-numeric first word throws NumberFormatException.
     */
    public String toClassLine(int devIndex)
    {
        StringBuilder line = new StringBuilder();

        MaintenanceSettings m = getMaintenance();

        if (m == null) {
            return line.toString();
        }
        line.append(m.getAutoCloseDoorIdle().booleanValue() ? 1 : 0).append(",");

        line.append("HDev-").append(devIndex).append(",");

        if (m.getCloseDoorIdleTime().toLowerCase().equalsIgnoreCase("never"))
        {
            line.append(0);
        }
        else
        {
            String[] values = m.getCloseDoorIdleTime().split(" ");
            line.append(Integer.parseInt(values[0].length() == 0 ? "0" : values[0]));
        }
        return line.toString();
    }

    public String getSiteLocationId()
    {
        return siteLocationId;
    }

    /**
     * Puts disabled actions before enabled ones and orders enabled actions by hour, then minute.
     * Two disabled actions compare equal whatever their times.
     */
    class ActionTimeComparator implements Comparator<Action>
    {
        ActionTimeComparator() {}

        public int compareTimes(Action a, Action b)
        {
            // HH:mm uses the default time zone and drops the date, so only time of day counts;
            // 08:05 sorts before 17:30 whatever their days.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");

            String aTime = df.format(Long.valueOf(a.getTime()));
            String bTime = df.format(Long.valueOf(b.getTime()));

            Integer aHr = Integer.valueOf(Integer.parseInt(aTime.split(":")[0]));
            Integer aMin = Integer.valueOf(Integer.parseInt(aTime.split(":")[1]));
            Integer bHr = Integer.valueOf(Integer.parseInt(bTime.split(":")[0]));
            Integer bMin = Integer.valueOf(Integer.parseInt(bTime.split(":")[1]));
            if ((a.isEnabled()) && (!b.isEnabled())) {
                return 1;
            }
            if ((!a.isEnabled()) && (b.isEnabled())) {
                return -1;
            }
            if ((!a.isEnabled()) && (!b.isEnabled())) {
                return 0;
            }
            if (aHr.intValue() > bHr.intValue()) {
                return 1;
            }
            if (aHr.intValue() < bHr.intValue()) {
                return -1;
            }
            if (aMin.intValue() > bMin.intValue()) {
                return 1;
            }
            if (aMin.intValue() < bMin.intValue()) {
                return -1;
            }
            return 0;
        }

        public int compare(Action a,
                           Action b)
        {
            return compareTimes(a, b);
        }
    }
}
