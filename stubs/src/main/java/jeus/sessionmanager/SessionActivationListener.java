/* Stand-in for the JEUS session manager (jeus.sessionmanager): receiver of the activation and passivation
 * of sessions. */
package jeus.sessionmanager;

import jeus.sessionmanager.session.Session;

public interface SessionActivationListener {

    void notifySessionActivation(Session session);

    void notifySessionPassivation(Session session);
}
