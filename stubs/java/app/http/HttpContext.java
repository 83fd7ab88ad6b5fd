// Stand-in for Apache HttpCore's org.apache.http.protocol.HttpContext (no member is called).
package app.http;

public interface HttpContext {
}
