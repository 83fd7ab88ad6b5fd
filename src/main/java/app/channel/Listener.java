package app.channel;

/**
 * Marker for the listeners a protocol handler notifies.
 */
public interface Listener
{
}
