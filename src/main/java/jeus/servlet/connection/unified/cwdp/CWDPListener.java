/*
 * A single CWDP service that accepts web-server connections over the shared unified transport and
 * dispatches their decoded messages. When ENABLE_CWDP is set, start creates an I/O component
 * creator, a selector and a client manager, subscribes the client manager to domain membership
 * events, and registers for accepts. onAccept wraps each connection in an NIO stream handler whose
 * content goes to receiveContent and whose errors go to receiveException. REGISTER and UNREGISTER
 * messages, and failures of registered connections, are reported to the web container service
 * MBean and then recorded in the client manager. start must run before connections arrive, because
 * onAccept uses the creator, selector and client manager that start sets.
 */
package jeus.servlet.connection.unified.cwdp;

import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.io.Selector;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamHandler;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.scf.SCFContext;
import jeus.server.Server;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.admin.WebContainerServiceMBean;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.transport.Transport;
import jeus.transport.TransportServer;
import jeus.transport.unification.UnifiedServerTransport;
import jeus.transport.unification.UnifiedTransportAcceptListener;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.transport.unification.UnifiedTransportSocket;
import jeus.transport.unification.protocol.CWDP;
import jeus.transport.unification.protocol.NetworkProtocol;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusServerProperties;

public class CWDPListener implements UnifiedTransportAcceptListener, StreamContentReceiver, JeusLifeCycleService {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connection.unified.cwdp");
    /**
     * 10 * 1000, i.e. 10000, applied as the timeout of each accepted connection's handler.
     */
    private static long idleTimeout = 10 * 1000;
    private static final String NAME = "CWDP";

    private volatile boolean started;
    private UnifiedTransportServer unifiedTransportServer;
    private IOComponentCreator creator;
    private Selector selector;
    private CWDPClientManager clientManager;

    /**
     * Created eagerly in the static initializer, so getInstance never returns null.
     */
    private static final CWDPListener instance;

    static {
        instance = new CWDPListener();
    }

    private CWDPListener() {
        started = false;
    }

    public static CWDPListener getInstance() {
        return instance;
    }

    private void start() {
        // When CWDP is disabled, start does nothing and started stays false, so any message that
        // arrives is logged and dropped.
        if (JeusServerProperties.ENABLE_CWDP) {
            try {
                unifiedTransportServer = Server.getInstance().getBaseUnifiedTransportServer();
                creator = unifiedTransportServer.createIOComponentCreator(NAME);
                selector = creator.createSelector(NAME, 1, false);
                clientManager = new CWDPClientManager();
                SCFContext context = JEUSGroupManagementService.getDomainSCFContext();
                context.registerListener(clientManager);
                // Set before registering with the transport server, so messages from the first
                // accepted connections are not dropped as arriving before start.
                started = true;
                unifiedTransportServer.register(this);
                if (logger.isLoggable(JeusMessage_WebContainer0._1786_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1786_LEVEL, JeusMessage_WebContainer0._1786);
                }
            } catch (Throwable t) {
                // Any failure during setup leaves started false, and stop then does nothing.
                if (logger.isLoggable(JeusMessage_WebContainer0._1787_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1787_LEVEL, JeusMessage_WebContainer0._1787, t);
                }

                started = false;
            }
        }
    }

    private void stop() {
        // Only undoes a start that succeeded.
        if (started) {
            SCFContext context = JEUSGroupManagementService.getDomainSCFContext();
            context.deregisterListener(clientManager);
            started = false;
            unifiedTransportServer.unregister(this);
            if (logger.isLoggable(JeusMessage_WebContainer0._1788_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1788_LEVEL, JeusMessage_WebContainer0._1788);
            }
        }
    }

    @Override public void onAccept(TransportServer transportServer, Transport transport) {
        // Assumes the unified transport server hands over UnifiedServerTransport instances.
        UnifiedTransportSocket unifiedTransportSocket = ((UnifiedServerTransport) transport).getSocket();
        try {
            ((UnifiedServerTransport) transport).separate();
            transport.start();
            // This listener is the content receiver, so decoded messages reach receiveContent and
            // read errors reach receiveException. The content handler creator is given the shared
            // client manager.
            NIOStreamHandler unifiedConnectorStreamHandler = creator.createStreamHandler(
                unifiedTransportSocket, this, new CWDPStreamContentHandlerCreator(clientManager), null);
            // The timeout is set before the handler joins the selector.
            unifiedConnectorStreamHandler.setTimeout(idleTimeout);
            unifiedConnectorStreamHandler.registerTo(selector);
        } catch (Throwable e) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1770_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1770_LEVEL, JeusMessage_WebContainer0._1770,
                    unifiedTransportSocket, e);
            }
            // After a setup failure, a still-running transport is stopped; errors from stopping
            // are ignored so that the original failure is the one logged.
            if (transport.isRunning()) {
                try {
                    transport.stop();
                } catch (Throwable ignore) {}
            }
        }
    }

    public CWDPClientManager getCWDPClientManager() {
        return this.clientManager;
    }

    @Override
    public NetworkProtocol getProtocol() {
        return CWDP.getInstance();
    }

    @Override
    public String getNameForALPN() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean needDirectDispatch() {
        return false;
    }

    @Override
    public boolean requireSequentialProcess() {
        return false;
    }

    @Override
    public void receiveContent(Object obj, StreamHandler reader, byte headerData[]) {
        CWDPMessage message = (CWDPMessage) obj;
        NIOStreamHandler handler = (NIOStreamHandler) reader;
        CWDPMessage.Type type = message.getType();

        if (logger.isLoggable(JeusMessage_WebContainer0._1771_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1771_LEVEL, JeusMessage_WebContainer0._1771, message, handler);
        }

        // Messages that arrive after stop, or after a failed start, are only logged.
        if (!started) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1785_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1785_LEVEL, JeusMessage_WebContainer0._1785, message);
            }
            return;
        }

        if (type == CWDPMessage.Type.PONG) {
            // Assumes the handler's timeout action is a CWDPTimeoutAction.
            CWDPTimeoutAction timeoutAction = (CWDPTimeoutAction) handler.getTimeoutAction();
            timeoutAction.pong();
        } else if (type == CWDPMessage.Type.REGISTER) {
            String groupId = ((CWDPMessage.Register) message).getGid();
            int port = ((CWDPMessage.Register) message).getPort();
            try {
                WebContainerServiceMBean mbean = getWebContainerServiceMBean();
                // Reports the web server at the peer's host address and the advertised port; 1 is
                // passed here, and 0 on unregister or failure.
                mbean.notifyAutoScale(groupId, 1, handler.getSocket().getInetAddress().getHostAddress(), port);
            } catch (JeusException e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1781_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1781_LEVEL, JeusMessage_WebContainer0._1781);
                }
            } finally {
                // In finally, so the handler is registered even when the MBean notification fails.
                clientManager.register(groupId, handler, port);
            }
        } else if (type == CWDPMessage.Type.UNREGISTER) {
            try {
                // A connection that sends UNREGISTER without having registered throws
                // IllegalArgumentException here, which is logged; the finally block still calls
                // unregister.
                String groupId = clientManager.getWebServerGroupId(handler);
                int port = clientManager.getWebServerPort(handler);
                WebContainerServiceMBean mbean = getWebContainerServiceMBean();
                mbean.notifyAutoScale(groupId, 0, handler.getSocket().getInetAddress().getHostAddress(), port);
            } catch (IllegalArgumentException e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1792_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1792_LEVEL, JeusMessage_WebContainer0._1792, handler, e);
                }
            } catch (JeusException e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1781_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1781_LEVEL, JeusMessage_WebContainer0._1781);
                }
            } finally {
                clientManager.unregister(handler);
            }
        } else {
            if (logger.isLoggable(JeusMessage_WebContainer0._1772_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1772_LEVEL, JeusMessage_WebContainer0._1772, message);
            }
        }
    }

    @Override
    public void receiveException(Exception exception, StreamHandler reader) {
        // Errors on connections that never registered are ignored; registered ones are reported
        // and unregistered in the same way as an UNREGISTER message.
        if (clientManager.isRegistered((NIOStreamHandler) reader)) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1773_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1773_LEVEL, JeusMessage_WebContainer0._1773, reader,
                           exception.toString());
            }

            try {
                String groupId = clientManager.getWebServerGroupId((NIOStreamHandler) reader);
                int port = clientManager.getWebServerPort((NIOStreamHandler) reader);
                WebContainerServiceMBean mbean = getWebContainerServiceMBean();
                mbean.notifyAutoScale(groupId, 0, reader.getSocket().getInetAddress().getHostAddress(), port);
            } catch (IllegalArgumentException e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1792_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1792_LEVEL, JeusMessage_WebContainer0._1792, reader, e);
                }
            } catch (JeusException e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1781_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1781_LEVEL, JeusMessage_WebContainer0._1781);
                }
            } finally {
                clientManager.unregister((NIOStreamHandler) reader);
            }
        }
    }

    /**
     * Looks up the service and builds a new proxy on every call; nothing is cached.
     */
    private WebContainerServiceMBean getWebContainerServiceMBean() throws JeusManagementException {
        MBeanServerConnection localMBeanServer = MBeanServerConnectionManager2.getInstance().getLocalMBeanServer();
        ObjectName targetObjectName = queryWebContainerService(localMBeanServer);
        return MBeanServerInvocationHandler.newProxyInstance(localMBeanServer, targetObjectName, WebContainerServiceMBean.class, false);
    }

    /**
     * Finds the web container service by its j2eeType and jeusType key properties.
     */
    private ObjectName queryWebContainerService(MBeanServerConnection connection) throws JeusManagementException {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("j2eeType", "JeusService");
        table.put("jeusType", "WebContainerService");
        return JMXUtility.queryObjectNameWithTable(connection, table);
    }

    @Override
    public void startService() throws JeusException {
        start();
    }

    @Override
    public void stopService() throws JeusException {
        stop();
    }

    /**
     * Always starts on boot; setStartOnBoot ignores its argument.
     */
    @Override
    public boolean isStartOnBoot() {
        return true;
    }

    @Override
    public void setStartOnBoot(boolean start) {}

    @Override
    public String getServiceName() {
        return NAME;
    }
}
