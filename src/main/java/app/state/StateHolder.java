/*
 * The constructor builds a listener adapter that points back to this holder, then gets the session
 * state from createState, and only after that registers the listener with the given registry. The
 * registry receives the listener only if createState returns.
 */
package app.state;

import app.events.Listener;
import app.events.ListenerRegistry;

public final class StateHolder extends BaseSession {

    private final Listener listener;
    private SessionState state;
    private int counter;

    public StateHolder(ListenerRegistry owner) {
        this.listener = StateListenerAdapter.create(this);
        this.state = createState();
        this.counter = 0;
        owner.register(this.listener);
    }

    private SessionState createState() {
        // Always fails with a NullPointerException.
        throw null;
    }
}
