/*
 * Base for the web listener modify observers. getQueries lists the fields every listener type
 * shares, and updateCommonWebListenerType marks seven of them pending while handing threadPool to
 * the inner WebThreadPoolTypeModifier. That modifier applies min, max and maxIdleTime immediately
 * to every ThreadPoolManager of the connector named webConnectionName. It marks those changes
 * activated and writes the new values back into the stored threadPool element; any other thread
 * pool field is only marked pending. Subclasses set query in their constructor, so getQuery can
 * build paths before update runs.
 */
package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.Connector;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebContainer;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ThreadPoolType;

public abstract class CommonWebListenerTypeModifyObserver extends AbstractModifyObserver {
    protected static final String OUTPUT_BUFFER_SIZE = "outputBufferSize";
    protected static final String POSTDATA_READ_TIMEOUT = "postdataReadTimeout";
    protected static final String MAX_POST_SIZE = "maxPostSize";
    protected static final String MAX_PARAMETER_COUNT = "maxParameterCount";
    protected static final String MAX_HEADER_COUNT = "maxHeaderCount";
    protected static final String MAX_HEADER_SIZE = "maxHeaderSize";
    protected static final String MAX_QUERY_STRING_SIZE = "maxQuerystringSize";
    protected static final String THREAD_POOL = "threadPool";

    protected static final String MIN = "min";
    protected static final String MAX = "max";
    protected static final String MAX_IDLE_TIME = "maxIdleTime";

    /**
     * Key used to find the running connector in the container manager's connector map.
     */
    protected final String webConnectionName;

    public CommonWebListenerTypeModifyObserver(String name) {
        this.webConnectionName = name;
    }

    @Override
    public String[] getQueries() {
        // A new array on each call; its order is the order in which updateCommonWebListenerType
        // visits the fields.
        return new String[]{OUTPUT_BUFFER_SIZE, POSTDATA_READ_TIMEOUT, MAX_POST_SIZE, MAX_PARAMETER_COUNT,
                MAX_HEADER_COUNT, MAX_HEADER_SIZE, MAX_QUERY_STRING_SIZE, THREAD_POOL};
    }

    protected void updateCommonWebListenerType(Map<String, Modify> changes, ConfigurationChange commonWebListenerChange,
                                               Observable observable) {
        for (String query : getQueries()) {
            // Keys absent from the map had no change and are skipped.
            Modify modify = changes.get(query);

            if (modify != null) {
                if (query.equals(OUTPUT_BUFFER_SIZE)) {
                    ConfigurationChange configurationChange = getObserverChildConfigurationChange(
                            commonWebListenerChange, query);
                    // Like the six branches after it, this passes the old value as both the first
                    // and the third argument of setPending, with the new value in between.
                    configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
                } else if (query.equals(POSTDATA_READ_TIMEOUT)) {
                    ConfigurationChange configurationChange = getObserverChildConfigurationChange(
                            commonWebListenerChange, query);
                    configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
                } else if (query.equals(MAX_POST_SIZE)) {
                    ConfigurationChange configurationChange = getObserverChildConfigurationChange(
                            commonWebListenerChange, query);
                    configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
                } else if (query.equals(MAX_PARAMETER_COUNT)) {
                    ConfigurationChange configurationChange = getObserverChildConfigurationChange(
                            commonWebListenerChange, query);
                    configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
                } else if (query.equals(MAX_HEADER_COUNT)) {
                    ConfigurationChange configurationChange = getObserverChildConfigurationChange(
                            commonWebListenerChange, query);
                    configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
                } else if (query.equals(MAX_HEADER_SIZE)) {
                    ConfigurationChange configurationChange = getObserverChildConfigurationChange(
                            commonWebListenerChange, query);
                    configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
                } else if (query.equals(MAX_QUERY_STRING_SIZE)) {
                    ConfigurationChange configurationChange = getObserverChildConfigurationChange(
                            commonWebListenerChange, query);
                    configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
                } else if (query.equals(THREAD_POOL)) {
                    // threadPool is not marked pending here; its sub-fields are examined one by
                    // one by the delegated modifier.
                    updateThreadPoolModifier(modify, observable, commonWebListenerChange);
                }
            }
        }
    }

    protected void updateThreadPoolModifier(Modify modify, Observable observable, ConfigurationChange commonWebListenerChange) {
        // Both casts assume the threadPool change carries ThreadPoolType values; any other type
        // throws ClassCastException.
        ThreadPoolType oldType = (ThreadPoolType) modify.getOldValue();
        ThreadPoolType newType = (ThreadPoolType) modify.getNewValue();
        // The handler receives this listener's query and change record, so the thread pool child
        // changes are attached under the same listener entry.
        Observer modifier = ObserverFactory.getObserver(
                new WebThreadPoolTypeModifier(getQuery(), commonWebListenerChange));
        modifier.update(observable, oldType, newType);
    }

    public String getName() {
        return this.webConnectionName;
    }

    private class WebThreadPoolTypeModifier implements ModifyHandler {
        private final String webListenerQuery;
        private final ConfigurationChange commonWebListenerChange;

        public WebThreadPoolTypeModifier(String webListenerQuery, ConfigurationChange commonWebListenerChange) {
            this.webListenerQuery = webListenerQuery;
            this.commonWebListenerChange = commonWebListenerChange;
        }

        public void applyChanges(Observable observable, Map<String, Modify> changes) {
            WebContainerManager containerManager = WebContainer.getInstance().getContainerManager();
            Connector connector = containerManager.getConnectors().get(webConnectionName);
            // The stored threadPool element is updated next to the live pools so the configuration
            // matches what was applied.
            ThreadPoolType resultJaxb = (ThreadPoolType) Utils.read(observable.getRootObject(), getQuery());
            ConfigurationChange webThreadPoolTypeChange = getObserverChildConfigurationChange(commonWebListenerChange, getQuery());

            for (Map.Entry<String, Modify> entry : changes.entrySet()) {
                Modify modify = entry.getValue();

                if (MIN.equals(entry.getKey())) {
                    Integer newValue = (Integer) modify.getNewValue();
                    // Every pool manager the connector returns gets the same value; a connector
                    // with several pools is changed uniformly.
                    for (ThreadPoolManager poolManager : connector.getThreadPoolManager()) {
                        poolManager.setMinThreadNum(newValue);
                    }
                    ConfigurationChange childChange = getObserverChildConfigurationChange(webThreadPoolTypeChange, entry.getKey());
                    childChange.setActivated();
                    resultJaxb.setMin(newValue);

                } else if (MAX.equals(entry.getKey())) {
                    Integer newValue = (Integer) modify.getNewValue();
                    for (ThreadPoolManager poolManager : connector.getThreadPoolManager()) {
                        poolManager.setMaxThreadNum(newValue);
                    }
                    ConfigurationChange childChange = getObserverChildConfigurationChange(webThreadPoolTypeChange, entry.getKey());
                    childChange.setActivated();
                    resultJaxb.setMax(newValue);

                } else if (MAX_IDLE_TIME.equals(entry.getKey())) {
                    // Idle time arrives as a Long, while min and max arrive as Integer values.
                    Long newValue = (Long) modify.getNewValue();
                    for (ThreadPoolManager poolManager : connector.getThreadPoolManager()) {
                        poolManager.setMaxIdleTime(newValue);
                    }
                    ConfigurationChange childChange = getObserverChildConfigurationChange(webThreadPoolTypeChange, entry.getKey());
                    childChange.setActivated();
                    resultJaxb.setMaxIdleTime(newValue);
                } else if ("_this_".equals(entry.getKey())) {
                    // This entry is skipped: it is neither applied nor marked.
                    continue;
                } else {
                    // Any other thread pool field cannot be changed live and is only marked
                    // pending.
                    ConfigurationChange childChange = getObserverChildConfigurationChange(webThreadPoolTypeChange, entry.getKey());
                    childChange.setPending();
                }
            }
        }

        public String getQuery() {
            // For a listener query "Q" this returns "Q.threadPool"; this inner getQuery hides the
            // outer one inside the handler.
            return new StringBuilder().append(webListenerQuery).append(".").append(THREAD_POOL).toString();
        }

        public String[] getQueries() {
            // Only these three keys are compared, so only they can reach applyChanges.
            return new String[]{MIN, MAX, MAX_IDLE_TIME};
        }
    }

}
