/*
 * Wraps a throwable in a Runnable whose run passes it to ThrowableReporter.doRethrow; instances
 * are made only through create.
 */
package util.checks;

final class ThrowingRunnable implements Runnable {
  private final Throwable throwable;

  private ThrowingRunnable(Throwable throwable) {
    this.throwable = throwable;
  }

  public static Runnable create(Throwable throwable) {
    return new ThrowingRunnable(throwable);
  }

  @Override
  public void run() {
    ThrowableReporter.doRethrow(throwable);
  }
}
