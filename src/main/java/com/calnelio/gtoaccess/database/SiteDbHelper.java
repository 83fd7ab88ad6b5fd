/*
 * Holds the app's single SQLite helper for the site table and the insert, query, update and delete
 * calls run against it. One instance is created on first use and opens Sites.db through the
 * application context. Schema changes go through onUpgrade, which steps one version at a time and
 * rebuilds the table for each step: the old table is renamed, the current schema is created, and
 * the old rows are copied over by column position.
 */
package com.calnelio.gtoaccess.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.calnelio.gtoaccess.application.GtoApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The one instance is the only object that opens the database, so every caller shares its
 * connection.
 */
public class SiteDbHelper extends SQLiteOpenHelper {

    private static final String TAG = SiteDbHelper.class.getSimpleName();
    private static final String TABLE_SITE = "site";

    /**
     * Rows are keyed by the pair site_guid and user_guid, so inserting a second row with the same
     * pair fails and insert returns -1.
     */
    private static final String SQL_CREATE_SITE = "CREATE TABLE site (site_guid TEXT NOT NULL, user_guid TEXT NOT NULL, site_name TEXT, site_order INTEGER, sequence_number LONG, configuration TEXT, local_device_data TEXT, site_favorite INTEGER, PRIMARY KEY (site_guid, user_guid))";

    public static final String DATABASE_NAME = "Sites.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing databases; a new version
     * also needs its own case in upgradeToVersion, or that step does nothing.
     */
    public static final int DATABASE_VERSION = 4;

    private SiteDbHelper() {
        super(GtoApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static SiteDbHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so only one
     * helper is ever built, and GtoApplication must have its context by then.
     */
    private static class InstanceHolder {

        private static final SiteDbHelper instance = new SiteDbHelper();
    }

    /* Insert values into the database */
    public long insert(final ContentValues values) {
        // A null map returns -1, the same value SQLiteDatabase.insert gives on failure, so callers
        // cannot tell the two cases apart.
        if (null == values) {
            Log.d(TAG, "The values being inserted are null.");
            return -1;
        }

        Log.d(TAG, "The values being inserted: " + values.toString());


        final SQLiteDatabase db = getWritableDatabase();

        return db.insert(
                TABLE_SITE,
                null,
                values);
    }

    /* Query the database */
    public Cursor query(String[] projection, String selection, String[] args, String orderBy) {
        Log.d(TAG, "query(" + Arrays.toString(projection) + ", " + selection + ", " + Arrays.toString(args) + ")");

        final SQLiteDatabase db = getReadableDatabase();
        // No groupBy or having is applied; the caller owns the returned cursor and must close it.
        return db.query(
                TABLE_SITE,
                projection,
                selection,
                args,
                null,
                null,
                orderBy);
    }

    /* Make changes to the database */
    public int update(final ContentValues values, final String selection,
            final String[] selectionArgs) {
        // Null values return 0, as if no rows matched.
        if (null == values) {
            Log.d(TAG, "The values being updated are null.");
            return 0;
        }

        Log.d(TAG, "update site " + " values size: " + values.size() + "  values: " + values.toString() + "  where: " + selection + "   whereArgs: " + Arrays.toString(selectionArgs));

        final SQLiteDatabase db = getWritableDatabase();
        return db.update(
                TABLE_SITE,
                values,
                selection,
                selectionArgs);
    }

    public int delete(final String whereClause, final String[] whereArgs) {
        Log.d(TAG, "delete site " + "  where: " + whereClause + "   whereArgs: " + Arrays.toString(whereArgs));

        final SQLiteDatabase db = getWritableDatabase();
        // Per SQLiteDatabase.delete, a null whereClause removes every row in the table.
        return db.delete(
                TABLE_SITE,
                whereClause,
                whereArgs);
    }

    /* Create tables */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.d(TAG, "onCreate: create table: " + TABLE_SITE);
        // A failed CREATE is only logged, so the database opens without the site table and later
        // calls fail at their own SQL.
        try {
            db.execSQL(SQL_CREATE_SITE);
        } catch (SQLException e) {
            Log.e(TAG, "Error creating table.", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // With no forward step to take, it only logs and leaves the schema unchanged.
        if (oldVersion >= newVersion) {
            Log.w(TAG, "Old version number is larger than new one. The database may not work correctly");
            return;
        }

        // Each version after the old one is applied in turn: from 2 to 4, the pre-increment yields
        // 3 and then 4, and stops when it reaches 5.
        while (++oldVersion <= newVersion) {
            upgradeToVersion(db, oldVersion);
        }
    }

    private void upgradeToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 2:
                copyTable(db, TABLE_SITE, 2);
                break;
            case 3:
                copyTable(db, TABLE_SITE, 3);
                break;
            case 4:
                copyTable(db, TABLE_SITE, 4);
                break;
        }
    }

    /**
     * Rebuilds the table into the current SQL_CREATE_SITE schema and keeps the existing rows.
     */
    private static void copyTable(SQLiteDatabase db, String table, int version) {
        Log.d(TAG, "Copy table: " + table);

        if ((db == null) || (!TABLE_SITE.equals(table))) {
            Log.d(TAG, "Invalid param, abort ...");
            return;
        }

        String tableTmp = table + "_tmp";

        db.execSQL("DROP TABLE IF EXISTS " + tableTmp);
        db.execSQL("ALTER TABLE " + table + " rename to " + tableTmp);
        db.execSQL(SQL_CREATE_SITE);

        // Names come back in declaration order, and the copy below relies on that order.
        List<String> oldColumns = getColumnNames(db, tableTmp);

        if (version == 3) {
            // For version 3 the last old column is left out, so its data is not copied into the
            // new table.
            oldColumns.remove(oldColumns.size() - 1);
        }

        // The new columns are matched to the old ones by position: with 6 old names and 8 new
        // ones, the first 6 new columns get the old values and the last 2 stay null. The old list
        // must not be longer than the new one, or subList throws IndexOutOfBoundsException.
        List<String> newColumns = getColumnNames(db, table).subList(0, oldColumns.size());

        String columnNewString = joinColumns(newColumns, ",");
        String columnOldString = joinColumns(oldColumns, ",");

        // An empty or null list, for example after getColumnNames failed, takes the revert path
        // instead of copying.
        if (!TextUtils.isEmpty(columnNewString) && !TextUtils.isEmpty(columnOldString)) {
            Log.d(TAG, "Transfer data to new table ...");

            String sqlInsert = String.format("INSERT INTO %s (%s) SELECT %s from %s", table, columnNewString, columnOldString, tableTmp);

            db.execSQL(sqlInsert);

            Log.d(TAG, "Upgrading to version " + version + " was complete");
        } else {
            Log.e(TAG, "Failed upgrade db to version " + version + ", revert ...");
            // Reverting drops the new, empty table and renames the old one back, so the data
            // survives in its old schema.
            db.execSQL("DROP TABLE IF EXISTS " + table);
            db.execSQL("ALTER TABLE " + tableTmp + " rename to " + table);
        }

        // After a revert the temporary table no longer exists, so this drop does nothing in that
        // case.
        db.execSQL("DROP TABLE IF EXISTS " + tableTmp);
    }

    private static String joinColumns(List<String> arr, String delimeter) {
        // A null list gives null, which TextUtils.isEmpty treats as empty.
        if (arr == null) return null;

        StringBuilder buffer = new StringBuilder();

        int arrSize = arr.size();

        for (int i = 0; i < arrSize; i++) {
            if (i != 0) {
                buffer.append(delimeter);
            }

            buffer.append(arr.get(i));
        }
        return buffer.toString();
    }

    private static List<String> getColumnNames(SQLiteDatabase db, String table) {
        List<String> columnNames = null;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("pragma table_info(" + table + ")", null);
            columnNames = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        columnNames.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception exception) {
            // On an error the method returns the names read so far, or null if rawQuery itself
            // threw before the list was created.
            Log.e(table, "Error reading all column names", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return columnNames;
    }

}
