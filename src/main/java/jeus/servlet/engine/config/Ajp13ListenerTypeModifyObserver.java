/*
 * Handles a configuration change to one AJP13 listener, named in the constructor. Fields shared by
 * all web listeners go through updateCommonWebListenerType. Any change to the four AJP13-only
 * fields is only marked pending and is never applied to the running listener.
 */
package jeus.servlet.engine.config;

import java.util.Map;

import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.Ajp13ListenerType;
import jeus.xml.binding.jeusDD.CommonWebListenerType;

public class Ajp13ListenerTypeModifyObserver extends CommonWebListenerTypeModifyObserver
        implements Observer<Ajp13ListenerType> {
    private static final String SERVER_LISTENER_REF = "serverListenerRef";
    private static final String READ_TIMEOUT = "readTimeout";
    private static final String SERVER_ACCESS_CONTROL = "serverAccessControl";
    private static final String ALLOWED_SERVER = "allowedServer";
    /**
     * Changes to these keys are never applied live; each one only marks its child change pending.
     */
    private static final String[] AJP13_TYPE_SUB = {SERVER_LISTENER_REF, READ_TIMEOUT, SERVER_ACCESS_CONTROL,
            ALLOWED_SERVER};


    public Ajp13ListenerTypeModifyObserver(String name) {
        super(name);
        this.query = QueryFactory.getAjp13ListenerQuery(name);
    }


    @Override
    public void update(Observable observable, Ajp13ListenerType oldValue, Ajp13ListenerType newValue) {
        // The common change record is built first because the child entries for both common and
        // AJP13 fields are created beneath it.
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());
        CommonWebListenerType resultJaxb = (CommonWebListenerType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange commonWebListenerChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

        updateCommonWebListenerType(changes, commonWebListenerChange, observable);

        // The map is reassigned, so this second comparison covers only the AJP13 keys and is
        // independent of the common-field result.
        changes = trackingChanges(oldValue, newValue, AJP13_TYPE_SUB);
        for (String ajp13Query : AJP13_TYPE_SUB) {
            Modify modify = changes.get(ajp13Query);

            if (modify != null) {
                ConfigurationChange configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, ajp13Query);
                // Unlike the common fields, no old or new value is recorded here, only the pending
                // state.
                configurationChange.setPending();
            }
        }
    }
}
