/*
 * Manages the worker threads for one connection manager of a WebtoB connector, the one at index
 * hthId in its array. Each worker is a WebtoBRequestProcessor, and newRequestProcessor records
 * every processor it creates in requestProcessors until removeWebtoBRequestProcessor drops it.
 * createPool and restoreMininumThreads submit processors up to the configured minimum, and
 * createThread adds one worker unless the pool is exactly at its maximum. changePoolSize sets a
 * new minimum at runtime; when shrinking, it stops existing processors in a fixed order of
 * preference. suspend and resume flip a shared flag under suspendSync and forward the change to
 * every recorded processor.
 */
package jeus.servlet.engine;

import java.net.Socket;
import java.util.Collection;
import java.util.Vector;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.JeusException;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolExecutor;

public class WebtoBThreadPoolManager extends ThreadPoolManager {

    private final WebtoBConnector connector;
    private final int hthId;

    private boolean qsizeCheckScheduled; // no use

    /**
     * Vector makes single add and remove calls synchronized, but iteration is not. changePoolSize
     * and destroy therefore hold this collection's lock while looping, so processors added or
     * removed concurrently cannot interleave with their walk.
     */
    private final Collection<WebtoBRequestProcessor> requestProcessors = new Vector<>();

    /**
     * Volatile so the unsynchronized early-return checks in suspend and resume see the latest
     * state; the actual transitions are serialized on suspendSync.
     */
    private volatile boolean suspended;
    private final Object suspendSync = new Object();

    public WebtoBThreadPoolManager(WebContainerManager webContainerMngr,
                                   WebtoBConnector connector, WebtoBConnectionDescriptor desc, int hthId) {
        // Rejected tasks are dropped by DiscardPolicy rather than raising an exception, so a
        // submission beyond the pool's capacity is lost silently.
        super(webContainerMngr, desc, getThreadNamePrefix(desc, hthId), true, new ThreadPoolExecutor.DiscardPolicy());

        this.connector = connector;
        this.hthId = hthId;
    }

    private static String getThreadNamePrefix(WebtoBConnectionDescriptor desc, int hthId) {
        // For a listener id "web1" and hthId 2 the prefix becomes "web1-hth2", so thread names
        // differ per connection manager of the same listener.
        StringBuilder builder = new StringBuilder(desc.getListenerId());
        builder.append("-hth").append(hthId);
        return builder.toString();
    }

    public void createPool() {
        int minThreadNum = threadPoolDescriptor.getMinThreadNum();
        for (int i = 0; i < minThreadNum; i++) {
            // Each call submits a fresh processor; newRequestProcessor registers it in
            // requestProcessors before the executor ever runs it.
            webThreadPoolExecutor.execute(newRequestProcessor(null));
        }
    }

    void restoreMininumThreads(int currentPoolSize) {
        // With min 10 and currentPoolSize 7, three processors are submitted; a zero or negative
        // difference submits nothing.
        int needToIncrease = threadPoolDescriptor.getMinThreadNum() - currentPoolSize;
        if (needToIncrease > 0) {
            for (int i = 0; i < needToIncrease; i++) {
                webThreadPoolExecutor.execute(newRequestProcessor(null));
            }
        }
    }

    public void createThread() {
        // Only exact equality with the maximum stops creation; createWorker then adds a worker
        // directly instead of queueing a task.
        if (webThreadPoolExecutor.getPoolSize() == threadPoolDescriptor.getMaxThreadNum())
            return;
        webThreadPoolExecutor.createWorker(newRequestProcessor(null));
    }

    /**
     * Modifies thread pool configuration on preparing when config change
     *
     * @param oldNumber connection pool size being operating
     * @param newNumber connection pool size to be applied
     */
    public void changePoolSize(int oldNumber, int newNumber) {
        if (oldNumber == newNumber) {
            return;
        }
        // The minimum is updated before any processor is stopped or added, so
        // restoreMininumThreads in the growing branch already compares against newNumber.
        super.setMinThreadNum(newNumber);

        if (oldNumber >= newNumber) {
            int decrease = oldNumber - newNumber;

            synchronized (requestProcessors) {
                // Reconnecting processors are terminated first.
                for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                    // First pass: only processors that are reconnecting are stopped. Example: old
                    // 10, new 6 gives decrease 4; if one processor is reconnecting it is stopped
                    // here, and the remaining 3 come from the later passes.
                    if (decrease > 0 && requestProcessor.isReconnecting()) {
                        requestProcessor.terminate();

                        // If the thread blocks for connecting or reconnecting,
                        // it should be interrupted.
                        requestProcessor.currentWebThread().interrupt();
                        decrease--;
                    }

                    if (decrease == 0) {
                        break;
                    }
                }

                // Second pass prefers running processors that report they can accept a shutdown
                // request, before the third pass falls back to any running processor.
                if (decrease > 0) {
                    for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                        if (decrease > 0
                                && requestProcessor.isRunning()
                                && requestProcessor.canRequestShutdown()) {

                            requestProcessor.terminate();
                            decrease--;
                        }

                        if (decrease == 0) {
                            break;
                        }
                    }
                }

                if (decrease > 0) {
                    for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                        if (decrease > 0
                                && requestProcessor.isRunning()) {

                            requestProcessor.terminate();
                            decrease--;
                        }

                        if (decrease == 0) {
                            break;
                        }
                    }
                }
            }
        } else {
            // Uses the live pool size rather than oldNumber, so only the actual shortfall against
            // the new minimum is submitted.
            restoreMininumThreads(webThreadPoolExecutor.getPoolSize());
        }
    }

    public void destroy() {
        synchronized (requestProcessors) {
            for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                // Every recorded processor is terminated under the collection lock before the
                // executor itself is destroyed by the superclass.
                requestProcessor.terminate();
            }
        }
        super.destroy();
    }

    public RequestProcessor newRequestProcessor(Socket socket) {
        WebtoBConnectionManager[] connectionManagers = connector.getConnectionManagers();
        // The socket argument is ignored; every processor binds to the connection manager at index
        // hthId, which must be a valid index into the connector's array, or an
        // ArrayIndexOutOfBoundsException is thrown.
        WebtoBRequestProcessor requestProcessor = new WebtoBRequestProcessor(this, connectionManagers[hthId]);
        requestProcessors.add(requestProcessor);
        return requestProcessor;
    }

    /**
     * Drops a processor from the set that changePoolSize, destroy, suspend and resume act on.
     */
    protected void removeWebtoBRequestProcessor(WebtoBRequestProcessor requestProcessor) {
        requestProcessors.remove(requestProcessor);
    }

    public void suspend() throws JeusException {
        // Support is checked before the state flag, so an unsupported connector throws even when
        // the pool is already suspended.
        if (!connector.isSupportSuspend()) {
            throw new JeusException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3340));
        }

        if (suspended) {
            return;
        }
        synchronized (suspendSync) {
            // Second check inside the lock, so two concurrent callers cannot both call suspendWork
            // on every processor.
            if (suspended) {
                return;
            }
            suspended = true;

            for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                requestProcessor.suspendWork();
            }
        }
    }

    public void resume() {
        if (!suspended) {
            return;
        }
        synchronized (suspendSync) {
            // Mirrors suspend: only the caller that actually clears the flag calls resumeWork on
            // each processor.
            if (!suspended) {
                return;
            }
            suspended = false;

            for (WebtoBRequestProcessor requestProcessor : requestProcessors) {
                requestProcessor.resumeWork();
            }
        }
    }

    public WebtoBConnector getConnector() {
        return connector;
    }

}
