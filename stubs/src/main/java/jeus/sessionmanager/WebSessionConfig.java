/* Stand-in for the JEUS session manager (jeus.sessionmanager): the web application side of a session
 * configuration: its servlet context and the receivers of the session events. */
package jeus.sessionmanager;

import javax.servlet.ServletContext;

public interface WebSessionConfig {

    ServletContext getServletContext();

    SessionListener getPostCreationListenerSupport();

    SessionListener getPreDestructionListenerSupport();

    SessionActivationListener getPostActivationListenerSupport();

    SessionActivationListener getPrePassivationListenerSupport();

    SessionAttributeListener getAttributeListenerSupport();

    SessionIdListener getSessionIdListenerSupport();
}
