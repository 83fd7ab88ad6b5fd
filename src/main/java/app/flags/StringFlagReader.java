/*
 * Reads a string flag by running a StringFlagTask through TaskRunner. If the run throws, it logs a
 * warning and returns the default.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import tasks.TaskRunner;

public abstract class StringFlagReader extends FlagBase {
		
		public static String getStringFlag(SharedPreferences prefs, String flagName, String defaultValue) {
			// Starting from the default means any exception leaves the default as the result.
			String result = defaultValue;
			try {
				result = (String) TaskRunner.run(new StringFlagTask(prefs, flagName, defaultValue));
			} catch (Exception e) {
				Log.w("FlagDataUtils", new StringBuilder(String.valueOf(e.getMessage()).length() + 36)
						.append("Flag value not available, returning default: ").append(e.getMessage()).toString());
			}
			return result;
		}
}
