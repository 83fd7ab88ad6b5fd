// Stand-in for Crashlytics' BreadcrumbSource (not served).
package breadcrumbs;

public interface BreadcrumbRegistry {
    void registerBreadcrumbSink(BreadcrumbSink sink);
}
