/*
 * Connector toward a web server that keeps one thread pool manager and one connection manager per
 * hth index from the descriptor. startConnector starts the connection managers, creates the pools
 * and launches a daemon thread running run, which takes connection requests off a blocking deque
 * and hands each one to its connection manager, or to that manager's backup once failover has
 * switched. Enough consecutive failures switch to the backup and schedule a failback check.
 * Cloud-address setups register the connector for web server scale events, which add or remove
 * addresses in every connection manager.
 */
package jeus.servlet.connection;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebtoBConnectionManager;
import jeus.servlet.engine.WebtoBThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.LeftTime;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ScheduledExecutor;

public class WebtoBConnector extends Connector implements AutoScaleReceiver {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connection.webtob");

    private WebtoBThreadPoolManager[] poolManagers;

    private WebtoBConnectionManager[] connectionManagers;

    private final WebtoBConnectionDescriptor webServerDesc;

    /**
     * Set once by destroy; startConnector, the run loop and getThreadPoolManager all check it.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * No capacity is given, so the limit is Integer.MAX_VALUE and requestConnect's offer does not
     * block callers.
     */
    private final BlockingDeque<WebtoBConnection.Request> connectionRequestDeque = new LinkedBlockingDeque<WebtoBConnection.Request>();

    private WebtoBSecureClientSocketFactory secureClientSocketFactory;

    private boolean supportSuspend;

    private boolean supportLongTypeLengthBody;

    private final WebtoBConnectionDescriptor backupServerDesc;

    /**
     * Touched only by the run thread; counts consecutive failed connects and is reset on success
     * or when the switch to backup happens.
     */
    private int connectFailCount = 0;

    /**
     * Volatile so that a change made by useBackupWebtoB on another thread is seen by the run loop
     * at its next request.
     */
    private volatile boolean delegateToBackup;

    /**
     * The descriptor must be a WebtoBConnectionDescriptor or the cast throws. A null backup
     * descriptor turns off failure counting in run. The connection managers built here get a null
     * secure socket factory; init rebuilds them once a factory exists.
     */
    public WebtoBConnector(final WebContainerManager webContainerMngr, final ConnectionDescriptor desc) throws ContainerException {
        super(webContainerMngr, desc);
        super.initParameters(desc);

        backupServerDesc = (WebtoBConnectionDescriptor) desc.getBackupServerDescriptor();
        webServerDesc = (WebtoBConnectionDescriptor) desc;

        if (webServerDesc.isUseCloudAddress()) {
            webContainerMngr.addAutoScaleReceiver(this);
        }

        createWebtoBThreadPoolManagers();
        createWebtoBConnectionManagers();
    }

    /**
     * An hth count of zero gives empty arrays, and run then drops every request because no index
     * is in range.
     */
    private void createWebtoBThreadPoolManagers() {
        final int hthNum = webServerDesc.getHthCount();
        poolManagers = new WebtoBThreadPoolManager[hthNum];
        for (int i = 0; i < hthNum; i++) {
            poolManagers[i] = new WebtoBThreadPoolManager(webContainerMngr, this, webServerDesc, i);
        }
        registerPoolManagerMBean();
    }

    private void createWebtoBConnectionManagers() {
        final int hthNum = webServerDesc.getHthCount();
        connectionManagers = new WebtoBConnectionManager[hthNum];
        for (int i = 0; i < hthNum; i++) {
            connectionManagers[i] = WebtoBConnectionManager.getManager(this, webServerDesc, backupServerDesc, secureClientSocketFactory, i);
        }

    }

    /**
     * Only secure descriptors need work here. A factory failure is wrapped in a ContainerException
     * naming the listener, and the connection managers are rebuilt so they receive the new
     * factory, which must happen before startConnector starts them.
     */
    public void init() throws ContainerException {
        if (webServerDesc.isSecure()) {
            secureClientSocketFactory = new WebtoBSecureClientSocketFactory(webServerDesc);
            try {
                secureClientSocketFactory.create();
            } catch (final Exception e) {
                throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2054, new Object[]{listenerId}), e);
            }
            createWebtoBConnectionManagers();
        }
    }

    /**
     * The thread is a daemon so it does not keep the JVM alive, and its name is the listener id
     * plus "-connector", e.g. "web1-connector".
     */
    public void startConnector() {
        if (destroyed.get()) {
            return;
        }
        for (final WebtoBConnectionManager connectionManager : connectionManagers) {
            connectionManager.start();
        }

        for (final WebtoBThreadPoolManager poolManager : poolManagers) {
            poolManager.createPool();
        }

        final Thread listener = new Thread(this);
        listener.setName(listenerId + "-connector");
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * compareAndSet makes any repeated call a no-op. The WAKEUP request unblocks take in run so
     * the loop rechecks the destroyed flag and exits.
     */
    public void destroy() {

        if (!destroyed.compareAndSet(false, true)) {
            return;
        }

        for (final WebtoBThreadPoolManager poolManager : poolManagers) {
            poolManager.destroy();
        }

        requestConnect(WebtoBConnection.WAKEUP);
    }

    public void waitUntilWorkersDone(final LeftTime shutdownLeftTime) {
        for (final WebtoBThreadPoolManager poolManager : poolManagers) {
            poolManager.waitWorkerDestroy(shutdownLeftTime);
        }
    }

    /**
     * Once destroyed, callers get an empty array, so they find no pools to register or track.
     */
    public ThreadPoolManager[] getThreadPoolManager() {
        if (destroyed.get()) {
            return new ThreadPoolManager[0];
        }
        return poolManagers;
    }

    public WebtoBConnectionManager[] getConnectionManagers() {
        return connectionManagers;
    }

    public void requestConnect(final WebtoBConnection.Request request) {
        connectionRequestDeque.offer(request);
    }

    /**
     * needFailover is fixed for the thread's life from whether a backup descriptor was given.
     */
    public void run() {
        final BlockingDeque<WebtoBConnection.Request> connectionRequestDeque = this.connectionRequestDeque;
        final boolean needFailover = backupServerDesc != null;

        while (!destroyed.get()) {
            try {
                final WebtoBConnection.Request request = connectionRequestDeque.take();
                final int hthId = request.getHthId();

                // Ids outside 0 to length-1 are dropped silently; with 4 managers, hthId -1 or 4
                // does nothing.
                if ((hthId >= 0) && (hthId < connectionManagers.length)) {
                    final WebtoBConnectionManager connectionManager = connectionManagers[hthId];

                    WebtoBConnection webtobConnection = null;
                    if (delegateToBackup) {
                        final WebtoBConnectionManager backupManager = connectionManager.getBackupConnectionManager();
                        webtobConnection = backupManager.createConnection(request);

                        // A null from the backup is neither counted nor retried, so while
                        // delegating no new failback check is scheduled.
                        if (webtobConnection == null) {
                            continue;
                        }
                    } else {
                        webtobConnection = connectionManager.createConnection(request);
                    }

                    final long reconnectInterval = webServerDesc.getReconnectInterval();

                    // Example with getReconnectCountForBackup of 3: three nulls in a row log a
                    // message, reset the count, switch to backup and schedule a failback check
                    // every reconnectInterval ms; any success in between resets the count to 0.
                    if (webtobConnection != null) {
                        connectFailCount = 0;
                    } else if (needFailover) {
                        ++connectFailCount;

                        if (connectFailCount >= webServerDesc.getReconnectCountForBackup()) {
                            if (logger.isLoggable(JeusMessage_WebContainer0._1047_LEVEL)) {
                                logger.log(JeusMessage_WebContainer0._1047_LEVEL, JeusMessage_WebContainer0._1047, this);
                            }

                            connectFailCount = 0;

                            useBackupWebtoB(true);

                            ScheduledExecutor.getInstance().scheduleWithFixedDelay(
                                    new WebtoBConnectionManager.FailbackCheckTask(this, connectionManager),
                                    reconnectInterval, reconnectInterval, TimeUnit.MILLISECONDS
                            );
                        }
                    }
                }
            } catch (final InterruptedException e) {
            }
        }
    }

    public boolean isSupportSuspend() {
        return supportSuspend;
    }

    public void setSupportSuspend(final boolean support) {
        this.supportSuspend = support;
    }

    public boolean isSupportLongTypeLengthBody() {
        return supportLongTypeLengthBody;
    }

    public void setSupportLongTypeLengthBody(final boolean support) {
        this.supportLongTypeLengthBody = support;
    }

    public String[] getEncodedSessionRoutingName() {
        return webContainerMngr.getEncodedSessionRoutingName();
    }

    public void useBackupWebtoB(final boolean useBackup) {
        delegateToBackup = useBackup;
    }

    /**
     * The null check covers events that arrive during construction, since the receiver is
     * registered before the connection manager array is built.
     */
    @Override
    public void webServerScaleIn(String address, int port) {
        if (connectionManagers != null) {
            for (WebtoBConnectionManager connectionManager : connectionManagers) {
                connectionManager.removeWebtoBAddress(address, port);
            }
        }
    }

    @Override
    public void webServerScaleOut(String address, int port) {
        if (connectionManagers != null) {
            for (WebtoBConnectionManager connectionManager : connectionManagers) {
                connectionManager.addWebtoBAddress(address, port);
            }
        }
    }

    /**
     * Container scale events need no action for this connector.
     */
    @Override
    public void scaleIn(String containerUid) {
        // do nothing.
    }

    @Override
    public void scaleOut(String containerUid) {
        // do nothing.
    }
}
