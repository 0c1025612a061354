/* Stand-in for the JEUS server's transaction thread contexts (jeus.transaction.ThreadContexts), which keep the
 * transaction timeout a thread's next transaction gets. There is no transaction manager in this host: nothing to
 * reset. */
package jeus.transaction;

public final class ThreadContexts {
    /** Resets the timeout of the current thread's next transaction to the default. */
    public static void initNextTimeout() {
    }
}
