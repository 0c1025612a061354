/* Stand-in for the JEUS server's base of configuration observers (jeus.server.config.AbstractModifyObserver): the
 * observed node's query and child element names, the comparison of two versions of the node, and the entries of
 * the observable's change record that an observer marks activated or pending. */
package jeus.server.config;

import java.util.Map;

import jeus.server.config.observer.ListHandler;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;

public abstract class AbstractModifyObserver {
    /** query of the observed node */
    protected String query;
    /** names of the observed child elements */
    protected String[] queries = new String[0];

    public String getQuery() {
        return query;
    }

    public String[] getQueries() {
        return queries;
    }

    /** @return the query of this server's configuration node */
    protected String getServerQuery() {
        return QueryFactory.getServerQuery();
    }

    protected Map<String, Modify> trackingChanges(Object oldValue, Object newValue, String[] queries) {
        return Utils.trackingChanges(oldValue, newValue, queries);
    }

    /**
     * @return the entry of the observed node (of a list handler: of the list entry, named by its id) in the
     *         observable's change record, added when it is not there yet
     */
    protected ConfigurationChange getObserverConfigurationChange(Observable observable, Object oldValue, Object newValue,
                                                                 Object resultValue) {
        String query = getQuery();
        if (this instanceof ListHandler) {
            String id = ((ListHandler<?>) this).getId();
            query += "[" + id + "=" + Utils.getProperty(oldValue != null ? oldValue : newValue, id) + "]";
        }
        return getObserverChildConfigurationChange(observable.getChange(), query);
    }

    /**
     * @return the entry of the named child element below the given change entry, added when it is not there yet
     */
    protected ConfigurationChange getObserverChildConfigurationChange(ConfigurationChange parentChange, String childQuery) {
        ConfigurationChange change = parentChange.getChildChange(childQuery);
        if (change == null) {
            change = new ConfigurationChange(childQuery);
            parentChange.addChildChange(change);
        }
        return change;
    }

    /** records that the running server applied the modification */
    protected void activate(Modify modify, ConfigurationChange change) {
        change.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
    }

    /** records that the modification waits for a restart */
    protected void pending(Modify modify, ConfigurationChange change) {
        change.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
    }
}
