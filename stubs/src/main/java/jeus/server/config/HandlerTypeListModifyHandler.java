/* Stand-in for the JEUS server's observer of a logger's handler list (jeus.server.config.HandlerTypeListModifyHandler):
 * log handlers added to or removed from the configuration of a running logger are recorded as pending changes,
 * applied when the server is restarted. Entries are told apart by their name. */
package jeus.server.config;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.config.observer.ListHandler;
import jeus.util.server.config.ConfigurationChange;

public abstract class HandlerTypeListModifyHandler extends AbstractModifyObserver implements ListHandler<Object> {
    /** name of this server */
    protected final String serverName;

    protected HandlerTypeListModifyHandler(String loggerName) {
        this.serverName = JEUSConfigurationRoot.getInstance().getServerDescriptor().getServerName();
    }

    /** @return the query of the named handler */
    protected abstract String getLogHandlerQuery(String handlerName);

    public String getId() {
        return "name";
    }

    public void add(Observable observable, String id, Object handler) {
        ConfigurationChange change = new ConfigurationChange(getLogHandlerQuery(id));
        change.setPending();
        observable.getChange().addChildChange(change);
    }

    public void remove(Observable observable, String id, Object handler) {
        ConfigurationChange change = new ConfigurationChange(getLogHandlerQuery(id));
        change.setPending();
        observable.getChange().addChildChange(change);
    }
}
