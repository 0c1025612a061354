/* Stand-in for the JEUS session manager (jeus.sessionmanager): base of a session configuration, bound to
 * the session router of the server. */
package jeus.sessionmanager;

public abstract class AbstractSessionConfig {

    protected AbstractSessionConfig(Router router) {
    }
}
