/* Stand-in for the JEUS session manager (jeus.sessionmanager): receiver of the session attribute changes;
 * the event is the javax.servlet.http.HttpSessionBindingEvent of the change. */
package jeus.sessionmanager;

public interface SessionAttributeListener {

    void notifyAttibuteAddition(Object event);

    void notifyAttibuteReplacement(Object event);

    void notifyAttibuteRemoval(Object event);
}
