// Stands in for androidx.databinding:databinding-runtime's DataBindingComponent (the app declares no binding adapters, so it is empty).
package androidx.databinding;

public interface DataBindingComponent {
}
