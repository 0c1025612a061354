/*
 * Reacts to an edit of one WebtoB connector's configuration. update first diffs the common
 * listener settings and hands them to updateCommonWebListenerType, then diffs the WebtoB-specific
 * sub-elements and marks each changed one pending. Thread pool edits arrive through
 * updateThreadPoolModifier, which wraps an inner ModifyHandler in an observer from
 * ObserverFactory. That handler resizes the live pools for a changed "number" and marks every
 * other changed key pending.
 */
package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.observer.ModifyHandler;
import jeus.server.config.util.QueryFactory;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.Connector;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.WebtoBThreadPoolManager;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.CommonWebListenerType;
import jeus.xml.binding.jeusDD.WebtobConnectorType;
import jeus.xml.binding.jeusDD.WebtobThreadPoolType;

public class WebtobConnectorTypeModifyObserver extends CommonWebListenerTypeModifyObserver implements Observer<WebtobConnectorType> {

	private static final String WJP_VERSION = "wjpVersion";
	private static final String REGISTRATION_ID = "registrationId";
	private static final String NETWORK_ADDRESS = "networkAddress";
	private static final String DOMAIN_SOCKET_ADDRESS = "domainSocketAddress";
	private static final String HTH_COUNT = "hthCount";
	private static final String REQUEST_PREFETCH = "requestPrefetch";
	private static final String READ_TIMEOUT = "readTimeout";
	private static final String RECONNECT_INTERVAL = "reconnectInterval";
	private static final String RECONNECT_COUNT_FOR_BACKUP = "reconnectCountForBackup";
	private static final String WEBTOB_BACKUP = "webtobBackup";
	private static final String SECURE = "secure";
	private static final String CONNECTION_TYPE = "connectionType";
	private static final String SEND_BUFFER_SIZE = "sendBufferSize";
	private static final String RECEIVE_BUFFER_SIZE = "receiveBufferSize";
	private static final String COMPRESSION = "compression";

	/**
	 * Names of the WebtoB-only sub-elements; update marks a change to any of them pending and
	 * applies none of them live.
	 */
	private static final String[] WEBTOB_TYPE_SUB = new String[]{
			WJP_VERSION,
			REGISTRATION_ID,
			NETWORK_ADDRESS,
			DOMAIN_SOCKET_ADDRESS,
			HTH_COUNT,
			REQUEST_PREFETCH,
			READ_TIMEOUT,
			RECONNECT_INTERVAL,
			RECONNECT_COUNT_FOR_BACKUP,
			WEBTOB_BACKUP,
			SECURE,
			CONNECTION_TYPE,
			SEND_BUFFER_SIZE,
			RECEIVE_BUFFER_SIZE,
			COMPRESSION
	};

	public WebtobConnectorTypeModifyObserver(String webConnectionName) {
		super(webConnectionName);
		// The inherited query field is replaced after super so that getQuery resolves to this
		// connector's WebtoB query.
		query = QueryFactory.getWebtobConnectorQuery(webConnectionName);
	}

	@Override
	public void update(Observable observable, WebtobConnectorType oldValue, WebtobConnectorType newValue) {

		// take care of WebtobConnectorType
		{
			// The first diff uses the inherited getQueries keys, so only the common listener
			// settings reach updateCommonWebListenerType.
			Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());
			CommonWebListenerType resultJaxb = Utils.read(observable.getRootObject(), getQuery());
			// This change node is the parent under which the common and WebtoB child changes below
			// are recorded.
			ConfigurationChange commonWebListenerChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

			updateCommonWebListenerType(changes, commonWebListenerChange, observable);

			// take care of its sub elements
			changes = trackingChanges(oldValue, newValue, WEBTOB_TYPE_SUB);
			// Walking the array rather than the map keeps the order fixed, and names with no
			// Modify are skipped.
			for (String webtobQuery : WEBTOB_TYPE_SUB) {
				final Modify modify = changes.get(webtobQuery);
				if (modify != null) {
					final ConfigurationChange configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, webtobQuery);
					configurationChange.setPending();
				}
			}
		}
	}

	@Override
	protected void updateThreadPoolModifier(Modify modify, Observable observable, ConfigurationChange commonWebListenerChange) {
		final Object ovalue = modify.getOldValue();
		final WebtobThreadPoolType oldType = (WebtobThreadPoolType) ovalue;
		final WebtobThreadPoolType newType = (WebtobThreadPoolType) modify.getNewValue();

		// The outer getQuery, the connector query, becomes webListenerQuery, so the handler's own
		// getQuery points at its threadPool child.
		final WebtoBThreadPoolTypeModifier modifier = new WebtoBThreadPoolTypeModifier(getQuery(), commonWebListenerChange);
		final Observer observer = ObserverFactory.getObserver(modifier);
		observer.update(observable, oldType, newType);

	}

	/**
	 * A non-static inner class, so applyChanges can read the outer webConnectionName to find the
	 * live connector.
	 */
	private class WebtoBThreadPoolTypeModifier implements ModifyHandler {

		private static final String NUMBER = "number";
		private final String webListenerQuery;
		private final ConfigurationChange commonWebListenerChange;

		public WebtoBThreadPoolTypeModifier(String webListenerQuery, ConfigurationChange commonWebListenerChange) {
			this.webListenerQuery = webListenerQuery;
			this.commonWebListenerChange = commonWebListenerChange;
		}

		@Override
		public void applyChanges(Observable observable, Map<String, Modify> changes) {
			WebContainerManager containerManager = WebContainer.getInstance().getContainerManager();
			Connector connector = containerManager.getConnectors().get(webConnectionName);

			// Here getQuery is the inner one, so for a connector query "c" this reads the element
			// at "c.threadPool".
			WebtobThreadPoolType resultJaxb = Utils.read(observable.getRootObject(), getQuery());
			ConfigurationChange webtobThreadPoolTypeChange = getObserverChildConfigurationChange(commonWebListenerChange, getQuery());

			for (final Map.Entry<String, Modify> entry : changes.entrySet()) {
				final Modify modify = entry.getValue();

				// Only the pool size is applied live. Every pool manager of the connector is cast
				// to WebtoBThreadPoolManager and resized, the change is marked activated, and the
				// JAXB copy is updated to the new number.
				if (NUMBER.equals(entry.getKey())) {
					Integer oldValue = (Integer) modify.getOldValue();
					Integer newValue = (Integer) modify.getNewValue();

					for (ThreadPoolManager poolManager : connector.getThreadPoolManager()) {
						((WebtoBThreadPoolManager) poolManager).changePoolSize(oldValue, newValue);
					}

					ConfigurationChange childChange = getObserverChildConfigurationChange(webtobThreadPoolTypeChange, entry.getKey());
					childChange.setActivated();

					resultJaxb.setNumber(newValue);
				} else if ("_this_".equals(entry.getKey())) {
					continue;
				} else {
					ConfigurationChange childChange = getObserverChildConfigurationChange(webtobThreadPoolTypeChange, entry.getKey());
					childChange.setPending();
				}
			}
		}

		@Override
		public String getQuery() {
			return webListenerQuery + "." + "threadPool";
		}

		@Override
		public String[] getQueries() {
			// Only "number" is diffed for the thread pool, so this is the one key that takes the
			// activated branch.
			return new String[]{
					NUMBER
			};
		}
	}
}
