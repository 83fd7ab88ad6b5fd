// Stand-in for the unidentified library state type held by app.state.StateHolder.
package app.state;

public class SessionState {
}
