// Stand-in for play-services-flags' task that opens the "google_sdk_flags" preferences.
package app.flags;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.concurrent.Callable;

final class PreferencesTask implements Callable<SharedPreferences> {
    private final Context context;

    PreferencesTask(Context context) {
        this.context = context;
    }

    @Override
    public SharedPreferences call() {
        return context.getSharedPreferences("google_sdk_flags", Context.MODE_PRIVATE);
    }
}
