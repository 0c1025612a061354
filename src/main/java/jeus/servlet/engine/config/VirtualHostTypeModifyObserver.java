/*
 * Applies edits of one virtual host's configuration to the running web container. update diffs the
 * old and new values over five top-level keys. Access-log changes go to the inner modifier, and
 * host-name changes update the running host and the container's host-name map at once. Encoding,
 * stack-trace and properties changes are only marked pending. The inner modifier walks the per-key
 * access-log changes, adjusts the host's running access logger and writes applied values into the
 * live access-log node, marking a key pending whenever the logger cannot take it.
 */
package jeus.servlet.engine.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;

import jeus.server.config.AbstractModifyObserver;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.VirtualHost;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.CommonLogFormatFormatter;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.VirtualHostType;

public class VirtualHostTypeModifyObserver extends AbstractModifyObserver implements Observer<VirtualHostType> {
	/**
	 * Receives the messages logged when a format or host-name lookup change cannot be applied to
	 * the logger's formatter.
	 */
	private static final JeusLogger logger = (JeusLogger)
			JeusLogger.getLogger("jeus.config.web");

	/**
	 * Access-log sub-keys diffed by the inner modifier; the keys from ACCESS_LOG down are the
	 * top-level keys diffed by update.
	 */
	private static final String ENABLED = "enable";
	private static final String FORMAT = "format";
	private static final String EXCLUDE_EXT = "excludeExt";
	private static final String ENABLE_HOST_NAME_LOOKUP = "enableHostNameLookup";
	private static final String USE_PARENT_HANDLERS = "useParentHandlers";
	private static final String LEVEL = "level";
	private static final String FILTER_CLASS = "filterClass";
	private static final String FORMATTER_CLASS = "formatterClass";
	private static final String HANDLER = "handler";
	private static final String ACCESS_LOG = "accessLog";
	private static final String HOST_NAME = "hostName";
	private static final String ENCODING = "encoding";
	private static final String ATTACH_STRACK_TRACE_ON_ERROR = "attachStacktraceOnError";
	private static final String PROPERTIES = "properties";

	private final String virtualHostName;

	/**
	 * Constructor
	 *
	 * @param virtualHostName name of the observed virtual host
	 */
	public VirtualHostTypeModifyObserver(String virtualHostName) {
		this.virtualHostName = virtualHostName;
		// The query selects this host's node among the virtual hosts, and update reads the live
		// node through it.
		this.query = QueryFactory.getRelativeVirtualHostNameQuery(virtualHostName);
		this.queries = new String[]{ACCESS_LOG, HOST_NAME, ENCODING, ATTACH_STRACK_TRACE_ON_ERROR, PROPERTIES};
	}

	public String getVirtualHostName() {
		return virtualHostName;
	}

	@Override
	public void update(Observable observable, VirtualHostType oldValue, VirtualHostType newValue) {
		// read modified sub node
		Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

		// read resultJaxb and create configurationChange for root node : jeus.VirtualHostType
		VirtualHostType resultJaxb = (VirtualHostType) Utils.read(observable.getRootObject(), getQuery());
		// Root change for the host; each child change below, including the access-log ones from
		// the modifier, is attached to it.
		ConfigurationChange virtualHostChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

		for (String query : getQueries()) {
			Modify modify = changes.get(query);
			if (modify != null) {
				ConfigurationChange childChange = getObserverChildConfigurationChange(virtualHostChange, query);
				if (ACCESS_LOG.equals(query)) {
					AccessLogType oldAccessLogType = (AccessLogType) modify.getOldValue();
					// When the access log element is gone, the new value is a default-filled
					// AccessLogType, so the logger is reset to defaults rather than given null.
					AccessLogType newAccessLogType = modify.getNewValue() != null ? (AccessLogType) modify.getNewValue()
							: XmlUtils.fillDefault(new AccessLogType());
					// ObserverFactory turns the ModifyHandler into an Observer; the old and new
					// access logs are passed to it, and the per-key changes reach applyChanges
					// below.
					Observer modifier = ObserverFactory.getObserver(new VirtualHostAccessLogTypeModifier(virtualHostName, resultJaxb, virtualHostChange));
					modifier.update(observable, oldAccessLogType, newAccessLogType);
				} else if (HOST_NAME.equals(query)) {
					List<String> oldHostNames = (List<String>) modify.getOldValue();
					List<String> newHostNames = (List<String>) modify.getNewValue();

					// Set differences in both directions: old [a, b] and new [b, c] give removed
					// [a] and added [c], and b is left alone.
					List<String> removedNames = new ArrayList<String>(oldHostNames);
					removedNames.removeAll(newHostNames);

					List<String> addedNames = new ArrayList<String>(newHostNames);
					addedNames.removeAll(oldHostNames);

					WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
					VirtualHost vh = wcm.getManagedVirtualHost(virtualHostName);
					assert vh != null;

					// Each name is changed on the host and in the container's host-name map
					// together, so the two stay in step.
					for (String hostName : addedNames) {
						vh.addHostName(hostName);
						wcm.addVirtualHostToHostNameMap(hostName, vh);
					}
					for (String hostName : removedNames) {
						vh.removeHostName(hostName);
						wcm.removeVirtualHostFromHostNameMap(hostName);
					}

					activate(modify, childChange);
					// The live node is edited by the same differences instead of being replaced,
					// so names present in both lists keep their place.
					resultJaxb.getHostName().removeAll(removedNames);
					resultJaxb.getHostName().addAll(addedNames);
				} else if (ENCODING.equals(query)) {
					// Encoding, stack-trace and properties changes are not applied to the running
					// host and are only marked pending.
					pending(modify, childChange);
				} else if (ATTACH_STRACK_TRACE_ON_ERROR.equals(query)) {
					pending(modify, childChange);
				} else if (PROPERTIES.equals(query)) {
					pending(modify, childChange);
				}
			}
		}
	}

	/**
	 * <code>VirtualHostTypeModifyObserver.VirtualHostAccessLogTypeModifier</code>
	 * applies changes of the {@link jeus.xml.binding.jeusDD.AccessLogType}
	 * of a virtual host to its running access logger.
	 */
	private class VirtualHostAccessLogTypeModifier implements ModifyHandler {
		private final String virtualHostName;
		private final AccessLogType resultJaxb;
		private final ConfigurationChange virtualHostChange;

		/**
		 * Constructor
		 *
		 * @param virtualHostName name of the virtual host
		 * @param resultJaxb virtual host configuration whose access log is updated
		 * @param virtualHostChange configuration change of the virtual host
		 */
		public VirtualHostAccessLogTypeModifier(String virtualHostName, VirtualHostType resultJaxb,
												ConfigurationChange virtualHostChange) {
			this.virtualHostName = virtualHostName;
			// Keeps the host's access-log child node, so the setters in applyChanges write
			// straight into the live configuration.
			this.resultJaxb = resultJaxb.getAccessLog();
			this.virtualHostChange = virtualHostChange;
		}

		/**
		 * Of these keys, LEVEL, FILTER_CLASS, FORMATTER_CLASS and HANDLER have no branch of their
		 * own in applyChanges and end in its final pending branch.
		 */
		public String[] getQueries() {
			return new String[] {ENABLED, FORMAT, EXCLUDE_EXT, ENABLE_HOST_NAME_LOOKUP, USE_PARENT_HANDLERS, LEVEL,
					FILTER_CLASS, FORMATTER_CLASS, HANDLER};
		}

		public void applyChanges(Observable observable, Map<String, Modify> changes) {
			WebContainerManager wcm = WebContainer.getInstance().getContainerManager();
			VirtualHost vh = wcm.getManagedVirtualHost(virtualHostName);
			assert vh != null;
			// One logger serves every key of this pass, and the first formatter among its handlers
			// decides whether format and host-name lookup can be applied.
			AccessLogger accessLogger = vh.getAccessLogger(false);

			for (Map.Entry<String, Modify> entry : changes.entrySet()) {
				Modify modify = entry.getValue();
				if (ENABLED.equals(entry.getKey())) {
					Boolean newValue = (Boolean) modify.getNewValue();
					// A null new value, such as a removed enable element, counts as enabled for
					// the logger, though null itself is stored in the live node.
					accessLogger.setEnabled(newValue == null || newValue);

					ConfigurationChange configurationChange = getObserverChildConfigurationChange(this.virtualHostChange, entry.getKey());
					configurationChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
					resultJaxb.setEnable(newValue);
				} else if (FORMAT.equals(entry.getKey())) {
					boolean isActivated = true;
					String logPattern = (String) modify.getNewValue();

					Handler[] handlers = accessLogger.getHandlers();
					// With no handlers, the pattern is recorded as activated and stored without
					// touching any formatter.
					if (handlers.length > 0) {
						Formatter formatter = handlers[0].getFormatter();
						if (formatter instanceof CommonLogFormatFormatter) {
							// A pattern equal to this literal is refused: it is logged and the
							// change is left pending.
							if ("6deprecated".equals(logPattern)) {
								isActivated = false;
								if (logger.isLoggable(JeusMessage_WebContainer0._1035_LEVEL)) {
									logger.log(JeusMessage_WebContainer0._1035_LEVEL, JeusMessage_WebContainer0._1035);
								}
							} else {
								CommonLogFormatFormatter commonLogFormatFormatter = (CommonLogFormatFormatter) formatter;
								commonLogFormatFormatter.setPattern(logPattern);
							}
						} else {
							// Patterns only apply to a CommonLogFormatFormatter; any other
							// formatter leaves the change pending.
							isActivated = false;
							if (logger.isLoggable(JeusMessage_WebContainer0._1036_LEVEL)) {
								logger.log(JeusMessage_WebContainer0._1036_LEVEL, JeusMessage_WebContainer0._1036);
							}
						}
					}
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(this.virtualHostChange, entry.getKey());
					if (isActivated) {
						configurationChange.setActivated();
						resultJaxb.setFormat(logPattern);
					} else {
						configurationChange.setPending();
					}
				} else if (EXCLUDE_EXT.equals(entry.getKey())) {
					String newValue = (String) modify.getNewValue();
					// The exclude-extensions setting, like parent-handler use below, is applied to
					// the logger unconditionally and always marked activated.
					accessLogger.setExcludeExtentions(newValue);

					ConfigurationChange configurationChange = getObserverChildConfigurationChange(this.virtualHostChange, entry.getKey());
					configurationChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
					resultJaxb.setExcludeExt(newValue);
				} else if (USE_PARENT_HANDLERS.equals(entry.getKey())) {
					Boolean newValue = (Boolean) modify.getNewValue();
					accessLogger.setUseParentHandlers(newValue);

					ConfigurationChange configurationChange = getObserverChildConfigurationChange(this.virtualHostChange, entry.getKey());
					configurationChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
					resultJaxb.setUseParentHandlers(newValue);
				} else if (ENABLE_HOST_NAME_LOOKUP.equals(entry.getKey())) {
					Boolean newValue = (Boolean) modify.getNewValue();

					Handler[] handlers = accessLogger.getHandlers();
					// Unlike the format branch, this one starts inactive, so with no handlers the
					// lookup setting stays pending.
					boolean isActivated = false;
					if (handlers.length > 0) {
						Formatter formatter = handlers[0].getFormatter();
						if (formatter instanceof CommonLogFormatFormatter) {
							CommonLogFormatFormatter commonLogFormatFormatter = (CommonLogFormatFormatter) formatter;
							commonLogFormatFormatter.setResolveHosts(newValue);
							isActivated = true;
						} else {
							if (logger.isLoggable(JeusMessage_WebContainer0._1036_LEVEL)) {
								logger.log(JeusMessage_WebContainer0._1036_LEVEL, JeusMessage_WebContainer0._1036);
							}
						}
					}
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(this.virtualHostChange, entry.getKey());
					if (isActivated) {
						configurationChange.setActivated(modify.getOldValue(), modify.getNewValue(), modify.getNewValue());
						resultJaxb.setEnableHostNameLookup(newValue);
					} else {
						// The pending result keeps the old value, and the live node keeps its old
						// lookup setting too.
						configurationChange.setPending(modify.getOldValue(), modify.getNewValue(), modify.getOldValue());
					}
				} else if ("_this_".equals(entry.getKey())) {
					// nothing to do
				} else {
					// Level, filter class, formatter class, handler and any other unlisted key are
					// not applied at runtime and are only marked pending.
					ConfigurationChange configurationChange = getObserverChildConfigurationChange(this.virtualHostChange, entry.getKey());
					configurationChange.setPending();
				}
			}
		}

		/**
		 * Get query
		 */
		public String getQuery() {
			//dummy for compile
			return null;
		}
	}
}
