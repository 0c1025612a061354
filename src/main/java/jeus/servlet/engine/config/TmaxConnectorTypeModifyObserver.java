/*
 * Applies an edited Tmax connector listener configuration to the running server. update diffs the
 * old and new values twice. The first pass uses the inherited query list, and its changes go to
 * the superclass's common-listener handling. The second pass uses the Tmax-specific keys, and each
 * changed key becomes a pending child change. Both passes attach their child changes to one root
 * change built from the live configuration node that the connector query reads.
 */
package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.CommonWebListenerType;
import jeus.xml.binding.jeusDD.TmaxConnectorType;

public class TmaxConnectorTypeModifyObserver extends CommonWebListenerTypeModifyObserver implements Observer<TmaxConnectorType> {
	private static final String CONNECTION_TYPE = "connectionType";
	private static final String PORT = "port";
	private static final String SERVER_GROUP_NAME = "serverGroupName";
	private static final String SERVER_NAME = "serverName";
	private static final String TMAX_ADDRESS = "tmaxAddress";
	private static final String TMAX_VERSION = "tmaxVersion";
	private static final String SERVERTYPE = "serverType";
	private static final String XARESOURCE_CLASS = "xaresourceClass";
	private static final String TMAX_BACKUP_ADDRESS = "tmaxBackupAddress";
	private static final String TMAX_BACKUP_PORT = "tmaxBackupPort";
	private static final String RECONNECT_INTERVAL = "reconnectInterval";
	private static final String RECONNECT_COUNT_FOR_BACKUP = "reconnectCountForBackup";
	private static final String READ_TIMEOUT = "readTimeout";
	private static final String DISPATCHER_CONFIG_CLASS = "dispatcherConfigClass";

	/**
	 * Tmax-specific keys diffed in the second pass of update; none of them is applied at runtime,
	 * and a change to any of them only marks its child change pending.
	 */
	private static final String[] TMAX_TYPE_SUB = {
			CONNECTION_TYPE, PORT, SERVER_GROUP_NAME, SERVER_NAME,
			DISPATCHER_CONFIG_CLASS, READ_TIMEOUT, RECONNECT_INTERVAL,
			RECONNECT_COUNT_FOR_BACKUP, TMAX_ADDRESS, TMAX_VERSION,
			SERVERTYPE, XARESOURCE_CLASS, TMAX_BACKUP_ADDRESS,
			TMAX_BACKUP_PORT};

	public TmaxConnectorTypeModifyObserver(String name) {
		super(name);
		// Points the inherited query at this connector's own configuration node, which update
		// reads through getQuery.
		query = QueryFactory.getTmaxConnectorQuery(name);
	}

	@Override
	public void update(Observable observable, TmaxConnectorType oldValue,
					   TmaxConnectorType newValue) {
		// read modified sub node
		Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());

		// read resultJaxb and create configurationChange for root node : jeus.CommonWebListenerType
		CommonWebListenerType resultJaxb = (CommonWebListenerType) Utils.read(observable.getRootObject(), getQuery());
		// Root change for the whole listener; the common handling and the Tmax children below all
		// attach to it.
		ConfigurationChange commonWebListenerChange = getObserverConfigurationChange(observable, oldValue, newValue,
				resultJaxb);

		updateCommonWebListenerType(changes, commonWebListenerChange, observable);

		// tmax-specific settings are only applied after a restart
		changes = trackingChanges(oldValue, newValue, TMAX_TYPE_SUB);
		// Keys absent from the map had equal old and new values and get no child change.
		for (String tmaxQuery : TMAX_TYPE_SUB) {
			Modify modify = changes.get(tmaxQuery);
			if (modify != null) {
				ConfigurationChange configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, tmaxQuery);
				configurationChange.setPending();
			}
		}
	}
}
