/*
 * Sticky router with affinity switched off: ids pass through augment, encoding and decoding
 * unchanged, every id counts as matching, no cookie is rerouted, and the routing info is an empty
 * array.
 */
package jeus.servlet.session.stickyrouter;

import jeus.servlet.ServletLoggers;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.logging.JeusLogger;

public class DummyStickyRouter extends StickyRouter {
    @SuppressWarnings("unused")
    protected final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    @Override
    public String augment(String id) {
        return id;
    }

    @Override
    public boolean isStickyRoutingEnabled() {
        return false;
    }

    @Override
    public String[] getRoutingInfo() {
        return new String[]{};
    }

    @Override
    public boolean isRoutingIdMatched(String id) {
        // Returns true even for null, in line with rerouteCookie never supplying a replacement id.
        return true;
    }

    @Override
    public String rerouteCookie(String requestedId) {
        return null;
    }

    @Override
    public String encodeSticky(String sourceStr) {
        return sourceStr;
    }

    @Override
    public String decodeSticky(String encodedStr) {
        return encodedStr;
    }
}
