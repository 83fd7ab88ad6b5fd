// Stand-in for play-services-flags' task that reads one Integer flag from the flag preferences.
package app.flags;

import android.content.SharedPreferences;
import java.util.concurrent.Callable;

final class IntegerFlagTask implements Callable<Integer> {
    private final SharedPreferences prefs;
    private final String name;
    private final Integer defaultValue;

    IntegerFlagTask(SharedPreferences prefs, String name, Integer defaultValue) {
        this.prefs = prefs;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public Integer call() {
        return prefs.getInt(name, defaultValue);
    }
}
