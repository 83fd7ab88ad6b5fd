// Stand-in for play-services-flags' task that reads one Boolean flag from the flag preferences.
package app.flags;

import android.content.SharedPreferences;
import java.util.concurrent.Callable;

final class BooleanFlagTask implements Callable<Boolean> {
    private final SharedPreferences prefs;
    private final String name;
    private final Boolean defaultValue;

    BooleanFlagTask(SharedPreferences prefs, String name, Boolean defaultValue) {
        this.prefs = prefs;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public Boolean call() {
        return prefs.getBoolean(name, defaultValue);
    }
}
