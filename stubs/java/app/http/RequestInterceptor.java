// Stand-in for Apache HttpCore's org.apache.http.HttpRequestInterceptor.
package app.http;

public interface RequestInterceptor {
    void process(Request request, HttpContext context);
}
