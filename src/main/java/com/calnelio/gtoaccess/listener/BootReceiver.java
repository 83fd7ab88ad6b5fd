package com.calnelio.gtoaccess.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.calnelio.gtoaccess.manager.LocManager;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class receives broadcasts from the android system. It pulls out all of our previously
 * stored geofences from shared preferences and registers them again.
 */
public class BootReceiver extends BroadcastReceiver
{
  /**
   * The log tag is the class's simple name, "BootReceiver".
   */
  private static final String logTag = BootReceiver.class.getSimpleName();

  private SharedPreferences prefs;
  private LocManager locManager;

  /**
   * Loops through our stored geofences. Gets their data from the prefs, and uses it
   * to instantiate a new geofence and add it to LocManager's geofence list.
   */
  private void loadGeofences(final Set geofenceSet)
  {
    String arrayOfGeofenceData[];
    //pull out the name as the key for our shared preferences
    for (String geofenceName : (Set<String>) geofenceSet)
    {
      // Each geofence's data is stored under its own key, built from its name. For example, the
      // name "Home" reads the key "prefs_key_geofence_Home".
      final String geofenceDataKey = "prefs_key_geofence_" + geofenceName;
      final String geofenceDataString = prefs.getString(geofenceDataKey, null);
      Log.d(logTag, "geofenceDataString " + geofenceDataString);

      //continue if there's no such entity in the prefs (somehow)
      if ((geofenceDataString == null) || TextUtils.isEmpty(geofenceDataString))
      {
        continue;
      }
      // String.split takes a regex, and a bare "|" matches the empty string, so the pipe is
      // quoted. For example, "Home|51.5|-0.1|100" gives four fields. Field 0 is checked below but
      // not used, because the name comes from the set.
      arrayOfGeofenceData = geofenceDataString.split(Pattern.quote("|"));

      //make sure that there are at least 4 non-empty entities in this data string
      if ((arrayOfGeofenceData.length < 4) ||
          (arrayOfGeofenceData[0] == null) ||
          TextUtils.isEmpty(arrayOfGeofenceData[0])||
          (arrayOfGeofenceData[1] == null) ||
          TextUtils.isEmpty(arrayOfGeofenceData[1])||
          (arrayOfGeofenceData[2] == null) ||
          TextUtils.isEmpty(arrayOfGeofenceData[2])||
          (arrayOfGeofenceData[3] == null) ||
          TextUtils.isEmpty(arrayOfGeofenceData[3]))
      {
        continue;
      }
      // Fields 1 and 2 must parse as doubles and field 3 as an int. If one does not, parsing
      // throws, and the geofences after it are not loaded.
      locManager.populateGeofenceList(geofenceName,
          Double.parseDouble(arrayOfGeofenceData[1]),
          Double.parseDouble(arrayOfGeofenceData[2]),
          Integer.parseInt(arrayOfGeofenceData[3]));
    }
  }

  /**
   * Read all of the geofences out of the shared preferences, load them into a geofence list
   * and add them.
   * @param context Context passed from the android system
   * @param intent Intent passed from the android system
   */
  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    prefs = context.getSharedPreferences(
        "gto_shared_preferences", Context.MODE_PRIVATE);
    final Set geofenceSet
        = prefs.getStringSet("prefs_key_geofence_set", null);

    //if geofence set doesn't exist, return
    if ((geofenceSet == null) || geofenceSet.isEmpty())
    {
      return;
    }
    // The LocManager is created only when there is at least one stored geofence name.
    locManager = new LocManager(context);
    loadGeofences(geofenceSet);
    // Registration happens once, after the whole list has been populated.
    locManager.addGeofences();
  }
}
