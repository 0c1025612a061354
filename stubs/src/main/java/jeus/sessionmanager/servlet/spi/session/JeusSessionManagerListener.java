/* Stand-in for the JEUS session manager (jeus.sessionmanager.servlet.spi.session): the web engine's hooks into
 * session handling, handed to the session manager among the session listeners of an application. */
package jeus.sessionmanager.servlet.spi.session;

import java.util.EventListener;

public interface JeusSessionManagerListener extends EventListener {

    /** The application set the maximum inactive interval of the session to zero. */
    void onSetMaxInactiveIntervalSetZero(WebSession session);

    /** Whether the activation listeners are called when sessions are serialized and read back. */
    boolean useActivationListenerIfSerialize();
}
