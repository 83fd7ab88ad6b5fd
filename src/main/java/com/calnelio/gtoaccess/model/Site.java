/*
 * Holds one site's identity (id, name, sequence number, display order and favorite flag) along
 * with an optional SiteConfiguration. From that configuration it builds a list of CellData entries
 * for display. Most lookups of devices, users and pending invitees scan the configuration's lists,
 * match ids without regard to case, and return null, false or zero when there is no configuration.
 * initCells rebuilds the cells while holding a lock on the cell list and asks the visibility and
 * operability checks about the logged in user, so the configuration and the logged in user id need
 * to be set before it runs. setSiteConfiguration copies the id, name and sequence from the
 * configuration, and bumpSequenceNumber advances the local and configuration sequence numbers
 * together.
 */
package com.calnelio.gtoaccess.model;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import app.model.Device;
import app.model.MeterDevice;
import app.model.NamedEntity;
import app.model.PendingInvitee;
import app.model.SiteConfiguration;
import app.model.SiteListEntry;
import app.model.SiteMember;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.view.CellData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import device.gate.DeviceGroup;

import app.channel.ServiceRegistry;

/**
 * A Site groups a customer's home devices.
 */
public class Site
{
    // ------------------------------ FIELDS ------------------------------

    /**
     * One cell per sub device tag of each home device that the logged in user can see.
     */
    private final List<CellData> cellDataList = new CopyOnWriteArrayList<>();

    /**
     * The configuration of this site.
     */
    private SiteConfiguration siteConfiguration;

    /**
     * The platform identifier of this site. The dummy site uses
     * 00000000-0000-0000-0000-000000000000
     */
    private String siteId;

    /**
     * The site sequence number.
     */
    private long sequenceNumber;

    /**
     * The user provided name of this site.
     */
    private String siteName;

    /**
     * Bitmap for this site.
     */
    public   Bitmap mBitmap         = null;
    public   long   mBitmapModified = 0;

    /**
     * Position of this site among the sites.
     */
    private int order;

    /**
     * Whether the user favorited this site.
     */
    private boolean favorited;

    /**
     * Set true when initCells runs against a configuration and false when it finds none. Every
     * constructor starts it false.
     */
    private boolean cellsInitialized;
    /**
     * Id reserved for the dummy site. isDummySiteId and isDummySite compare against it without
     * regard to case.
     */
    private static final String SITE_DUMMY_GUID = "00000000-0000-0000-0000-000000000000";

    // --------------------------- CONSTRUCTORS ---------------------------

    public Site(String siteId, String siteName, long sequenceNumber)
    {
        this.siteId = siteId;
        this.siteName = siteName;
        this.sequenceNumber = sequenceNumber;
        cellsInitialized = false;
    }

    /**
     * The site counts as favorited only when flag equals 1. Any other value, including 0, means
     * not favorited.
     */
    public Site(String siteId, String siteName, long sequenceNumber, SiteConfiguration sc, int order, int flag)
    {
        this.siteId = siteId;
        this.siteName = siteName;
        this.sequenceNumber = sequenceNumber;
        siteConfiguration = sc;
        this.order = order;
        favorited = flag == 1;
        cellsInitialized = false;
    }

    /**
     * Creates a site from a site list entry.
     */
    public Site(SiteListEntry sle)
    {
        siteConfiguration = null;
        // The site id is read from the entry's site info, so both the entry and its site info must
        // be non-null.
        siteId = sle.getSiteInfo().getSiteId();
        siteName = sle.getSiteName();
        sequenceNumber = sle.getSequenceNumber();
        order = 0;
        favorited = false;
        cellsInitialized = false;
    }

    /**
     * Creates the dummy site, owned by the logged in user.
     */
    public Site()
    {
        // The dummy site's id, name and sequence all come from a configuration built on the
        // reserved id, so the site and its configuration start out consistent.
        siteConfiguration = new SiteConfiguration(SITE_DUMMY_GUID);
        siteId = siteConfiguration.getGuid();
        siteName = siteConfiguration.getName();
        sequenceNumber = siteConfiguration.getSequence();

        // Ownership goes to whichever user is logged in when this constructor runs.
        siteConfiguration.setOwnerId(GtoApplication.getLoggedInUserId());
        order = 0;
        favorited = false;
        cellsInitialized = false;
    }

    // ------------------------ CANONICAL METHODS ------------------------

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o instanceof Site)
        {
            // Sites are equal when their ids match ignoring case, which agrees with hashCode
            // upper-casing the id.
            result = siteId.equalsIgnoreCase(((Site) o).siteId);
        }

        return result;
    }

    /**
     * Used to determine if the siteID is the master DummySiteId
     * @param siteId GUID of site
     * @return true if site is DummySiteId, false if not
     */
    public static boolean isDummySiteId(String siteId)
    {
        // The constant is the receiver, so a null siteId gives false instead of throwing.
        return SITE_DUMMY_GUID.equalsIgnoreCase(siteId);
    }

    /**
     * Increments the sequence number of this site and of its configuration, except for the dummy site.
     */
    public void bumpSequenceNumber()
    {
        // The dummy site's sequence is never advanced.
        if (!isDummySite())
        {
            sequenceNumber++;
            if (siteConfiguration != null)
            {
                siteConfiguration.incrementSequence();
                // Each number is incremented once, so they can only differ here if they already
                // differed before the call. A mismatch is logged but not corrected.
                if (sequenceNumber != siteConfiguration.getSequence())
                {
                    Log.e("Site", "Sequence numbers do not match!");
                }
            }
        }
    }

    /**
     * Returns the list of cells within the cell data.
     *
     * @return all the cellData
     */
    public List<CellData> getCellDataList()
    {

        // Returns the live copy-on-write list, not a snapshot. initCells replaces its contents in
        // place, so callers holding this reference see the new cells.
        return cellDataList;
    }

    /**
     * Finds the first cell of a device.
     *
     * @param deviceId guid of the device
     * @return the cell, or null if there is none
     */
    public CellData getCellData(String deviceId)
    {
        CellData cd = null;

        // A null or empty id returns null without scanning.
        if (!TextUtils.isEmpty(deviceId))
        {
            synchronized (cellDataList)
            {
                for (CellData cellData : cellDataList)
                {
                    // Stops at the first case-insensitive match. initCells adds a device's primary
                    // cell first, so that is the cell found.
                    if (deviceId.equalsIgnoreCase(cellData.getDeviceId()))
                    {
                        cd = cellData;
                        break;
                    }
                }
            }
        }

        return cd;
    }

    /**
     * Finds the cell of a device with the given sub device tag.
     *
     * @param deviceId   guid of the device
     * @param deviceType sub device tag of the cell
     * @return the cell, or null if there is none
     */
    public CellData getCellData(String deviceId, String deviceType)
    {
        CellData cd = null;

        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceType))
        {
            synchronized (cellDataList)
            {
                for (CellData cellData : cellDataList)
                {
                    // Both the device id and the sub device tag are matched ignoring case.
                    if (deviceId.equalsIgnoreCase(cellData.getDeviceId()) &&
                        deviceType.equalsIgnoreCase(cellData.getSubDeviceTag()))
                    {
                        cd = cellData;
                        break;
                    }
                }
            }
        }

        return cd;
    }

    /**
     * @param index position of the cell
     * @return the cell at the given position, or null if the list is shorter
     */
    public CellData getCellData(int index)
    {
        synchronized (cellDataList)
        {
            // Indexes at or beyond the size give null. Negative indexes are not filtered here, so
            // the caller must pass a non-negative index.
            if (index < cellDataList.size())
            {
                return cellDataList.get(index);
            }
            return null;
        }
    }

    /**
     * Builds the cell list from the devices of this site that the logged in user can see, one cell
     * per sub device tag. The first cell of a device shows the device name, the others their tag.
     * A new cell that matches the old cell at the same index keeps that cell's state.
     */
    public void initCells()
    {
        Log.d("Site", toString() + " initCells");
        // With no configuration the existing cells are kept and the site is marked uninitialized.
        if (siteConfiguration == null)
        {
            cellsInitialized = false;
            return;
        }

        synchronized (cellDataList)
        {
            int index;
            int subTagIndex;
            List<Device> devices = siteConfiguration.getDevices();
            // Snapshot of the current cells, taken under the lock, used below to carry state over
            // by position.
            final List<CellData> oldCellDataList = new ArrayList<>(cellDataList);
            // This local list shadows the field. Cells are built here, and the field is only
            // updated once the loop has finished.
            final List<CellData> cellDataList = new ArrayList<>();
            List<String> subDeviceTags;
            boolean primaryDevice;
            // This is set before the loop, so the site is marked initialized even when no device
            // produces a cell.
            cellsInitialized = true;

            index = 0;
            for (Device device : devices)
            {
                // The ACP handler splits the device's primary name into sub device tags, and each
                // tag becomes one cell.
                subDeviceTags = ServiceRegistry.getAcpHandler().splitDeviceConfig(device.getPrimaryName());
                if (subDeviceTags == null || subDeviceTags.size() == 0)
                {
                    Log.w("Site", "The home device has no subDeviceTags: " + device.getName());
                }

                // Devices hidden from the logged in user add no cells and do not advance index.
                if (!isDeviceVisibleByUserInThisSite(device.getGuid()))
                {
                    continue;
                }

                // A null tag list is logged above and then skipped. An empty list produces no
                // cells through the loop below.
                if (subDeviceTags == null)
                {
                    continue;
                }

                subTagIndex = 0;
                primaryDevice = true;
                for (String subDeviceTag : subDeviceTags)
                {
                    CellData cellData = new CellData(device.getGuid(), device.getProfileId(), subDeviceTag);
                    // index counts cells across all devices, so it equals the cell's position in
                    // the new list and in the old list used below.
                    cellData.mIndex = index;

                    // Reset the state.
                    cellData.setCellViewState(null);
                    cellData.setDeviceStateValues(null);

                    // For example, tags A, B, C give cells with mTag 0, 1, 2 and text set to the
                    // device name, B and C. If the device name is empty, the first cell shows A
                    // instead.
                    if (primaryDevice)  // First cell of a device
                    {
                        cellData.mTag = 0;
                        cellData.mLinked = "";
                        if (TextUtils.isEmpty(device.getName()))
                        {
                            cellData.mText = subDeviceTag;
                        }
                        else
                        {
                            cellData.mText = device.getName();
                        }
                        primaryDevice = false;
                    }
                    else
                    {
                        cellData.mTag = subTagIndex;
                        cellData.mText = subDeviceTag;
                    }

                    // preserve old cell state
                    if (index < oldCellDataList.size())
                    {
                        // State is carried over only when the old cell at the same position has
                        // the same device id (case-sensitive equals) and the same mTag. A visible
                        // device added earlier in the list shifts the positions, so later cells
                        // start from the reset state.
                        CellData previousCellatThisIndex = oldCellDataList.get(index);

                        if ((cellData.getDeviceId().equals(previousCellatThisIndex.getDeviceId()))
                            &&
                            (cellData.mTag == previousCellatThisIndex.mTag))
                        {

                            cellData.setCellViewState(previousCellatThisIndex.getCellViewState());
                            cellData.setDeviceStateValues(previousCellatThisIndex.getDeviceStateValues());

                            cellData.mAnimationStartTime = previousCellatThisIndex.mAnimationStartTime;
                            cellData.mAnimationClosePulseStartTime = previousCellatThisIndex.mAnimationClosePulseStartTime;
                            cellData.mAnimationCompleteStartTime = previousCellatThisIndex.mAnimationCompleteStartTime;
                            cellData.mIsCommandInitiator = previousCellatThisIndex.mIsCommandInitiator;

	                        // Copy dim percent from previous cell data
                            cellData.mPreviousDimPercent = previousCellatThisIndex.mPreviousDimPercent;
                            cellData.mSlideToDimPercent = previousCellatThisIndex.mSlideToDimPercent;

                            cellData.mOperatingStartTime = previousCellatThisIndex.mOperatingStartTime;
                        }
                    }
                    // Operability is recomputed on every rebuild and is never copied from the old
                    // cell.
                    cellData.setOperableByUser(isDeviceOperableByUserInThisSite(cellData.getDeviceId()));
                    Log.v("Site", toString() + " initCells: " + cellData);
                    cellDataList.add(cellData);
                    ++subTagIndex;
                    ++index;
                }
            }

            // Replace all the cells in this collection with what's in the list
            this.cellDataList.clear();
            // The final shared field is cleared and refilled rather than reassigned, so references
            // handed out by getCellDataList see the result.
            this.cellDataList.addAll(cellDataList);

            Log.d("Site", toString() + " initCells: size = " + this.cellDataList.size());
        }
    }

    public boolean isCellsInitialized()
    {
        return cellsInitialized;
    }

    /**
     * @return true if the device has operable access by the logged in user
     */
    public boolean isDeviceOperableByUserInThisSite(String deviceId)
    {
        boolean isDeviceOperableByUserInThisSite = false;

        // Returns false when the logged in user is not a member or the device is not in this
        // configuration. Otherwise the user's access entry for the device decides.
        SiteMember user = getUser(GtoApplication.getLoggedInUserId());
        if (user == null)
        {
            return isDeviceOperableByUserInThisSite;
        }

        Device device = getHomeDevice(deviceId);
        if (device == null)
        {
            return isDeviceOperableByUserInThisSite;
        }

        isDeviceOperableByUserInThisSite = user.getAccess(deviceId).isOperable();

        return isDeviceOperableByUserInThisSite;
    }

    /**
     * @return true if the device has visible access by the logged in user
     */
    public boolean isDeviceVisibleByUserInThisSite(String deviceId)
    {
        // Uses the same membership and device checks as the operability test, but reads the
        // visible flag of the user's access entry.
        SiteMember user = getUser(GtoApplication.getLoggedInUserId());
        if (user == null)
        {
            return false;
        }

        Device device = getHomeDevice(deviceId);
        if (device == null)
        {
            return false;
        }

        boolean isDeviceVisibleByUserInThisSite = user.getAccess(deviceId).isVisible();

        if (isDeviceVisibleByUserInThisSite)
        {
            return true;
        }
        return false;
    }

    private PendingInvitee getPendingInvitee(String memberId)
    {
        PendingInvitee pendingInvitee = null;

        if (siteConfiguration != null)
        {
            // Returns the first invitee whose guid matches ignoring case, or null.
            for (PendingInvitee pi : siteConfiguration.getInvitations())
            {
                if (pi.getGuid().equalsIgnoreCase(memberId))
                {
                    pendingInvitee = pi;
                    break;
                }
            }
        }

        return pendingInvitee;
    }

    public boolean isDummySite()
    {
        return this.siteId.equalsIgnoreCase(SITE_DUMMY_GUID);
    }

    public boolean isFavorited()
    {
        return favorited;
    }

    public void removeMobileDevice()
    {
        // The phone's own id is searched for among the configuration's meters, and the first match
        // is removed. Meter ids are compared case-sensitively, unlike the other lookups.
        String deviceId = GtoApplication.getMobileDeviceId();
        Log.d("Site", "removeMobileDevice: " + deviceId);

        if (siteConfiguration != null)
        {
            List<MeterDevice> meters = siteConfiguration.getMeters();
            for (MeterDevice meter : meters)
            {
                if (meter.getGuid().equals(deviceId))
                {
                    // The meter is removed inside the for-each, so the break that follows stops
                    // iteration over the list that was just changed.
                    siteConfiguration.getMeters().remove(meter);
                    break;
                }
            }
        }
    }

////////////////////////////////////////////////////
// Methods dealing with users and pending invitees.
////////////////////////////////////////////////////

    public boolean removePendingInvitee(String memberId)
    {

        if (siteConfiguration == null)
        {
            return false;
        }

        List<PendingInvitee> pendingInviteeList = siteConfiguration.getInvitations();

        // The index of the first case-insensitive match is recorded and removed after the loop, so
        // the list is not changed while it is being iterated. With no match, a warning is logged
        // and false is returned.
        int removeIndex = -1;
        int index = 0;
        for (PendingInvitee pendingInvitee : pendingInviteeList)
        {
            if (pendingInvitee.getGuid().equalsIgnoreCase(memberId))
            {
                removeIndex = index;
                break;
            }
            ++index;
        }

        if (removeIndex == -1)
        {
            Log.w("Site", "removePendingInvitee:  No such pending invitation in SiteConfiguration.");
            return false;
        }

        pendingInviteeList.remove(removeIndex);
        return true;
    }

    public boolean removeUser(String memberId)
    {

        if (siteConfiguration == null)
        {
            return false;
        }

        // Uses the same find-then-remove steps as for invitees, applied to the configuration's
        // site members.
        List<SiteMember> userList = siteConfiguration.getUsers();

        int removeIndex = -1;
        int index = 0;
        for (SiteMember particularUser : userList)
        {
            if (particularUser.getGuid().equalsIgnoreCase(memberId))
            {
                removeIndex = index;
                break;
            }
            ++index;
        }

        if (removeIndex == -1)
        {
            Log.w("Site", "removeUser:  No such user in SiteConfiguration.");
            return false;
        }

        userList.remove(removeIndex);
        return true;
    }

    public boolean removeUserOrPendingInvitee(String memberId)
    {
        // Members are checked first, so an id that matched both a member and an invitee would
        // remove only the member.
        if (getUser(memberId) != null)
        {
            return removeUser(memberId);
        }
        else if (getPendingInvitee(memberId) != null)
        {
            return removePendingInvitee(memberId);
        }
        else
        {
            Log.w("Site", "removeUserOrPendingInvitee:  No such user or pending invitation was found in SiteConfiguration." +
                              "  memberId " + memberId);
            return false;
        }
    }

    public void requestStateForAllDevicesInSite()
    {
        // Checked up front so no thread starts without a configuration. The thread reads the field
        // again because it may have changed by the time the thread runs.
        SiteConfiguration cfg = siteConfiguration;
        if (cfg != null)
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    SiteConfiguration current = siteConfiguration;
                    if (current == null)
                    {
                        return;
                    }

                    List<Device> homeDevices = current.getDevices();
                    if (homeDevices != null && !homeDevices.isEmpty())
                    {
                        for (Device homeDevice : homeDevices)
                        {
                            // Each home device is converted to a gate controller. Only controllers
                            // that are DeviceGroup instances get a refresh request.
                            device.gate.Device controller = device.gate.Device.fromSiteHomeDevice(homeDevice);
                            if (controller instanceof DeviceGroup)
                            {
                                ((DeviceGroup) controller).requestRefresh();
                            }
                        }
                    }
                }
            };
            // Each call starts a new background thread and returns at once, without waiting for
            // the refreshes.
            thread.start();
        }
    }

    public void setFavorited(boolean favorited)
    {
        this.favorited = favorited;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public void setSequenceNumber(long sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    public void setSiteConfiguration(SiteConfiguration siteConfiguration)
    {
        // A non-null configuration overwrites id, name and sequence. Null keeps them, but the
        // configuration-based lookups then return null, false or zero.
        this.siteConfiguration = siteConfiguration;

        if (siteConfiguration != null)
        {
            siteId = siteConfiguration.getGuid();
            siteName = this.siteConfiguration.getName();
            sequenceNumber = this.siteConfiguration.getSequence();
        }
    }

    public void setSiteId(String siteId)
    {
        this.siteId = siteId;
    }

    public void setSiteName(String siteName)
    {
        this.siteName = siteName;
        // The configuration's name is kept in step with the site name when a configuration is
        // present.
        if (siteConfiguration != null)
        {
            this.siteConfiguration.setName(siteName);
        }
    }

    @Override
    public String toString()
    {
        // For example, order 2, id abc and name Home give "[2] abc Home".
        return ("[" + order + "] " + siteId + " " + siteName);
    }

    // --------------------- GETTER / SETTER METHODS ---------------------
    public Device getHomeDevice(String devicdId) {
        Device device = null;
        if (siteConfiguration == null) {
            return device;
        }

        List<Device> homeDevices = siteConfiguration.getDevices();
        // Returns the first device whose guid matches ignoring case, or null.
        for (Device homeDevice : homeDevices) {
            if (homeDevice.getGuid().equalsIgnoreCase(devicdId)) {
                device = homeDevice;
                break;
            }
        }

        return device;
    }

    public int getNumberOfDevicesOfProfileID(String typeDesignator) {
        int numberOfDevices = 0;
        if (siteConfiguration == null) {
            return numberOfDevices;
        }

        List<Device> homeDevices = siteConfiguration.getDevices();
        for (Device homeDevice : homeDevices) {
            // Counts devices whose profile id matches ignoring case. The count is zero without a
            // configuration.
            if (homeDevice.getProfileId().equalsIgnoreCase(typeDesignator)) {
                numberOfDevices++;
            }
        }

        return numberOfDevices;
    }

    public int getOrder() {
        return order;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public SiteConfiguration getSiteConfiguration() {
        return siteConfiguration;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public SiteMember getUser(String memberId)
    {

        SiteMember currentUser = null;
        if (siteConfiguration == null)
        {
            return currentUser;
        }

        List<SiteMember> userList = siteConfiguration.getUsers();
        for (SiteMember user : userList)
        {
            // Returns the first member whose guid matches ignoring case, or null.
            if (user.getGuid().equalsIgnoreCase(memberId))
            {
                currentUser = user;
                break;
            }
        }

        return currentUser;
    }

    public NamedEntity getUserOrPendingInvitee(String memberId)
    {
        // Members are searched before pending invitees. If neither matches, a warning is logged
        // and null is returned.
        NamedEntity namedEntity = getUser(memberId);
        if (namedEntity == null)
        {
            namedEntity = getPendingInvitee(memberId);
        }
        if (namedEntity == null)
        {
            Log.w("Site", "getUserOrPendingInvitee:  No such user or pending invitation was found in SiteConfiguration." +
                      "  memberId " + memberId);
        }

        return namedEntity;
    }

    @Override
    public int hashCode()
    {
        // Upper-casing the id gives the same hash code to ids that equals treats as equal
        // regardless of case.
        return siteId.toUpperCase().hashCode();
    }
}
