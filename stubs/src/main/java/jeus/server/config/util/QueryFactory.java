/* Stand-in for the JEUS server's configuration query builder (jeus.server.config.util.QueryFactory): the queries
 * (see jeus.server.config.Utils.read) of the web engine's configuration nodes. In JEUS the queries start at the
 * domain and select the server by name; here the root object is the server itself (jeusDD ServerType), so the
 * server query is empty and the server name arguments select nothing. */
package jeus.server.config.util;

public final class QueryFactory {
    private static final String WEB_ENGINE = "webEngine";
    private static final String WEB_CONNECTIONS = "webConnections";
    private static final String VIRTUAL_HOST = WEB_ENGINE + ".virtualHost";
    private static final String ACCESS_LOG = "accessLog";
    private static final String HANDLER = "handler";
    private static final String HANDLER_LIST = HANDLER + ".fileHandlerOrSmtpHandlerOrSocketHandler";

    /** @return the query of this server's node: the root object itself */
    public static String getServerQuery() {
        return "";
    }

    public static String getWebConnectionsQuery() {
        return WEB_ENGINE + "." + WEB_CONNECTIONS;
    }

    public static String getHttpListenerQuery(String name) {
        return webConnection("httpListener", name);
    }

    public static String getAjp13ListenerQuery(String name) {
        return webConnection("ajp13Listener", name);
    }

    public static String getTcpListenerQuery(String name) {
        return webConnection("tcpListener", name);
    }

    public static String getWebtobConnectorQuery(String name) {
        return webConnection("webtobConnector", name);
    }

    public static String getTmaxConnectorQuery(String name) {
        return webConnection("tmaxConnector", name);
    }

    private static String webConnection(String kind, String name) {
        return getWebConnectionsQuery() + "." + kind + "[name=" + name + "]";
    }

    /** @return the query of the list of virtual hosts */
    public static String getVirtualHostQuery() {
        return VIRTUAL_HOST;
    }

    public static String getRelativeVirtualHostNameQuery(String virtualHostName) {
        return VIRTUAL_HOST + "[virtualHostName=" + virtualHostName + "]";
    }

    public static String getSpecificVirtualHost(String serverName, String virtualHostName) {
        return getRelativeVirtualHostNameQuery(virtualHostName);
    }

    public static String getAccessLog(String serverName) {
        return WEB_ENGINE + "." + ACCESS_LOG;
    }

    public static String getAccessLogHandlerType(String serverName) {
        return getAccessLog(serverName) + "." + HANDLER;
    }

    public static String getAccessLogHandlerList(String serverName) {
        return getAccessLog(serverName) + "." + HANDLER_LIST;
    }

    public static String getAcessLogHandler(String serverName, String handlerName) {
        return getAccessLogHandlerList(serverName) + "[name=" + handlerName + "]";
    }

    public static String getVirtualHostAccessLogHandlerType(String serverName, String virtualHostName) {
        return getSpecificVirtualHost(serverName, virtualHostName) + "." + ACCESS_LOG + "." + HANDLER;
    }

    public static String getVirtualHostAccessLogHandlerList(String serverName, String virtualHostName) {
        return getSpecificVirtualHost(serverName, virtualHostName) + "." + ACCESS_LOG + "." + HANDLER_LIST;
    }

    public static String getVirtualHostAccessLogHandler(String serverName, String virtualHostName, String handlerName) {
        return getVirtualHostAccessLogHandlerList(serverName, virtualHostName) + "[name=" + handlerName + "]";
    }
}
