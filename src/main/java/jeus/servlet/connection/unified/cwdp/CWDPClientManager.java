/*
 * Keeps the web servers that registered over CWDP, grouped by group id, and the other cluster
 * servers seen through membership events, also grouped by group id. It pushes count updates to the
 * web servers. register records the handler's group and port, sends the new server the current
 * server count for its group, then sends every web server in the group the new web-server count.
 * unregister sends the new count to the servers that remain. Join, leave and fail events for
 * servers other than this one update the per-group server list under a lock on jeusGroup and
 * announce the new count with the server's registration name.
 */
package jeus.servlet.connection.unified.cwdp;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;
import jeus.scf.listener.MembershipListener;
import jeus.server.Server;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ListMap;
import jeus.util.logging.JeusLogger;
import jeus.util.server.DomainContext;
import jeus.util.server.JeusEnvironment;

public class CWDPClientManager implements MembershipListener {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connection.unified.cwdp");
    /**
     * Web-server connection handlers, keyed by group id.
     */
    private ListMap<String, NIOStreamHandler> webServerGroup;
    /**
     * Names of other servers, keyed by the group id read from their membership attribute. Every
     * access in this class is guarded by synchronized(jeusGroup).
     */
    private ListMap<String, String> jeusGroup;
    /**
     * Reverse lookups used when a handler unregisters or its connection fails, to report its group
     * and port.
     */
    private HashMap<NIOStreamHandler, String> webServerId;
    private HashMap<NIOStreamHandler, Integer> webServerPort;

    public CWDPClientManager() {
        webServerGroup = new ListMap<>();
        jeusGroup = new ListMap<>();
        webServerId = new HashMap<>();
        webServerPort = new HashMap<>();
    }

    public void register(String groupId, NIOStreamHandler webServer, int port) {
        if (logger.isLoggable(JeusMessage_WebContainer0._1789_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1789_LEVEL, JeusMessage_WebContainer0._1789, webServer);
        }
        webServerId.put(webServer, groupId);
        webServerPort.put(webServer, port);

        // The returned list is treated as the group's current members, and its size becomes the
        // ScaleWeb count.
        List<NIOStreamHandler> webServerList = webServerGroup.add(groupId, webServer);

        // The lock keeps a concurrent membership update from changing the server list while its
        // size is read.
        synchronized (jeusGroup) {
            List<String> jeusList = jeusGroup.getList(groupId);
            // If no other server is known for the group, the new web server receives no ScaleJeus
            // at this point.
            if (jeusList != null) {
                scaleJeus(new CWDPMessage.ScaleJeus(jeusList.size()), webServer);
            }
        }

        int size = webServerList.size();

        // One message object is sent to all handlers; getMessageByte caches the encoded bytes, so
        // they are built once. Example: the third web server in a group causes ScaleWeb(3) to go
        // to all three, the newcomer included.
        CWDPMessage.ScaleWeb scaleWebMessage = new CWDPMessage.ScaleWeb(size);
        for (NIOStreamHandler handler : webServerList) {
            try {
                if (logger.isLoggable(JeusMessage_WebContainer0._1779_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1779_LEVEL, JeusMessage_WebContainer0._1779, scaleWebMessage, handler);
                }
                handler.write(scaleWebMessage.getMessageByte());
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1774_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1774_LEVEL, JeusMessage_WebContainer0._1774, scaleWebMessage, handler, e);
                }
            }
        }
    }

    public void unregister(NIOStreamHandler webServer) {
        if (logger.isLoggable(JeusMessage_WebContainer0._1790_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1790_LEVEL, JeusMessage_WebContainer0._1790, webServer);
        }
        // The list returned by remove is used as the group's remaining members, and its size is
        // the new count sent to them.
        List<NIOStreamHandler> webServerList = webServerGroup.remove(webServer);
        int size = webServerList.size();

        CWDPMessage.ScaleWeb scaleWebMessage = new CWDPMessage.ScaleWeb(size);
        for (NIOStreamHandler handler : webServerList) {
            try {
                if (logger.isLoggable(JeusMessage_WebContainer0._1779_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1779_LEVEL, JeusMessage_WebContainer0._1779, scaleWebMessage, handler);
                }
                handler.write(scaleWebMessage.getMessageByte());
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1774_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1774_LEVEL, JeusMessage_WebContainer0._1774, scaleWebMessage, handler, e);
                }
            }
        }
    }

    public boolean isRegistered(NIOStreamHandler webServer) {
        return webServerGroup.contains(webServer);
    }

    /**
     * Throws IllegalArgumentException for a handler that never registered; CWDPListener catches
     * this and logs it.
     */
    public String getWebServerGroupId(NIOStreamHandler webServer) {
        String groupId = webServerId.get(webServer);
        if (groupId == null) {
            throw new IllegalArgumentException();
        }
        return groupId;
    }

    /**
     * Same contract as getWebServerGroupId, returning the port recorded at register time.
     */
    public int getWebServerPort(NIOStreamHandler webServer) {
        Integer port = webServerPort.get(webServer);
        if (port == null) {
            throw new IllegalArgumentException();
        }
        return port;
    }

    /**
     * Builds one ScaleJeus that carries the count, the registration name as payload and a cleared
     * continue flag, then sends it to each web server in the group. The name is encoded with the
     * platform default charset.
     */
    private void scaleJeus(String groupId, int size, String registrationName) {
        byte[] nameBytes = registrationName.getBytes();
        int length = nameBytes.length;
        List<NIOStreamHandler> webServerList = webServerGroup.getList(groupId);
        CWDPMessage.ScaleJeus scaleWebMessage = new CWDPMessage.ScaleJeus(size, nameBytes, false);
        for (NIOStreamHandler handler : webServerList) {
            scaleJeus(scaleWebMessage, handler);
        }
    }

    /**
     * Write failures are logged and not rethrown, so one unreachable web server does not stop a
     * broadcast.
     */
    private void scaleJeus(CWDPMessage.ScaleJeus message, NIOStreamHandler webServer) {
        try {
            if (logger.isLoggable(JeusMessage_WebContainer0._1779_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1779_LEVEL, JeusMessage_WebContainer0._1779, message, webServer);
            }
            webServer.write(message.getMessageByte());
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1774_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1774_LEVEL, JeusMessage_WebContainer0._1774, message, webServer, e);
            }
        }
    }

    enum Update {
        SCALE_IN,
        SCALE_OUT,
    }

    /**
     * SCALE_IN removes the server; SCALE_OUT adds it to its group's list unless it is already
     * there. In that duplicate case nothing is sent. Example: a group holds A and B, and C joins;
     * the list becomes A, B, C and ScaleJeus(3) carrying "domain/C" goes to that group's web
     * servers.
     */
    private void updateJeusList(String server, String group, Update update) {
        synchronized (jeusGroup) {
            List<String> jeusList;
            if (update == Update.SCALE_IN) {
                jeusList = jeusGroup.remove(server);
            } else {
                jeusList = jeusGroup.getList(group);
                if (jeusList.contains(server)) {
                    return;
                }
                jeusList.add(server);
            }
            // The registration name is the domain name, a slash, then the server name.
            DomainContext domainContext = JeusEnvironment.currentDomain();
            String registrationName = domainContext.getName() + "/" + server;
            // Sent while the lock is still held, so list changes and the messages they trigger are
            // not interleaved between events.
            scaleJeus(group, jeusList.size(), registrationName);
        }

    }

    /**
     * Events about this server itself are ignored; only other servers are counted.
     */
    @Override public void memberJoined(Join event) {
        String server = event.getConcerned().getName();
        String group = (String) event.getConcerned().getAttribute("jeus.servlet.service.cwdp.group-id-key");
        if (server.equals(Server.getInstance().getServerName())) {
            return;
        }
        if (logger.isLoggable(JeusMessage_WebContainer0._1778_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1778_LEVEL, JeusMessage_WebContainer0._1778, event);
        }
        updateJeusList(server, group, Update.SCALE_OUT);
    }

    @Override public void memberLeft(Leave event) {
        String server = event.getConcerned().getName();
        String group = (String) event.getConcerned().getAttribute("jeus.servlet.service.cwdp.group-id-key");
        if (server.equals(Server.getInstance().getServerName())) {
            return;
        }
        if (logger.isLoggable(JeusMessage_WebContainer0._1778_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1778_LEVEL, JeusMessage_WebContainer0._1778, event);
        }
        updateJeusList(server, group, Update.SCALE_IN);
    }

    /**
     * A failed member is handled exactly like one that left.
     */
    @Override public void memberFailed(Fail event) {
        String server = event.getConcerned().getName();
        String group = (String) event.getConcerned().getAttribute("jeus.servlet.service.cwdp.group-id-key");
        if (server.equals(Server.getInstance().getServerName())) {
            return;
        }
        if (logger.isLoggable(JeusMessage_WebContainer0._1778_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1778_LEVEL, JeusMessage_WebContainer0._1778, event);
        }
        updateJeusList(server, group, Update.SCALE_IN);
    }
}
