/* Stand-in for the JEUS server's configuration modify handler (jeus.server.config.observer.ModifyHandler): applies
 * the changes of the elements named by getQueries() below the node named by getQuery(). Made an Observer by
 * ObserverFactory.getObserver(ModifyHandler). */
package jeus.server.config.observer;

import java.util.Map;

import jeus.server.config.Observable;

public interface ModifyHandler {
    String getQuery();

    /** @return the names (JAXB property names) of the child elements whose changes this handler applies */
    String[] getQueries();

    /** @param changes the changed child elements by name; "_this_" when the node itself was added or removed */
    void applyChanges(Observable observable, Map<String, Modify> changes);
}
