/*
 * Binds the generic handler-list modify logic to access logging. The constructor passes the logger
 * name "jeus.webaccess", and each query method builds its configuration path for the current
 * serverName through QueryFactory.
 */
package jeus.servlet.engine.config;

import jeus.server.config.HandlerTypeListModifyHandler;
import jeus.server.config.util.QueryFactory;

public class AccessLogHandlerTypeListModifyHandler extends HandlerTypeListModifyHandler {
    public AccessLogHandlerTypeListModifyHandler() {
        super("jeus.webaccess");
    }

    public String getQuery() {
        return QueryFactory.getAccessLogHandlerList(serverName);
    }

    protected String getLoggingQuery() {
        return QueryFactory.getAccessLog(serverName);
    }

    protected String getLogHandlerTypeQuery() {
        return QueryFactory.getAccessLogHandlerType(serverName);
    }

    protected String getLogHandlerQuery(String handlerName) {
        // handlerName selects one handler beneath the server's access log configuration.
        return QueryFactory.getAcessLogHandler(serverName, handlerName);
    }
}
