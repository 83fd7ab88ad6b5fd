// Stand-in for play-services-flags' task that reads one String flag from the flag preferences.
package app.flags;

import android.content.SharedPreferences;
import java.util.concurrent.Callable;

final class StringFlagTask implements Callable<String> {
    private final SharedPreferences prefs;
    private final String name;
    private final String defaultValue;

    StringFlagTask(SharedPreferences prefs, String name, String defaultValue) {
        this.prefs = prefs;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public String call() {
        return prefs.getString(name, defaultValue);
    }
}
