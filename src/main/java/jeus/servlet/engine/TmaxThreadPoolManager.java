/*
 * Manages the worker threads for one Tmax CLH port. Each thread is a TmaxRequestProcessor bound to
 * a CPC id in the range 0 to cpcCount-1. The manager keeps every live processor in a Vector,
 * adding it when made and removing it through threadExitCallback. It reads the CPC ids in use from
 * that Vector when it replaces missing threads, and terminates every tracked processor in destroy.
 * createPool picks one of three start-up orders, depending on whether XA is configured and whether
 * the connector is in recovery. Processors call back here for the shared Tmax header, service id,
 * CLID, address and server group name.
 */
package jeus.servlet.engine;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.TmaxConnector;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolExecutor;

/**
 * {@link ThreadPoolManager} for request processors connected to a Tmax CLH.
 */
public class TmaxThreadPoolManager extends ThreadPoolManager {

    /**
     * The associated dispatcher for processing request
     */
    private final TCPDispatcherConfig dispatcherConfig;

    /**
     * See {@link TmaxConnector}
     */
    private final TmaxConnector connector;

    /**
     * CLH id
     */
    private final int clhId;

    /**
     * CLH Port
     */
    private final int clhPort;

    /**
     * {@code true} if tms mode, otherwise tmax mode
     */
    private final boolean tms;

    /**
     * Server group name
     */
    private final String serverGroupName;

    /**
     * See {@link TmaxRequestProcessor}, Every thread have one RequestProcessor
     * And this list contains all RequestProcessor of current {@link TmaxThreadPoolManager}
     */
    private final Collection<TmaxRequestProcessor> requestProcessors = new Vector<>();

    public TmaxThreadPoolManager(WebContainerManager webContainerMngr, TmaxConnector connector,
                                 ConnectionDescriptor desc, int clhId) {
        // The pool name has the form listenerId-clhN(address:port); for example, listener L1, CLH
        // 2 and port 9000 give "L1-clh2(host:9000)".
        super(webContainerMngr, desc, makePoolName(desc, clhId, connector.getClhPort(clhId)), true,
                new ThreadPoolExecutor.DiscardPolicy());

        this.connector = connector;
        this.clhId = clhId;
        this.clhPort = connector.getClhPort(clhId);
        this.dispatcherConfig = connector.getDispatcherConfig();
        // tms is true only for a server type equal to "tms" ignoring case; a null type means Tmax
        // mode.
        this.tms = desc.getServerType() != null && desc.getServerType().equalsIgnoreCase("tms");
        this.serverGroupName = desc.getServerGroupName();
    }

    private static String makePoolName(ConnectionDescriptor desc, int clhId, int clhPort) {
        StringBuilder builder = new StringBuilder();
        builder.append(desc.getListenerId()).append("-clh").append(clhId);
        builder.append("(");
        builder.append(desc.getWebServerAddress()).append(":").append(clhPort);
        builder.append(")");
        return builder.toString();
    }

    @Override
    public synchronized void createPool() throws ContainerException {
        // The thread count is capped at the number of CPCs; for example, a minimum of 10 with 4
        // CPCs creates processors with ids 0 to 3.
        int minThreadNum = threadPoolDescriptor.getMinThreadNum();

        if (minThreadNum > connector.getCpcCount()) {
            minThreadNum = connector.getCpcCount();
        }

        try {
            Vector xidVector = connector.getXidVector();
            String xaResourceClass = connector.getCurrentConnectionDescriptor().getXAResourceClass();
            if (xaResourceClass != null && !xaResourceClass.isEmpty()) { // XA processing enabled
                // In recovery, all processors are created first. Element i of the xid vector holds
                // the Xids for CPC i, and only non-empty lists are passed to recover. Then every
                // processor notifies the CLH, and only after that is any thread started.
                if (connector.isRecover()) { // server failure recovery : create all, recover, and activate
                    List<TmaxRequestProcessor> tmaxRequestProcessors = new ArrayList<>();
                    for (int i = 0; i < minThreadNum; i++) {
                        tmaxRequestProcessors.add(makeTmaxRequestProcessor(i));
                    }

                    for (int i = 0; i < minThreadNum; i++) {
                        Vector xidList = (Vector) xidVector.elementAt(i);
                        if (!xidList.isEmpty()) {
                            TmaxRequestProcessor tmaxRequestProcessor = tmaxRequestProcessors.get(i);
                            tmaxRequestProcessor.recover(xidList);
                        }
                    }

                    for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
                        tmaxRequestProcessor.sendNotify(); // notify the current CPC is active to CLH
                    }
                    for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
                        webThreadPoolExecutor.execute(tmaxRequestProcessor);
                    }
                } else { // server normal start : create, notify, and activate one by one
                    // On a normal XA start, each processor sends its notify as soon as it is
                    // created, and the threads start after all notifies are sent.
                    List<TmaxRequestProcessor> tmaxRequestProcessors = new ArrayList<>();
                    for (int i = 0; i < minThreadNum; i++) {
                        TmaxRequestProcessor tmaxRequestProcessor = makeTmaxRequestProcessor(i);
                        tmaxRequestProcessors.add(tmaxRequestProcessor);
                        tmaxRequestProcessor.sendNotify(); // notify the current CPC is active to CLH
                    }
                    for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
                        webThreadPoolExecutor.execute(tmaxRequestProcessor);
                    }
                }
            } else { // XA processing disabled
                // create and activate
                List<TmaxRequestProcessor> tmaxRequestProcessors = new ArrayList<>();
                // Without XA there is no recovery or notify; processors are only created and
                // started.
                for (int i = 0; i < minThreadNum; i++) {
                    tmaxRequestProcessors.add(makeTmaxRequestProcessor(i));
                }
                for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
                    webThreadPoolExecutor.execute(tmaxRequestProcessor);
                }
            }

            return;
        } catch (Exception e) {// If make threads fail...
            // Any failure, including an IOException from recover or sendNotify, terminates the
            // processors created so far and rethrows the error wrapped in a ContainerException.
            destroy();
            throw new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3058,
                    new Object[]{threadPoolId}), e);
        }
    }

    @Override
    void restoreMininumThreads(int currentPoolSize) {
        // The target is the smaller of the core pool size and the CPC count, minus the live pool
        // size. For example, with core 4, 4 CPCs, 2 live threads and ids {0, 3} in use, this
        // creates ids 1 and 2.
        int minThreadNum = Math.min(webThreadPoolExecutor.getCorePoolSize(), connector.getCpcCount());
        int needToIncrease = minThreadNum - webThreadPoolExecutor.getPoolSize();
        if (needToIncrease > 0) {
            List<TmaxRequestProcessor> tmaxRequestProcessors = new ArrayList<>();
            Set<Integer> usedCpcIds = new HashSet<>();
            // The ids are copied while holding the Vector's lock, so a processor cannot be removed
            // partway through the iteration.
            synchronized (requestProcessors) {
                for (TmaxRequestProcessor tmaxRequestProcessor : requestProcessors) {
                    usedCpcIds.add(tmaxRequestProcessor.getCpCId());
                }
            }
            // Ids are scanned in ascending order and the scan stops when enough processors exist;
            // if every id is in use, fewer threads than needed are added.
            for (int i = 0; i < connector.getCpcCount() && tmaxRequestProcessors.size() < needToIncrease; i++) {
                if (!usedCpcIds.contains(i)) {
                    tmaxRequestProcessors.add(makeTmaxRequestProcessor(i));
                }
            }
            for (TmaxRequestProcessor tmaxRequestProcessor : tmaxRequestProcessors) {
                webThreadPoolExecutor.execute(tmaxRequestProcessor);
            }


        }
    }

    /**
     * The processor is added to the tracked list before it is executed, so destroy can terminate
     * it even if its thread has not started yet.
     */
    private TmaxRequestProcessor makeTmaxRequestProcessor(int cpcId) {
        // create and store
        TmaxRequestProcessor tmaxRequestProcessor = newRequestProcessor(null);
        tmaxRequestProcessor.setCpCId(cpcId);
        requestProcessors.add(tmaxRequestProcessor);
        return tmaxRequestProcessor;
    }

    @Override
    public TmaxRequestProcessor newRequestProcessor(Socket socket) {
        // Every processor gets this pool's dispatcher config and CLH port; the connection is
        // opened later by the processor's own thread.
        return new TmaxRequestProcessor(this, dispatcherConfig, clhPort);
    }

    /*
     * Tmax Utilities
     */
    public int getSpri() {
        return connector.getSpri();
    }

    public int getClid() {
        return connector.getClid();
    }

    public String getWebServerAddress() {
        return connector.getWebServerAddress();
    }

    public boolean isTms() {
        return tms;
    }

    public String getServerGroupName() {
        return serverGroupName;
    }

    public TmaxHeader getTmaxHeader() {
        return connector.getTmaxHeader();
    }

    public TmaxConnector getConnector() {
        return connector;
    }

    /**
     * Callback method which is called from {@link TmaxRequestProcessor#threadExitCallback()}
     *
     * See {@link TmaxThreadPoolManager#requestProcessors}
     * @param tmaxRequestProcessor terminated thread
     */
    public void removeTmaxRequestProcessor(TmaxRequestProcessor tmaxRequestProcessor) {
        requestProcessors.remove(tmaxRequestProcessor);
    }

    /**
     * Every tracked processor's running flag is cleared before super.destroy, so reconnect loops
     * and processing loops end instead of reconnecting. The lock on the list keeps the iteration
     * safe against removals from exiting threads.
     */
    @Override
    public synchronized void destroy() {
        // need to change instance variable running to false first
        synchronized (requestProcessors) {
            for (TmaxRequestProcessor requestProcessor : requestProcessors) {
                requestProcessor.terminate();
            }
        }

        super.destroy();
    }

    public int getClhId() {
        return clhId;
    }
}
