/* Stand-in for the JEUS session manager (jeus.sessionmanager.stickyrouter): a router whose routing part is
 * a suffix of the session id: <id><suffix>, the suffix being "." followed by the encoded routing name of
 * the server (or empty). */
package jeus.sessionmanager.stickyrouter;

import jeus.sessionmanager.Router;

public abstract class StickyRouter extends Router {

    /** The character that starts the routing part of a session id. */
    public static final char ROUTING_SEPARATOR = '.';

    public abstract String encodeSticky(String sourceStr);

    public abstract String decodeSticky(String encodedStr);

    /**
     * The given id with its routing part replaced by the given suffix.
     */
    protected String augment(String id, String suffix) {
        if (id == null) {
            return null;
        }
        return stripRouting(id) + (suffix == null ? "" : suffix);
    }

    /**
     * The given id without its routing part.
     */
    public static String stripRouting(String id) {
        if (id == null) {
            return null;
        }
        int index = id.indexOf(ROUTING_SEPARATOR);
        return index < 0 ? id : id.substring(0, index);
    }
}
