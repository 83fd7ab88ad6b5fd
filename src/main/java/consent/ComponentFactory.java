package consent;

import android.content.Context;

import components.ComponentContainer;
import components.InstanceFactory;

final class ComponentFactory implements InstanceFactory {
    /**
     * This is a stateless singleton; each create call still builds a new ConsentChecker.
     */
    private static final ComponentFactory INSTANCE = new ComponentFactory();

    private ComponentFactory() {
    }

    public static InstanceFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        // The Context comes from the container, matching the required dependency declared in
        // ConsentChecker.component().
        return new ConsentChecker((Context) container.get(Context.class));
    }
}
