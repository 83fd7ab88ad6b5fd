/*
 * Static helpers that turn site and device-data changes into asynchronous insert, update and
 * delete operations on a DbAsyncQueryHandler. Every helper selects rows by the pair user_guid and
 * site_guid, either through a "user_guid = ? AND site_guid = ?" clause or, for insert, through
 * those columns in the values. Each helper builds its ContentValues up front and passes a listener
 * whose callbacks only log the result. Where a column's value comes from a site configuration or
 * from device data, a filler callback adds it instead.
 */
package com.calnelio.gtoaccess.util;

import android.content.ContentValues;
import android.util.Log;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.database.DbAsyncQueryHandler;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;

import java.util.List;

import app.model.SiteConfiguration;

public class DatabaseUtil {


    /**
     * Deletes the stored row for one user and site. The where arguments are ordered userID then
     * siteId to match the placeholders.
     */
    public static void deleteSiteConfiguration(final String siteId, final String userID) {
        String whereClause = "user_guid = ? AND site_guid = ?";
        String whereArgs[] = { userID, siteId };

        DbAsyncQueryHandler handler = new DbAsyncQueryHandler(new DbAsyncQueryHandler.AsyncOperationListener() {
            @Override
            public void onOperationComplete(long result) {

            }
            @Override
            public void onOperationCompleteBackground(long result) {
                Log.d("DatabaseUtil", "Database: delete onOperationComplete: result = " + result);
                // A positive result is logged as a successful deletion of this site, while zero or
                // less is only logged as the raw result.
                if (result > 0) {
                    Log.d("DatabaseUtil", "Database: deleted site " + siteId + " from database");
                }
            }
        });
        // Delete needs no column values, so null is passed in their place.
        handler.operate("delete", null, whereClause, whereArgs);
    }

    /**
     * Inserts a full site row for the given user, with name, order and sequence number set
     * directly. The configuration text is added by the filler below.
     */
    public static void saveSiteConfiguration(final String userId, final Site site) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("site_guid", site.getSiteId());
        contentValues.put("user_guid", userId);
        contentValues.put("site_name", site.getSiteName());
        contentValues.put("site_order", site.getOrder());
        contentValues.put("sequence_number", site.getSequenceNumber());


        // Captured as a final local so the anonymous filler can read it.
        final SiteConfiguration siteConfiguration = site.getSiteConfiguration();

        DbAsyncQueryHandler handler = new DbAsyncQueryHandler(
                new DbAsyncQueryHandler.AsyncOperationContentValuesFiller() {

                    @Override
                    public void fillContentValues(ContentValues contentValues) {

                        // Skip when there is no configuration
                        if (siteConfiguration != null) {
                            contentValues.put("configuration", siteConfiguration.toText());
                        }
                    }
                },
                new DbAsyncQueryHandler.AsyncOperationListener() {
                    @Override
                    public void onOperationComplete(long result) {

                    }
                    @Override
                    public void onOperationCompleteBackground(long result) {
                        Log.d("DatabaseUtil", "Database: insert onOperationComplete: rowId = " + result);
                        // The result is logged as a row id, and a positive value is treated as a
                        // successful insert.
                        if (result > 0) {
                            Log.d("DatabaseUtil", "Database: inserted site " + site.getSiteName() + " into database");
                        }
                    }
                });
        // Insert selects no existing rows, so the where clause and its arguments are null.
        handler.operate("insert", contentValues, null, null);
    }


    /**
     * Replaces the local_device_data column of the logged-in user's row for siteId with a JSON
     * string built from the given list.
     */
    public static void updateDeviceLocalData(final String siteId, final String siteName,
                                             final List<HomeDeviceLocalData> deviceLocalData) {
        // Left empty here; the filler below puts the only column this update writes.
        ContentValues contentValues = new ContentValues();
        String whereClause = "user_guid = ? AND site_guid = ?";
        String whereArgs[] = { GtoApplication.getLoggedInUserId(), siteId };

        DbAsyncQueryHandler handler = new DbAsyncQueryHandler(
                new DbAsyncQueryHandler.AsyncOperationContentValuesFiller() {

                    @Override
                    public void fillContentValues(ContentValues contentValues) {
                        // DeviceManager serializes the site's device data list into the string
                        // stored in this column.
                        contentValues.put("local_device_data",
                                DeviceManager.getInstance().toJSONString(siteId, deviceLocalData));
                    }
                },
                new DbAsyncQueryHandler.AsyncOperationListener() {
                    @Override
                    public void onOperationComplete(long result) {
                        Log.d("DatabaseUtil", "Database: Update onOperationComplete: result = " + result);
                    }
                    @Override
                    public void onOperationCompleteBackground(long result) {
                        Log.d("DatabaseUtil", "Database: Update onOperationComplete: result = " + result);
                    }
                });
        // Routed through operateHomeDevice rather than operate, unlike the other helpers in this
        // class.
        handler.operateHomeDevice("update", contentValues, whereClause, whereArgs);
    }


    /**
     * Updates the name and the sequence number of the logged-in user's row for siteId. The
     * configuration text is written too, but only when it is non-null.
     */
    public static void updateSiteConfiguration(final String siteId, final String siteName,
                                               final long maxSequenceNumber,
                                               final SiteConfiguration siteConfiguration) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("site_name", siteName);
        contentValues.put("sequence_number", maxSequenceNumber);
        String whereClause = "user_guid = ? AND site_guid = ?";
        // The user comes from the logged-in session here, whereas saveSiteConfiguration takes the
        // user id as a parameter.
        String whereArgs[] = { GtoApplication.getLoggedInUserId(),  siteId };

        DbAsyncQueryHandler handler = new DbAsyncQueryHandler(
                new DbAsyncQueryHandler.AsyncOperationContentValuesFiller() {

                    @Override
                    public void fillContentValues(ContentValues contentValues) {
                        // Skip when there is no configuration
                        if (siteConfiguration != null) {
                            contentValues.put("configuration",
                                    siteConfiguration.toText());
                        }
                    }
                },
                new DbAsyncQueryHandler.AsyncOperationListener() {
                    @Override
                    public void onOperationComplete(long result) {
                        Log.d("DatabaseUtil", "Database: update onOperationComplete: result = " + result);
                    }
                    @Override
                    public void onOperationCompleteBackground(long result) {
                        Log.d("DatabaseUtil", "Database: update onOperationComplete: result = " + result);
                        // A positive result is logged as the site having been updated under its
                        // new name.
                        if (result > 0) {
                            Log.d("DatabaseUtil", "Database: updated site " + siteName + " in database");
                        }
                    }
                });
        handler.operate("update", contentValues, whereClause, whereArgs);
    }

    /**
     * Stores the favorite flag as 1 or 0. The site_guid and user_guid columns are set to the same
     * values the where clause matches, so the key columns keep their values.
     */
    public static void updateSiteFavorite(final Site site) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("site_guid", site.getSiteId());
        contentValues.put("user_guid", GtoApplication.getLoggedInUserId());
        contentValues.put("site_favorite", site.isFavorited() ? 1 : 0);
        String whereClause = "user_guid = ? AND site_guid = ?";
        String whereArgs[] = { GtoApplication.getLoggedInUserId(), site.getSiteId() };

        DbAsyncQueryHandler handler = new DbAsyncQueryHandler(new DbAsyncQueryHandler.AsyncOperationListener() {
            @Override
            public void onOperationComplete(long result) {

            }
            @Override
            public void onOperationCompleteBackground(long result) {
                Log.d("DatabaseUtil", "Database: update onOperationComplete: result = " + result);
                if (result > 0) {
                    Log.d("DatabaseUtil", "Database: updated site " + site.getSiteName()
                            + " to favorite " + site.isFavorited() + " in database");
                }
            }
        });
        handler.operate("update", contentValues, whereClause, whereArgs);
    }

    /**
     * Writes the site's current order value to the logged-in user's row for this site. The two key
     * columns are rewritten with the same values the where clause selects on.
     */
    public static void updateSiteOrder(final Site site) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("site_guid", site.getSiteId());
        contentValues.put("user_guid", GtoApplication.getLoggedInUserId());
        contentValues.put("site_order", site.getOrder());
        String whereClause = "user_guid = ? AND site_guid = ?";
        String whereArgs[] = { GtoApplication.getLoggedInUserId(), site.getSiteId() };

        DbAsyncQueryHandler handler = new DbAsyncQueryHandler(new DbAsyncQueryHandler.AsyncOperationListener() {
            @Override
            public void onOperationComplete(long result) {

            }
            @Override
            public void onOperationCompleteBackground(long result) {
                Log.d("DatabaseUtil", "Database: update onOperationComplete: result = " + result);
                if (result > 0) {
                    // The logged order is read from the site object when the callback runs, not
                    // copied when the update was queued.
                    Log.d("DatabaseUtil", "Database: updated site " + site.getSiteName()
                            + " to order " + site.getOrder() + " in database");
                }
            }
        });
        handler.operate("update", contentValues, whereClause, whereArgs);
    }
}
