// Stand-in for play-services-flags' runner that calls a task with StrictMode disk reads allowed.
package tasks;

import android.os.StrictMode;
import java.util.concurrent.Callable;

public final class TaskRunner {
    private TaskRunner() {}

    public static <T> T run(Callable<T> task) throws Exception {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            return task.call();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }
}
