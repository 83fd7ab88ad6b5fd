// Stand-in for the unidentified library listener type that app.state.StateHolder registers.
package app.events;

public interface Listener {
}
