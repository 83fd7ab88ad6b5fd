/*
 * Holds a device's maintenance and door-closing settings and converts them to and from a
 * twelve-string record. The no-argument constructor gives false flags, empty strings, a geofence
 * size of 0 and the current Clock time. The record constructor reads the fields in a fixed order
 * and throws SiteException naming the first missing one. toStringArray writes the same twelve
 * fields in the order the record constructor reads them.
 */
package app.model;

public class MaintenanceSettings
{
    public Boolean maintenanceNotificationEnabled;
    public Boolean doesNeedMaintenance;
    public String geofenceLocationLon;
    public String geofenceLocationLat;
    public int geofenceSize;
    /**
     * Device.toClassLine reads closeDoorIdleTime, treating "never" as 0 and otherwise parsing its
     * first space-separated word as a number.
     */
    public Boolean autoCloseDoorIdle; public String closeDoorIdleTime; public String installerName; public String modelNumber; public String installerWebPage; public String installerPhoneNumber;
    /**
     * Comes from Clock.currentTime or the record; a 0 read from a record is replaced by the
     * current time.
     */
    public long maintenanceDate;
    
    public MaintenanceSettings() {
        maintenanceNotificationEnabled = Boolean.valueOf(false);
        doesNeedMaintenance = Boolean.valueOf(false);
        geofenceLocationLon = "";
        geofenceLocationLat = "";
        geofenceSize = 0;
        autoCloseDoorIdle = Boolean.valueOf(false);
        closeDoorIdleTime = "";
        installerName = "";
        modelNumber = "";
        installerWebPage = "";
        installerPhoneNumber = "";
        

        maintenanceDate = Clock.currentTime();
    }
    
    /**
     * Field layout: 0 notification flag, 1 needs-maintenance flag, 2 longitude, 3 latitude, 4
     * geofence size, 5 auto-close flag, 6 close idle time, 7 installer name, 8 model number, 9 web
     * page, 10 phone, 11 date. A flag is true only when its field is exactly "1".
     */
    public MaintenanceSettings(String[] record) throws SiteException {
        if (record.length < 1) {
            throw new SiteException("Missing maintenanceNotificationEnabled");
        }
        maintenanceNotificationEnabled = Boolean.valueOf(record[0].equals("1"));
        if (record.length < 2) {
            throw new SiteException("Missing doesNeedMaintenance");
        }
        doesNeedMaintenance = Boolean.valueOf(record[1].equals("1"));
        int pos; 
        if (record.length < 3) {
            throw new SiteException("Missing geofenceLocationLon");
        }
        geofenceLocationLon = record[2];
        if (record.length < 4) {
            throw new SiteException("Missing geofenceLocationLat");
        }
        geofenceLocationLat = record[3];
        if (record.length < 5) {
            throw new SiteException("Missing geofenceSize");
        }
        // An empty size means 0, and both branches continue at field 5. A non-numeric size throws
        // NumberFormatException rather than SiteException.
        if (record[4].isEmpty()) {
            this.geofenceSize = 0;
            pos = 5;
        }
        else {
            this.geofenceSize = Integer.parseInt(record[4]);
            pos = 5;
        }
        if (record.length < pos + 1) {
            throw new SiteException("Missing AutoCloseDoorIdle");
        }
        autoCloseDoorIdle = Boolean.valueOf(record[(pos++)].equals("1"));
        if (record.length < pos + 1) {
            throw new SiteException("Missing CloseDoorIdleTime");
        }
        closeDoorIdleTime = record[(pos++)];
        if (record.length < pos + 1) {
            throw new SiteException("Missing installerName");
        }
        installerName = record[(pos++)];
        if (record.length < pos + 1) {
            throw new SiteException("Missing modelNumber");
        }
        modelNumber = record[(pos++)];
        if (record.length < pos + 1) {
            throw new SiteException("Missing installerWebPage");
        }
        installerWebPage = record[(pos++)];
        if (record.length < pos + 1) {
            throw new SiteException("Missing installerPhoneNumber");
        }
        installerPhoneNumber = record[(pos++)];
        if (record.length < pos + 1) {
            throw new SiteException("Missing maintenanceDate");
        }
        // An unparsable date is only printed and leaves maintenanceDate at 0, which the check
        // below turns into the current time.
        try
        {
            maintenanceDate = Long.parseLong(record[pos]);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (maintenanceDate == 0L) {
            maintenanceDate = Clock.currentTime();
        }
    }
    
    public Boolean getAutoCloseDoorIdle()
    {
        return autoCloseDoorIdle;
    }
    
    public String getCloseDoorIdleTime() {
        return closeDoorIdleTime;
    }
    
    public Boolean getDoesNeedMaintenance() {
        return doesNeedMaintenance;
    }
    
    public String getGeofenceLocationLat() {
        return geofenceLocationLat;
    }
    
    public String getGeofenceLocationLon() {
        return geofenceLocationLon;
    }
    
    public int getGeofenceSize() {
        return geofenceSize;
    }
    
    public String getInstallerName() {
        return installerName;
    }
    
    public String getInstallerPhoneNumber() {
        return installerPhoneNumber;
    }
    
    public String getInstallerWebPage() {
        return installerWebPage;
    }
    
    public Boolean getMaintenanceNotificationEnabled() {
        return maintenanceNotificationEnabled;
    }
    
    public String getModelNumber() {
        return modelNumber;
    }
    
    public void setAutoCloseDoorIdle(Boolean autoCloseDoorIdle)
    {
        this.autoCloseDoorIdle = autoCloseDoorIdle;
    }

    public void setCloseDoorIdleTime(String closeDoorIdleTime)
    {
        this.closeDoorIdleTime = closeDoorIdleTime;
    }

    public void setDoesNeedMaintenance(Boolean doesNeedMaintenance)
    {
        this.doesNeedMaintenance = doesNeedMaintenance;
    }

    public void setGeofenceLocationLat(String geofenceLocationLat)
    {
        this.geofenceLocationLat = geofenceLocationLat;
    }

    public void setGeofenceLocationLon(String geofenceLocationLon)
    {
        this.geofenceLocationLon = geofenceLocationLon;
    }

    public void setGeofenceSize(int geofenceSize)
    {
        this.geofenceSize = geofenceSize;
    }

    public void setInstallerName(String installerName)
    {
        this.installerName = installerName;
    }

    public void setInstallerPhoneNumber(String installerPhoneNumber)
    {
        this.installerPhoneNumber = installerPhoneNumber;
    }

    public void setInstallerWebPage(String installerWebPage)
    {
        this.installerWebPage = installerWebPage;
    }

    public void setMaintenanceDate(long maintenanceDate)
    {
        this.maintenanceDate = maintenanceDate;
    }

    public void setModelNumber(String modelNum)
    {
        this.modelNumber = modelNum;
    }
    
    /**
     * Every Boolean field must be non-null here because booleanValue is called on each one. Size
     * and date are written as decimal text.
     */
    String[] toStringArray() {
        String[] record = new String[12];
        record[0] = (maintenanceNotificationEnabled.booleanValue() ? "1" : "0");
        record[1] = (doesNeedMaintenance.booleanValue() ? "1" : "0");
        record[2] = geofenceLocationLon;
        record[3] = geofenceLocationLat;
        record[4] = ("" + geofenceSize);
        record[5] = (autoCloseDoorIdle.booleanValue() ? "1" : "0");
        record[6] = closeDoorIdleTime;
        record[7] = installerName;
        record[8] = modelNumber;
        record[9] = installerWebPage;
        record[10] = installerPhoneNumber;
        record[11] = ("" + maintenanceDate);
        return record;
    }
}
