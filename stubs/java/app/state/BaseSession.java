// Stand-in for the unidentified library base class of app.state.StateHolder.
package app.state;

public abstract class BaseSession {
}
