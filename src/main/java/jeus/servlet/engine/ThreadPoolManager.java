/*
 * Runs the worker thread pool of one web listener. The five-argument constructor builds the
 * executor from the connection's thread-pool descriptor, deriving queue capacity, stuck-thread
 * handling and optional auto-tuning. offerRequestProcessor wraps each accepted socket in a
 * subclass-made RequestProcessor and submits it. free then either re-registers the connection's
 * stream handler with the selector or resubmits the socket. Each checkThreadPool call compares
 * pool and stuck-worker counts with those saved by the previous call, then logs, sends email and
 * restores core threads. Shutdown is destroy, which stops intake, followed by waitWorkerDestroy,
 * which waits for the workers to end.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import jeus.io.handler.StreamHandler;
import jeus.management.JMXUtility;
import jeus.management.j2ee.servlet.ThreadPoolStatsHolder;
import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.engine.descriptor.ThreadStateNotifyDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.ThreadPoolMoInternal;
import jeus.servlet.management.WebListenerMoInternal;
import jeus.servlet.util.LinePrintHashSet;
import jeus.util.LeftTime;
import jeus.util.RejectedExecutionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.StuckThreadHandlingActionType;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.util.pool.auto.LinkedBlockingQueue;
import jeus.util.pool.auto.ThreadPoolAutoTuningHelper;

/**
 * Manages the worker thread pool of a web listener and the threads' stuck state
 * monitoring and notification.
 */
public abstract class ThreadPoolManager {
	/**
	 * Used by checkThreadPool for pool and stuck-thread messages and by ConnectionCutoffHandler
	 * for rejected requests.
	 */
	protected static final JeusLogger logger = 
		ServletLoggers.getLogger("jeus.servlet.threadpool");
	protected static final JeusLogger shutdownLogger = 
		ServletLoggers.getLogger("jeus.servlet.engine.shutdown");
	
	/**
	 * If jeus.servlet.listenerThreadAsUserThread is true, the listener threads
	 * are created as user threads instead of daemon threads.
	 */
	private static final boolean makeAsUserThread = Boolean.getBoolean("jeus.servlet.listenerThreadAsUserThread");

	/**
	 * Either "DVT" from the two-argument constructor or the thread name prefix. It appears in
	 * every log and email message and becomes the MBean name in registerMBean.
	 */
	protected final String threadPoolId;

	protected final WebContainerManager webContainerMngr;
	protected final ConnectionDescriptor connectionDescriptor;
	protected final ThreadPoolDescriptor threadPoolDescriptor;
	
	/**
	 * if this is assigned, 1:1 mapping is using between thread and working
	 * connection.
	 */
	private final boolean hasDedicatedWork;

	/**
	 * Stays null until registerMBean succeeds, which is why destroy checks it before use.
	 */
	protected ThreadPoolMoInternal threadPoolMo;
	
	/**
	 * Null when the two-argument constructor is used, so the methods that dereference it apply
	 * only to instances built by the five-argument constructor.
	 */
	protected final WebThreadPoolExecutor webThreadPoolExecutor;
	
	/**
	 * initialize with an invalid value.
	 */
	private int prevThreadNum = -1;
	/**
	 * Set together with prevThreadNum, but checkThreadPool tests only prevThreadNum for the
	 * uninitialized value -1.
	 */
	private int prevStuckThreadNum = -1;

	/**
	 * Builds a manager with no thread-pool descriptor, no executor and no dedicated work,
	 * identified by the fixed id "DVT".
	 */
	protected ThreadPoolManager(
			WebContainerManager webContainerManager,
			ConnectionDescriptor connectionDescriptor) {
		webContainerMngr = webContainerManager;
		threadPoolId = "DVT";
		this.connectionDescriptor = connectionDescriptor;
		threadPoolDescriptor = null;
		webThreadPoolExecutor = null;
		hasDedicatedWork = false;
	}

	/**
	 * The thread-pool descriptor is taken from the connection descriptor, and the setters later
	 * update that same descriptor object.
	 */
	protected ThreadPoolManager(
			WebContainerManager webContainerManager,
			ConnectionDescriptor connectionDescriptor, String threadNamePrefix, boolean hasDedicatedWork,
			RejectedExecutionHandler handler) {
		this.webContainerMngr = webContainerManager;
		this.connectionDescriptor = connectionDescriptor;
		this.threadPoolDescriptor = this.connectionDescriptor.getThreadPoolDescriptor();

		this.threadPoolId = threadNamePrefix;
		this.hasDedicatedWork = hasDedicatedWork;
		
		webThreadPoolExecutor = makeWebThreadPoolExecutor(webContainerManager, connectionDescriptor, threadNamePrefix, hasDedicatedWork, handler);
	}
	
	/**
	 * The thread factory receives !makeAsUserThread as its daemon setting, so workers are daemon
	 * threads unless the system property is true.
	 */
	private static WebThreadPoolExecutor makeWebThreadPoolExecutor(
			WebContainerManager webContainerMngr,
			ConnectionDescriptor connectionDescriptor, String threadNamePrefix, boolean hasDedicatedWork,
			RejectedExecutionHandler handler) {
		final ThreadPoolDescriptor threadPoolDescriptor = connectionDescriptor.getThreadPoolDescriptor();
		final ThreadStateNotifyDescriptor threadStateNotifyDescriptor =
			threadPoolDescriptor.getThreadStateNotifyDescriptor();
		final WebThreadPoolThreadFactory threadFactory = new WebThreadPoolThreadFactory(threadNamePrefix, !makeAsUserThread, hasDedicatedWork);

		final LinkedBlockingQueue<Runnable> workQueue;
		// A non-positive maxQueue gives an unbounded queue. For example, 0 leads to the
		// no-argument queue and 100 leads to a queue holding at most 100 waiting tasks.
		final int maxQueue = threadPoolDescriptor.getMaxQueue();
		if (maxQueue <= 0) {
			workQueue = new LinkedBlockingQueue<Runnable>();
		} else {
			workQueue = new LinkedBlockingQueue<Runnable>(maxQueue);
		}
		
		final WebThreadPoolExecutor webThreadPoolExecutor;
		// Stuck-worker monitoring is configured only when the max active time is positive.
		// Interrupt enabled gives ACTION_INTERRUPT for dedicated work and ACTION_ALL for shared
		// threads. Interrupt disabled gives ACTION_NONE for dedicated work and
		// ACTION_IGNORE_AND_REPLACE for shared threads.
		if (threadStateNotifyDescriptor.getMaxThreadActiveTime() > 0) {
			final StuckThreadHandlingActionType stuckThreadHandlingAction;
			if (threadStateNotifyDescriptor.getInterruptThread()) {
				if (hasDedicatedWork) {
					stuckThreadHandlingAction = StuckThreadHandlingActionType.ACTION_INTERRUPT;
				} else {
					stuckThreadHandlingAction = StuckThreadHandlingActionType.ACTION_ALL;
				}
			} else {
				if (hasDedicatedWork) {
					stuckThreadHandlingAction = StuckThreadHandlingActionType.ACTION_NONE;
				} else {
					stuckThreadHandlingAction = StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE;
				}
			}
			webThreadPoolExecutor = new WebThreadPoolExecutor(
					threadPoolDescriptor.getMinThreadNum(),
					threadPoolDescriptor.getMaxThreadNum(), threadPoolDescriptor
							.getMaxIdleTime(), workQueue, threadFactory,
					handler, threadStateNotifyDescriptor.getMaxThreadActiveTime(),
					stuckThreadHandlingAction, webContainerMngr.getMonitoringPeriod(0));
		} else {
			// Without a positive max active time the executor is built without a stuck-thread
			// action or monitoring period.
			webThreadPoolExecutor = new WebThreadPoolExecutor(
					threadPoolDescriptor.getMinThreadNum(),
					threadPoolDescriptor.getMaxThreadNum(), threadPoolDescriptor
							.getMaxIdleTime(), workQueue, threadFactory,
					handler);
		}
		
		// The tuner is attached only when enabled. The limit is passed on only when positive;
		// otherwise the helper keeps its own setting.
		if (threadPoolDescriptor.getUseAutoTuning()) {
			ThreadPoolAutoTuningHelper autoTuningHelper = new ThreadPoolAutoTuningHelper();
			final int limit = threadPoolDescriptor.getLimit();
			if (limit > 0) {
				autoTuningHelper.setLimit(limit);
			}
			autoTuningHelper.attachAutoTuner(webThreadPoolExecutor);
		}

		return webThreadPoolExecutor;
	}

	/**
	 * Writes both the descriptor and the live executor, so getMaxThreadNum, which reads the
	 * descriptor, and updateStats, which reads the executor, report the same value.
	 */
	public void setMaxThreadNum(int max) {
		threadPoolDescriptor.setMaxThreadNum(max);
		this.webThreadPoolExecutor.setMaximumPoolSize(max);
	}

	/**
	 * Sets the core pool size, which is the count that prestartAllCoreThreads and
	 * restoreMininumThreads bring the pool up to.
	 */
	public void setMinThreadNum(int min) {
		threadPoolDescriptor.setMinThreadNum(min);
		this.webThreadPoolExecutor.setCorePoolSize(min);
	}
	
	/**
	 * The idle time is taken as milliseconds when applied to the executor.
	 */
	public void setMaxIdleTime(long time) {
		threadPoolDescriptor.setMaxIdleTime(time);
		this.webThreadPoolExecutor.setKeepAliveTime(time, TimeUnit.MILLISECONDS);
	}
	
	public ThreadPoolDescriptor getThreadPoolDescriptor() {
		return threadPoolDescriptor;
	}
	
	public ThreadStateNotifyDescriptor getThreadStateNotifyDescriptor() {
		return threadPoolDescriptor.getThreadStateNotifyDescriptor();
	}

	public int getMaxThreadNum() {
		return threadPoolDescriptor.getMaxThreadNum();
	}
	
	public String getListenerId() {
		return connectionDescriptor.getListenerId();
	}

	public String getThreadPoolId() {
		return threadPoolId;
	}

	public int getOutputBufferSize() {
		return connectionDescriptor.getOutputBufferSize();
	}
	
	public ConnectionDescriptor getConnectionDescriptor(){
		return connectionDescriptor;
	}

	/**
	 * Returns early when already shut down, so the MBean is destroyed only by the call that
	 * performs the shutdown. shutdown does not wait for running workers; waitWorkerDestroy does
	 * that.
	 */
	public void destroy() {
		if (this.webThreadPoolExecutor.isShutdown()) {
			return;
		}
		
		this.webThreadPoolExecutor.shutdown();
		
		if ( this.threadPoolMo != null ) {
			this.threadPoolMo.destroyMBean();
		}
	}
	
	/**
	 * Polls every 500 ms until the pool size reaches zero. A null shutdownLeftTime means no time
	 * limit. The completion message is logged only when the loop breaks, not when the method
	 * returns on timeout.
	 */
	public void waitWorkerDestroy(LeftTime shutdownLeftTime) {
		while ( true ) {
			synchronized(this) {
				if (removeDeadWorkersAndGetRemainedNumber() <= 0) {
					break;
				}
			}

			// Returning here skips the completion log, so the caller is not told whether workers
			// remain.
			if (shutdownLeftTime != null && shutdownLeftTime.leftTime() <= 0L) {
				return;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt swaps in a zero-length LeftTime, so the timeout test on the next
				// pass returns instead of sleeping again.
				shutdownLeftTime = new LeftTime(0L); // timeout set.
			} finally {
				if (shutdownLeftTime != null) {
					shutdownLeftTime.check();
				}
			}
		}
		
		if (shutdownLogger.isLoggable(JeusMessage_WebContainer2._3978_LEVEL)) {
			shutdownLogger.log(JeusMessage_WebContainer2._3978_LEVEL,
				JeusMessage_WebContainer2._3978, threadPoolId);
		}
	}
	
	/**
	 * Interrupting idle workers lets them leave the shut-down executor. Busy workers are not
	 * interrupted and stay counted in the returned pool size.
	 */
	private int removeDeadWorkersAndGetRemainedNumber() {
		this.webThreadPoolExecutor.interruptIdleWorkers();
		
		return this.webThreadPoolExecutor.getPoolSize();
	}

	/**
	 * Starts core threads up front, as many as the configured minimum thread number, instead of
	 * waiting for the first requests.
	 */
	public void createPool() throws ContainerException {
		this.webThreadPoolExecutor.prestartAllCoreThreads();
	}
	
	/**
	 * Collects one state entry per worker in a snapshot, passing the mode through. A worker that
	 * is not a WebThread, or whose state call throws, is silently left out.
	 */
	public Collection<ThreadStateInfo> getThreadState(int mode) {
		Collection<ThreadStateInfo> infos = new LinePrintHashSet<ThreadStateInfo>();
		
		final Set<Thread> currentThreads = this.webThreadPoolExecutor.getWorkerThreadsSnapshot();
		for (Thread worker : currentThreads) {
			try {
				final WebThread webThread = (WebThread) worker;
				infos.add(webThread.getThreadStateInfo(mode));
			} catch (Throwable t) {}
		}
		return infos;
	}

	/**
	 * The first call after construction only records baselines. Later calls compute deltas. For
	 * example, previous size 10 and current 7 gives numIdleDeleted 3 and numCreated 0, while 7
	 * then 9 gives numCreated 2. Stuck counts are split the same way into numStuckRemoved and
	 * numStuckAdded.
	 */
	public final void checkThreadPool() {
		if (isShutdown()) {
			return;
		}

		int currentPoolSize = this.webThreadPoolExecutor.getPoolSize();
		final int currentStuckWorkersCount = this.webThreadPoolExecutor.getStuckWorkersCount();
		
		int numStuckAdded = 0;
		int numStuckRemoved = 0;
		
		if (prevThreadNum < 0) { // means, not initialized
			prevThreadNum = currentPoolSize;
			prevStuckThreadNum = currentStuckWorkersCount;
			return;
		}

		boolean poolChanged = (prevThreadNum != currentPoolSize);
		int numIdleDeleted = 0;
		int numCreated = 0;
		if (currentPoolSize < prevThreadNum) {
			numIdleDeleted = prevThreadNum - currentPoolSize;
		} else {
			numCreated = currentPoolSize - prevThreadNum;
		}
		prevThreadNum = currentPoolSize;
		
		final boolean stuckChanged = (currentStuckWorkersCount != prevStuckThreadNum);
		if (currentStuckWorkersCount < prevStuckThreadNum) {
			numStuckRemoved = prevStuckThreadNum - currentStuckWorkersCount;
		} else {
			numStuckAdded = currentStuckWorkersCount - prevStuckThreadNum;
		}
		prevStuckThreadNum = currentStuckWorkersCount;

		final ThreadStateNotifyDescriptor threadStateNotifyDescriptor = threadPoolDescriptor.getThreadStateNotifyDescriptor(); 
			// Notifications are considered only when the stuck count changed and email is enabled.
			// The descriptor decides, from the stuck count and the max thread number, whether the
			// blocked-thread notice and the restart report are due.
			if (stuckChanged && (threadStateNotifyDescriptor.getEmailNotification())) {
				if (threadStateNotifyDescriptor.needBlockedThreadsNotify(
						currentStuckWorkersCount, 
						threadPoolDescriptor.getMaxThreadNum())) {
					if (logger.isLoggable(
							JeusMessage_WebContainer2._3319_LEVEL)) {
						logger.sendEmailNotification(
							JeusMessage_WebContainer2._3319_LEVEL,
							threadStateNotifyDescriptor.getNotifySubject(),
							JeusMessageBundles.getMessage(
									JeusMessage_WebContainer2._3319, new Object[] {
											webContainerMngr.getDomainName(),
											webContainerMngr.getEngineName(),
											threadPoolId,
											currentStuckWorkersCount}));
					}
				}
				
				// A due restart report is both logged and emailed, each gated by its own log
				// level.
				if ((threadStateNotifyDescriptor.needRestartReport(
						currentStuckWorkersCount, 
						threadPoolDescriptor.getMaxThreadNum()))) {
					if (logger.isLoggable(
							JeusMessage_WebContainer2._3317_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3317_LEVEL,
							JeusMessage_WebContainer2._3317,
								threadPoolId, currentStuckWorkersCount);
					}
					if (logger.isLoggable(
							JeusMessage_WebContainer2._3316_LEVEL)) {
						logger
								.sendEmailNotification(
										JeusMessage_WebContainer2._3316_LEVEL,
										threadStateNotifyDescriptor.getRestartSubject(),
										JeusMessageBundles.getMessage(
												JeusMessage_WebContainer2._3316, new Object[] { webContainerMngr.getDomainName(),
												webContainerMngr.getEngineName(), threadPoolId, currentStuckWorkersCount }));
					}
				}
			}
			
		// Only a pool-size change is logged; a change in stuck count alone logs nothing here.
		// prevThreadNum was already overwritten above, so the value passed in that slot is the
		// current pool size.
		if ((poolChanged) || (stuckChanged)) {
			if (poolChanged) {
				if (logger.isLoggable(
						JeusMessage_WebContainer2._3321_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3321_LEVEL,
							JeusMessage_WebContainer2._3321,
								new Object[] { threadPoolId, 
												prevThreadNum, 
												currentStuckWorkersCount, 
												numStuckAdded, 
												numIdleDeleted, 
												numCreated });
				}
				
			}
		}

		// Runs after every non-first check, including when nothing changed.
		restoreMininumThreads(currentPoolSize);
	}

	/**
	 * For example, with minimum 5 and current size 3, all core threads are prestarted so the pool
	 * returns to its minimum.
	 */
	void restoreMininumThreads(int currentPoolSize) {
		if (currentPoolSize < threadPoolDescriptor.getMinThreadNum()) {
			this.webThreadPoolExecutor.prestartAllCoreThreads();
		}
	}
	
	/**
	 * A null listener MBean skips registration. An exception is only printed, which may leave
	 * threadPoolMo null or created but not started.
	 */
	public void registerMBean(WebListenerMoInternal webListenerMo) {
		if (webListenerMo == null) {
			return;
		}
		
		try {
			this.threadPoolMo = ThreadPoolMoInternal.createMBean(
					JMXUtility.toMbeanName(this.threadPoolId), webListenerMo.getObjectName(), this);
			this.threadPoolMo.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Minimum and maximum are read from the executor rather than the descriptor, so values applied
	 * through the setters show up here.
	 */
	public ThreadPoolStatsHolder updateStats(final ThreadPoolStatsHolder stats) {
		stats.getActiveThreadCount().setValue(this.webThreadPoolExecutor.getActiveCount());
		stats.getBlockThreadCount().setValue(this.webThreadPoolExecutor.getStuckWorkersCount());
		stats.getAllThreadCount().setValue(this.webThreadPoolExecutor.getPoolSize());
		stats.getMinThreadCount().setValue(this.webThreadPoolExecutor.getCorePoolSize());	// can be changed.
		stats.getMaxThreadCount().setValue(this.webThreadPoolExecutor.getMaximumPoolSize());	// can be changed.
		stats.getWaitQueueCount().setValue(this.webThreadPoolExecutor.getQueue().size());
		
		return stats;
	}
	
	public void clearStats() {
	}
	
	public WebContainerManager getWebContainerManager() {
		return webContainerMngr;
	}
	
	/**
	 * fetch a new thread and assign it with processing request coming from the client.
	 * @param socket
	 */
	public void offerRequestProcessor(Socket socket) {
		// A null socket is ignored and nothing is submitted.
		if (socket == null) {
			return;
		}
		
		final RequestProcessor requestProcessor = newRequestProcessor(socket);
		// A task the executor rejects goes to the handler given to the constructor, such as
		// ConnectionCutoffHandler.
		this.webThreadPoolExecutor.execute(requestProcessor);
	}
	
	/**
	 * Subclasses decide how a socket becomes a runnable request task.
	 */
	public abstract RequestProcessor newRequestProcessor(Socket socket);

	/**
	 * Called when a request on the socket is finished. Without dedicated work the socket must be a
	 * StreamHandlerSocket; otherwise the cast fails. With dedicated work the socket goes back to
	 * the pool only when reschedule is true.
	 */
	public void free(Socket socket, boolean reschedule) {
		final boolean delegateToSelector = (! hasDedicatedWork);
		
		final int readTimeout = connectionDescriptor.getReadTimeout();
		final int postdataReadTimeout = connectionDescriptor.getPostdataReadTimeout();
		if (delegateToSelector) {
			// NIO
			// p1. one thread-one connection
			// p2. need stream-handler exchange, because, 1) if keep alive is used, 2) can share thread
			final StreamHandlerSocket streamHandlerSocket = (StreamHandlerSocket) socket;
			final StreamHandler streamHandler = streamHandlerSocket.getMainStreamHandler();
			try {
				// The read timeout is restored before the connection waits for its next request,
				// in case a post-data timeout was applied.
				setSocketSoTimeout(socket, readTimeout, postdataReadTimeout);
			} catch (SocketException e) { // ignore
			}

			// Only a socket still in blocking-emulation mode needs the handler exchange. Otherwise
			// nothing more is done here after the timeout reset.
			if (streamHandlerSocket.isNeedStreamHandlerExchange()) {
				streamHandlerSocket.setInitialized();

				// The flag is cleared before register so the handler reads the next request in
				// selector mode. A registration failure closes the handler with the exception.
				streamHandlerSocket.deregisterBlockingModeEmulationStreamHandler();
				// make flag to false to change nio-selector mode! (before the handler reads the next request)
				streamHandlerSocket.setNeedStreamHandlerExchange(false);
				try {
					streamHandler.register();
				} catch (IOException e) {
					streamHandler.close(e);
				}

				return;
			}
		} else {
			// BIO
			// p1. n:m mapping using threadpool executor and connection
			// p2. n:m thread-connection mapping does not need stream-handler exchange. 
			try {
				setSocketSoTimeout(socket, readTimeout, postdataReadTimeout);
			} catch (SocketException e) { // ignore
			}
			
			// In this branch hasDedicatedWork is true, so reschedule alone decides whether the
			// socket is resubmitted.
			if (reschedule || (! hasDedicatedWork)) {
				offerRequestProcessor(socket);
			}
		}
	}
	
	/**
	 * For example, read 30000 and post-data 60000 sets 30000. Post-data 0, a negative read
	 * timeout, or equal values leave the socket unchanged.
	 */
	private void setSocketSoTimeout(Socket socket, int readTimeout,
			int postdataReadTimeout) throws SocketException {
		// restore the read timeout only when a different post data read timeout may have been applied
		if (readTimeout >= 0 && (postdataReadTimeout > 0) && readTimeout != postdataReadTimeout) {
			socket.setSoTimeout(readTimeout);
		}
	}
	
	/**
	 * Delegates the lookup by thread id to the executor. The returned flag is whatever the
	 * executor reports for that id.
	 */
	public boolean interruptThread(long id) {
		return this.webThreadPoolExecutor.interruptWorker(id, true);
	}
	
	/**
	 * Interrupts every worker in the snapshot, busy or idle, unlike interruptIdleWorkers used
	 * during shutdown.
	 */
	public void interruptAllThreads() {
		final Set<Thread> workerThreadsSnapshot = this.webThreadPoolExecutor.getWorkerThreadsSnapshot();
		for (Thread thread : workerThreadsSnapshot) {
			thread.interrupt();
		}
	}
	
	/**
	 * Only WebThread workers are flagged; any other thread in the snapshot is skipped.
	 */
	public void preventThreadLocalLeak() {
		Set<Thread> workerThreadsSnapshot = this.webThreadPoolExecutor.getWorkerThreadsSnapshot();
		for(Thread thread : workerThreadsSnapshot){
			if(thread instanceof WebThread){
				((WebThread) thread).setNeededThreadLocalRemove(true);
			}
		}
	}
	
	/**
	 * Single-element arrays act as out-parameters that the executor fills with the thread's name
	 * and state. Returns null when the trace is null or empty.
	 */
	public String getThreadStackTrace(long id) {
		final String[] threadName = new String[1];
		final Thread.State[] threadState = new Thread.State[1];
		StackTraceElement[] stackTraceElements = this.webThreadPoolExecutor.getStackTrace(id, threadState, threadName);
		if (stackTraceElements != null && stackTraceElements.length > 0) {
			return ManagedThreadPoolFactory.convertStackTraceElementsToString(id, threadName[0], threadState[0], stackTraceElements);
		}
		return null;
	}
	
	/**
	 * Keyed by thread id. getStackTrace runs inside doPrivileged so that it can succeed under a
	 * security manager.
	 */
	public Map<Long, String> getStackTraceOfAllThreads() {
		final Map<Long, String> stackTraces = new HashMap<Long, String>();
		final Set<Thread> workerThreadsSnapshot =  this.webThreadPoolExecutor.getWorkerThreadsSnapshot();
		for (Thread thread : workerThreadsSnapshot) {
			final Thread t = thread;
			final StackTraceElement[] stackTrace = AccessController
					.doPrivileged(new PrivilegedAction<StackTraceElement[]>() {
						@Override
						public StackTraceElement[] run() {
							return t.getStackTrace();
						}
					});

			stackTraces.put(thread.getId(), ManagedThreadPoolFactory
					.convertStackTraceElementsToString(t.getId(), t.getName(),
							t.getState(), stackTrace));
		}
		return stackTraces;
	}
	
	public boolean isShutdown() {
		return this.webThreadPoolExecutor.isShutdown();
	}

	public boolean checkInterruptedUnderMainLock() {
		return this.webThreadPoolExecutor.checkInterruptedUnderMainLock();
	}

	/**
	 * Handles tasks the executor refuses by terminating the request processor and logging the pool
	 * id and task. The assert runs only with assertions enabled; otherwise a task that is not a
	 * RequestProcessor fails at the cast.
	 */
	static class ConnectionCutoffHandler implements
	RejectedExecutionHandler {
		private final String threadPoolId;
		
		public ConnectionCutoffHandler(String threadPoolId) {
			this.threadPoolId = threadPoolId;
		}

		@Override
		public void rejectedExecution(
				Runnable r,
				ThreadPoolExecutor executor) {
			assert (r instanceof RequestProcessor);
			final RequestProcessor requestProcessor = (RequestProcessor) r;
			requestProcessor.terminate();
			if (logger.isLoggable(
					JeusMessage_WebContainer2._3044_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3044_LEVEL,
					JeusMessage_WebContainer2._3044,
						threadPoolId, r);
			}
		}
	}

	/**
	 * Exposes the executor only through the Executor interface.
	 */
	public Executor getWebThreadPoolExecutor() {
		return this.webThreadPoolExecutor;
	}

	public boolean isHasDedicatedWork() {
		return hasDedicatedWork;
	}
}
