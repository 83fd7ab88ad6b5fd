// Stand-in for the unidentified library registry that app.state.StateHolder registers with.
package app.events;

public interface ListenerRegistry {
    void register(Listener listener);
}
