package jeus.servlet.engine;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.RejectedExecutionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.StuckThreadHandlingActionType;
import jeus.util.pool.ThreadPoolExecutor;

/**
 * a web-oriented thread pool executor extended from the ThreadPoolExecutor
 */
public class WebThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * The Constant logger.
     */
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool");

    /**
     * creates a web-oriented thread pool executor extended from the ThreadPoolExecutor
     * with the default rejected execution handler, default configuration for stuck thread handling
     * @param corePoolSize the number of threads to keep in the pool, even
     * if they are idle.
     * @param maximumPoolSize the maximum number of threads to allow in the
     * pool.
     * @param keepAliveTime when the number of threads is greater than
     * the core, this is the maximum time in milliseconds that excess idle threads
     * will wait for new tasks before terminating.
     * @param threadFactory the factory to use when the executor
     * creates a new thread.
     */
    public WebThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, BlockingQueue<Runnable> workQueue,
                                 WebThreadPoolThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue, threadFactory);
    }

    /**
     * Creates a web-oriented thread pool executor extended from the ThreadPoolExecutor
     * with a given default rejected execution handler, a default configuration for stuck thread handling
     * @param corePoolSize the number of threads to keep in the pool, even
     * if they are idle.
     * @param maximumPoolSize the maximum number of threads to allow in the
     * pool.
     * @param keepAliveTime when the number of threads is greater than
     * the core, this is the maximum time in milliseconds that excess idle threads
     * will wait for new tasks before terminating.
     * @param threadFactory the factory to use when the executor
     * creates a new thread.
     * @param handler the handler to use when execution is blocked
     * because the thread bounds and queue capacities are reached.
     */
    public WebThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, BlockingQueue<Runnable> workQueue,
                                 WebThreadPoolThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue, threadFactory, handler);
    }

    /**
     * Creates a web-oriented thread pool executor extended from the ThreadPoolExecutor
     * @param corePoolSize the number of threads to keep in the pool, even
     * if they are idle.
     * @param maximumPoolSize the maximum number of threads to allow in the
     * pool.
     * @param keepAliveTime when the number of threads is greater than
     * the core, this is the maximum time in milliseconds that excess idle threads
     * will wait for new tasks before terminating.
     * @param threadFactory the factory to use when the executor
     * creates a new thread.
     * @param handler the handler to use when execution is blocked
     * because the thread bounds and queue capacities are reached.
     */
    public WebThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, BlockingQueue<Runnable> workQueue,
                                 WebThreadPoolThreadFactory threadFactory, RejectedExecutionHandler handler,
                                 long maxStuckThreadTime, StuckThreadHandlingActionType stuckThreadHandlingAction,
                                 long stuckThreadCheckPeriod) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue, threadFactory, handler,
                maxStuckThreadTime, stuckThreadHandlingAction, stuckThreadCheckPeriod);
    }

    /**
     * Workers must be WebRequestWorker because getTask casts to it.
     */
    protected Worker createWorker(Runnable firstTask) {
        return new WebRequestWorker(firstTask);
    }

    /**
     * Assumes every pool thread is a WebThread, which the required WebThreadPoolThreadFactory
     * guarantees. Records when the thread starts waiting for a task.
     */
    protected void beforeGettingTask(Thread t) {
        WebThread webThread = (WebThread) t;
        webThread.setIdleStartedTime(System.currentTimeMillis());
    }

    /**
     * A thread with a usable dedicated processor reruns it instead of taking from the queue. Once
     * that processor stops running, null is returned rather than falling back to the queue.
     */
    protected Runnable getTask(Worker worker) {
        WebRequestWorker webRequestWorker = (WebRequestWorker) worker;
        GeneralRequestProcessor work = webRequestWorker.getDedicatedWork();
        if (work != null) {
            // a dedicated work that is no longer running yields no task
            return work.isRunning() ? work : null;
        } else {
            return super.getTask(worker);
        }
    }

    /**
     * Tasks submitted with a result are wrapped in WebFutureTask by newTaskFor, so the real
     * processor is unwrapped here. Any other task must itself be a GeneralRequestProcessor or the
     * cast fails.
     */
    protected void beforeExecute(Thread t, Runnable r) {
        WebThread webThread = (WebThread) t;
        if (r instanceof WebFutureTask) {
            WebFutureTask<?> webFutureTask = (WebFutureTask) r;
            Runnable original = webFutureTask.getOriginal();
            webThread.setCurrentWork((GeneralRequestProcessor) original);
        } else {
            webThread.setCurrentWork((GeneralRequestProcessor) r);
        }

        // explicitly remove thread locals left in this thread when requested
        if (webThread.isNeededThreadLocalRemove()) {
            // Reflection runs with this class's permissions under a security manager. The flag is
            // cleared afterwards even when clearing failed, because failures are not rethrown.
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    checkThreadLocalsForLeaks(t);
                    return null;
                }
            });
            webThread.setNeededThreadLocalRemove(false);
        }
    }

    /**
     * Forcibly clears any ThreadLocals from a particular thread
     */
    private void checkThreadLocalsForLeaks(Thread webThread) {
        try {
            // get the fields need to be checked
            Field threadLocalsField = Thread.class.getDeclaredField("threadLocals");
            threadLocalsField.setAccessible(true);

            Field inheritableThreadLocalsField = Thread.class.getDeclaredField("inheritableThreadLocals");
            inheritableThreadLocalsField.setAccessible(true);

            // get the ThreadLocalMap
            Class<?> tlmClass = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
            Field tableFieldInThreadLocalMap = tlmClass.getDeclaredField("table");
            tableFieldInThreadLocalMap.setAccessible(true);

            // get the ThreadLocalMap.expungeStaleEntries method
            Method expungeStaleEntriesMethod = tlmClass.getDeclaredMethod("expungeStaleEntries");
            expungeStaleEntriesMethod.setAccessible(true);

            Class[] parameters = new Class[1];
            parameters[0] = ThreadLocal.class;
            Method removeKey = tlmClass.getDeclaredMethod("remove", parameters);
            removeKey.setAccessible(true);

            if (webThread != null) {

                // get the ThreadLocalMap and clear it (if there is any)
                Object threadLocalMap = threadLocalsField.get(webThread);
                if (threadLocalMap != null) {

                    nullifyForciblyThreadLocalMapForProtectionLeaks(threadLocalMap, tableFieldInThreadLocalMap, removeKey, parameters);

                    // After explicit removal, this clears entries whose ThreadLocal keys were
                    // already collected.
                    expungeStaleEntriesMethod.invoke(threadLocalMap);
                }

                // get the InheritableThreadLocalMap and clear it (if there is any)
                threadLocalMap = inheritableThreadLocalsField.get(webThread);
                if (threadLocalMap != null) {
                    nullifyForciblyThreadLocalMapForProtectionLeaks(threadLocalMap, tableFieldInThreadLocalMap, removeKey, parameters);

                    expungeStaleEntriesMethod.invoke(threadLocalMap);
                }
            }
        } catch (Throwable t) {
            // Only these reflective failures are logged. Any other Throwable, such as an Error or
            // the InaccessibleObjectException from setAccessible on a strongly encapsulated JDK,
            // is swallowed without a log.
            if (t instanceof NoSuchFieldException
                    || t instanceof ClassNotFoundException
                    || t instanceof NoSuchMethodException
                    || t instanceof IllegalAccessException
                    || t instanceof InvocationTargetException
                    || t instanceof SecurityException
                    || t instanceof IllegalArgumentException) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3201_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3201_LEVEL, JeusMessage_WebContainer2._3201, webThread.getName(), t);
                }
            }
        }// endof try
    }

    /**
     * Forcibly clear the given java.lang.ThreadLocalMap object
     * and attach the given parameters with reflective method
     */
    private void nullifyForciblyThreadLocalMapForProtectionLeaks(Object threadlocalMap,
                                                                 Field internalTableField,
                                                                 Method removeMethod,
                                                                 Class[] parameters) throws IllegalAccessException, NoSuchFieldException {
        // Walks the raw hash table. Each non-null slot is a weak reference to the ThreadLocal key
        // carrying a "value" field.
        if (threadlocalMap != null) {
            Object[] table = (Object[]) internalTableField.get(threadlocalMap);
            if (table != null) {
                for (Object threadLocalEntry : table) {
                    if (threadLocalEntry != null) {
                        // The key is null when its ThreadLocal has already been collected.
                        Object threadLocalKey = ((Reference) threadLocalEntry).get();
                        // Looked up per entry. A NoSuchFieldException propagates to the caller and
                        // abandons the rest of this table.
                        Field threadLocalValueField = threadLocalEntry.getClass().getDeclaredField("value");
                        threadLocalValueField.setAccessible(true);
                        Object value = threadLocalValueField.get(threadLocalEntry);

                        // logging object info with log entry
                        Object[] args = new Object[5];
                        args[0] = Thread.currentThread().getName();

                        if (threadLocalKey != null) {
                            args[1] = getPrettyClassName(threadLocalKey.getClass());
                            try {
                                args[2] = threadLocalKey.toString();
                            } catch (Exception e) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3202_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3202_LEVEL, JeusMessage_WebContainer2._3202, args[1], e);
                                    args[2] = JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3203);
                                }
                            }
                        }

                        if (value != null) {
                            args[3] = getPrettyClassName(value.getClass());
                            try {
                                args[4] = value.toString();
                                // Values whose class name passes checkCommonClassName are kept,
                                // with no removal and no log. If toString throws, this check is
                                // skipped and the value is removed whatever its class.
                                if (checkCommonClassName((String) args[3])) {
                                    continue;
                                }
                            } catch (Exception e) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3204_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3204_LEVEL, JeusMessage_WebContainer2._3204, args[3], e);
                                    args[4] = JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3203);
                                }
                            }

                            try {
                                /**
                                 * invoke the java.lang.ThreadLocal.ThreadLocalMap.remove(ThreadLocal)
                                 * to remove this entry
                                 */
                                removeMethod.invoke(threadlocalMap, threadLocalKey);
                                value = null;
                                if (logger.isLoggable(JeusMessage_WebContainer2._3205_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3205_LEVEL, JeusMessage_WebContainer2._3205, args);
                                }
                            } catch (InvocationTargetException ite) {
                                //silently ...
                            }
                        }

                        // log object after nullifying
                        if (value == null) {
                            if (logger.isLoggable(JeusMessage_WebContainer2._3207_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3207_LEVEL, JeusMessage_WebContainer2._3207, args);
                            }
                        } else {
                            if (logger.isLoggable(JeusMessage_WebContainer2._3206_LEVEL)) {
                                logger.log(JeusMessage_WebContainer2._3206_LEVEL, JeusMessage_WebContainer2._3206, args);
                            }
                        }
                    } //endof if
                } //endof for
            }
        }
    }

    /**
     * Plain prefix test: "java" also matches "javax", and "jeus" matches every class under that
     * prefix.
     */
    private boolean checkCommonClassName(String className) {
        if (className.startsWith("java") || className.startsWith("jeus") || className.startsWith("sun.nio.ch.Util")) {
            return true;
        }
        return false;
    }

    /**
     * getCanonicalName returns null for anonymous and local classes, so the binary name is used
     * instead.
     */
    private String getPrettyClassName(Class<?> clazz) {
        String name = clazz.getCanonicalName();
        if (name == null) {
            name = clazz.getName();
        }
        return name;
    }


    /**
     * A dedicated thread keeps its processor so getTask can return it again; the current request
     * is cleared on every thread.
     */
    protected void afterExecute(Runnable r, Throwable t) {
        WebThread webThread = (WebThread) Thread.currentThread();
        if (!webThread.hasDedicatedWork()) {
            webThread.setCurrentWork(null);
        }
        webThread.setCurrentRequest(null);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        RunnableFuture<T> runnableFuture = super.newTaskFor(runnable, value);
        return new WebFutureTask<T>(runnable, runnableFuture);
    }

    /**
     * Delegating wrapper whose only addition is getOriginal.
     */
    private final class WebFutureTask<V> implements RunnableFuture<V> {
        private final Runnable original;
        private final RunnableFuture<V> runnableFuture;

        WebFutureTask(Runnable original, RunnableFuture<V> runnableFuture) {
            this.original = original;
            this.runnableFuture = runnableFuture;
        }

        public void run() {
            runnableFuture.run();
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return runnableFuture.cancel(mayInterruptIfRunning);
        }

        public boolean isCancelled() {
            return runnableFuture.isCancelled();
        }

        public boolean isDone() {
            return runnableFuture.isDone();
        }

        public V get() throws InterruptedException, ExecutionException {
            return runnableFuture.get();
        }

        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return runnableFuture.get(timeout, unit);
        }

        public Runnable getOriginal() {
            return original;
        }
    }

    /**
     * web request worker extended from the abstract ThreadPoolExecutor's worker
     */
    public final class WebRequestWorker extends Worker {
        /**
         * creates a new WebRequestWorker with a given task (runnable request processor)
         * @param firstTask         task to created by the worker in this thread
         */
        WebRequestWorker(Runnable firstTask) {
            super(WebThreadPoolExecutor.this, firstTask);
        }

        /**
         * gets the dedicated work if the worker has one that is still usable, otherwise null
         * @return        the dedicated work, or null
         */
        GeneralRequestProcessor getDedicatedWork() {
            WebThread webThread = (WebThread) thread;
            if (webThread.hasDedicatedWork()) {
                GeneralRequestProcessor currentWork = webThread.getCurrentWork();
                return (currentWork == null || currentWork.isTerminated() || currentWork.isAsyncProcessingStarted()) ? null : currentWork;
            } else {
                return null;
            }
        }

        /**
         * Uses this worker's stricter isActive and never interrupts the calling thread itself.
         */
        protected void interruptIfIdle() {
            if (!isActive() && thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }

        /**
         * Lets the processor still set on the exiting thread react to the exit.
         */
        protected void workerExitCallback() {
            WebThread webThread = (WebThread) thread;
            GeneralRequestProcessor permanentWork = webThread.getCurrentWork();
            if (permanentWork != null) {
                permanentWork.threadExitCallback();
            }

            if (logger.isLoggable(JeusMessage_WebContainer2._3324_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3324_LEVEL, JeusMessage_WebContainer2._3324, webThread.getWebThreadName());
            }
        }

        /**
         * An active dedicated thread reports the start time recorded by its own statistics.
         */
        public long getBeginningTime() {
            WebThread webThread = (WebThread) thread;
            if (webThread.hasDedicatedWork() && webThread.isActive()) {
                return webThread.getStatistic().getStartTime();
            } else {
                return super.getBeginningTime();
            }
        }

        /**
         * Active only when both the superclass worker and the WebThread report active.
         */
        protected boolean isActive() {
            return (super.isActive() && ((WebThread) thread).isActive());
        }

        protected void changeStuckStatus(boolean stuck) {
            ((WebThread) thread).changeStuckStatus(stuck);
        }
    }
}
