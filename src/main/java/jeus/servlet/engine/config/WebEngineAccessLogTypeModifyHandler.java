/*
 * Applies runtime edits to the web engine's access-log settings. For each changed key it either
 * updates the live AccessLogger or the formatter of its first handler, records an activated child
 * change and writes the new value into the access-log node read from the observable's root, or it
 * records a pending child change and leaves that node alone. Filter-class and formatter-class
 * edits, and any key without its own branch, are always pending, while "_this_" is ignored. Format
 * and host-name lookup edits are applied only when the first handler's formatter is a
 * CommonLogFormatFormatter; a format edit with no handlers at all is still activated and stored
 * without touching any formatter.
 */
package jeus.servlet.engine.config;

import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.CommonLogFormatFormatter;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.AccessLogType;

public class WebEngineAccessLogTypeModifyHandler extends AbstractModifyObserver implements ModifyHandler {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.config.web");

    /**
     * Keys match property names of the access-log node; LEVEL, USE_PARENT_HANDLER and HANDLER have
     * no branch of their own in applyChanges, so edits to them fall to the final pending branch.
     */
    private static final String ENABLED = "enable";
    private static final String FORMAT = "format";
    private static final String EXCLUDE_EXT = "excludeExt";
    private static final String ENABLE_HOST_NAME_LOOKUP = "enableHostNameLookup";
    private static final String LEVEL = "level";
    private static final String USE_PARENT_HANDLER = "useParentHandlers";
    private static final String FILTER_CLASS = "filterClass";
    private static final String FORMATTER_CLASS = "formatterClass";
    private static final String HANDLER = "handler";


    public WebEngineAccessLogTypeModifyHandler() {
        super.query = "webEngine.accessLog";
    }

    @Override
    public String[] getQueries() {
        return new String[]{ENABLED, FORMAT, EXCLUDE_EXT, ENABLE_HOST_NAME_LOOKUP, LEVEL, USE_PARENT_HANDLER, FILTER_CLASS, FORMATTER_CLASS, HANDLER};
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> modifies) {
        AccessLogType resultJaxb = (AccessLogType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange rootCC = observable.getChange();
        // Reuses the child change already hung under the root change for this query, or creates
        // and attaches one, so every per-key change below nests under a single access-log node.
        ConfigurationChange change = rootCC.getChildChange(getQuery());
        if (change == null) {
            change = new ConfigurationChange(getQuery());
            rootCC.addChildChange(change);
        }

        WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
        AccessLogger accessLogger = wcm.getAccessLogger();

        for (Map.Entry<String, Modify> entry : modifies.entrySet()) {
        	Modify modify = entry.getValue();
        	if (ENABLED.equals(entry.getKey())) {
        		Boolean enable = (Boolean) modify.getNewValue();
        		// A null value counts as enabled: null or true sets level INFO, false sets OFF;
        		// the stored value is the raw Boolean, null included.
        		if (enable == null || enable) {
        			accessLogger.setLevel(Level.INFO);
        		} else {
        			accessLogger.setLevel(Level.OFF);
        		}
        		ConfigurationChange childChange = getObserverChildConfigurationChange(change, 
        				entry.getKey());
        		// Activated changes carry old value, new value and the value now in effect, which
        		// here is the new one.
        		childChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
        		resultJaxb.setEnable(enable);
        	} else if (FORMAT.equals(entry.getKey())) {
        		boolean isActivated = true;
        		String format = (String) modify.getNewValue();
        		Handler[] handlers = accessLogger.getHandlers();
        		// Only the first handler's formatter is consulted; with no handlers, isActivated
        		// stays true and the format is stored without being applied anywhere.
        		if (handlers.length > 0) {
        			Formatter f = handlers[0].getFormatter();
        			if (f instanceof CommonLogFormatFormatter) {
        				// The literal value "6deprecated" is refused for a
        				// CommonLogFormatFormatter: a message is logged and the edit stays
        				// pending.
        				if ("6deprecated".equals(format)) {
        					if (logger.isLoggable(JeusMessage_WebContainer0._1035_LEVEL)) {
        						logger.log(JeusMessage_WebContainer0._1035_LEVEL, JeusMessage_WebContainer0._1035);
        					}
        					isActivated = false;
        				} else {
        					CommonLogFormatFormatter formatter = (CommonLogFormatFormatter) f;
        					formatter.setPattern(format);
        				}
        			} else {
        				if (logger.isLoggable(JeusMessage_WebContainer0._1036_LEVEL)) {
        					logger.log(JeusMessage_WebContainer0._1036_LEVEL, JeusMessage_WebContainer0._1036);
        				}
    					isActivated = false;
        			}
        		}
        		
        		ConfigurationChange childChange = getObserverChildConfigurationChange(change, 
        				entry.getKey());
        		if (isActivated) {
            		childChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
            		resultJaxb.setFormat(format);
        		} else {
            		// Pending changes pass the old value as the one in effect, since the live
            		// formatter was not changed, and the access-log node keeps its old format.
            		childChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
        		}
        	} else if (EXCLUDE_EXT.equals(entry.getKey())) {
        		String value = (String) modify.getNewValue();
        		// Applied directly to the logger; this edit is always activated.
        		accessLogger.setExcludeExtentions(value);
        		ConfigurationChange childChange = getObserverChildConfigurationChange(change, 
        				entry.getKey());
        		childChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());

        		resultJaxb.setExcludeExt(value);
        	} else if (ENABLE_HOST_NAME_LOOKUP.equals(entry.getKey())) {
        		Boolean enable = (Boolean) modify.getNewValue();
        		Handler[] handlers = accessLogger.getHandlers();
        		// Starts false, unlike the format branch, so with no handlers a host-name lookup
        		// edit ends up pending.
        		boolean isActivated = false;
        		if (handlers.length > 0) {
        			Formatter f = handlers[0].getFormatter();
        			if (f instanceof CommonLogFormatFormatter) {
        				CommonLogFormatFormatter formatter = (CommonLogFormatFormatter) f;
        				formatter.setResolveHosts(enable);
        				isActivated = true;
        			} else {
        				if (logger.isLoggable(JeusMessage_WebContainer0._1036_LEVEL)) {
        					logger.log(JeusMessage_WebContainer0._1036_LEVEL, JeusMessage_WebContainer0._1036);
        				}
        			}
        		}
        		ConfigurationChange childChange = getObserverChildConfigurationChange(change, 
        				entry.getKey());
        		if (isActivated) {
            		childChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
            		resultJaxb.setEnableHostNameLookup(enable);
        		} else {
            		childChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
        		}
        	} else if (FILTER_CLASS.equals(entry.getKey())) {
        		// Filter and formatter class edits are never applied at runtime; they are recorded
        		// as pending with no values.
        		ConfigurationChange childChange = getObserverChildConfigurationChange(change, 
        				entry.getKey());
        		childChange.setPending();
        	} else if (FORMATTER_CLASS.equals(entry.getKey())) {
        		ConfigurationChange childChange = getObserverChildConfigurationChange(change, 
        				entry.getKey());
        		childChange.setPending();
        	} else if ("_this_".equals(entry.getKey())) {
        		// the node itself needs no child change
        	} else {
        		ConfigurationChange childChange = getObserverChildConfigurationChange(change, 
        				entry.getKey());
        		childChange.setPending();
        	}
        }
    }
}
