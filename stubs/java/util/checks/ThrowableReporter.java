// Stand-in for the unidentified gms helper that rethrows a held throwable unchanged.
package util.checks;

final class ThrowableReporter {
    private ThrowableReporter() {}

    static void doRethrow(Throwable t) {
        ThrowableReporter.<RuntimeException>sneakyThrow(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
