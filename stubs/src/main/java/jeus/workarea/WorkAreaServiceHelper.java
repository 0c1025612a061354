/* Stand-in for the JEUS server's work area service (jeus.workarea), which carries user context data along remote
 * calls. The service is not rebuilt in this host: there is no user work area to clear. */
package jeus.workarea;

public final class WorkAreaServiceHelper {
    /** Clears the current thread's user work area after a request. */
    public static void clearUserWorkArea() {
    }
}
