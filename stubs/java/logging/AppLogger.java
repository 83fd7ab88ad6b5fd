// Stand-in for Crashlytics' internal Logger (not served): writes to android.util.Log, tag "FirebaseCrashlytics".
package logging;

import android.util.Log;

public final class AppLogger {
    private static final AppLogger logger = new AppLogger();

    public static AppLogger getLogger() {
        return logger;
    }

    public void debug(String text) {
        Log.d("FirebaseCrashlytics", text);
    }

    public void warn(String text) {
        Log.w("FirebaseCrashlytics", text);
    }
}
