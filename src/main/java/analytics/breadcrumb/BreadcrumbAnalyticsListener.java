/*
 * Turns analytics events into breadcrumb strings for whichever sink was registered last: each
 * event becomes a JSON object holding its name and parameters, prefixed with "$A$:". Events that
 * arrive while no sink is registered are dropped without logging.
 */
package analytics.breadcrumb;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import logging.AppLogger;
import breadcrumbs.BreadcrumbRegistry;
import breadcrumbs.BreadcrumbSink;

public class BreadcrumbAnalyticsListener implements AnalyticsEventListener, BreadcrumbRegistry {
    private BreadcrumbSink breadcrumbSink;

    @Override
    public void registerBreadcrumbSink(BreadcrumbSink sink) {
        breadcrumbSink = sink;
        AppLogger.getLogger().debug("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onAnalyticsEvent(String name, Bundle params) {
        // The field is read into a local once, so the null check and the call use the same sink
        // even if registerBreadcrumbSink swaps it in between.
        BreadcrumbSink sink = breadcrumbSink;
        if (sink != null) {
            try {
                sink.handleBreadcrumb("$A$:" + buildEventJson(name, params));
            } catch (JSONException ex) {
                AppLogger.getLogger().warn("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }

    /**
     * params must be non-null because keySet is called on it. Example: name "buy" with a bundle
     * holding "qty"=2 gives {"name":"buy","parameters":{"qty":2}}, with key order left to
     * JSONObject.
     */
    private static String buildEventJson(String name, Bundle params) throws JSONException {
        JSONObject logEntry = new JSONObject();
        JSONObject parameters = new JSONObject();

        for (String paramName : params.keySet()) {
            parameters.put(paramName, params.get(paramName));
        }

        logEntry.put("name", name);
        logEntry.put("parameters", parameters);

        return logEntry.toString();
    }
}
