/* Stand-in for the JEUS session manager (jeus.sessionmanager): the session routing of a server: the
 * routing part a server adds to the session ids it creates, so that a web server in front sends the
 * requests of a session back to it. */
package jeus.sessionmanager;

public abstract class Router {

    /** The given session id with this server's routing part. */
    public abstract String augment(String id);

    public abstract boolean isStickyRoutingEnabled();

    /** The routing name of this server and its encoded form. */
    public abstract String[] getRoutingInfo();

    /** Whether the given session id carries this server's routing part. */
    public abstract boolean isRoutingIdMatched(String id);

    /** The id the session cookie must carry when the requested one routes elsewhere, else null. */
    public abstract String rerouteCookie(String requestedId);
}
