// Stand-in for Crashlytics' AnalyticsEventLogger interface (not served).
package analytics.breadcrumb;

import android.os.Bundle;

public interface AnalyticsEventSink {
    void forwardEvent(String name, Bundle params);
}
