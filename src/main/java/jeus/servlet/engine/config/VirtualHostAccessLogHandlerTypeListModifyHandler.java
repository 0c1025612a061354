/*
 * Supplies the configuration queries that the inherited handler-list logic needs to manage the log
 * handlers of one virtual host's access log; each query is built from the inherited serverName
 * plus the virtual host name fixed at construction.
 */
package jeus.servlet.engine.config;

import jeus.server.config.HandlerTypeListModifyHandler;
import jeus.server.config.util.QueryFactory;

public class VirtualHostAccessLogHandlerTypeListModifyHandler extends HandlerTypeListModifyHandler {

	private String virtualHostName;

	public VirtualHostAccessLogHandlerTypeListModifyHandler(String virtualHostName) {
		super("jeus.webaccess");

		this.virtualHostName = virtualHostName;
	}

	public String getQuery() {
		return QueryFactory.getVirtualHostAccessLogHandlerList(serverName, virtualHostName);
	}

	protected String getLoggingQuery() {
		return QueryFactory.getSpecificVirtualHost(serverName, virtualHostName);
	}

	protected String getLogHandlerTypeQuery() {
		return QueryFactory.getVirtualHostAccessLogHandlerType(serverName, virtualHostName);
	}

	/**
	 * Narrows the handler query to the single handler named by handlerName.
	 */
	protected String getLogHandlerQuery(String handlerName) {
		return QueryFactory.getVirtualHostAccessLogHandler(serverName, virtualHostName, handlerName);
	}
}
