/*
 * Keeps a registered socket connection to a Tmax TMM process and builds one worker pool per CLH
 * that TMM reports. The constructor loads the dispatcher config, tries one registration and sizes
 * the pool array from the reply. startConnector starts a daemon thread running run(). That thread
 * reconnects whenever the socket drops, switching to the backup descriptor if one is configured,
 * and otherwise serves TMM's ping, down and CLH-added messages. Registration fills clhCount,
 * clhPort, spri, cpcCount and clid, which the pools read back through the getters. lock guards
 * pool rebuilds, growth of the port array and the shutdown write.
 */
package jeus.servlet.connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.TmaxThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.util.LeftTime;
import jeus.util.message.JeusMessageBundles;

/**
 * Connector that communicates with the Tmax system.
 */
public class TmaxConnector extends Connector {

    /**
     * Built by name in initDispatcherConfig; it is never null once the constructor returns.
     */
    private TCPDispatcherConfig dispatcherConfig;

    /**
     * The fields from spri through xar are overwritten on each successful connect, so after a
     * reconnect they describe the latest TMM session.
     */
    private int spri;
    private int clhCount;
    private int cpcCount;
    /**
     * Holds one port per CLH in the order the registration reply lists them.
     * processCLHAddedRequest replaces the array under lock, which is why getClhPort reads it under
     * the same lock.
     */
    private int[] clhPort;
    private int procType;
    private int clid;
    private int domainid;
    private XAResource xar;

    private TMMHandler tmmHandler; /* Handler for the TMM connection */
    private TmaxThreadPoolManager[] threadPoolManagers;
    /**
     * Pools for CLHs announced after registration are kept apart from threadPoolManagers, but
     * destroy and waitUntilWorkersDone also cover them.
     */
    private Vector addedPools = new Vector();
    /**
     * Guards pool rebuilds in reconnectTMM, the shutdown sequence in destroy, the shutdown write
     * and clhPort replacement.
     */
    private final Object lock = new Object();
    /**
     * Volatile because destroy clears it on another thread while the handler thread's loops keep
     * reading it.
     */
    private volatile boolean running;
    /**
     * True from the moment reconnectTMM tears the pools down until they are rebuilt. destroy
     * checks it to skip the shutdown request when there is no live session.
     */
    private boolean reconnecting;
    private Thread tmmHandlerThread;
    private ConnectionDescriptor backupDesc;
    /**
     * Chooses which descriptor is current; only getAnotherConnectionDescriptor flips it.
     */
    private boolean isBackup;
    /**
     * Only ever set to true, by connect, when the server type is httpGW; it is never reset.
     */
    private boolean httpGW;

    public TmaxConnector(WebContainerManager webContainerMngr, ConnectionDescriptor desc)
            throws ContainerException {
        super(webContainerMngr, desc);
        // Both counts start at zero, so if the first connect fails createPoolManager builds an
        // empty array and startConnector creates no pools.
        clhCount = 0;
        cpcCount = 0;
        // Sets backupDesc before any connect. reconnect later uses its presence to choose between
        // retrying without limit and retrying a counted number of times.
        initBackup();
        initDispatcherConfig();

        tmmHandler = new TMMHandler();
        // A failed first connection is only logged. connected stays false, so the first pass of
        // run() goes straight into reconnectTMM.
        try {
            tmmHandler.connect(desc);
        } catch (Throwable th) {
            if (logger.isLoggable(JeusMessage_WebContainer4._4050_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4050_LEVEL, JeusMessage_WebContainer4._4050, th);
            }
        }
        // Must follow connect, because clhCount is only known from the registration reply.
        createPoolManager();
    }

    private void initBackup() {
        ConnectionDescriptor backup = connDesc.getBackupServerDescriptor();
        if (backup != null) {
            backupDesc = backup;
            // The backup inherits the primary's listener id, and inherits its thread pool settings
            // only when it has none of its own.
            backupDesc.setListenerId(connDesc.getListenerId());
            if (backupDesc.getThreadPoolDescriptor() == null)
                backupDesc.setThreadPoolDescriptor(connDesc.getThreadPoolDescriptor());
        }
    }

    private void initDispatcherConfig() throws ContainerException {
        String dispatcherConfigClass = connDesc.getDispatcherConfigClass();
        assert (dispatcherConfigClass != null);
        try {
            // Loaded through the root class loader and created with its no-arg constructor. Any
            // failure, including a class that is not a TCPDispatcherConfig, is wrapped in a
            // ContainerException and aborts construction.
            Class klass = RootClassLoaderHelper.loader.loadClass(dispatcherConfigClass);
            dispatcherConfig = (TCPDispatcherConfig) klass.newInstance();
            dispatcherConfig.init();
        } catch (Exception e) {
            throw new ContainerException(JeusMessage_WebContainer4._4072, dispatcherConfigClass, e);
        }
    }

    private void createPoolManager() {
        // Creates managers for CLH indexes 0 to clhCount-1, all bound to whichever descriptor is
        // current, so after a failover they use the backup's settings.
        threadPoolManagers = new TmaxThreadPoolManager[clhCount];
        for (int i = 0; i < clhCount; i++) {
            ConnectionDescriptor tmaxConnDesc = getCurrentConnectionDescriptor();
            threadPoolManagers[i] = new TmaxThreadPoolManager(webContainerMngr, this,
                    tmaxConnDesc, i);
        }
    }

    @Override
    public ThreadPoolManager[] getThreadPoolManager() {
        return threadPoolManagers;
    }

    @Override
    public void init() throws ContainerException {
    }

    /**
     * Starts the TMM handler thread if it is not running and creates the
     * thread pools.
     */
    @Override
    public void startConnector() {
        running = true;
        // reconnectTMM calls this from inside the handler thread, which is alive at that point, so
        // no second handler thread is started; only the pools are recreated.
        if (tmmHandlerThread == null || (tmmHandlerThread.isAlive() == false)) {
            Thread thread = new Thread(this);
            thread.setName(listenerId + "-TMMHandler");
            thread.setDaemon(true);
            thread.start();
            this.tmmHandlerThread = thread;
        }

        try {
            // An exception from one pool stops the loop, so the pools after it are not created in
            // this call.
            for (TmaxThreadPoolManager threadPoolManager : threadPoolManagers) {
                threadPoolManager.createPool();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (logger.isLoggable(JeusMessage_WebContainer4._4055_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4055_LEVEL, JeusMessage_WebContainer4._4055, listenerType, String.valueOf(port));
        }
    }


    /**
     * Loop of the TMM handler thread. Reconnects to TMM when the connection
     * is lost and handles the requests sent by TMM.
     */
    @Override
    public void run() {
        while (running) {
            // reconnectTMM blocks until a connection succeeds, the retries run out or running is
            // cleared.
            if (tmmHandler.isConnected() == false) {
                reconnectTMM();
            }

            try {
                // Checked again because reconnect can fail. If it did, the loop comes straight
                // back to reconnectTMM.
                if (tmmHandler.isConnected()) {
                    tmmHandler.handleRequest();
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_WebContainer4._4051_LEVEL)) {
                    logger.log(
                            JeusMessage_WebContainer4._4051_LEVEL,
                            JeusMessage_WebContainer4._4051,
                            Thread.currentThread().getName(),
                            ioe);
                }
                // Closing the socket clears connected, so the next pass reconnects. A read error
                // therefore leads to a fresh registration instead of ending the thread.
                tmmHandler.closeSocket();
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_WebContainer4._4052_LEVEL)) {
                    logger.log(
                            JeusMessage_WebContainer4._4052_LEVEL,
                            JeusMessage_WebContainer4._4052,
                            Thread.currentThread().getName(),
                            t);
                }
                tmmHandler.closeSocket();
            }
        }
    }

    public ConnectionDescriptor getCurrentConnectionDescriptor() {
        if (isBackup) {
            return backupDesc;
        } else {
            return connDesc;
        }
    }

    private ConnectionDescriptor getAnotherConnectionDescriptor() {
        if (backupDesc != null) {
            // Flips only when a backup exists, so repeated calls alternate: primary fails, try
            // backup; backup fails, try primary. Without a backup it keeps returning the primary.
            isBackup = (isBackup == true) ? false : true;
        }
        return getCurrentConnectionDescriptor();
    }

    private void reconnectTMM() {
        if (logger.isLoggable(JeusMessage_WebContainer4._4053_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4053_LEVEL, JeusMessage_WebContainer4._4053);
        }
        // The pools are destroyed and deregistered before the new connection is tried, because the
        // new registration may report a different CLH count and different ports.
        tmmHandler.closeSocket();
        reconnecting = true;
        destroyThreadPoolManager();
        webContainerMngr.removeThreadPoolManager(listenerId);

        ConnectionDescriptor desc = getCurrentConnectionDescriptor();
        boolean success = tmmHandler.reconnect(desc);
        // If destroy ran while reconnect was blocked, this returns without rebuilding anything.
        if (running == false) {
            return;
        }

        if (success) {
            // Rebuilds under lock and checks running again, so destroy cannot run its shutdown
            // sequence halfway through a rebuild.
            synchronized (lock) {
                if (running == false) return;
                createPoolManager();
                startConnector();
                registerPoolManagerMBean();
                webContainerMngr.addThreadPoolManager(listenerId, threadPoolManagers);
                reconnecting = false;
            }
        } else {
            // With no backup, reconnect only returns false after running has been cleared, so
            // there is nothing more to try.
            if (backupDesc == null) {
                return;
            }

            // Each pass switches descriptor and gives it a full retry budget. For example, with a
            // reconnect count of 2 each side gets three attempts and two sleeps before the loop
            // switches again.
            while (running) {
                desc = getAnotherConnectionDescriptor();
                if (desc == null) {
                    running = false;
                    break;
                }
                if (logger.isLoggable(JeusMessage_WebContainer4._4057_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4057_LEVEL, JeusMessage_WebContainer4._4057);
                }
                success = tmmHandler.reconnect(desc);
                if (running == false) {
                    break;
                }
                if (success) {
                    synchronized (lock) {
                        if (running == true) {
                            createPoolManager();
                            startConnector();
                            registerPoolManagerMBean();
                            webContainerMngr.addThreadPoolManager(listenerId, threadPoolManagers);
                            reconnecting = false;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Clears running before interrupting, so a sleep in reconnect that is cut short ends in a
        // loop check that exits.
        running = false;
        tmmHandlerThread.interrupt();

        synchronized (lock) {
            // During a reconnect the pools are already gone and there is no registered session, so
            // there is nothing to unregister.
            if (reconnecting) {
                lock.notifyAll();
            } else {
                // Unregisters this connector at TMM.
                try {
                    // A failed write is logged and the method returns before
                    // destroyThreadPoolManager runs.
                    tmmHandler.requestShutdown(true);
                } catch (IOException ioe) {
                    if (logger.isLoggable(JeusMessage_WebContainer4._4059_LEVEL)) {
                        logger.log(JeusMessage_WebContainer4._4059_LEVEL, JeusMessage_WebContainer4._4059);
                    }
                    return;
                }
                destroyThreadPoolManager();
                lock.notifyAll();
            }
        }
    }

    @Override
    public void waitUntilWorkersDone(LeftTime shutdownLeftTime) {
        // All pools share one LeftTime, so time spent waiting on one pool reduces what the later
        // ones get.
        if (threadPoolManagers != null) {
            for (TmaxThreadPoolManager poolManager : threadPoolManagers) {
                poolManager.waitWorkerDestroy(shutdownLeftTime);
            }
        }

        Enumeration en = addedPools.elements();
        while (en.hasMoreElements()) {
            ThreadPoolManager mngr = (ThreadPoolManager) en.nextElement();
            mngr.waitWorkerDestroy(shutdownLeftTime);
        }
    }

    private void destroyThreadPoolManager() {
        if (logger.isLoggable(JeusMessage_WebContainer4._4060_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4060_LEVEL, JeusMessage_WebContainer4._4060);
        }
        // The arrays and addedPools keep their entries after destroy, so waitUntilWorkersDone can
        // still wait on the same managers.
        if (threadPoolManagers != null) {
            for (TmaxThreadPoolManager threadPoolManager : threadPoolManagers) {
                threadPoolManager.destroy();
            }
        }

        if (addedPools.size() > 0) {
            Enumeration en = addedPools.elements();
            while (en.hasMoreElements()) {
                ThreadPoolManager mngr = (ThreadPoolManager) en.nextElement();
                mngr.destroy();
            }
        }
    }

    public int getClhPort(int clhId) {
        synchronized (lock) {
            // An id outside 0 to clhPort.length-1 throws ArrayIndexOutOfBoundsException.
            return clhPort[clhId];
        }
    }

    public int getCpcCount() {
        return cpcCount;
    }

    public int getSpri() {
        return spri;
    }

    public int getClid() {
        return clid;
    }

    /**
     * Owns the socket and its streams. Apart from requestShutdown, which destroy calls under lock,
     * the handler thread drives it.
     */
    private class TMMHandler {

        private boolean connected;
        private Socket socket;
        private InputStream in;
        private OutputStream out;
        private TmaxHeader tmaxHeader;
        /**
         * True once an XAResource class is configured. It is reset to false when recovery returns
         * no list.
         */
        private boolean recover;

        /**
         * Holds one inner Vector per CLH index with the recovered Xids that belong to this domain.
         */
        private Vector xidVector = new Vector();
        /**
         * Set by requestShutdown. A later down request then leaves pool teardown to destroy.
         */
        private volatile boolean isServerShutdown;

        public TMMHandler() {
        }

        boolean isConnected() {
            return connected;
        }

        boolean reconnect(ConnectionDescriptor tmaxConnDesc) {
            // Without a backup, infinite is true and the count is ignored. With one, there are
            // count+1 attempts. For count 1: fail, sleep, count goes to 0; fail, return false.
            int count = tmaxConnDesc.getReconnectCountForBackup();
            boolean infinite = (backupDesc == null);

            while (running) {
                try {
                    connect(tmaxConnDesc);
                    // if success, return.
                    return true;
                } catch (Throwable t) {
                    if (logger.isLoggable(JeusMessage_WebContainer4._4058_LEVEL)) {
                        logger.log(JeusMessage_WebContainer4._4058_LEVEL, JeusMessage_WebContainer4._4058, connDesc.getListenerId(), t);
                    }
                    if (infinite == false) {
                        if (count <= 0) {
                            return false;
                        }
                    }
                    try {
                        // An interrupt only cuts the sleep short; the while condition then sees
                        // running cleared by destroy.
                        Thread.sleep(tmaxConnDesc.getReconnectInterval());
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                    if (infinite == false) {
                        count--;
                    }
                }
            }
            return false;
        }

        void connect(ConnectionDescriptor tmaxConnDesc) throws IOException, ContainerException {
            if ((tmaxConnDesc.getServerType() != null) && tmaxConnDesc.getServerType().equalsIgnoreCase("httpGW")) {
                httpGW = true;
            }

            String xaResourceClass = tmaxConnDesc.getXAResourceClass();
            // An empty class name counts as none, and recovery stays off.
            if (xaResourceClass != null && (xaResourceClass.equals("") == false)) {
                recover = true;

                try {
                    // The XAResource class must declare a constructor that takes the primary
                    // descriptor's exact runtime class. It gets connDesc even when connecting to
                    // the backup.
                    Class[] ctorParamTypes = new Class[]{connDesc.getClass()};
                    Object[] ctorArgs = new Object[]{connDesc};

                    Class xaResourceType = Thread.currentThread().getContextClassLoader().loadClass(
                            xaResourceClass);
                    Constructor constructor = xaResourceType.getDeclaredConstructor(ctorParamTypes);
                    xar = (XAResource) constructor.newInstance(ctorArgs);

                } catch (Exception e) {
                    throw new ContainerException(JeusMessage_WebContainer4._4073, xaResourceClass, e);
                }
            }

            String tmaxVer = tmaxConnDesc.getTmaxVersion();
            // "40" must match exactly, while "3X" is matched ignoring case. Any other value fails
            // before a socket is opened.
            if ("40".equals(tmaxVer)) {
                tmaxHeader = TmaxUtil.VER4_HEADER;
            } else if ("3X".equalsIgnoreCase(tmaxVer)) {
                tmaxHeader = TmaxUtil.VER3_HEADER;
            } else {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4074,
                        new Object[]{tmaxVer}));
            }

            socket = new Socket(tmaxConnDesc.getWebServerAddress(), tmaxConnDesc.getPort());

            out = new BufferedOutputStream(socket.getOutputStream());
            in = new BufferedInputStream(socket.getInputStream());

            // register request
            byte[] header = TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_TPROC_REG);
            // The type code written into the registration header depends on whether the server
            // type is tms.
            if ((tmaxConnDesc.getServerType() != null)
                    && tmaxConnDesc.getServerType().equalsIgnoreCase("tms")) {
                TmaxUtil.writeInt(header, 26,
                        tmaxHeader.TYPE_OFFSET());
            } else {
                TmaxUtil.writeInt(header, 25, tmaxHeader.TYPE_OFFSET());
            }
            TmaxUtil.writeString(tmaxHeader, header, tmaxConnDesc.getServerName(),
                    tmaxHeader.SVCINAME_OFFSET());
            String svgname = tmaxConnDesc.getServerGroupName();
            // With a server group name, the header carries the name and rcode 0; without one,
            // rcode is -1.
            if (svgname != null) {
                TmaxUtil.writeString(tmaxHeader, header, svgname, tmaxHeader.SUBTYPE_OFFSET());
                TmaxUtil.writeInt(header, 0, tmaxHeader.RCODE_OFFSET());
            } else {
                TmaxUtil.writeInt(header, -1, tmaxHeader.RCODE_OFFSET());
            }

            try {
                out.write(header);
                out.flush();
            } catch (IOException ioe) {
                // Each I/O failure during registration closes the socket before rethrowing, so
                // connected stays false and no stream stays open.
                closeSocket();
                throw ioe;
            }

            byte[] reply;
            try {
                reply = TmaxUtil.recvHeader(tmaxHeader, in);
            } catch (IOException ioe) {
                closeSocket();
                throw ioe;
            }

            int msgtype = TmaxUtil.readInt(reply, tmaxHeader.MSGTYPE_OFFSET());
            // 1101: registration accepted
            if (msgtype != TmaxHeader.TM_TPROC_REG_REPLY) {
                closeSocket();
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4075,
                        new Object[]{Integer.valueOf(msgtype)}));
            }

            // The reply's header fields carry the registration results: priority, CLH count, CPC
            // count, process type, client id and domain id.
            spri = TmaxUtil.readInt(reply, tmaxHeader.SVCICD_OFFSET());
            int replyClhCount = TmaxUtil.readInt(reply, tmaxHeader.RCODE_OFFSET());
            cpcCount = TmaxUtil.readInt(reply, tmaxHeader.ETC_OFFSET());
            procType = TmaxUtil.readInt(reply, tmaxHeader.TYPE_OFFSET());
            clid = TmaxUtil.readInt(reply, tmaxHeader.CLID_OFFSET());
            domainid = TmaxUtil.readInt(reply, tmaxHeader.ETC2_OFFSET());

            byte[] data;

            int datalen = TmaxUtil.readInt(reply, tmaxHeader.SVCILEN_OFFSET());

            // Checks that the data part can hold one 4-byte port per CLH. The product is computed
            // as a long so that a huge count cannot overflow. For example, 3 CLHs need datalen of
            // at least 12, and datalen 8 is rejected.
            if (replyClhCount < 0 || datalen < 0 || datalen < ((long) replyClhCount * 4)) {
                closeSocket();
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4076,
                        new Object[]{Long.valueOf((long) replyClhCount * 4), Integer.valueOf(datalen)}));
            }
            // clhCount is assigned only after this check, so a rejected reply leaves the previous
            // count in place.
            clhCount = replyClhCount;

            try {
                data = TmaxUtil.recvData(in, datalen);
            } catch (IOException ioe) {
                closeSocket();
                throw ioe;
            }

            clhPort = new int[clhCount];
            for (int i = 0; i < clhCount; i++) {
                // Port i is read from bytes i*4 to i*4+3. For example, CLH 2 comes from bytes 8 to
                // 11.
                clhPort[i] = TmaxUtil.readInt(data, i * 4);
            }

            // Set only after the whole registration succeeds. Every earlier failure path has
            // already closed the socket.
            connected = true;
            if (logger.isLoggable(JeusMessage_WebContainer4._4061_LEVEL)) {
                logger.log(
                        JeusMessage_WebContainer4._4061_LEVEL,
                        JeusMessage_WebContainer4._4061,
                        new Object[]{spri, clhCount, cpcCount, procType});
            }

            if (recover && (xar != null)) {
                for (int clhIndex = 0; clhIndex < clhCount; clhIndex++) {
                    // Inserts an empty list for each CLH index before any Xid is sorted into one.
                    xidVector.add(clhIndex, new Vector());
                }

                Xid[] axid = null;
                try {
                    // Runs one complete recovery scan, asking for both the start and the end of
                    // the scan in a single call.
                    axid = xar.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
                } catch (XAException xae) {
                    xae.printStackTrace();
                    if (logger.isLoggable(JeusMessage_WebContainer4._4063_LEVEL)) {
                        logger.log(JeusMessage_WebContainer4._4063_LEVEL, JeusMessage_WebContainer4._4063, xar, xae);
                    }
                }

                // A failed scan leaves axid null, which turns recovery off for this session.
                if (axid == null) {
                    recover = false;
                    if (logger.isLoggable(JeusMessage_WebContainer4._4064_LEVEL)) {
                        logger.log(JeusMessage_WebContainer4._4064_LEVEL, JeusMessage_WebContainer4._4064);
                    }
                } else {
                    if (logger.isLoggable(JeusMessage_WebContainer4._4065_LEVEL)) {
                        logger.log(JeusMessage_WebContainer4._4065_LEVEL, JeusMessage_WebContainer4._4065, Integer.valueOf(axid.length));
                    }
                    for (int xidIndex = 0; xidIndex < axid.length; xidIndex++) {
                        Xid xid = axid[xidIndex];
                        byte[] gtxId = xid.getGlobalTransactionId();
                        int gtxFirstInt = TmaxUtil.readInt(gtxId, 0);
                        // Only the bits from position 22 upward of the first global-id int are
                        // compared with domainid. For example, 5<<22 shifted right by 22 gives 5,
                        // which matches domain 5.
                        if (domainid == (gtxFirstInt >> 22)) {
                            int clhId;
                            clhId = gtxFirstInt << 24;
                            // Any computed index outside 0 to clhCount-1 falls back to 0, so every
                            // matching Xid lands in some CLH's list.
                            if (clhId < 0 || clhId >= clhCount) {
                                clhId = 0;
                            }
                            if (xidVector.elementAt(clhId) == null) {
                                Vector vector = new Vector();
                                vector.add(xid);
                                xidVector.add(clhId, vector);
                            } else {
                                Vector vector = (Vector) xidVector.get(clhId);
                                vector.add(xid);
                            }
                        }
                    }
                }
            }
        }


        /**
         * Tells TMM that this connector is no longer available.
         */
        void requestShutdown(boolean isServerShutdown) throws IOException {
            // Records the flag before writing, so the down reply TMM sends next sees it.
            this.isServerShutdown = isServerShutdown;
            // unregister request
            byte[] header = TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_TPDOWN_REQ);
            TmaxUtil.writeString(tmaxHeader, header, connDesc.getServerName(),
                    tmaxHeader.SVCINAME_OFFSET());
            // destroy calls this while already holding lock; Java monitors are reentrant, so the
            // nested block does not block.
            synchronized (lock) {
                out.write(header);
                out.flush();
            }

            if (logger.isLoggable(JeusMessage_WebContainer4._4062_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4062_LEVEL, JeusMessage_WebContainer4._4062);
            }
        }

        void closeSocket() {
            // Clears connected first, then ignores close errors and nulls each reference, so
            // calling it again does nothing.
            connected = false;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    // ignore
                }
                in = null;
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    // ignore
                }
                out = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    // ignore
                }
                socket = null;
            }
        }

        /**
         * this function is used during the normal TMM-Listener communication
         * phase. It takes appropriate action on a per request type basis.
         */
        public int handleRequest() throws IOException {
            // Blocks until TMM sends a full header. An I/O error goes up to run(), which closes
            // the socket.
            byte[] header = TmaxUtil.recvHeader(tmaxHeader, in);
            int msgtype = TmaxUtil.readInt(header, tmaxHeader.MSGTYPE_OFFSET());

            switch (msgtype) {
                case TmaxHeader.TM_PING: // ping
                    processPingRequest(header);
                    break;
                case TmaxHeader.TM_DOWN_REQ: // down
                    processDownRequest();
                    break;
                case TmaxHeader.TM_CLH_REG_NOTIFY: // CLH added
                    processCLHAddedRequest(header);
                    break;
                default:
                    processUnknownRequest(header, msgtype);
            }

            return msgtype;
        }

        private void unregisterTMM() {
            try {
                TmaxUtil.unregisterConnection(
                        this.tmaxHeader,
                        this.out,
                        this.in,
                        true,
                        TmaxConnector.this.procType);
                if (logger.isLoggable(JeusMessage_WebContainer4._4066_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4066_LEVEL, JeusMessage_WebContainer4._4066);
                }
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_WebContainer4._4067_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4067_LEVEL, JeusMessage_WebContainer4._4067, ioe);
                }
            }
            // The socket is closed even when the unregister exchange fails, so run() then
            // reconnects.
            closeSocket();
        }

        private void processDownRequest() {
            if (logger.isLoggable(JeusMessage_WebContainer4._4068_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4068_LEVEL, JeusMessage_WebContainer4._4068, listenerId);
            }
            unregisterTMM();
            // When this down request answers the connector's own shutdown, destroy tears down the
            // pools. An unprompted down also removes them from the container.
            if (isServerShutdown == false) {
                TmaxConnector.this.destroyThreadPoolManager();
                webContainerMngr.removeThreadPoolManager(listenerId);
            }
        }

        private void processPingRequest(byte[] header) throws IOException {
            if (logger.isLoggable(JeusMessage_WebContainer4._4069_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4069_LEVEL, JeusMessage_WebContainer4._4069, listenerId);
            }

            // pong reply
            TmaxUtil.writeInt(header, TmaxHeader.TM_PING_REPLY, tmaxHeader.MSGTYPE_OFFSET());
            out.write(header);
            out.flush();
        }

        private void processCLHAddedRequest(byte[] header) throws IOException {
            int clhId = TmaxUtil.readInt(header, tmaxHeader.SVCICD_OFFSET());
            int port = TmaxUtil.readInt(header, tmaxHeader.RCODE_OFFSET());

            if (logger.isLoggable(JeusMessage_WebContainer4._4077_LEVEL)) {
                logger.log(JeusMessage_WebContainer4._4077_LEVEL, JeusMessage_WebContainer4._4077, listenerId, Integer.valueOf(clhId));
            }
            boolean addNewPool = true;

            // Only the initial managers are checked. A CLH they already serve is acknowledged as
            // success without creating a pool.
            for (TmaxThreadPoolManager tmaxThreadPoolManager : TmaxConnector.this
                    .threadPoolManagers) {
                if (clhId == tmaxThreadPoolManager.getClhId()) {
                    addNewPool = false;
                    break;
                }
            }

            boolean success = false;
            if (addNewPool) {
                synchronized (lock) {
                    // Grows the port array by one under lock and puts the new port at the old
                    // length. For example, ports 0 and 1 become 0, 1 and 2, with the new port at
                    // index 2.
                    TmaxConnector.this.clhCount++;
                    int[] tmp = new int[TmaxConnector.this.clhPort.length + 1];
                    System.arraycopy(TmaxConnector.this.clhPort, 0, tmp, 0,
                            TmaxConnector.this.clhPort.length);
                    tmp[TmaxConnector.this.clhPort.length] = port;
                    TmaxConnector.this.clhPort = tmp;
                }

                ConnectionDescriptor tmaxConnDesc = getCurrentConnectionDescriptor();
                TmaxThreadPoolManager pool = new TmaxThreadPoolManager(
                        webContainerMngr,
                        TmaxConnector.this,
                        tmaxConnDesc,
                        clhId);

                try {
                    // A failed createPool makes the reply an error reply, but the count and port
                    // array have already grown.
                    pool.createPool();
                    addedPools.add(pool);
                    success = true;
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_WebContainer4._4070_LEVEL)) {
                        logger.log(JeusMessage_WebContainer4._4070_LEVEL, JeusMessage_WebContainer4._4070, e);
                    }
                }
            } else {
                if (logger.isLoggable(JeusMessage_WebContainer4._4078_LEVEL)) {
                    logger.log(JeusMessage_WebContainer4._4078_LEVEL, JeusMessage_WebContainer4._4078, listenerId);
                }
                success = true;
            }

            byte[] reply;
            if (success) {
                // A success reply covers both a new pool and a CLH that already had one.
                reply = TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_CLH_REG_NOTIFY_REPLY);
            } else {
                reply = TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_CLH_REG_NOTIFY_EREPLY);
            }
            out.write(reply);
            out.flush();
        }

        private void processUnknownRequest(byte[] header, int msgtype) throws IOException {
            if (logger.isLoggable(JeusMessage_WebContainer4._4071_LEVEL)) {
                logger.log(
                        JeusMessage_WebContainer4._4071_LEVEL,
                        JeusMessage_WebContainer4._4071,
                        new Object[]{msgtype, TmaxUtil
                                .readInt(header, tmaxHeader.RCODE_OFFSET())});
            }
            // Echoes the header back with an error type of msgtype + EREPLY_START, so TMM gets an
            // answer to any message it sends.
            TmaxUtil.writeInt(header, msgtype + TmaxHeader.EREPLY_START, tmaxHeader.MSGTYPE_OFFSET());
            out.write(header);
            out.flush();
        }
    }

    public TCPDispatcherConfig getDispatcherConfig() {
        return dispatcherConfig;
    }

    public String getWebServerAddress() {
        // Follows the same isBackup switch as getCurrentConnectionDescriptor, so it reports the
        // server currently in use.
        if (isBackup) {
            return backupDesc.getWebServerAddress();
        } else {
            return connDesc.getWebServerAddress();
        }
    }

    public TmaxHeader getTmaxHeader() {
        // tmaxHeader, xidVector and recover are read straight from the handler. tmaxHeader is null
        // until a connect gets past the version check.
        return tmmHandler.tmaxHeader;
    }

    public Vector getXidVector() {
        return tmmHandler.xidVector;
    }

    public boolean isRecover() {
        return tmmHandler.recover;
    }

    public XAResource getXar() {
        return xar;
    }

    public boolean isHttpGW() {
        return httpGW;
    }
}
