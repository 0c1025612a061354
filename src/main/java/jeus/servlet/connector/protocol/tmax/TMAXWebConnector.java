/*
 * Connects the web container to TMAX as one CLH connection, with port and dispatcher settings
 * taken from a connector manager. The constructor fixes the port, the tms flag and the server
 * group name. initialize loads the dispatcher config and creates the content handler creator that
 * destroy later releases. registerCLH performs the registration handshake on a socket and fails
 * unless the reply type is 1101. Connectors are linked in pairs, and responses are written through
 * the first stream handler of the paired connector.
 */
package jeus.servlet.connector.protocol.tmax;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Vector;

import javax.transaction.xa.XAResource;

import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.ActiveWebConnector;
import jeus.servlet.connector.ProcessorTask;
import jeus.servlet.connector.WebConnectorException;
import jeus.servlet.connector.WebThreadPoolManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.TmaxThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxHeaderVer4;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.tcp.TCPDispatcherConfig;

public class TMAXWebConnector extends ActiveWebConnector {
    private TCPDispatcherConfig dispatcherConfig;
    /**
     * Partner connector set by setPairConnector; getPairStreamHandler needs it set.
     */
    TMAXWebConnector pair;
    private int spri;
    private int clhCount;
    private int cpcCount;
    private int clhPort;
    private int procType;
    private int clid;
    private int domainid;
    private XAResource xar;
    private TmaxThreadPoolManager poolManager[];
    private Vector addedPools = new Vector();

    private Object lock = new Object();

    private boolean running = false;
    private boolean reconnecting = false;
    private Thread thread = null;

    /**
     * getCurrentConnectionDescriptor returns backupDesc while isBackup is true and connDesc
     * otherwise.
     */
    private ConnectionDescriptor backupDesc;
    private ConnectionDescriptor connDesc;

    private boolean isBackup = false;

    private boolean httpGW = false;
    private String recoverConnector = null;

    private TMAXWebConnectorManager connectorManager;
    private boolean processingCreatePool = false;
    private boolean tms;
    private String serverGroupName;
    private boolean outChannel = false;

    public TMAXWebConnector(WebContainerManager webContainerMngr,
                            TMAXWebConnectorManager connectorManager,
                            ConnectionDescriptor desc,
                            int clhId,
                            String postFix) throws WebConnectorException {
        super(webContainerMngr, desc, postFix);

        this.connectorManager = connectorManager;

        // Both clhPort and the inherited port come from the manager's entry for this CLH id;
        // clhPort also appears in the registration log.
        clhPort = connectorManager.getClhPort(clhId);
        port = connectorManager.getClhPort(clhId);

        dispatcherConfig = connectorManager.getDispatcherConfig();

        tms = false;
        serverGroupName = null;
        // A server type of tms, in any case, sets the flag that changes the type field registerCLH
        // sends.
        if (desc.getServerType() != null &&
                desc.getServerType().equalsIgnoreCase("tms")) {
            tms = true;
        }
        serverGroupName = desc.getServerGroupName();
    }

    @Override
    public void initialize() throws ContainerException {
        // Without a dispatcher config the connector cannot start, so the error is logged and
        // thrown.
        if (dispatcherConfig == null) {
            ContainerException se = new ContainerException("tmax dispatcher config class must be initialized");
            if (logger.isLoggable(JeusMessage_WebContainer10._10202_LEVEL)) {
                logger.log(JeusMessage_WebContainer10._10202_LEVEL, JeusMessage_WebContainer10._10202, name, se);
            }

            throw se;
        }

        try {
            dispatcherConfig.init();
            // Persistent connection mode follows the dispatcher config, read after its init.
            if (dispatcherConfig.isPersistentConnection()) {
                setPersistentConnection();
            } else {
                unsetPersistentConnection();
            }

            webContentHandlerCreator = new TMAXWebContentHandlerCreator(null, dispatcherConfig);
        } catch (Throwable t) {
            if (logger.isLoggable(JeusMessage_WebContainer10._10202_LEVEL)) {
                logger.log(JeusMessage_WebContainer10._10202_LEVEL, JeusMessage_WebContainer10._10202, name, t);
            }

            throw new ContainerException(t);
        }
    }

    @Override
    public void destroy() {
        if (webContentHandlerCreator != null) {
            webContentHandlerCreator.destroy();
            // Clearing the field makes a second destroy skip the creator.
            webContentHandlerCreator = null;
        }
    }

    @Override
    public ProcessorTask newProcessorTask(WebThreadPoolManager threadPoolManager) {
        // Each thread pool gets a TMAX-specific processor task.
        return new TMAXProcessorTask(threadPoolManager);
    }

    public ConnectionDescriptor getCurrentConnectionDescriptor() {
        if (isBackup)
            return backupDesc;
        return connDesc;
    }

    public void setPairConnector(TMAXWebConnector connector) {
        pair = connector;
    }

    public StreamHandlerImpl getPairStreamHandler() {
        // Returns the first handler in the pair's list, or null when the list is empty; the loop
        // never goes past index 0.
        ArrayList pairHandlerList = pair.getHandlerList();

        for (int i = 0; i < pairHandlerList.size(); i++) {
            NIOStreamHandler streamHandler = (NIOStreamHandler) pairHandlerList.get(i);
            return streamHandler;
        }
        return null;
    }

    public Socket registerCLH(int cpcId, java.net.Socket socket) throws IOException {
        TmaxHeader tmaxHeader = TmaxHeaderVer4.getInstnace();

        SocketChannel channel = socket.getChannel();

        // The handshake runs in blocking mode so the write and the reply read complete; a channel
        // that was non-blocking is switched back after the reply arrives. The socket must have a
        // channel.
        boolean isBlocking = channel.isBlocking();
        if (!isBlocking)
            channel.configureBlocking(true);

        byte[] header = TmaxUtil.makeHeader(tmaxHeader, 0x65); // msgtype == 101
        if (isTms()) {
            // The type field differs for tms connectors and the rest.
            TmaxUtil.writeInt(header, 0x1a, tmaxHeader.TYPE_OFFSET());
        } else {
            TmaxUtil.writeInt(header, 0x19, tmaxHeader.TYPE_OFFSET());
        }

        int spri = getSpri();
        // Priority from the manager goes into the service-code field and the caller's cpc id into
        // the etc field.
        TmaxUtil.writeInt(header, spri, tmaxHeader.SVCICD_OFFSET());

        TmaxUtil.writeInt(header, cpcId, tmaxHeader.ETC_OFFSET());

        String svgname = getServerGroupName();
        if (svgname != null) {
            // The server group name is written only when one was configured.
            TmaxUtil.writeString(tmaxHeader, header, svgname, tmaxHeader.SUBTYPE_OFFSET());
        }

        ByteBuffer headerByteBuffer = null;
        headerByteBuffer = ByteBuffer.allocate(header.length);
        headerByteBuffer.put(header);
        headerByteBuffer.flip();

        channel.write(headerByteBuffer);

        // Blocks until a full reply header arrives on the same channel.
        byte[] reply = TmaxUtil.recvHeader(tmaxHeader, channel);

        if (!isBlocking)
            channel.configureBlocking(false);

        int msgtype = TmaxUtil.readInt(reply, tmaxHeader.MSGTYPE_OFFSET());
        // Any reply type other than 1101 fails the registration with an IOException naming that
        // type.
        if (msgtype != 1101) {
            throw new IOException("clh_register : error replied : " + msgtype);
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3902_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3902_LEVEL, JeusMessage_WebContainer2._3902,
                    new String[]{name, String.valueOf(clhPort), String.valueOf(socket.getLocalPort())});
        }

        return socket;
    }

    public int getCpcCount() {
        return cpcCount;
    }

    public int getSpri() {
        // Read from the connector manager on each call.
        return connectorManager.getSpri();
    }

    public int getClid() {
        return connectorManager.getClid();
    }

    public boolean isTms() {
        return tms;
    }

    public boolean isHttpGw() {
        return httpGW;
    }

    public String getServerGroupName() {
        return serverGroupName;
    }

    public int getPort() {
        return port;
    }

    public boolean isOutChannel() {
        return outChannel;
    }

    public void setOutChannel(boolean outChannel) {
        this.outChannel = outChannel;
    }

    public TMAXWebConnectorManager getConnectorManager() {
        return connectorManager;
    }
}
