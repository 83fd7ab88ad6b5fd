// Stand-in for firebase-common's HeartBeatInfoStorage (package-private there): last heartbeat per tag in preferences.
package consent;

import android.content.Context;
import android.content.SharedPreferences;

final class ConsentStore {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static ConsentStore instance;
    private final SharedPreferences prefs;

    private ConsentStore(Context context) {
        prefs = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    static synchronized ConsentStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentStore(context);
        }
        return instance;
    }

    /** True, and the time stored, when the tag had no heartbeat in the last day. */
    synchronized boolean isSdkPending(String tag, long now) {
        if (prefs.contains(tag) && now - prefs.getLong(tag, -1) < DAY_MS) {
            return false;
        }
        prefs.edit().putLong(tag, now).apply();
        return true;
    }

    synchronized boolean isGlobalPending(long now) {
        return isSdkPending("fire-global", now);
    }
}
