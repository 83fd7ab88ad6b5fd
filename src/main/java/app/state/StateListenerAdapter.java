/*
 * A Listener that only holds a reference to its owning StateHolder and is built through create.
 */
package app.state;

import app.events.Listener;

final class StateListenerAdapter implements Listener {

    private final StateHolder owner;

    private StateListenerAdapter(StateHolder owner) {
        this.owner = owner;
    }

    public static Listener create(StateHolder owner) {
        return new StateListenerAdapter(owner);
    }
}
