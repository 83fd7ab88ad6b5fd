/*
 * Reads a boolean flag by running a BooleanFlagTask through TaskRunner. If the run throws, it logs
 * a warning and returns the default.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import tasks.TaskRunner;

public abstract class BooleanFlagReader extends FlagBase {
	public static Boolean getBooleanFlag(SharedPreferences prefs, String flagName, Boolean defaultValue) {
		// Starting from the default means any exception leaves the default as the result.
		Boolean result = defaultValue;
		try {
			result = (Boolean) TaskRunner.run(new BooleanFlagTask(prefs, flagName, defaultValue));
		} catch (Exception e) {
			Log.w("FlagDataUtils", new StringBuilder(String.valueOf(e.getMessage()).length() + 36)
					.append("Flag value not available, returning default: ").append(e.getMessage()).toString());
		}
		return result;
	}
}
