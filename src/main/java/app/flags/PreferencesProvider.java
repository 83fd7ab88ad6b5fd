/*
 * Lazily loads one shared SharedPreferences through a PreferencesTask, locking on
 * SharedPreferences.class so concurrent first calls load it once. A failure propagates and leaves
 * it unset for the next call.
 */
package app.flags;

import android.content.Context;
import android.content.SharedPreferences;

import tasks.TaskRunner;

public abstract class PreferencesProvider {
	private static SharedPreferences preferences = null;
	
	public static SharedPreferences getSharedPreferences(Context context) throws Exception {
		 synchronized (SharedPreferences.class) {
	            if (preferences == null) {
	                preferences = (SharedPreferences) TaskRunner.run(new PreferencesTask(context));
	            }
	            return preferences;
	        }
	}
}
