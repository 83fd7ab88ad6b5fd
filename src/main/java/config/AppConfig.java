package config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The app's server configurations, read from the settings file config/appconfig.properties that
 * ships with the app: "configs" lists the names, "active" the default one, and each config has
 * &lt;name&gt;.url (backend WebSocket URI), .imageBaseUrl, .forgotPasswordUrl, .resetPasswordUrl,
 * .webLinkUrl and .supportEmail.
 * <p>Setting: the Java system property {@code gto.backend.url}, when set, replaces the backend URL
 * of the active config (e.g. -Dgto.backend.url=wss://localhost:8443/Connection), so runs and
 * tests use a backend on this machine. Likewise {@code gto.appstatus.url} replaces the URL of the
 * app-status service (GtoApplication.APP_STATUS_API).
 * <p>Setting: the Java system property {@code gto.accesspoint.url}, when set, replaces the
 * address of a device's own access point used while provisioning it (accessPoint.url of the
 * settings file), e.g. -Dgto.accesspoint.url=wss://localhost:8444/Connection.
 */
public final class AppConfig
{
    public static final String BACKEND_URL_PROPERTY = "gto.backend.url";
    public static final String ACCESS_POINT_URL_PROPERTY = "gto.accesspoint.url";
    public static final String APP_STATUS_URL_PROPERTY = "gto.appstatus.url";

    private static final AppConfig[] configs;
    private static AppConfig active;
    private static final String accessPointUrl;

    static
    {
        Properties p = new Properties();
        try (InputStream in = AppConfig.class.getResourceAsStream("appconfig.properties"))
        {
            p.load(in);
        }
        catch (IOException | NullPointerException e)
        {
            throw new IllegalStateException("config/appconfig.properties missing or unreadable", e);
        }
        List<AppConfig> list = new ArrayList<AppConfig>();
        for (String name : p.getProperty("configs", "").split(","))
            if (name.trim().length() > 0) list.add(new AppConfig(name.trim(), p));
        configs = list.toArray(new AppConfig[list.size()]);
        accessPointUrl = p.getProperty("accessPoint.url", "");
        setActiveConfig(p.getProperty("active", configs[0].name));
    }

    public final String name;
    public String url;
    public final String imageBaseUrl;
    public final String forgotPasswordUrl;
    public final String resetPasswordUrl;
    public final String webLinkUrl;
    public final String supportEmail;

    private AppConfig(String name, Properties p)
    {
        this.name = name;
        url = p.getProperty(name + ".url", "");
        imageBaseUrl = p.getProperty(name + ".imageBaseUrl", "");
        forgotPasswordUrl = p.getProperty(name + ".forgotPasswordUrl", "");
        resetPasswordUrl = p.getProperty(name + ".resetPasswordUrl", "");
        webLinkUrl = p.getProperty(name + ".webLinkUrl", "");
        supportEmail = p.getProperty(name + ".supportEmail", "");
    }

    public static AppConfig[] getAll()             { return configs.clone(); }
    public static AppConfig[] getConfigs()         { return getAll(); }
    public static synchronized AppConfig getActiveConfig() { return active; }
    public static AppConfig getCurrent()           { return getActiveConfig(); }
    public static AppConfig getInstance()          { return getActiveConfig(); }

    /** The WebSocket address of a device's access point, reached while provisioning the device. */
    public static String getAccessPointUrl()       { return System.getProperty(ACCESS_POINT_URL_PROPERTY, accessPointUrl); }

    /** Makes the named config active; an unknown name leaves the active config as it is. */
    public static synchronized void setActiveConfig(String name)
    {
        for (AppConfig c : configs)
            if (c.name.equals(name)) active = c;
        String backendUrl = System.getProperty(BACKEND_URL_PROPERTY);
        if (active != null && backendUrl != null && backendUrl.length() > 0) active.url = backendUrl;
    }

    /** The app-status service URL: the setting gto.appstatus.url when set, else the given one. */
    public static String appStatusUrl(String url)
    {
        return System.getProperty(APP_STATUS_URL_PROPERTY, url);
    }

    @Override
    public String toString()
    {
        return name + " (" + url + ")";
    }
}
