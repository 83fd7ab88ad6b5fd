/*
 * Adds a User-Agent header to a request that has none. It prefers the request's "http.useragent"
 * parameter and falls back to the value given at construction. When both are null, no header is
 * added, and a header already on the request is always kept.
 */
package app.network;

import app.http.HttpContext;
import app.http.Request;
import app.http.RequestInterceptor;
import app.params.Parameters;
import util.checks.Preconditions;

public class UserAgentInterceptor implements RequestInterceptor {
    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    public UserAgentInterceptor() {
        // With no default, only the per-request parameter can supply the header.
        this((String) null);
    }

    @Override
    public void process(Request request, HttpContext context) {
        Preconditions.checkNotNull(request, "HTTP request");

        if (!request.containsHeader("User-Agent")) {
            Parameters params = request.getParams();
            String agent = null;
            if (params != null) {
                // The cast throws ClassCastException if the parameter holds something other than a
                // String.
                agent = (String) params.get("http.useragent");
            }
            if (agent == null) {
                agent = userAgent;
            }
            if (agent != null) {
                request.addHeader("User-Agent", agent);
            }
        }
    }
}
