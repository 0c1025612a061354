/*
 * Stand-in for the JEUS server's managed thread pool factory (jeus.util.pool.ManagedThreadPoolFactory): the
 * server-wide "system" pool for background works, and the formatting of thread dumps.
 */
package jeus.util.pool;

/**
 * Gives out the server's system thread pool: no thread kept while idle, at most 100 threads, which end after a
 * minute idle.
 */
public final class ManagedThreadPoolFactory {

    private static final String SYSTEM_THREAD_POOL_NAME = "jeus.system";

    private static class Holder {
        static final ManagedThreadPool SYSTEM_THREAD_POOL = new ManagedThreadPool(SYSTEM_THREAD_POOL_NAME, 0, 100,
                60000L);
    }

    /**
     * Returns the server-wide pool for background works.
     */
    public static ManagedThreadPool getSystemThreadPool() {
        return Holder.SYSTEM_THREAD_POOL;
    }

    /**
     * Formats a thread's stack as in a thread dump:
     * <pre>
     * "name" Id=id STATE
     *     at frame
     *     ...
     * </pre>
     */
    public static String convertStackTraceElementsToString(long threadId, String threadName, Thread.State state,
                                                           StackTraceElement[] stackTraceElements) {
        String lineSeparator = System.getProperty("line.separator", "\n");
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(threadName).append('"').append(" Id=").append(threadId);
        if (state != null) {
            sb.append(' ').append(state);
        }
        sb.append(lineSeparator);
        if (stackTraceElements != null) {
            for (StackTraceElement element : stackTraceElements) {
                sb.append("\tat ").append(element).append(lineSeparator);
            }
        }
        return sb.toString();
    }
}
