/*
 * Handles a configuration change to one TCP listener, named in the constructor. Fields shared by
 * all web listeners go through updateCommonWebListenerType, and the thread pool values among them
 * are applied at once. Any change to the five TCP-only fields, including dispatcherConfigClass, is
 * only marked pending.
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
import jeus.xml.binding.jeusDD.TcpListenerType;

public class TcpListenerTypeModifyObserver extends CommonWebListenerTypeModifyObserver
        implements Observer<TcpListenerType> {
    private static final String CONNECTION_TYPE = "connectionType";
    private static final String SERVER_LISTENER_REF = "serverListenerRef";
    private static final String SERVER_ACCESS_CONTROL = "serverAccessControl";
    private static final String ALLOWED_SERVER = "allowedServer";
    private static final String DISPATCHER_CONFIG_CLASS = "dispatcherConfigClass";
    /**
     * None of these fields is applied to the running listener; a change only marks its child
     * change pending.
     */
    private static final String[] TCP_TYPE_SUB = {CONNECTION_TYPE, SERVER_LISTENER_REF, DISPATCHER_CONFIG_CLASS,
            SERVER_ACCESS_CONTROL, ALLOWED_SERVER};

    public TcpListenerTypeModifyObserver(String name) {
        super(name);
        this.query = QueryFactory.getTcpListenerQuery(name);
    }

    @Override
    public void update(Observable observable, TcpListenerType oldValue, TcpListenerType newValue) {
        // The common fields are compared and handled first, because the TCP child entries attach
        // to the change record created from them.
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());
        CommonWebListenerType resultJaxb = (CommonWebListenerType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange commonWebListenerChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

        updateCommonWebListenerType(changes, commonWebListenerChange, observable);

        // The second comparison covers only the TCP keys, and its map replaces the common-field
        // map.
        changes = trackingChanges(oldValue, newValue, TCP_TYPE_SUB);
        for (String tcpQuery : TCP_TYPE_SUB) {
            Modify modify = changes.get(tcpQuery);

            if (modify != null) {
                ConfigurationChange configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, tcpQuery);
                // Only the pending state is recorded; no old or new value is stored for TCP-only
                // fields.
                configurationChange.setPending();
            }
        }
    }
}
