/* Stand-in for the JEUS server's resource leak manager (jeus.server.ResourceLeakManager), which tracks the
 * DataSource connections a request thread takes and closes those it leaves open. This host has no DataSource
 * subsystem, so there is nothing to track: both calls are no-ops. */
package jeus.server;

public final class ResourceLeakManager {
    /**
     * Called before a component is invoked on the current thread.
     *
     * @param isTopLevel whether the invocation is the outermost one on the thread
     */
    public static void preInvoke(boolean isTopLevel) {
    }

    /**
     * Called after a component invocation on the current thread.
     */
    public static void postInvoke() {
    }
}
