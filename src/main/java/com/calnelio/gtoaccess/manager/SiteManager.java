/*
 * Keeps one process-wide list of sites for the logged-in user, driven by site-management callbacks
 * from the SMP handler and by rows read from the local database. A site list, from siteList or a
 * welcome message, is reconciled against memory by updateDatabaseFromSiteList, which adds and
 * removes sites and then loads missing configurations asynchronously from the database, falling
 * back to a backend request. A configuration that arrives through siteConfig is installed, written
 * to the database and forwarded. The sites list, the listener list and the scroll-position map are
 * shared state. Callbacks update local state first and then relay to a copy of the registered
 * listeners.
 */
package com.calnelio.gtoaccess.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.database.DbAsyncQueryHandler;
import com.calnelio.gtoaccess.database.SiteDbHelper;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.DeviceOrderUtil;
import com.calnelio.gtoaccess.util.UiUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model.Device;
import app.model.DeviceId;
import app.model.DeviceModel;
import app.model.SiteConfiguration;
import app.model.SiteException;
import app.model.SiteListEntry;
import app.model.UserProfile;

import app.channel.ServiceRegistry;
import app.channel.SiteManagementListener;

/**
 * Sits between the SMP handler and the app's own listeners: every SiteManagementListener callback
 * it receives is handled here and then passed on to each registered listener.
 */
public class SiteManager implements SiteManagementListener {
    private static final String LOG_TAG = "SiteManager";
    /**
     * The synchronized wrapper only guards single calls, so iteration and check-then-act sequences
     * are wrapped in synchronized (sites). The list is never left empty: the constructor, clear,
     * removeSite and getSite(int) each add a no-argument Site when it would otherwise be empty.
     */
    private final List sites = Collections.synchronizedList(new ArrayList());
    /**
     * Guarded by synchronized (listeners). Broadcasts iterate a copy from getListenersCopy, so a
     * listener may add or remove itself during a callback without a
     * ConcurrentModificationException.
     */
    private final List listeners = new ArrayList();
    /**
     * Maps a site id to its last saved vertical scroll offset. It lives only in memory and is not
     * synchronized.
     */
    private Map scrollPositions = new HashMap();

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and the JVM runs
     * class initialization exactly once.
     */
    private static abstract class SingletonHolder {

        private static final SiteManager INSTANCE = new SiteManager();
    }

    private SiteManager() {
        // Registers for site-management callbacks, so every handler event reaches the overriding
        // methods below.
        ServiceRegistry.getSmpHandler().addListener(this);
        // Seeds the list so that getSite(int) and the views always have an entry before any real
        // site is known.
        sites.add(new Site());
    }

    /**
     * Inserts a site, or replaces one with the same id, registers its devices, and saves
     * home-device local data. Example: a list of [dummy] plus site A becomes [A], and a second
     * call with a newer A object replaces it in place.
     */
    private void addNonDummySite(Site site) {
        synchronized (sites) {
            // The dummy is dropped only when it is the sole entry. A list that already holds real
            // sites is never cleared here.
            if ((sites.size() == 1)
                    && ((Site) sites.get(0)).isDummySite())
                sites.clear();

            // getSite(String) locks the same monitor again. Java monitors are reentrant, so this
            // nested lock does not block.
            Site existingSite = getSite(site.getSiteId());
            if (existingSite == null) {
                Log.d(LOG_TAG, "addNonDummySite: Adding a new site "
                        + site.getSiteId());
                sites.add(site);
            } else {
                // Replacing at the found index keeps the site's position in the list. The incoming
                // object's order field is whatever the caller set.
                int sitePos = sites.indexOf(existingSite);
                if (sitePos >= 0) {
                    Log.d(LOG_TAG,
                            "addNonDummySite: Updating the existing site "
                                    + site.getSiteId() + " at position " + sitePos);
                    sites.set(sitePos, site);
                } else {
                    // Reached only if indexOf cannot locate the object that getSite just returned.
                    // The site is then appended, so it is not lost.
                    Log.d(LOG_TAG,
                            "addNonDummySite: SiteID existed but non-valid position returned.  Add site "
                                    + site.getSiteId() + " anyway");
                    sites.add(site);
                }
            }

            // Registers the site's devices with device.gate.Device, but only when a configuration
            // is present.
            if (site.getSiteConfiguration() != null)
                device.gate.Device.addSiteDevices(site.getSiteConfiguration());

            // For each configured device, copies its idle auto-close flag and idle time into
            // AutomaticEventsManager, keyed by the device guid.
            if (site.getSiteConfiguration() != null)
                for (int index = 0; index < site.getSiteConfiguration().getDevices().size(); index++) {
                    Device device = site.getSiteConfiguration().getDevices().get(index);
                    AutomaticEventsManager.getInstance().setAutomaticEventsStatus(device.getGuid(), device.isAutoCloseDoorIdle());
                    AutomaticEventsManager.getInstance().updateIdleTime(device.getCloseDoorIdleTime(), device.getGuid());
                }
        }
        // Runs after the sites lock is released. It rewrites local data for every non-dummy site,
        // not only the one just added.
        getInstance().saveHomeDeviceLocalData();
    }

    /**
     * Gives a site the order that follows the current last entry. Example: if the last site has
     * order 4, the new site gets 5. The site is not added to the list here. The list is assumed to
     * be in ascending order, which reassignOrders and moveSite maintain.
     */
    private void assignOrderToNewSite(Site site) {
        synchronized (sites) {
            // getSite(int) clamps to position 0 and re-seeds when the list is empty, so lastSite
            // is never null here.
            Site lastSite = getSite(getNumSites() - 1);
            int order = lastSite.getOrder() + 1;
            site.setOrder(order);
        }
    }

    /**
     * Removes the site from memory, the database and local device data. Listeners are then told
     * through siteConfig with a SiteConfiguration built from the id alone.
     */
    private void deleteSite(String siteId) {
        // removeSite ignores null, so an id unknown in memory still has its database row and local
        // device data removed.
        removeSite(getSite(siteId));
        DatabaseUtil.deleteSiteConfiguration(siteId, GtoApplication.getLoggedInUserId());
        DeviceManager.getInstance().removeHomeDeviceLocalData(siteId);
        SiteConfiguration deletedSite = new SiteConfiguration(siteId);
        Iterator it = getListenersCopy().iterator();
        // Each relay loop has this shape: the do/while with an early break walks the listener
        // snapshot exactly like while (hasNext).
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.siteConfig(deletedSite);
        } while (true);
    }

    /**
     * Takes the snapshot under the listeners lock, so the copy is consistent even if another
     * thread is adding or removing a listener.
     */
    private List getListenersCopy() {
        synchronized (listeners) {
            return new ArrayList(listeners);
        }
    }

    public static SiteManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Numbers the given list 0..n-1 in its current order. Example: [B, A, C] get orders 0, 1 and
     * 2. The parameter shadows the field, so only the passed list is renumbered.
     */
    private void reassignOrders(List sites) {
        int order = 0;
        for (Iterator it = sites.iterator(); it.hasNext(); order++) {
            Site site = (Site) it.next();
            site.setOrder(order);
        }
    }

    /**
     * Sorts in place by site name using String.compareTo. The sort is case-sensitive, so "Zoo"
     * sorts before "apple". Each name must be non-null because compareTo is called on it.
     */
    private void sortSitesByName(List sites) {
        Collections.sort(sites,
                new Comparator<Site>() {
                    @Override
                    public int compare(Site s1, Site s2) {
                        return s1.getSiteName().compareTo(s2.getSiteName());
                    }
                }
        );
    }

    /**
     * Writes a site to the database, keyed by user id and site guid. An existing row gets its
     * name, sequence and filtered configuration text updated, and its stored order is left
     * untouched. A missing row is inserted with guid, user, name, order, sequence and the full
     * configuration text.
     */
    private void syncSiteConfiguration(String userId, Site site) {
        String where = "user_guid = ? AND site_guid = ?";
        String orderBy = "site_order DESC";
        String params[] = new String[2];
        params[0] = userId;
        params[1] = site.getSiteId();
        SiteDbHelper dbHelper = SiteDbHelper.getInstance();
        Cursor cursor = dbHelper.query(null, where, params, orderBy);
        // A matching row exists, so the update path is taken. Otherwise the else branch inserts a
        // new row.
        if (cursor.moveToFirst()) {
            cursor.getString(cursor.getColumnIndex("site_name"));
            cursor.getLong(cursor.getColumnIndex("sequence_number"));
            cursor.getString(cursor.getColumnIndex("configuration"));
            // The cursor is closed before any write, so the query does not stay open during the
            // update.
            cursor.close();
            ContentValues siteValues = new ContentValues();
            siteValues.put("site_name", site.getSiteName());
            siteValues.put("sequence_number", site.getSequenceNumber());
            where = "user_guid = ? AND site_guid = ?";
            params = new String[2];
            params[0] = userId;
            params[1] = site.getSiteId();
            SiteConfiguration config = site.getSiteConfiguration();
            // The configuration column is set only when there is one. Because update writes only
            // the columns present in ContentValues, a stored configuration is kept when the site
            // has none.
            if (config != null)
                siteValues.put("configuration", config.toFilteredText(true));
            // A return value of 0 from update means no row was changed. The outcome is only logged
            // and not reported to the caller.
            if (dbHelper.update(siteValues, where, params) == 0L)
                Log.d("SiteManager", (new StringBuilder()).append("syncSiteConfiguration: DB update (with").append(config != null ? "" : "out").append(" config) failed for ").append(site).toString());
            else
                Log.d("SiteManager", (new StringBuilder()).append("syncSiteConfiguration: DB update (with").append(config != null ? "" : "out").append(" config) succeeded for ").append(site).toString());
        } else {
            // No row matched, so the cursor is closed and a full row is inserted, including
            // site_order, which the update path never writes.
            cursor.close();
            ContentValues siteValues = new ContentValues();
            siteValues.put("site_guid", site.getSiteId());
            siteValues.put("user_guid", userId);
            siteValues.put("site_name", site.getSiteName());
            siteValues.put("site_order", site.getOrder());
            siteValues.put("sequence_number", site.getSequenceNumber());
            SiteConfiguration config = site.getSiteConfiguration();
            if (config != null)
                siteValues.put("configuration", config.toText());
            if (dbHelper.insert(siteValues) == 0L)
                Log.d("SiteManager", (new StringBuilder()).append("syncSiteConfiguration: DB insert (with").append(config != null ? "" : "out").append(" config) failed for ").append(site).toString());
            else
                Log.d("SiteManager", (new StringBuilder()).append("syncSiteConfiguration: DB insert (with").append(config != null ? "" : "out").append(" config) succeeded for ").append(site).toString());
        }
    }

    /**
     * Reconciles memory with a server site list in three steps. First it matches or adds each
     * entry. Then it deletes any real site missing from the list. Finally, if no real site
     * existed, it rebuilds the whole list from the entries sorted by name. After that it starts
     * loading every missing configuration.
     */
    private void updateDatabaseFromSiteList(List entries) {
        Log.d("SiteManager", "updateDatabaseFromSiteList:  In");
        List sitesUpdated = new ArrayList();

        for (Iterator itor = entries.iterator(); itor.hasNext(); ) {
            SiteListEntry se = (SiteListEntry) itor.next();
            Site site = getSite(se.getSiteId());
            if (site == null) {
                Log.d("SiteManager", (new StringBuilder()).append("New site: ").append(se).toString());
                // A new Site built from the entry carries no configuration yet, so it is picked up
                // by retrieveAllSiteConfigurations at the end.
                site = new Site(se);

                // The new site is appended now only when real sites already exist, with the next
                // order. Otherwise it waits in sitesUpdated for the rebuild at the
                // !hasNonDummySite() check.
                if (hasNonDummySite()) {
                    assignOrderToNewSite(site);
                    addNonDummySite(site);
                }

                sitesUpdated.add(site);
            } else {
                sitesUpdated.add(site);
                // A sequence mismatch marks the stored configuration stale. Setting it to null
                // makes retrieveAllSiteConfigurations fetch it again. Example: memory holds 7 and
                // the entry says 8, so the configuration is dropped and reloaded.
                if (site.getSequenceNumber() != se.getSequenceNumber()) {
                    Log.d("SiteManager", (new StringBuilder()).append("Existing site (out of date): ").append(se).toString());
                    site.setSiteConfiguration(null);
                } else {
                    Log.d("SiteManager", (new StringBuilder()).append("Existing site (up to date): ").append(se).toString());
                }
            }
        }

        // Iterates a snapshot of ids because deleteSite removes entries from the list inside this
        // loop.
        List existingSites = getSiteIds();
        for (Iterator it = existingSites.iterator(); it.hasNext(); ) {
            String siteId = (String) it.next();

            Site site = SiteManager.getInstance().getSite(siteId);
            // sitesUpdated holds the very objects returned by getSite, so contains finds them. The
            // dummy is excluded so the placeholder is never deleted.
            if (site != null && !sitesUpdated.contains(site) && !site.isDummySite()) {
                Log.d("SiteManager", (new StringBuilder()).append("Removing site (no longer a member): ").append(siteId).toString());
                // The name is read before deleteSite removes the site, so the toast can still show
                // it.
                String siteName = site.getSiteName();
                deleteSite(siteId);

                // The toast is built only for a logged-in user and posted only while the app is in
                // the foreground.
                if (GtoApplication.isLoggedIn()) {
                    String toast = GtoApplication.getAppContext().getString(R.string.site_no_longer_visible_toast, new Object[]{siteName != null ? siteName : ""});
                    if (GtoApplication.isAppInForeground())
                        UiUtil.postToast(toast);
                }
            }
        }

        // True when only the dummy was present, for example on the first sync after start or after
        // clear(). The entries then become the whole list, sorted by name and numbered from 0.
        if (!hasNonDummySite()) {
            sortSitesByName(sitesUpdated);
            reassignOrders(sitesUpdated);
            synchronized (sites) {
                sites.clear();
                sites.addAll(sitesUpdated);
                // An empty site list from the server leaves the list with a fresh placeholder
                // instead of nothing.
                if (sites.size() == 0)
                    sites.add(new Site());

                for (Iterator it = sitesUpdated.iterator(); it.hasNext();) {
                    Site site = (Site) it.next();
                    try {
                        // Each site is registered separately, and an IllegalArgumentException from
                        // addSiteDevices is swallowed so one site cannot stop the rest.
                        device.gate.Device.addSiteDevices(site.getSiteConfiguration());
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Queues an asynchronous database load for every real site that has no configuration,
        // which includes all sites that were new or out of date above.
        retrieveAllSiteConfigurations();
    }

    public void addListener(SiteManagementListener listener) {
        synchronized (listeners) {
            // Adding the same listener twice has no effect, so it is never notified twice.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Builds a site from the row the caller has already positioned the cursor on, then adds or
     * replaces it through addNonDummySite. A null cursor is ignored.
     */
    public void addSiteFromCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        String siteId = cursor.getString(cursor.getColumnIndex("site_guid"));
        String siteName = cursor.getString(cursor.getColumnIndex("site_name"));
        long sequenceNumber = cursor.getLong(cursor.getColumnIndex("sequence_number"));
        String configxml = cursor.getString(cursor.getColumnIndex("configuration"));
        Log.d("SiteManager", "addSiteFromCursor: " + configxml);
        SiteConfiguration siteConfig = null;
        // A parse failure is only logged. The site is still added with the column values and a
        // null configuration, which retrieveSiteConfiguration can later fill.
        if (!TextUtils.isEmpty(configxml))
            try {
                siteConfig = SiteConfiguration.parse(configxml);
            } catch (SiteException ex) {
                Log.e("SiteManager", "Error creating SiteConfiguration from blob.", ex);
            }

        // A parsed configuration overrides the id, name and sequence columns, so the stored blob
        // takes precedence over the row's own fields.
        if (siteConfig != null) {
            siteId = siteConfig.getGuid();
            siteName = siteConfig.getName();
            sequenceNumber = siteConfig.getSequence();
        }

        int order = cursor.getInt(cursor.getColumnIndex("site_order"));
        // Stored as an integer. The log treats 1 as favorited.
        int favorite = cursor.getInt(cursor.getColumnIndex("site_favorite"));
        Log.d(LOG_TAG, (new StringBuilder()).append("addSiteFromCursor: siteId = ").append(siteId).append("  siteName = ").append(siteName).append("  siteSequenceNumber = ").append(sequenceNumber).append("  order = ").append(order).append("  favorite = ").append(favorite == 1).append("  configuration = ").append(siteConfig == null ? null : siteConfig.toText()).toString());
        Site site = new Site(siteId, siteName, sequenceNumber, siteConfig, order, favorite);
        addNonDummySite(site);
    }

    @Override
    public void changeUserPasswordResult(SiteManagementListener.ChangeUserPasswordStatus status) {
        Log.d(LOG_TAG, (new StringBuilder()).append("Change user password result: ").append(status).toString());
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.changeUserPasswordResult(status);
        } while (true);
    }

    /**
     * Resets the in-memory list to one placeholder. The database and local device data are left as
     * they are.
     */
    public void clear() {
        synchronized (sites) {
            sites.clear();
            sites.add(new Site());
        }
    }

    @Override
    public void deleteSiteResult(String siteId, SiteManagementListener.DeleteSiteResult status) {
        Log.d(LOG_TAG, (new StringBuilder()).append("Site ").append(siteId).append(" deletion results: ").append(status).toString());
        Site site = getSite(siteId);
        // Captured before deleteSite runs, because the site is gone from memory afterwards.
        String siteName = site != null ? site.getSiteName() : null;
        if (status == SiteManagementListener.DeleteSiteResult.SiteDeleted)
            deleteSite(siteId);
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.deleteSiteResult(siteId, status);
        } while (true);
        // Unlike the removal toast in updateDatabaseFromSiteList, this one is posted without
        // checking that the app is in the foreground.
        if (status == SiteManagementListener.DeleteSiteResult.SiteDeleted && GtoApplication.isLoggedIn()) {
            String toast = GtoApplication.getAppContext().getString(R.string.site_deleted_toast, new Object[]{siteName != null ? siteName : ""});
            UiUtil.postToast(toast);
        }
    }

    @Override
    public void deviceDetails(String siteId, String deviceId, String deviceName, String deviceType, String deviceModel, String deviceNote, String deviceConfig, String deviceSSID, String deviceBSSID, String deviceMAC, String deviceIP, String deviceBuild, String deviceBuildNumber) {
        Log.d(LOG_TAG, (new StringBuilder()).append("Received device details for device (").append(deviceId).append(") ").append(deviceName).append(" in site ").append(siteId.length() <= 0 ? "<none>" : siteId).toString());
        Log.d(LOG_TAG, (new StringBuilder()).append("  Device is a ").append(deviceType).append("/").append(deviceModel).append(" serial number: ").append(deviceNote).toString());
        Log.d(LOG_TAG, (new StringBuilder()).append("  Device SSID: ").append(deviceSSID).append(" Device BSSID: ").append(deviceBSSID).toString());
        Log.d(LOG_TAG, (new StringBuilder()).append("  Device MAC: ").append(deviceMAC).append(" Device IP: ").append(deviceIP).toString());
        Log.d(LOG_TAG, (new StringBuilder()).append("  Device Build: ").append(deviceBuild).append(" (").append(deviceBuildNumber).append(")").toString());
        Log.d(LOG_TAG, (new StringBuilder()).append("  Device config: ").append(deviceConfig).toString());
        // For these three type identifiers only, the config string is split into sub-device
        // addresses.
        if ("A5D1A1A8-0B43-4EC4-B924-A8EB3E8C6D86".equalsIgnoreCase(deviceType) || "C185BCF5-8276-4451-B0B4-A2613C82FC9E".equalsIgnoreCase(deviceType) || "9DE8EFE6-2A1C-4291-96B3-BE5B45892335".equalsIgnoreCase(deviceType)) {
            List subDevices = ServiceRegistry.getAcpHandler().splitDeviceConfig(deviceConfig);
            Log.d(LOG_TAG, (new StringBuilder()).append("  Device has ").append(subDevices.size()).append(" sub-devices:").toString());
            for (Iterator it = subDevices.iterator(); it.hasNext(); ) {
                String id = (String) it.next();
                // parseAddress fills this two-element array as an out-parameter, with the group at
                // index 0 and the instance at index 1.
                int group_instance[] = new int[2];
                Log.d(LOG_TAG, (new StringBuilder()).append("  ").append(ServiceRegistry.getAcpHandler().parseAddress(id, group_instance)).append(" (Group: ").append(group_instance[0]).append(" Instance: ").append(group_instance[1]).append(")").toString());
            }

        }
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.deviceDetails(siteId, deviceId, deviceName, deviceType, deviceModel, deviceNote, deviceConfig, deviceSSID, deviceBSSID, deviceMAC, deviceIP, deviceBuild, deviceBuildNumber);
        } while (true);
    }

    /**
     * Returns the first favorited site in list order, or null when no site is favorited.
     */
    public Site getFavoriteSite() {
        synchronized (sites) {
            for (Iterator it = sites.iterator(); it.hasNext(); ) {
                Site site = (Site) it.next();
                if (site.isFavorited())
                    return site;
            }

            return null;
        }
    }

    /**
     * Returns the id of the first site whose favorite home-device list is non-empty and whose
     * first favorite is not deviceToExclude, compared case-insensitively. Example: site A has
     * favorites [X] and B has [Y]; excluding X skips A and returns B. Only the first favorite is
     * compared, and a null exclusion accepts any site with a favorite.
     */
    public String getFirstSiteWithFavoritedDevices(String deviceToExclude) {
        synchronized (sites) {
            for (Iterator it = sites.iterator(); it.hasNext(); ) {
                Site site = (Site) it.next();
                List<HomeDeviceLocalData> favoriteDevices = DeviceManager.getInstance().getFavoriteHomeDevice(site.getSiteId());
                if (favoriteDevices.size() > 0 && (deviceToExclude == null || !favoriteDevices.get(0).getGuid().equalsIgnoreCase(deviceToExclude)))
                    return site.getSiteId();
            }

            return null;
        }
    }

    /**
     * Searches a snapshot of ids without holding the lock for the whole walk. The first site
     * holding the guid wins, and the placeholder is skipped.
     */
    public Device getHomeDevice(String guid) {
        for (Iterator it = getSiteIds().iterator(); it.hasNext(); ) {
            String siteId = (String) it.next();

            Site site = getSite(siteId);
            if (site == null || site.isDummySite())
                continue;
            Device device = site.getHomeDevice(guid);
            if (device != null)
                return device;
        }

        return null;
    }

    public String getDeviceName(String guid) {
        Device d = getHomeDevice(guid);
        return getDeviceName(d);
    }

    /**
     * The device's own name is used when present. Otherwise the first element of its split primary
     * name is used. A null device, or no usable name, gives "" and never null.
     */
    public String getDeviceName(Device d) {
        String name = null;
        if (d != null) {
            name = d.getName();
            if (name == null || TextUtils.isEmpty(name)) {
                List names = ServiceRegistry.getAcpHandler().splitDeviceConfig(d.getPrimaryName());
                if (names.size() > 0)
                    name = (String) names.get(0);
            }
        }
        if (name == null)
            name = "";

        return name;
    }

    /**
     * Adds up the device counts of all sites. A site without a configuration or device list adds
     * 0.
     */
    public int getNumOfDevicesInAllSites() {
        synchronized (sites) {
            int count = 0;
            for (Iterator it = sites.iterator(); it.hasNext(); ) {
                Site site = (Site) it.next();
                if (site != null) {
                    SiteConfiguration siteConfiguration = site.getSiteConfiguration();
                    if (siteConfiguration != null) {
                        List allDevices = siteConfiguration.getDevices();
                        if (allDevices != null)
                            count += allDevices.size();
                    }
                }
            }

            return count;
        }
    }

    /**
     * The placeholder is counted too, so this is 1 when no real site is known.
     */
    public int getNumSites() {
        return sites.size();
    }

    /**
     * Never returns null. The list is re-seeded if empty, and an out-of-range position falls back
     * to 0. Example: with 3 sites, position 5 returns the site at index 0.
     */
    public Site getSite(int position) {
        Site site;
        synchronized (sites) {
            if (sites.size() == 0)
                sites.add(new Site());
            if (position < 0 || position >= sites.size())
                position = 0;
            site = (Site) sites.get(position);
        }
        return site;
    }

    /**
     * Matches ids case-insensitively. A null id returns null without taking the lock.
     */
    public Site getSite(String siteId) {
        if (siteId == null)
            return null;
        synchronized (sites) {
            Iterator it = sites.iterator();
            do {
                if (!it.hasNext())
                    break;
                Site site = (Site) it.next();
                if (siteId.equalsIgnoreCase(site.getSiteId()))
                    return site;
            } while (true);
        }
        return null;
    }

    public Site getSite(DeviceId gtoId) {
        return getSite(gtoId.getGuid());
    }

    /**
     * Holds the lock while getSiteIds and getSite take it again. This is allowed because the
     * monitor is reentrant, and it keeps the list fixed during the search.
     */
    public Site getSiteFromDeviceId(String deviceId) {
        synchronized (sites) {
            for (Iterator it = getSiteIds().iterator(); it.hasNext(); ) {
                String siteId = (String) it.next();

                Site site = getSite(siteId);
                if (site != null && !site.isDummySite()) {
                    Device device = site.getHomeDevice(deviceId);
                    if (device != null)
                        return site;
                }
            }

            return null;
        }
    }

    /**
     * Returns a new list, so callers may iterate it while the sites list changes. It includes the
     * placeholder's id when present.
     */
    public List<String> getSiteIds() {
        List<String> result = new ArrayList<String>();
        synchronized (sites) {
            Iterator it = sites.iterator();
            do {
                if (!it.hasNext())
                    break;
                Site site = (Site) it.next();
                result.add(site.getSiteId());
            } while (true);
        }
        return result;
    }

    /**
     * Finds the site holding the device, then returns the configured location whose id matches the
     * device's site location id, compared case-insensitively. Returns null when there is no device
     * or no matching location.
     */
    public DeviceModel getSiteLocation(String deviceId) {
        synchronized (sites) {
            for (Iterator it = getSiteIds().iterator(); it.hasNext(); ) {
                String siteId = (String) it.next();

                Site site = getSite(siteId);
                if (site != null && !site.isDummySite()) {
                    Device device = site.getHomeDevice(deviceId);
                    if (device != null) {
                        List locations = site.getSiteConfiguration().getLocations();
                        for (Iterator locationIt = locations.iterator(); locationIt.hasNext(); ) {
                            DeviceModel location = (DeviceModel) locationIt.next();
                            if (location.getLocationId().equalsIgnoreCase(device.getSiteLocationId()))
                                return location;
                        }

                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns the site's index in the list. An unknown id also returns 0, the same value as the
     * first position. siteId must be non-null.
     */
    public int getSitePosition(String siteId) {
        synchronized (sites) {
            int position = 0;
            for (Iterator it = sites.iterator(); it.hasNext(); position++) {
                Site site = (Site) it.next();
                if (siteId.equalsIgnoreCase(site.getSiteId()))
                    return position;
            }

        }
        return 0;
    }

    public boolean hasNonDummySite() {
        synchronized (sites) {
            for (Iterator it = sites.iterator(); it.hasNext(); ) {
                Site site = (Site) it.next();
                if (!site.isDummySite())
                    return true;
            }

            return false;
        }
    }

    /**
     * Rebuilds the site's cells, links them, then gives each cell its stored local data (or
     * defaults when none is stored) and sets whether the user may operate its device in this site.
     */
    public void initCells(Site site) {
        site.initCells();

        List cellDataList = site.getCellDataList();
        // With no cells there is nothing to link or decorate, so the method returns before
        // assignCellLinks.
        if (cellDataList.size() == 0) {
            Log.d("SiteManager", "initCells: cellDataList size is 0");
            return;
        }

        DeviceOrderUtil.assignCellLinks(cellDataList);
        for (Iterator it = cellDataList.iterator(); it.hasNext(); ) {
            CellData data = (CellData) it.next();

            HomeDeviceLocalData data1 = DeviceManager.getInstance().getHomeDeviceLocal(site.getSiteId(), data.getDeviceId(), data.mTag);
            if (data1 == null) {
                DeviceManager.assignDefaultHomeDeviceLocalData(data);
            } else {
                boolean cellLinkUnselected = false;
                DeviceManager.assignHomeDeviceLocalData(data, data1, cellLinkUnselected);
            }

            boolean isOperableByUser = site.isDeviceOperableByUserInThisSite(data.getDeviceId());
            data.setOperableByUser(isOperableByUser);
        }

    }

    @Override
    public void inviteStatusChanged(String siteName, String guid, String inviteId, InviteStatus status, String user) {
        // The accepting user is appended to the log only when the status is Accepted.
        Log.d(LOG_TAG, (new StringBuilder()).append("Invitation status changed: inv(").append(inviteId).append(") to ").append(guid).append(" -> ").append(status).append(status != InviteStatus.Accepted ? "" : (new StringBuilder()).append(" User: ").append(user).toString()).toString());
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.inviteStatusChanged(siteName, guid, inviteId, status, user);
        } while (true);
    }

    /**
     * Returns 0 for a site that has no saved offset.
     */
    public int loadScrollY(String siteId) {
        if (scrollPositions.containsKey(siteId))
            return ((Integer) scrollPositions.get(siteId)).intValue();
        else
            return 0;
    }

    /**
     * Moves a site and renumbers only the positions between the two indexes, then persists those
     * sites outside the lock. Example: moving from 1 to 3 in [A, B, C, D] gives [A, C, D, B], with
     * orders 1, 2 and 3 for C, D and B. Orders are assumed to equal positions beforehand.
     */
    public void moveSite(int fromPosition, int toPosition) {
        if (fromPosition == toPosition)
            return;
        List changedSites = new ArrayList();
        synchronized (sites) {
            Site site = (Site) sites.remove(fromPosition);
            sites.add(toPosition, site);
            int first = fromPosition;
            int last = toPosition;
            if (fromPosition > toPosition) {
                first = toPosition;
                last = fromPosition;
            }
            for (int i = first; i <= last; i++) {
                site = (Site) sites.get(i);
                site.setOrder(i);
                changedSites.add(site);
            }
        }

        for (Iterator it = changedSites.iterator(); it.hasNext(); ) {
            Site site = (Site) it.next();

            DatabaseUtil.updateSiteOrder(site);
        }

    }

    @Override
    public void noSuchSite(String siteId) {
        Log.d(LOG_TAG, (new StringBuilder()).append("No such site: ").append(siteId).toString());
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.noSuchSite(siteId);
        } while (true);
    }

    public void removeListener(SiteManagementListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Removes by object. If the list becomes empty, a placeholder is added so it is never empty.
     */
    public void removeSite(Site site) {
        if (site == null)
            return;
        synchronized (sites) {
            sites.remove(site);
            if (sites.size() == 0)
                sites.add(new Site());
        }
    }

    /**
     * Starts one asynchronous database query for each real site that has an id but no
     * configuration yet.
     */
    public void retrieveAllSiteConfigurations() {
        for (Iterator it = getSiteIds().iterator(); it.hasNext(); ) {
            String siteId = (String) it.next();

            Site site = getSite(siteId);
            if (site != null
                    && !site.isDummySite()
                    && !TextUtils.isEmpty(site.getSiteId())
                    && site.getSiteConfiguration() == null) {
                Log.d("SiteManager", "retrieve site configuration from database for site " + site.getSiteId());
                retrieveSiteConfiguration(site.getSiteId());
            }
        }
    }

    /**
     * Loads a site's stored configuration on a background query. If there is no row, no
     * configuration text, or the site is no longer in memory, the configuration is requested from
     * the backend instead.
     */
    public void retrieveSiteConfiguration(final String siteId) {
        if (siteId == null || Site.isDummySiteId(siteId)) {
            Log.e("SiteManager", "retrieveSiteConfiguration: siteId == " + siteId);
            return;
        }

        final DbAsyncQueryHandler queryHandler =
                new DbAsyncQueryHandler(
                        new DbAsyncQueryHandler.AsyncQueryListener() {

                            // Left empty: all of the work happens in onQueryCompleteBackground.
                            @Override
                            public void onQueryComplete(Cursor cursor) {

                            }

                            @Override
                            public void onQueryCompleteBackground(Cursor cursor) {
                                // The site is looked up when the query finishes, so a site removed
                                // in the meantime gives null and leads to the backend request.
                                Site site = getSite(siteId);

                                String configxml = null;
                                if ((cursor != null) && (cursor.getCount() != 0)) {
                                    cursor.moveToFirst();
                                    configxml = cursor.getString(cursor.getColumnIndex("configuration"));
                                    Log.d("SiteManager", (new StringBuilder()).append("Site config query complete[").append(siteId).append("]: Result: ").append(configxml).toString());
                                } else {
                                    Log.d("SiteManager", (new StringBuilder()).append("Site config query complete[").append(siteId).append("]: Site data is not in the database").toString());
                                }

                                if (TextUtils.isEmpty(configxml) || (site == null)) {
                                    Log.d("SiteManager", (new StringBuilder()).append("Site config query complete[").append(siteId).append("]: Retrieve the site configuration from backend").toString());
                                    ServiceRegistry.getSmpHandler().requestSiteConfig(siteId);
                                    return;
                                }

                                try {
                                    // Computed before the configuration is installed. This is true
                                    // in every call from retrieveAllSiteConfigurations, so the
                                    // database copy is shown first and a fresh copy is still
                                    // requested from the backend.
                                    boolean siteOutOfDate = site.getSiteConfiguration() == null;
                                    SiteConfiguration config = SiteConfiguration.parse(configxml);
                                    site.setSiteConfiguration(config);
                                    site.setSiteId(siteId);
                                    site.setSiteName(config.getName());
                                    site.setSequenceNumber(config.getSequence());
                                    initCells(site);

                                    if (siteOutOfDate) {
                                        Log.d("SiteManager", "Using out of date db copy.  Retrieve the site configuration from backend");
                                        ServiceRegistry.getSmpHandler().requestSiteConfig(siteId);
                                    }

                                } catch (SiteException ex) {
                                    // A configuration blob that cannot be parsed leaves the site
                                    // unchanged, and no backend request is made in this path.
                                    Log.e("SiteManager", (new StringBuilder()).append("Site config query complete[").append(siteId).append("]: Error creating SiteConfiguration from blob.").toString(), ex);
                                }

                            }
                        });

        String where = "user_guid = ? AND site_guid =?";
        String orderBy = "site_order DESC";
        // Scopes the row to the logged-in user and this site, the same key that
        // syncSiteConfiguration writes.
        String[] params = new String[]{GtoApplication.getLoggedInUserId(), siteId};
        queryHandler.query(null,
                where,
                params, orderBy);
    }

    public void saveHomeDeviceLocalData() {
        Log.d(LOG_TAG, "saveHomeDeviceLocalData");
        for (Iterator it = getSiteIds().iterator(); it.hasNext(); ) {
            String siteId = (String) it.next();

            Site site = getSite(siteId);
            // The placeholder is skipped. Each real site's local data is saved through
            // SiteViewGroup.
            if (site != null && !site.isDummySite())
                SiteViewGroup.saveHomeDeviceLocalData(site);
        }

    }

    public void saveScrollY(String siteId, int scrollY) {
        // Overwrites any earlier offset saved for the same site.
        scrollPositions.put(siteId, Integer.valueOf(scrollY));
    }

    @Override
    public void siteConfig(SiteConfiguration config) {
        String siteId = config.getGuid();
        String siteName = config.getName();
        long sequenceNumber = config.getSequence();
        String msg = (new StringBuilder()).append("siteConfig: ").append(siteId).append(" ").append(siteName).append(" [").append(sequenceNumber).append("]: ").toString();
        Log.d("SiteManager", (new StringBuilder()).append(msg).append("Received site config").toString());
        // A configuration that does not list the logged-in user is dropped without being stored or
        // relayed.
        if (config.findUserByName(GtoApplication.getLoggedInUserId()) == null) {
            Log.d("SiteManager", (new StringBuilder()).append(msg).append("NOT for the currently logged in user (").append(GtoApplication.getLoggedInUserId()).append("), ignoring").toString());
            return;
        }

        Site site = getSite(siteId);
        if (site == null) {
            synchronized (sites) {
                // The order passed to the constructor is replaced at once by assignOrderToNewSite,
                // which puts the site after the current last entry.
                site = new Site(siteId, siteName, sequenceNumber, config, sites.size(), 0);

                assignOrderToNewSite(site);
                site.setSiteConfiguration(config);
            }
        }

        site.setSiteConfiguration(config);
        initCells(site);
        // Known or new, the site is registered as one loaded from the database is: its devices,
        // their idle auto-close settings and its home devices' local data.
        addNonDummySite(site);

        // Save the configuration to the database.
        syncSiteConfiguration(GtoApplication.getLoggedInUserId(), site);

        // Asks for the live state of each device only once the site is registered and saved.
        site.requestStateForAllDevicesInSite();

        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.siteConfig(config);
        } while (true);
    }

    @Override
    public void siteCreated(String guid, String siteName, String siteId) {
        Log.d("SiteManager", (new StringBuilder()).append("Site created for: ").append(guid).append(" siteName: ").append(siteName).append(" siteID: ").append(siteId).toString());
        // Requests the new site's configuration, so the site itself arrives later through
        // siteConfig.
        ServiceRegistry.getSmpHandler().requestSiteConfig(siteId);
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.siteCreated(guid, siteName, siteId);
        } while (true);
    }

    @Override
    public void siteCreationFailed(String guid, String siteName) {
        Log.d("SiteManager", (new StringBuilder()).append("Failed to create site for: ").append(guid).append(" siteName: ").append(siteName).toString());
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.siteCreationFailed(guid, siteName);
        } while (true);
    }

    @Override
    public void siteList(List<SiteListEntry> sites) {
        int n = 0;
        for (Iterator itor = sites.iterator(); itor.hasNext(); n++) {
            SiteListEntry se = (SiteListEntry) itor.next();
            Log.d("SiteManager", (new StringBuilder()).append("siteList[").append(n).append("]: ").append(se).toString());
        }

        // The reconcile runs before the relay, so listeners already see the updated list when they
        // are notified.
        updateDatabaseFromSiteList(sites);
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.siteList(sites);
        } while (true);
    }

    /**
     * Builds site-list entries from three parallel lists matched by index and reconciles them like
     * siteList does. Guids that DeviceId.fromString cannot parse are skipped.
     */
    public void updateDatabaseFromCMPWelcomeMessage(String loginId, List<String> siteGuids, List<String> siteNames, List<Long> sequenceNumbers) {
        try {
            List entries = new ArrayList();
            for (int i = 0; i < siteGuids.size(); i++) {
                DeviceId siteId = DeviceId.fromString(siteGuids.get(i), DeviceId.DeviceIdType.Site);
                if (siteId == null)
                    continue;
                String siteName = siteNames.get(i);
                // A missing or null sequence number throws here. The catch below then logs the
                // error and abandons the whole update, so no entry is applied.
                long sequenceNumber = sequenceNumbers.get(i).longValue();
                SiteListEntry se = new SiteListEntry(siteId, siteName, sequenceNumber);
                entries.add(se);
            }

            updateDatabaseFromSiteList(entries);
        } catch (Exception e) {
            Log.d("SiteManager", (new StringBuilder()).append("Error handling WELCOME message: ").append(e).toString());
        }
    }

    @Override
    public void updateUserProfileResult(String userId, SiteManagementListener.UpdateUserProfileStatus status) {
        Log.d("SiteManager", (new StringBuilder()).append("Update user profile (site: ").append(userId).append(") result: ").append(status).toString());
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.updateUserProfileResult(userId, status);
        } while (true);
    }

    @Override
    public void userAccountCreated(String enteredId, String userId) {
        Log.d("SiteManager", (new StringBuilder()).append("User account created for: ").append(enteredId).append(" userID: ").append(userId).toString());
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.userAccountCreated(enteredId, userId);
        } while (true);
    }

    @Override
    public void userAccountCreationFailed(String enteredId) {
        Log.d("SiteManager", (new StringBuilder()).append("Failed to create user account for: ").append(enteredId).toString());
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.userAccountCreationFailed(enteredId);
        } while (true);
    }

    @Override
    public void userProfile(UserProfile user) {
        Log.d("SiteManager", (new StringBuilder()).append("Got user profile: ").append(user).toString());
        Iterator it = getListenersCopy().iterator();
        do {
            if (!it.hasNext())
                break;
            SiteManagementListener smp = (SiteManagementListener) it.next();
            smp.userProfile(user);
        } while (true);
    }

}
