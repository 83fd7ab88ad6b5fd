/*
 * Reads a long flag by running a LongFlagTask through TaskRunner. If the run throws, it logs a
 * warning and returns the default.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import tasks.TaskRunner;

public abstract class LongFlagReader extends FlagBase {
	public static Long getLongFlag(SharedPreferences prefs, String flagName, Long defaultValue) {
		// Starting from the default means any exception leaves the default as the result.
		Long result = defaultValue;
		try {
			result = (Long) TaskRunner.run(new LongFlagTask(prefs, flagName, defaultValue));
		} catch (Exception e) {
			Log.w("FlagDataUtils", new StringBuilder(String.valueOf(e.getMessage()).length() + 36)
					.append("Flag value not available, returning default: ").append(e.getMessage()).toString());
		}
		return result;
	}
}
