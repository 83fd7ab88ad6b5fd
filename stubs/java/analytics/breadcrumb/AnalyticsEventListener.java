// Stand-in for Crashlytics' AnalyticsEventReceiver interface (not served).
package analytics.breadcrumb;

import android.os.Bundle;

public interface AnalyticsEventListener {
    void onAnalyticsEvent(String name, Bundle params);
}
