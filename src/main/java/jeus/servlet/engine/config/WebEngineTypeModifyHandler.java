/*
 * Applies runtime edits to the web engine configuration node. Every key but monitoring only
 * records a pending child change under the webEngine change, and no engine state is touched. Some
 * of these pending changes carry old and new values, with the old one kept in effect; the rest
 * carry none. Monitoring is applied live: its child change and the monitoring node of the
 * webEngine JAXB object are handed to a nested handler. Wrapped as an observer, that handler turns
 * each check period into milliseconds, pushes it to the container manager and stores it in the
 * monitoring node.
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
import jeus.servlet.engine.WebContainer;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.MonitoringType;
import jeus.xml.binding.jeusDD.WebContainerType;

public class WebEngineTypeModifyHandler extends AbstractModifyObserver implements ModifyHandler {
    private static final String ATTACH_STACKTRACE_ON_ERROR = "attachStacktraceOnError";
    private static final String ASYNC_TIMEOUT_MIN_THREADS = "asyncTimeoutMinThreads";
    private static final String PROPERTIES = "properties";
    private static final String DEFAULT_ERROR_PAGE = "defaultErrorPage";
    private static final String ENCODING = "encoding";
    private static final String COOKIE_POLICY = "cookiePolicy";
    private static final String RESPONSE_HEADER = "responseHeader";
    private static final String MONITORING = "monitoring";
    private static final String BLOCKED_URL_PATTERNS = "blockedUrlPatterns";

    public WebEngineTypeModifyHandler() {
        super.query = "webEngine";
    }

    @Override
    public String[] getQueries() {
        return new String[]{ATTACH_STACKTRACE_ON_ERROR, ASYNC_TIMEOUT_MIN_THREADS, PROPERTIES, DEFAULT_ERROR_PAGE, ENCODING, COOKIE_POLICY, RESPONSE_HEADER, MONITORING, BLOCKED_URL_PATTERNS};
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> modifies) {
        WebContainerType resultJaxb = (WebContainerType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange rootCC = observable.getChange();
        // Gets or creates the webEngine child change under the root change, so all per-key changes
        // in one call nest under it.
        ConfigurationChange webEngineCC = rootCC.getChildChange(getQuery());
        if (webEngineCC == null) {
            webEngineCC = new ConfigurationChange(getQuery());
            rootCC.addChildChange(webEngineCC);
        }

        for (Map.Entry<String, Modify> entry : modifies.entrySet()) {
        	Modify modify = entry.getValue();
            if (ATTACH_STACKTRACE_ON_ERROR.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                // Pending with values: old, new, and the old value as the one still in effect.
                change.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (ASYNC_TIMEOUT_MIN_THREADS.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                change.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (PROPERTIES.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                // Bare setPending() records no values, as do the encoding, cookie-policy,
                // response-header and blocked-URL-pattern branches below.
                change.setPending();
            } else if (DEFAULT_ERROR_PAGE.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                change.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
            } else if (ENCODING.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                change.setPending();
            } else if (COOKIE_POLICY.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                change.setPending();
            } else if (RESPONSE_HEADER.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                change.setPending();
            } else if (MONITORING.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                // The nested handler gets this monitoring child change, so its per-period changes
                // nest as webEngine.monitoring children; the observer is given the old and new
                // monitoring values.
                Observer observer = ObserverFactory.getObserver(
                		new MonitoringTypeModifyHandler(resultJaxb.getMonitoring(), change));
                observer.update(observable, modify.getOldValue(), modify.getNewValue());
            } else if (BLOCKED_URL_PATTERNS.equals(entry.getKey())) {
            	ConfigurationChange change = getObserverChildConfigurationChange(webEngineCC,
        				entry.getKey());
                change.setPending();
            }
        }
	}

    /**
     * Non-static, so it runs against the enclosing handler instance and uses its
     * getObserverChildConfigurationChange to hang changes under monitoringChange.
     */
    private class MonitoringTypeModifyHandler implements ModifyHandler {
        private static final String THREAD_POOL_PERIOD = "checkThreadPool";
        private static final String CONTEXT_RELOAD_PERIOD = "checkClassReload";
        private static final String SESSION_PERIOD = "checkSession";

        /**
         * The monitoring node to write normalized periods into, and the change node to attach
         * per-period child changes to.
         */
        private final MonitoringType resultJaxb;
        private final ConfigurationChange monitoringChange;

        public MonitoringTypeModifyHandler(MonitoringType resultJaxbMonitoring, ConfigurationChange monitoringChange) {
            this.resultJaxb = resultJaxbMonitoring;
            this.monitoringChange = monitoringChange;
        }

        @Override
        public void applyChanges(Observable observable, Map<String, Modify> modifies) {
            WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
            for (Map.Entry<String, Modify> entry : modifies.entrySet()) {
            	Modify modify = entry.getValue();
                if (THREAD_POOL_PERIOD.equals(entry.getKey())) {
                    long period = getPeriod(modify.getNewValue());
                    // Each period key passes its own fixed second argument (0 here, 3 for class
                    // reload, 2 for session); the normalized period, not the raw value, is both
                    // applied and stored.
                    wcm.setMonitoringPeriod(period , 0);
                    ConfigurationChange change = getObserverChildConfigurationChange(monitoringChange, 
        					entry.getKey());
                    // The change records the raw new value, while the manager and the JAXB node
                    // get the normalized one: a new value of 500 is applied and stored as 1000 but
                    // shown as 500 here.
                    change.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
                    resultJaxb.setCheckThreadPool(period);
                } else if (CONTEXT_RELOAD_PERIOD.equals(entry.getKey())) {
                    long period = getPeriod(modify.getNewValue());
                    wcm.setMonitoringPeriod(period , 3);
                    ConfigurationChange change = getObserverChildConfigurationChange(monitoringChange, 
        					entry.getKey());
                    change.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
                    resultJaxb.setCheckClassReload(period);
                } else if (SESSION_PERIOD.equals(entry.getKey())) {
                    long period = getPeriod(modify.getNewValue());
                    wcm.setMonitoringPeriod(period , 2);
                    ConfigurationChange change = getObserverChildConfigurationChange(monitoringChange, 
        					entry.getKey());
                    change.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
                    resultJaxb.setCheckSession(period);
                }
            }
        }

        // null falls back to the default period; positive periods under one second are raised to one second
        private long getPeriod(Object newValue) {
            // Worked values: null gives 300000; 500 gives 1000; 2000 stays 2000; zero and negative
            // values pass through unchanged. The cast unboxes through Long, so a value of another
            // type throws ClassCastException.
            long period = 300000L;
            if (newValue != null) {
                period = (long) newValue;
            }
            if (period > 0 && period < 1000L) {
                period = 1000L;
            }
            return period;
        }

        @Override
        public String[] getQueries() {
            return new String[]{THREAD_POOL_PERIOD, CONTEXT_RELOAD_PERIOD, SESSION_PERIOD};
        }

		@Override
		public String getQuery() {
			// Has no query path of its own; it is driven only through the observer built in the
			// outer applyChanges.
			return null;
		}
    }
}
