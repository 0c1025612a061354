/*
 * Handles a configuration change to one HTTP listener, named in the constructor. Fields shared by
 * all web listeners go through updateCommonWebListenerType, including the thread pool values that
 * are applied live. Any change to the six HTTP-only fields, among them compression and http2, is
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
import jeus.xml.binding.jeusDD.HttpListenerType;

public class HttpListenerTypeModifyObserver extends CommonWebListenerTypeModifyObserver
        implements Observer<HttpListenerType> {
    private static final String CONNECTION_TYPE = "connectionType";
    private static final String SERVER_LISTENER_REF = "serverListenerRef";
    private static final String SERVER_ACCESS_CONTROL = "serverAccessControl";
    private static final String ALLOWED_SERVER = "allowedServer";
    private static final String HTTP2 = "http2";
    private static final String COMPRESSION = "compression";
    /**
     * No field in this list is applied to the running listener; a change to any of them only marks
     * its child change pending.
     */
    private static final String[] HTTP_TYPE_SUB = {CONNECTION_TYPE, SERVER_LISTENER_REF, SERVER_ACCESS_CONTROL,
            ALLOWED_SERVER, COMPRESSION, HTTP2};

    public HttpListenerTypeModifyObserver(String name) {
        super(name);
        this.query = QueryFactory.getHttpListenerQuery(name);
    }


    @Override
    public void update(Observable observable, HttpListenerType oldValue, HttpListenerType newValue) {
        Map<String, Modify> changes = trackingChanges(oldValue, newValue, getQueries());
        // The current listener element is read from the root object so the change record can be
        // built against the stored configuration.
        CommonWebListenerType resultJaxb = (CommonWebListenerType) Utils.read(observable.getRootObject(), getQuery());
        ConfigurationChange commonWebListenerChange = getObserverConfigurationChange(observable, oldValue, newValue, resultJaxb);

        updateCommonWebListenerType(changes, commonWebListenerChange, observable);

        // Reassigning the map keeps the HTTP-only comparison separate from the common-field result
        // used above.
        changes = trackingChanges(oldValue, newValue, HTTP_TYPE_SUB);
        for (String httpQuery : HTTP_TYPE_SUB) {
            Modify modify = changes.get(httpQuery);

            if (modify != null) {
                ConfigurationChange configurationChange = getObserverChildConfigurationChange(commonWebListenerChange, httpQuery);
                // The pending state is set without old or new values, unlike the common fields.
                configurationChange.setPending();
            }
        }
    }
}
