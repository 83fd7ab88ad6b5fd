// Stand-in for Apache HttpCore's org.apache.http.HttpRequest (the members UserAgentInterceptor calls).
package app.http;

import app.params.Parameters;

public interface Request {
    boolean containsHeader(String name);

    Parameters getParams();

    void addHeader(String name, String value);
}
