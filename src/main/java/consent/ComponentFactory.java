/*
 * A singleton Firebase component factory that builds a ConsentChecker from the container's
 * Context.
 */
package consent;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;

final class ComponentFactory implements com.google.firebase.components.ComponentFactory {
    private static final ComponentFactory INSTANCE = new ComponentFactory();

    private ComponentFactory() {
    }

    public static com.google.firebase.components.ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        // The Context is declared a required dependency in ConsentChecker.component, so the
        // container can supply it here.
        return new ConsentChecker((Context) container.get(Context.class));
    }
}
