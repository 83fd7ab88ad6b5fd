// Stand-in for play-services-flags' base class of the flag readers (no member is called).
package app.flags;

public abstract class FlagBase {
}
