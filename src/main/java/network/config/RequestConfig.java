/*
 * Immutable set of per-request HTTP client settings: Expect-continue, proxy, local address, stale
 * connection check, cookie spec, redirect rules, authentication with preferred auth schemes, three
 * timeouts and content compression. Settings are gathered in the mutable Builder, starting from
 * the defaults in its field initializers, and build fixes them into final fields. copy seeds a new
 * Builder from an existing config, so a caller can change some settings and build again. DEFAULT
 * is the config built from untouched defaults.
 */
package network.config;

import java.net.InetAddress;
import java.util.Collection;

import network.proxy.ProxyHost;

public class RequestConfig implements Cloneable {

	/**
	 * Mutable and unsynchronized, meant to be filled by one caller and then built; each setter
	 * returns the same Builder so calls can chain.
	 */
	public static class Builder
	{
		/**
		 * Fields without an initializer take Java defaults: expectContinueEnabled and
		 * circularRedirectsAllowed start false, and proxy, localAddress, cookieSpec and both
		 * scheme collections start null.
		 */
		private boolean expectContinueEnabled;
		private ProxyHost proxy;
		private InetAddress localAddress;
		private boolean staleConnectionCheckEnabled = false;
		private String cookieSpec;
		private boolean redirectsEnabled = true;
		/**
		 * Allows at most 50 redirects by default; setMaxRedirects stores any int without a range
		 * check.
		 */
		private int maxRedirects = 50;
		private boolean relativeRedirectsAllowed = true;
		private boolean circularRedirectsAllowed;
		private boolean authenticationEnabled = true;
		private Collection targetPreferredAuthSchemes;
		private Collection proxyPreferredAuthSchemes;
		/**
		 * The three timeouts start at -1, which is passed to the config unchanged; their setters
		 * accept any int.
		 */
		private int connectionRequestTimeout = -1;
		private int connectTimeout = -1;
		private int socketTimeout = -1;
		private boolean contentCompressionEnabled = true;

		/**
		 * Package-private, so code outside this package gets a Builder through copy.
		 */
		Builder() {}

		public RequestConfig build()
		{
			// Arguments must follow the constructor's parameter order, which puts
			// relativeRedirectsAllowed and circularRedirectsAllowed before maxRedirects. Swapping
			// two adjacent booleans would still compile and would exchange their values.
			return new RequestConfig(expectContinueEnabled, proxy, localAddress, staleConnectionCheckEnabled, cookieSpec, redirectsEnabled, relativeRedirectsAllowed, circularRedirectsAllowed, maxRedirects, authenticationEnabled, targetPreferredAuthSchemes, proxyPreferredAuthSchemes, connectionRequestTimeout, connectTimeout, socketTimeout, contentCompressionEnabled);
		}

		public Builder setAuthenticationEnabled(boolean authenticationEnabled)
		{
			this.authenticationEnabled = authenticationEnabled;
			return this;
		}

		public Builder setCircularRedirectsAllowed(boolean circularRedirectsAllowed)
		{
			this.circularRedirectsAllowed = circularRedirectsAllowed;
			return this;
		}

		public Builder setConnectTimeout(int connectTimeout)
		{
			this.connectTimeout = connectTimeout;
			return this;
		}

		public Builder setConnectionRequestTimeout(int connectionRequestTimeout)
		{
			this.connectionRequestTimeout = connectionRequestTimeout;
			return this;
		}

		public Builder setContentCompressionEnabled(boolean contentCompressionEnabled)
		{
			this.contentCompressionEnabled = contentCompressionEnabled;
			return this;
		}

		public Builder setCookieSpec(String cookieSpec)
		{
			this.cookieSpec = cookieSpec;
			return this;
		}

		/**
		 * Writes the same field as setContentCompressionEnabled, so whichever of the two runs last
		 * decides the value.
		 */
		public Builder setContentCompression(boolean contentCompressionEnabled)
		{
			this.contentCompressionEnabled = contentCompressionEnabled;
			return this;
		}

		public Builder setExpectContinueEnabled(boolean expectContinueEnabled)
		{
			this.expectContinueEnabled = expectContinueEnabled;
			return this;
		}

		public Builder setLocalAddress(InetAddress localAddress)
		{
			this.localAddress = localAddress;
			return this;
		}

		public Builder setMaxRedirects(int maxRedirects)
		{
			this.maxRedirects = maxRedirects;
			return this;
		}

		public Builder setProxy(ProxyHost proxy)
		{
			this.proxy = proxy;
			return this;
		}

		/**
		 * The collection is stored by reference, so later changes by the caller also show in every
		 * config built from this Builder.
		 */
		public Builder setProxyPreferredAuthSchemes(Collection proxyPreferredAuthSchemes)
		{
			this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
			return this;
		}

		public Builder setRedirectsEnabled(boolean redirectsEnabled)
		{
			this.redirectsEnabled = redirectsEnabled;
			return this;
		}

		public Builder setRelativeRedirectsAllowed(boolean relativeRedirectsAllowed)
		{
			this.relativeRedirectsAllowed = relativeRedirectsAllowed;
			return this;
		}

		public Builder setSocketTimeout(int socketTimeout)
		{
			this.socketTimeout = socketTimeout;
			return this;
		}

		public Builder setStaleConnectionCheckEnabled(boolean staleConnectionCheckEnabled)
		{
			this.staleConnectionCheckEnabled = staleConnectionCheckEnabled;
			return this;
		}

		public Builder setTargetPreferredAuthSchemes(Collection targetPreferredAuthSchemes)
		{
			this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
			return this;
		}
	}

	/**
	 * Built once when the class is initialised; all fields are final, so this one instance can be
	 * shared.
	 */
	public static final RequestConfig DEFAULT = new Builder().build();

	public static Builder copy(RequestConfig config) {
		// Each getter feeds the matching setter, so building the result unchanged gives a config
		// equal field by field to the source. The two compression setters write the same field
		// with the same value. A null config throws NullPointerException on the first getter.
		return new Builder()
				.setExpectContinueEnabled(config.isExpectContinueEnabled())
				.setProxy(config.getProxy())
				.setLocalAddress(config.getLocalAddress())
				.setStaleConnectionCheckEnabled(config.getStaleConnectionCheckEnabled())
				.setCookieSpec(config.getCookieSpec())
				.setRedirectsEnabled(config.isRedirectsEnabled())
				.setRelativeRedirectsAllowed(config.isRelativeRedirectsAllowed())
				.setCircularRedirectsAllowed(config.isCircularRedirectsAllowed())
				.setMaxRedirects(config.getMaxRedirects())
				.setAuthenticationEnabled(config.isAuthenticationEnabled())
				.setTargetPreferredAuthSchemes(config.getTargetPreferredAuthSchemes())
				.setProxyPreferredAuthSchemes(config.getProxyPreferredAuthSchemes())
				.setConnectionRequestTimeout(config.getConnectionRequestTimeout())
				.setConnectTimeout(config.getConnectTimeout())
				.setSocketTimeout(config.getSocketTimeout())
				.setContentCompression(config.isContentCompression())
				.setContentCompressionEnabled(config.isContentCompressionEnabled());
	}

    private final boolean expectContinueEnabled;

    private final ProxyHost proxy;

    private final InetAddress localAddress;

    private final boolean staleConnectionCheckEnabled;

    private final String cookieSpec;

    private final boolean redirectsEnabled;

    private final boolean relativeRedirectsAllowed;

    private final int maxRedirects;

    private final boolean circularRedirectsAllowed;

    private final boolean authenticationEnabled;

    private final Collection targetPreferredAuthSchemes;

    private final Collection proxyPreferredAuthSchemes;

    private final int connectionRequestTimeout;

    private final int connectTimeout;

    private final int socketTimeout;

    private final boolean contentCompressionEnabled;

    /**
     * Package-private and called by Builder.build; each argument is stored as given, without
     * validation.
     */
    RequestConfig(final boolean expectContinueEnabled, final ProxyHost proxy,
                  final InetAddress localAddress, final boolean staleConnectionCheckEnabled,
                  final String cookieSpec, final boolean redirectsEnabled, final boolean relativeRedirectsAllowed,
                  final boolean circularRedirectsAllowed, final int maxRedirects,
                  final boolean authenticationEnabled, final Collection targetPreferredAuthSchemes,
                  final Collection proxyPreferredAuthSchemes, final int connectionRequestTimeout,
                  final int connectTimeout, final int socketTimeout, final boolean contentCompressionEnabled) {
        super();
        this.expectContinueEnabled = expectContinueEnabled;
        this.proxy = proxy;
        this.localAddress = localAddress;
        this.staleConnectionCheckEnabled = staleConnectionCheckEnabled;
        this.cookieSpec = cookieSpec;
        this.redirectsEnabled = redirectsEnabled;
        this.relativeRedirectsAllowed = relativeRedirectsAllowed;
        this.circularRedirectsAllowed = circularRedirectsAllowed;
        this.maxRedirects = maxRedirects;
        this.authenticationEnabled = authenticationEnabled;
        this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
        this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.contentCompressionEnabled = contentCompressionEnabled;
    }

    /**
     * Read by copy to carry the stale-check flag over to a new Builder.
     */
    public boolean getStaleConnectionCheckEnabled() {
    	return staleConnectionCheckEnabled;
    }

    @Override
    protected RequestConfig clone() throws CloneNotSupportedException {
        // Object.clone gives a field-by-field copy that shares the proxy, address and scheme
        // collections; it cannot throw here because the class implements Cloneable.
        return (RequestConfig) super.clone();
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public String getCookieSpec() {
        return cookieSpec;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public ProxyHost getProxy() {
        return proxy;
    }

    public Collection getProxyPreferredAuthSchemes() {
        return proxyPreferredAuthSchemes;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public Collection getTargetPreferredAuthSchemes() {
        return targetPreferredAuthSchemes;
    }

    public boolean isAuthenticationEnabled() {
        return authenticationEnabled;
    }

    public boolean isCircularRedirectsAllowed() {
        return circularRedirectsAllowed;
    }

    public boolean isContentCompressionEnabled() {
        return contentCompressionEnabled;
    }

    @Override
    public String toString() {
        // For DEFAULT this begins "[expectContinueEnabled=false, proxy=null, localAddress=null,
        // cookieSpec=null, redirectsEnabled=true, relativeRedirectsAllowed=true, maxRedirects=50".
        return "["
            + "expectContinueEnabled=" + expectContinueEnabled
            + ", proxy=" + proxy
            + ", localAddress=" + localAddress
            + ", cookieSpec=" + cookieSpec
            + ", redirectsEnabled=" + redirectsEnabled
            + ", relativeRedirectsAllowed=" + relativeRedirectsAllowed
            + ", maxRedirects=" + maxRedirects
            + ", circularRedirectsAllowed=" + circularRedirectsAllowed
            + ", authenticationEnabled=" + authenticationEnabled
            + ", targetPreferredAuthSchemes=" + targetPreferredAuthSchemes
            + ", proxyPreferredAuthSchemes=" + proxyPreferredAuthSchemes
            + ", connectionRequestTimeout=" + connectionRequestTimeout
            + ", connectTimeout=" + connectTimeout
            + ", socketTimeout=" + socketTimeout
            + ", contentCompressionEnabled=" + contentCompressionEnabled
            + "]";
    }

	/**
	 * Returns the same field as isContentCompressionEnabled.
	 */
	public boolean isContentCompression() {
		return contentCompressionEnabled;
	}

	public boolean isExpectContinueEnabled() {
		return expectContinueEnabled;
	}

	public boolean isRedirectsEnabled() {
		return redirectsEnabled;
	}

	public boolean isRelativeRedirectsAllowed() {
		return relativeRedirectsAllowed;
	}

}
