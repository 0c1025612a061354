/* Stand-in for the JEUS session manager (jeus.sessionmanager): receiver of the creation and destruction of
 * sessions (the web engine's ListenerManager implements it). */
package jeus.sessionmanager;

import jeus.sessionmanager.session.Session;

public interface SessionListener {

    void notifySessionCreation(Session session);

    void notifySessionDestruction(Session session);
}
