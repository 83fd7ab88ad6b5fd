// Stand-in for play-services-flags' task that reads one Long flag from the flag preferences.
package app.flags;

import android.content.SharedPreferences;
import java.util.concurrent.Callable;

final class LongFlagTask implements Callable<Long> {
    private final SharedPreferences prefs;
    private final String name;
    private final Long defaultValue;

    LongFlagTask(SharedPreferences prefs, String name, Long defaultValue) {
        this.prefs = prefs;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public Long call() {
        return prefs.getLong(name, defaultValue);
    }
}
