/*
 * Stand-in for the JEUS server's thread pool executor (jeus.util.pool.ThreadPoolExecutor), the pool JEUS runs its
 * listeners' request workers on. Besides what java.util.concurrent.ThreadPoolExecutor does (core and maximum
 * sizes, a work queue, keep-alive of surplus threads, shutdown), its workers can be listed, interrupted one by one,
 * and watched for tasks that run too long ("stuck" workers), with a choice of what to do about them
 * (StuckThreadHandlingActionType). Subclasses create their own workers and can hand a worker its next task.
 */
package jeus.util.pool;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import jeus.util.RejectedExecutionHandler;

/**
 * A thread pool.
 * <p>
 * Tasks go to a new worker while fewer than the core number of workers exist; then to the queue; when the queue
 * does not take them, to a new worker while fewer than the maximum exist; else to the rejected execution handler.
 * A {@link jeus.util.pool.auto.LinkedBlockingQueue} refuses tasks while no worker is idle and the pool can still
 * grow, so with it the pool grows to its maximum before tasks wait in the queue. Workers beyond the core number
 * end after staying idle for the keep-alive time.
 * <p>
 * When a maximum stuck thread time is given, the pool checks its workers every check period; a worker whose
 * current task began longer ago than that time is stuck, and is handled by the pool's
 * {@link StuckThreadHandlingActionType}. A stuck worker stops being stuck when its task returns.
 * <p>
 * Subclasses may create their own workers ({@link #createWorker(Runnable)}), choose a worker's next task
 * ({@link #getTask(Worker)}), and follow the workers' life through {@link #beforeGettingTask(Thread)},
 * {@link #beforeExecute(Thread, Runnable)}, {@link #afterExecute(Runnable, Throwable)} and {@link #terminated()}.
 */
public class ThreadPoolExecutor extends AbstractExecutorService {

    /** Accepts new tasks and runs queued tasks. */
    static final int RUNNING = 0;
    /** Accepts no new tasks, runs queued tasks. */
    static final int SHUTDOWN = 1;
    /** Accepts no new tasks, drops queued tasks, interrupts running tasks. */
    static final int STOP = 2;
    /** Like STOP, and all workers have ended. */
    static final int TERMINATED = 3;

    private static final RejectedExecutionHandler defaultHandler = new AbortPolicy();

    volatile int runState;

    private final BlockingQueue<Runnable> workQueue;

    /** Guards the worker set, the pool size and the run state changes. */
    private final ReentrantLock mainLock = new ReentrantLock();

    private final Condition termination = mainLock.newCondition();

    private final HashSet<Worker> workers = new HashSet<Worker>();

    private volatile long keepAliveTime;

    private volatile int corePoolSize;

    private volatile int maximumPoolSize;

    /** The number of workers counted in the pool (replaced stuck workers and exiting workers are not). */
    private volatile int poolSize;

    private final RejectedExecutionHandler handler;

    private final ThreadFactory threadFactory;

    /** The number of workers waiting in the queue for a task. */
    private final AtomicInteger idleWorkers = new AtomicInteger();

    private final long maxStuckThreadTime;

    private final StuckThreadHandlingActionType stuckThreadHandlingAction;

    private final long stuckThreadCheckPeriod;

    private volatile ScheduledFuture<?> stuckThreadChecker;

    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, defaultHandler);
    }

    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                              RejectedExecutionHandler handler) {
        this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler,
                0L, StuckThreadHandlingActionType.ACTION_NONE, 0L);
    }

    /**
     * @param maxStuckThreadTime        milliseconds after which a running task makes its worker stuck; 0 or less
     *                                  for no stuck thread check
     * @param stuckThreadHandlingAction what to do with stuck workers
     * @param stuckThreadCheckPeriod    milliseconds between two checks; 0 or less to check every
     *                                  {@code maxStuckThreadTime}
     */
    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                              RejectedExecutionHandler handler, long maxStuckThreadTime,
                              StuckThreadHandlingActionType stuckThreadHandlingAction, long stuckThreadCheckPeriod) {
        if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0) {
            throw new IllegalArgumentException("corePoolSize=" + corePoolSize + ", maximumPoolSize="
                    + maximumPoolSize + ", keepAliveTime=" + keepAliveTime);
        }
        if (workQueue == null || threadFactory == null || handler == null) {
            throw new NullPointerException();
        }
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.workQueue = workQueue;
        this.keepAliveTime = unit.toNanos(keepAliveTime);
        this.threadFactory = threadFactory;
        this.handler = handler;
        this.maxStuckThreadTime = maxStuckThreadTime;
        this.stuckThreadHandlingAction = (stuckThreadHandlingAction != null)
                ? stuckThreadHandlingAction : StuckThreadHandlingActionType.ACTION_NONE;
        this.stuckThreadCheckPeriod = (stuckThreadCheckPeriod > 0) ? stuckThreadCheckPeriod : maxStuckThreadTime;

        if (workQueue instanceof jeus.util.pool.auto.LinkedBlockingQueue) {
            ((jeus.util.pool.auto.LinkedBlockingQueue<Runnable>) workQueue).setThreadPoolExecutor(this);
        }

        if (maxStuckThreadTime > 0) {
            stuckThreadChecker = ScheduledExecutor.getInstance().scheduleWithFixedDelay(new StuckThreadChecker(),
                    this.stuckThreadCheckPeriod, this.stuckThreadCheckPeriod, TimeUnit.MILLISECONDS);
        }
    }

    // ------------------------------------------------------------------ workers

    /**
     * A worker: one thread of the pool, running its first task and then the tasks {@link #getTask(Worker)} gives it.
     */
    public static class Worker implements Runnable {

        /** The pool this worker belongs to. */
        protected final ThreadPoolExecutor executor;

        /** The worker's thread; set by the pool before the thread starts. */
        protected volatile Thread thread;

        /** Held while a task runs. */
        private final ReentrantLock runLock = new ReentrantLock();

        private Runnable firstTask;

        private volatile boolean running;

        /** When the current task began, 0 when idle. */
        private volatile long beginningTime;

        /** Guarded by the pool's main lock: the worker is counted in the pool size. */
        boolean counted;

        /** The worker is stuck (its current task has run too long). */
        volatile boolean stuck;

        /** The worker was taken out of the pool (stuck and replaced); it ends when its task returns. */
        volatile boolean replaced;

        /**
         * Creates the worker, and its thread, and starts it as a member of the pool (it counts in the pool size).
         * The thread starts before a subclass constructor's body runs, so subclasses keep no state of their own
         * that the running worker needs. If the thread factory gives no thread, the worker is not started and
         * its {@link #thread} stays {@code null}.
         *
         * @param executor  the pool
         * @param firstTask the first task to run, or {@code null} to start by asking for a task
         */
        protected Worker(ThreadPoolExecutor executor, Runnable firstTask) {
            this.executor = executor;
            this.firstTask = firstTask;
            executor.startWorker(this);
        }

        /**
         * Whether the worker is running a task.
         */
        protected boolean isActive() {
            return running;
        }

        /**
         * Returns when the current task began (milliseconds since the epoch), or 0 when the worker is idle.
         */
        public long getBeginningTime() {
            return beginningTime;
        }

        /**
         * Interrupts the worker's thread if it is not running a task (and is not the calling thread).
         */
        protected void interruptIfIdle() {
            final ReentrantLock runLock = this.runLock;
            if (runLock.tryLock()) {
                try {
                    Thread t = thread;
                    if (t != null && t != Thread.currentThread()) {
                        t.interrupt();
                    }
                } finally {
                    runLock.unlock();
                }
            }
        }

        /**
         * Interrupts the worker's thread whatever it is doing.
         */
        protected void interruptNow() {
            Thread t = thread;
            if (t != null) {
                t.interrupt();
            }
        }

        /**
         * Called on the worker's thread just before it ends.
         */
        protected void workerExitCallback() {
        }

        /**
         * Called when the pool finds the worker stuck ({@code true}) or no longer stuck ({@code false}).
         */
        protected void changeStuckStatus(boolean stuck) {
        }

        private void runTask(Runnable task) {
            final ReentrantLock runLock = this.runLock;
            runLock.lock();
            try {
                // if the pool is stopping the thread stays interrupted; else a stale interrupt is cleared. The
                // second state read covers a shutdownNow racing with the clearing.
                if (executor.runState < STOP && Thread.interrupted() && executor.runState >= STOP) {
                    thread.interrupt();
                }
                beginningTime = System.currentTimeMillis();
                running = true;
                boolean ran = false;
                executor.beforeExecute(thread, task);
                try {
                    task.run();
                    ran = true;
                    executor.afterExecute(task, null);
                } catch (RuntimeException ex) {
                    if (!ran) {
                        executor.afterExecute(task, ex);
                    }
                    throw ex;
                }
            } finally {
                running = false;
                beginningTime = 0L;
                if (stuck) {
                    stuck = false;
                    changeStuckStatus(false);
                }
                runLock.unlock();
            }
        }

        public void run() {
            try {
                Runnable task = firstTask;
                firstTask = null;
                while (task != null || (task = executor.nextTask(this)) != null) {
                    runTask(task);
                    task = null;
                }
            } finally {
                executor.workerDone(this);
            }
        }
    }

    /**
     * Creates and starts a worker that runs the given first task (may be {@code null}) and then takes tasks from
     * the pool. It is counted in the pool size whatever the core and maximum sizes; callers check the sizes.
     * Subclasses return their own kind of worker.
     */
    protected Worker createWorker(Runnable firstTask) {
        return new Worker(this, firstTask);
    }

    /**
     * Gives a new worker its thread, counts it and starts it (called by the worker's constructor).
     */
    final void startWorker(Worker w) {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            Thread t = threadFactory.newThread(w);
            if (t == null) {
                return;
            }
            w.thread = t;
            w.counted = true;
            workers.add(w);
            ++poolSize;
            try {
                t.start();
            } catch (Throwable e) {
                workers.remove(w);
                w.counted = false;
                w.thread = null;
                --poolSize;
                if (e instanceof Error) {
                    throw (Error) e;
                }
                throw new RejectedExecutionException(e);
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Creates and starts a worker. Called with the main lock held.
     *
     * @return the started thread, or {@code null} if the thread factory gave none
     */
    private Thread addThread(Runnable firstTask) {
        return createWorker(firstTask).thread;
    }

    /**
     * Starts a worker for the given first task if the pool is running and has fewer workers than its core
     * ({@code core}) or maximum size.
     *
     * @return true if a worker was started
     */
    private boolean addIfUnderPoolSize(Runnable firstTask, boolean core) {
        Thread t = null;
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            if (poolSize < (core ? corePoolSize : maximumPoolSize) && runState == RUNNING) {
                t = addThread(firstTask);
            }
        } finally {
            mainLock.unlock();
        }
        return t != null;
    }

    /**
     * Called by the workers for their next task.
     */
    private Runnable nextTask(Worker w) {
        if (w.replaced) {
            return null;
        }
        beforeGettingTask(w.thread);
        return getTask(w);
    }

    /**
     * Returns the next task for a worker, or {@code null} when the worker is to end (the pool is stopping, or the
     * worker stayed idle for the keep-alive time and is not needed). Waits for a task while the worker is idle.
     */
    protected Runnable getTask(Worker w) {
        for (;;) {
            try {
                int state = runState;
                if (state > SHUTDOWN || w.replaced) {
                    return null;
                }
                Runnable r;
                idleWorkers.incrementAndGet();
                try {
                    if (state == SHUTDOWN) {
                        r = workQueue.poll();
                    } else if (poolSize > corePoolSize) {
                        r = workQueue.poll(keepAliveTime, TimeUnit.NANOSECONDS);
                    } else {
                        r = workQueue.take();
                    }
                } finally {
                    idleWorkers.decrementAndGet();
                }
                if (r != null) {
                    return r;
                }
                if (workerCanExit(w)) {
                    if (runState >= SHUTDOWN) {
                        interruptIdleWorkers();
                    }
                    return null;
                }
            } catch (InterruptedException ie) {
                // on interruption, re-check the run state
            }
        }
    }

    /**
     * Decides whether a worker that found no task may end; if so, it stops counting in the pool size right away,
     * so that workers timing out together do not take the pool below its core size.
     */
    private boolean workerCanExit(Worker w) {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            boolean canExit = runState >= STOP
                    || (workQueue.isEmpty()
                    && (runState >= SHUTDOWN || poolSize > corePoolSize));
            if (canExit && w.counted) {
                w.counted = false;
                --poolSize;
            }
            return canExit;
        } finally {
            mainLock.unlock();
        }
    }

    private void workerDone(Worker w) {
        try {
            w.workerExitCallback();
        } finally {
            final ReentrantLock mainLock = this.mainLock;
            mainLock.lock();
            try {
                workers.remove(w);
                if (w.counted) {
                    w.counted = false;
                    --poolSize;
                }
                if (poolSize == 0 || workers.isEmpty()) {
                    tryTerminate();
                }
            } finally {
                mainLock.unlock();
            }
        }
    }

    /**
     * Ends the pool when it is shut down and has no workers; or, when it is shut down with tasks left and no
     * counted worker, starts one to run them. Called with the main lock held.
     */
    private void tryTerminate() {
        if (poolSize == 0) {
            int state = runState;
            if (state < STOP && !workQueue.isEmpty()) {
                state = RUNNING; // a worker is started for the queued tasks: no termination yet
                Thread t = addThread(null);
                if (t != null) {
                    return;
                }
            }
            if ((state == STOP || state == SHUTDOWN) && workers.isEmpty()) {
                runState = TERMINATED;
                termination.signalAll();
                ScheduledFuture<?> checker = stuckThreadChecker;
                if (checker != null) {
                    checker.cancel(false);
                    stuckThreadChecker = null;
                }
                terminated();
            }
        }
    }

    /**
     * Makes sure a task that was queued while the pool shut down or lost its last worker gets run or removed.
     */
    private void ensureQueuedTaskHandled(Runnable command) {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        boolean reject = false;
        try {
            int state = runState;
            if (state != RUNNING && workQueue.remove(command)) {
                reject = true;
            } else if (state < STOP && poolSize < Math.max(corePoolSize, 1) && !workQueue.isEmpty()) {
                addThread(null);
            }
        } finally {
            mainLock.unlock();
        }
        if (reject) {
            reject(command);
        }
    }

    void reject(Runnable command) {
        handler.rejectedExecution(command, this);
    }

    // ------------------------------------------------------------------ execution

    public void execute(Runnable command) {
        if (command == null) {
            throw new NullPointerException();
        }
        if (poolSize >= corePoolSize || !addIfUnderPoolSize(command, true)) {
            if (runState == RUNNING && workQueue.offer(command)) {
                if (runState != RUNNING || poolSize == 0) {
                    ensureQueuedTaskHandled(command);
                }
            } else if (!addIfUnderPoolSize(command, false)) {
                // a growing queue refuses tasks while the pool can grow; when it could not grow after all,
                // the task is queued after all
                if (runState == RUNNING && workQueue instanceof jeus.util.pool.auto.LinkedBlockingQueue
                        && ((jeus.util.pool.auto.LinkedBlockingQueue<Runnable>) workQueue).force(command)) {
                    if (runState != RUNNING || poolSize == 0) {
                        ensureQueuedTaskHandled(command);
                    }
                } else {
                    reject(command);
                }
            }
        }
    }

    /**
     * Whether a task offered to a growing queue should rather get a new worker: the pool can still grow and no
     * idle worker is left for it.
     */
    public boolean shouldAddWorkerRatherThanQueue(int queuedTasks) {
        return runState == RUNNING && poolSize < maximumPoolSize && idleWorkers.get() <= queuedTasks;
    }

    /**
     * Called on a worker's thread before it looks for its next task (when it becomes idle).
     */
    protected void beforeGettingTask(Thread t) {
    }

    /**
     * Called on the worker's thread before it runs a task.
     */
    protected void beforeExecute(Thread t, Runnable r) {
    }

    /**
     * Called on the worker's thread after a task returned, with the exception it threw if any.
     */
    protected void afterExecute(Runnable r, Throwable t) {
    }

    /**
     * Called once when the pool has ended.
     */
    protected void terminated() {
    }

    // ------------------------------------------------------------------ life cycle

    public void shutdown() {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(new RuntimePermission("modifyThread"));
        }
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            if (runState < SHUTDOWN) {
                runState = SHUTDOWN;
            }
            for (Worker w : workers) {
                w.interruptIfIdle();
            }
            tryTerminate();
        } finally {
            mainLock.unlock();
        }
    }

    public List<Runnable> shutdownNow() {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(new RuntimePermission("modifyThread"));
        }
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            if (runState < STOP) {
                runState = STOP;
            }
            for (Worker w : workers) {
                w.interruptNow();
            }
            List<Runnable> tasks = drainQueue();
            tryTerminate();
            return tasks;
        } finally {
            mainLock.unlock();
        }
    }

    private List<Runnable> drainQueue() {
        List<Runnable> taskList = new ArrayList<Runnable>();
        workQueue.drainTo(taskList);
        while (!workQueue.isEmpty()) {
            Runnable r = workQueue.poll();
            if (r == null) {
                break;
            }
            taskList.add(r);
        }
        return taskList;
    }

    public boolean isShutdown() {
        return runState != RUNNING;
    }

    public boolean isTerminated() {
        return runState == TERMINATED;
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            for (;;) {
                if (runState == TERMINATED) {
                    return true;
                }
                if (nanos <= 0) {
                    return false;
                }
                nanos = termination.awaitNanos(nanos);
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Interrupts the workers that are not running a task.
     */
    public void interruptIdleWorkers() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            for (Worker w : workers) {
                w.interruptIfIdle();
            }
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Interrupts the worker running on the thread with the given id.
     *
     * @param threadId     the thread's id
     * @param evenIfActive true to interrupt it also while it runs a task; false to interrupt it only if idle
     * @return true if a worker runs on that thread
     */
    public boolean interruptWorker(long threadId, boolean evenIfActive) {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            Worker w = workerOnThread(threadId);
            if (w == null) {
                return false;
            }
            if (evenIfActive) {
                w.interruptNow();
            } else {
                w.interruptIfIdle();
            }
            return true;
        } finally {
            mainLock.unlock();
        }
    }

    /** The worker running on the thread with the given id, null if none. Called with the main lock held. */
    private Worker workerOnThread(long threadId) {
        for (Worker w : workers) {
            Thread t = w.thread;
            if (t != null && t.getId() == threadId) {
                return w;
            }
        }
        return null;
    }

    /**
     * Tells the calling worker whether it was interrupted (clearing the interrupt), under the pool's main lock so
     * that it does not race with the interruptions of a shutdown. If the pool is stopping (shutdownNow) the thread
     * stays interrupted.
     *
     * @return true if the calling thread had been interrupted
     */
    public boolean checkInterruptedUnderMainLock() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            boolean interrupted = Thread.interrupted();
            if (interrupted && runState >= STOP) {
                Thread.currentThread().interrupt();
            }
            return interrupted;
        } finally {
            mainLock.unlock();
        }
    }

    // ------------------------------------------------------------------ sizes and views

    public void setCorePoolSize(int corePoolSize) {
        if (corePoolSize < 0) {
            throw new IllegalArgumentException();
        }
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            int extra = this.corePoolSize - corePoolSize;
            this.corePoolSize = corePoolSize;
            if (extra < 0) {
                int n = workQueue.size();
                while (extra++ < 0 && n-- > 0 && poolSize < corePoolSize) {
                    Thread t = addThread(null);
                    if (t == null) {
                        break;
                    }
                }
            } else if (extra > 0 && poolSize > corePoolSize) {
                interruptIdleWorkersUpTo(extra);
            }
        } finally {
            mainLock.unlock();
        }
    }

    /** Sets how long a worker beyond the core size waits idle for a task before it ends. */
    public void setKeepAliveTime(long time, TimeUnit unit) {
        long previous = keepAliveTime;
        keepAliveTime = unit.toNanos(time);
        if (keepAliveTime < previous) {
            interruptIdleWorkers();
        }
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        if (maximumPoolSize <= 0 || maximumPoolSize < corePoolSize) {
            throw new IllegalArgumentException();
        }
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            int extra = this.maximumPoolSize - maximumPoolSize;
            this.maximumPoolSize = maximumPoolSize;
            if (extra > 0 && poolSize > maximumPoolSize) {
                interruptIdleWorkersUpTo(extra);
            }
        } finally {
            mainLock.unlock();
        }
    }

    /** Called with the main lock held. */
    private void interruptIdleWorkersUpTo(int count) {
        for (Worker w : workers) {
            if (count-- <= 0) {
                break;
            }
            w.interruptIfIdle();
        }
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    /**
     * Starts workers until the pool has its core number of workers.
     *
     * @return the number of workers started
     */
    public int prestartAllCoreThreads() {
        int n = 0;
        while (addIfUnderPoolSize(null, true)) {
            ++n;
        }
        return n;
    }

    public BlockingQueue<Runnable> getQueue() {
        return workQueue;
    }

    /**
     * Returns the number of workers counted in the pool (stuck workers that were replaced are not counted).
     */
    public int getPoolSize() {
        return poolSize;
    }

    /**
     * Returns the number of workers running a task.
     */
    public int getActiveCount() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            int n = 0;
            for (Worker w : workers) {
                if (w.isActive()) {
                    ++n;
                }
            }
            return n;
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Returns the number of workers that are stuck now.
     */
    public int getStuckWorkersCount() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            int n = 0;
            for (Worker w : workers) {
                if (w.stuck) {
                    ++n;
                }
            }
            return n;
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Returns the threads of all workers, including stuck workers that were replaced and still run.
     */
    public Set<Thread> getWorkerThreadsSnapshot() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            Set<Thread> threads = new HashSet<Thread>();
            for (Worker w : workers) {
                Thread t = w.thread;
                if (t != null) {
                    threads.add(t);
                }
            }
            return threads;
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Returns the stack trace of the worker thread with the given id.
     *
     * @param threadId   the thread's id
     * @param threadState receives the thread's state in its first element
     * @param threadName  receives the thread's name in its first element
     * @return the stack trace, or {@code null} if no worker runs on that thread
     */
    public StackTraceElement[] getStackTrace(long threadId, Thread.State[] threadState, String[] threadName) {
        Worker w;
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            w = workerOnThread(threadId);
        } finally {
            mainLock.unlock();
        }
        if (w == null) {
            return null;
        }
        final Thread t = w.thread;
        if (threadState != null && threadState.length > 0) {
            threadState[0] = t.getState();
        }
        if (threadName != null && threadName.length > 0) {
            threadName[0] = t.getName();
        }
        return AccessController.doPrivileged(new PrivilegedAction<StackTraceElement[]>() {
            public StackTraceElement[] run() {
                return t.getStackTrace();
            }
        });
    }

    // ------------------------------------------------------------------ stuck workers

    /**
     * Finds the workers whose task has run longer than the maximum stuck thread time and handles them.
     */
    protected void checkStuckWorkers() {
        if (maxStuckThreadTime <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        List<Worker> toInterrupt = new ArrayList<Worker>();
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();
        try {
            int replacements = 0;
            for (Worker w : workers) {
                if (w.stuck || !w.isActive()) {
                    continue;
                }
                long begin = w.getBeginningTime();
                if (begin <= 0L || now - begin <= maxStuckThreadTime) {
                    continue;
                }
                w.stuck = true;
                w.changeStuckStatus(true);
                if (stuckThreadHandlingAction.interrupts()) {
                    toInterrupt.add(w);
                }
                if (stuckThreadHandlingAction.replaces() && w.counted) {
                    w.replaced = true;
                    w.counted = false;
                    --poolSize;
                    ++replacements;
                }
            }
            if (runState == RUNNING) {
                while (replacements-- > 0 && poolSize < maximumPoolSize
                        && (poolSize < corePoolSize || !workQueue.isEmpty())) {
                    if (addThread(null) == null) {
                        break;
                    }
                }
            }
        } finally {
            mainLock.unlock();
        }
        for (Worker w : toInterrupt) {
            w.interruptNow();
        }
    }

    private final class StuckThreadChecker implements Runnable {
        public void run() {
            try {
                checkStuckWorkers();
            } catch (RuntimeException ignored) {
                // keep checking on later runs
            }
        }
    }

    // ------------------------------------------------------------------ rejection policies

    /**
     * Throws a {@link RejectedExecutionException} for a refused task.
     */
    public static class AbortPolicy implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            throw new RejectedExecutionException("Task " + r + " rejected from " + executor);
        }
    }

    /**
     * Drops a refused task silently.
     */
    public static class DiscardPolicy implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        }
    }

    @Override
    public String toString() {
        int state = runState;
        String stateName = (state == RUNNING) ? "Running" : (state == TERMINATED) ? "Terminated" : "Shutting down";
        return super.toString() + "[" + stateName + ", pool size = " + poolSize + ", core = " + corePoolSize
                + ", max = " + maximumPoolSize + ", queued tasks = " + workQueue.size() + "]";
    }
}
