/*
 * Reads an integer flag by running an IntegerFlagTask through TaskRunner. If the run throws, it
 * logs a warning and returns the default.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import tasks.TaskRunner;

public abstract class IntegerFlagReader extends FlagBase {
	
	public static Integer getIntegerFlag(SharedPreferences prefs, String flagName, Integer defaultValue) {
		// Starting from the default means any exception leaves the default as the result.
		Integer result = defaultValue;
		try {
			result = (Integer) TaskRunner.run(new IntegerFlagTask(prefs, flagName, defaultValue));
		} catch (Exception e) {
			Log.w("FlagDataUtils", new StringBuilder(String.valueOf(e.getMessage()).length() + 36)
					.append("Flag value not available, returning default: ").append(e.getMessage()).toString());
		}
		return result;
	}
}
