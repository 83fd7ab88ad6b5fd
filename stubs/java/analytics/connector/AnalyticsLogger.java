// Stand-in for firebase-analytics-connector's AnalyticsConnector (not served; logEvent only).
package analytics.connector;

import android.os.Bundle;

public interface AnalyticsLogger {
    void logEvent(String origin, String name, Bundle params);
}
