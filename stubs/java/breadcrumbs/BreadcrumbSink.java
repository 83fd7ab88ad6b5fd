// Stand-in for Crashlytics' BreadcrumbHandler (not served).
package breadcrumbs;

public interface BreadcrumbSink {
    void handleBreadcrumb(String breadcrumb);
}
