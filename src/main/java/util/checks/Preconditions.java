/*
 * Static null checks that return the argument when it is non-null and otherwise throw
 * NullPointerException, optionally with a message.
 */
package util.checks;

public abstract class Preconditions {
  public static Object requireNonNull(Object reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  public static Object checkNotNull(Object reference, Object errorMessage) {
    if (reference == null) {
      // String.valueOf turns a null message into the text "null" instead of failing.
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }
}
