/* Stand-in for the JEUS server's configuration change event (jeus.server.config.Observable): the configuration
 * root object after the change (the jeusDD ServerType) and the record of the change that observers fill in with
 * what they activated or left pending. */
package jeus.server.config;

import jeus.util.server.config.ConfigurationChange;

public class Observable {
    private final Object rootObject;
    private final ConfigurationChange change;

    public Observable(Object rootObject, ConfigurationChange change) {
        this.rootObject = rootObject;
        this.change = change;
    }

    public Object getRootObject() {
        return rootObject;
    }

    public ConfigurationChange getChange() {
        return change;
    }
}
