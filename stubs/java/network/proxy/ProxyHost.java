// Stand-in for Apache HttpCore's org.apache.http.HttpHost (no member is called).
package network.proxy;

public final class ProxyHost {
}
