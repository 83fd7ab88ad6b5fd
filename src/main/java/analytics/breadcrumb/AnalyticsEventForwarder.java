/*
 * Forwards every analytics event to the injected AnalyticsLogger, passing the fixed string "clx"
 * as the first argument and the event name and parameter bundle unchanged.
 */
package analytics.breadcrumb;

import android.os.Bundle;

import analytics.connector.AnalyticsLogger;

public class AnalyticsEventForwarder implements AnalyticsEventSink {
    private final AnalyticsLogger analyticsLogger;

    public AnalyticsEventForwarder(AnalyticsLogger analyticsLogger) {
        this.analyticsLogger = analyticsLogger;
    }

    @Override
    public void forwardEvent(String name, Bundle params) {
        analyticsLogger.logEvent("clx", name, params);
    }
}
