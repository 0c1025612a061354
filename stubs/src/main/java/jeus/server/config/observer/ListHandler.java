/* Stand-in for the JEUS server's configuration list handler (jeus.server.config.observer.ListHandler): told which
 * entries were added to or removed from the configuration list named by getQuery(); entries are told apart by
 * their getId() property. Made an Observer by ObserverFactory.getObserver(ListHandler). */
package jeus.server.config.observer;

import jeus.server.config.Observable;

public interface ListHandler<T> {
    String getQuery();

    /** @return the JAXB property name that identifies an entry, e.g. "name" */
    String getId();

    void add(Observable observable, String id, T value);

    void remove(Observable observable, String id, T value);
}
