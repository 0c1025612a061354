/*
 * Base class for a network connector. The constructor reads a connection descriptor into a name,
 * an IP, a port and thread-pool limits. It then builds the processor pipeline, a thread pool
 * manager over that pipeline's worker pool, a pipeline statistic and an I/O selector. Calls must
 * run in order: constructor, then init (subclass initialize, then export to start statistics and
 * pipeline), then finish, which stops and tears everything down. Incoming work runs in
 * ProcessorTasks, which getProcessorTask creates through the subclass factory, binds to this
 * connector and pipeline, and keeps in a shared queue until returnTask removes them.
 */
package jeus.servlet.connector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;

import jeus.io.Selector;
import jeus.io.handler.StreamHandler;
import jeus.io.helper.IOComponentCreator;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.pipeline.Pipeline;
import jeus.servlet.connector.pipeline.PipelineStatistic;
import jeus.servlet.connector.pipeline.ThreadPoolExecutorPipeline;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.tcp.ConnectionHandshaker;
import jeus.util.JDKVendor;
import jeus.util.logging.JeusLogger;

@Deprecated
public abstract class WebConnector {

    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");

    /**
     * Fully qualified Pipeline class that newPipeline loads by reflection; when it cannot be
     * loaded or instantiated a ThreadPoolExecutorPipeline is used instead.
     */
    private String pipelineClassName = Constants.DEFAULT_PIPELINE_CLASS_NAME;

    /**
     * Thread-pool defaults, used as they are when the descriptor has no thread pool descriptor;
     * otherwise the constructor replaces the max and min thread counts, the queue size and the
     * idle timeout, while threadsIncrement stays 1 in every case.
     */
    private int maxQueueSize = 4096;

    private int maxWorkerThreads = 20;

    private int minWorkerThreads = 10;

    private long threadsTimeout = 3000L;

    private int threadsIncrement = 1;

    /**
     * Tasks handed out by getProcessorTask and not yet passed to returnTask; a concurrent queue
     * lets offer and remove run from several threads without outside locking.
     */
    private ConcurrentLinkedQueue<ProcessorTask> activeProcessorTasks = new ConcurrentLinkedQueue<ProcessorTask>();

    private boolean persistentConnection = true;

    protected String name; // name of connector: listener id and port

    protected String ip = null;

    /**
     * Stays -1 when the descriptor is null, and finish sets it back to -1.
     */
    protected int port = -1;

    /**
     * Created once by initPipeline and set to null by finishPipelines, so later starts and stops
     * fall through their null checks.
     */
    protected Pipeline processorPipeline;    // Pipelines containing
    // ProcessorTasks

    protected PipelineStatistic pipelineStat;

    protected jeus.servlet.connector.WebContentHandlerCreator
            webContentHandlerCreator;

    protected WebContainerManager webContainerMngr;

    // thread pool manager
    protected jeus.servlet.connector.WebThreadPoolManager
            threadPoolManager;

    private ConnectionDescriptor
            connDesc;

    protected ConnectionHandshaker handshaker;

    protected jeus.servlet.connector.WebConnectionListener
            connectionListener;

    public WebConnector() {
    }

    /**
     * Per-connection context objects keyed by stream handler; WebStreamContentReceiver removes the
     * entry for a failed connection and hands it to the connection listener.
     */
    protected Map connectionContextMap = new HashMap();

    protected boolean requireClientAuth = false;

    protected boolean wantClientAuth = false;

    private static String defaultKeystoreType = "JKS";

    /**
     * Default SSL protocol name, chosen once when the class loads by a JDK vendor check: "SSL"
     * when the check matches, "TLS" otherwise.
     */
    protected static String DEFAULT_PROTOCOL;

    static {
        if (JDKVendor.isIBMJDK()) {
            DEFAULT_PROTOCOL = "SSL";
        }
        else {
            DEFAULT_PROTOCOL = "TLS";
        }
    }

    private SSLContext context;

    public WebConnector(jeus.servlet.common.
            WebContainerManager webContainerMngr,
            jeus.servlet.engine.descriptor.
                    ConnectionDescriptor connDesc)
            throws WebConnectorException {

        this(webContainerMngr, connDesc, "");
    }

    /**
     * Selector shared by this connector's connections; the constructor creates it only if it is
     * still null, and finish destroys it.
     */
    protected Selector jeusSelector;

    /**
     * This constructor will create an WebConnector
     */
    public WebConnector(jeus.servlet.common.
            WebContainerManager webContainerMngr,
            jeus.servlet.engine.descriptor.
                    ConnectionDescriptor connDesc, String postFix)
            throws WebConnectorException {

        this.connDesc = connDesc;

        // With a null descriptor the constructor only logs and returns, leaving pipeline,
        // statistic, thread pool manager and selector null and port at -1; export, unexport and
        // finish check each of these for null.
        if (connDesc == null) {
            if (logger.isLoggable(JeusMessage_WebContainer10._10220_LEVEL)) {
                logger.log(JeusMessage_WebContainer10._10220_LEVEL, JeusMessage_WebContainer10._10220);
            }
            return;
        }

        // what we need is IP and port for webcontainer.
        this.ip = connDesc.getIp();
        this.port = connDesc.getPort();
        // For listener http1 on port 8088 the name is http1(8088); it becomes the pipeline thread
        // prefix and the base of the selector name.
        name = connDesc.getListenerId() + "(" + port + ")";

        setPersistentConnection();

        ThreadPoolDescriptor poolDesc =
                connDesc.getThreadPoolDescriptor();

        if (poolDesc != null) {
            this.maxWorkerThreads = poolDesc.getMaxThreadNum();
            this.minWorkerThreads = poolDesc.getMinThreadNum();
            this.maxQueueSize = poolDesc.getMaxQueue();
            this.threadsTimeout = poolDesc.getMaxIdleTime();
        }

        this.webContainerMngr = webContainerMngr;

        // The pipeline has to exist first, because the thread pool manager below is given the
        // pipeline's worker thread pool.
        initPipeline(name);

        threadPoolManager =
                new jeus.servlet.connector.WebThreadPoolManager
                        (this, webContainerMngr, connDesc,
                                processorPipeline.getWorkThreadPool());

        // The statistic id is the thread pool id with postFix appended; postFix is empty when the
        // two-argument constructor is used.
        pipelineStat =
                new PipelineStatistic(port,
                        threadPoolManager.getThreadPoolId() + postFix);

        // The descriptor's selector count is passed to createSelector; with an empty postFix the
        // selector for http1(8088) is named http1(8088)-Selector.
        int selectorNum = connDesc.getSelectorCount();
        IOComponentCreator creator = new IOComponentCreator(1, name + postFix);

        if (jeusSelector == null)
            jeusSelector = creator.createSelector(name + postFix + "-Selector", selectorNum, false);

        if (logger.isLoggable(JeusMessage_WebContainer10._10222_LEVEL)) {
            logger.log(JeusMessage_WebContainer10._10222_LEVEL, JeusMessage_WebContainer10._10222, name);
        }
    }

    /**
     * Initialization Method. It will initialize
     * different properties of the WebConnector
     * instance and then export it.
     *
     * @throws jeus.servlet.engine.ContainerException
     */
    public void init() throws
            jeus.servlet.engine.ContainerException {
        // Initialize connector. Each connector
        // implements its own procedure.
        initialize();

        // An IOException from export is logged and rethrown as a ContainerException; a
        // ContainerException from initialize propagates unchanged, and export then does not run.
        try {
            export();
        }
        catch (IOException e) {
            // WebConnector log msg
            if (logger.isLoggable(JeusMessage_WebContainer10._10223_LEVEL)) {
                logger.log(JeusMessage_WebContainer10._10223_LEVEL, JeusMessage_WebContainer10._10223,
                        name, e);
            }
            throw new ContainerException(e);
        }
    }

    /**
     * Starts the statistics and the processor
     * pipeline of this connector.
     *
     * @throws IOException
     */
    protected void export() throws IOException {

        if (logger.isLoggable(JeusMessage_WebContainer10._10224_LEVEL)) {
            logger.log(JeusMessage_WebContainer10._10224_LEVEL, JeusMessage_WebContainer10._10224,
                    new Object[]{name, String.valueOf(port)});
        }

        // stat start
        if (pipelineStat != null) {
            // Statistics start before the pipeline begins processing; unexport stops the two in
            // the reverse order.
            pipelineStat.start();
        }

        startPipelines();
    }

    /**
     * Stops the processor pipeline and the
     * statistics of this connector.
     */
    protected void unexport() {

        if (logger.isLoggable(JeusMessage_WebContainer10._10225_LEVEL)) {
            logger.log(JeusMessage_WebContainer10._10225_LEVEL, JeusMessage_WebContainer10._10225,
                    new Object[]{name, String.valueOf(port)});
        }

        stopPipelines();

        // stat stop
        if (pipelineStat != null) {
            pipelineStat.stop();
        }
    }

    public void finish() {

        // Teardown order: stop pipeline and statistics, run the subclass destroy, destroy the
        // selector, finish and drop the pipeline, finish statistics, then destroy the thread pool.
        unexport();

        destroy();

        if (jeusSelector != null)
            jeusSelector.destroySelector();

        finishPipelines();

        if (pipelineStat != null) {
            pipelineStat.finish();
        }

        // free thread pool: should be executed after finishPipeline
        if (threadPoolManager != null) {
            threadPoolManager.destroy();
        }

        // free resources
        webContainerMngr = null;
        // Port -1 and an empty name mark the connector as finished; the descriptor, listener and
        // handshaker fields keep their values.
        port = -1;
        name = "";
    }

    /**
     * Creates the pipeline only on the first call but runs initPipeline on it every time; being
     * final, this step cannot be replaced by subclasses. The name argument becomes the thread
     * prefix, while the pipeline itself is named JeusWebProcessor with priority 10.
     */
    protected final void initPipeline(String name) {
        if (processorPipeline == null) {
            processorPipeline =
                    newPipeline("JeusWebProcessor",
                            port,
                            10,
                            maxWorkerThreads,
                            minWorkerThreads,
                            maxQueueSize,
                            threadsIncrement,
                            threadsTimeout,
                            name, pipelineStat);
        }

        processorPipeline.initPipeline();
    }


    /**
     * Instantiates the class through its no-argument constructor and copies every limit onto it.
     * Only the three caught exceptions lead to the fallback; a class that is not a Pipeline ends
     * in a ClassCastException from the cast.
     */
    private Pipeline newPipeline(String name, int port,
                                 int priority, int maxThreads,
                                 int minThreads, int maxQueueSize,
                                 int threadsIncrement,
                                 long threadsTimeout,
                                 String threadPrefix,
                                 PipelineStatistic pipelineStat) {
        Class className = null;
        Pipeline pipeline = null;
        try {
            className = Class.forName(this.pipelineClassName);
            pipeline = (Pipeline) className.newInstance();
        }
        catch (ClassNotFoundException ex) {
            if (logger.isLoggable(JeusMessage_WebContainer10._10226_LEVEL)) {
                logger.log(JeusMessage_WebContainer10._10226_LEVEL, JeusMessage_WebContainer10._10226,
                        new Object[]{name, pipelineClassName});
            }
            pipeline = new ThreadPoolExecutorPipeline();
        }
        catch (InstantiationException ex) {
            if (logger.isLoggable(JeusMessage_WebContainer10._10227_LEVEL)) {
                logger.log(JeusMessage_WebContainer10._10227_LEVEL, JeusMessage_WebContainer10._10227,
                        new Object[]{name, pipelineClassName});
            }
            pipeline = new ThreadPoolExecutorPipeline();
        }
        catch (IllegalAccessException ex) {
            if (logger.isLoggable(JeusMessage_WebContainer10._10227_LEVEL)) {
                logger.log(JeusMessage_WebContainer10._10227_LEVEL, JeusMessage_WebContainer10._10227,
                        new Object[]{name, pipelineClassName});
            }
            pipeline = new ThreadPoolExecutorPipeline();
        }

        if (logger.isLoggable(JeusMessage_WebContainer10._10228_LEVEL)) {
            logger.log(JeusMessage_WebContainer10._10228_LEVEL, JeusMessage_WebContainer10._10228,
                    new Object[]{name,
                            String.valueOf(port),
                            pipeline.getClass().getName()});
        }
        // Pipeline and statistic are linked in both directions only when a statistic is passed in.
        if (pipelineStat != null) {
            pipeline.setPipelineStatistic(pipelineStat);
            pipelineStat.setProcessorPipeline(pipeline);
        }
        pipeline.setMaxThreads(maxThreads);
        pipeline.setMinThreads(minThreads);
        pipeline.setName(name);
        pipeline.setPort(port);
        pipeline.setPriority(priority);
        pipeline.setMaxQueueSize(maxQueueSize);
        pipeline.setThreadsIncrement(threadsIncrement);
        pipeline.setThreadsTimeout(threadsTimeout);
        pipeline.setThreadPrefix(threadPrefix);
        return pipeline;
    }

    private void startPipelines() {
        if (processorPipeline != null)
            processorPipeline.startPipeline();
    }

    private void stopPipelines() {
        if (processorPipeline != null)
            processorPipeline.stopPipeline();
    }

    /**
     * Setting the field to null afterwards keeps a second finish from finishing the same pipeline
     * again.
     */
    private void finishPipelines() {
        if (processorPipeline != null) {
            processorPipeline.finishPipeline();
            processorPipeline = null;
        }
    }

    /**
     * Subclass factory for the concrete task type; getProcessorTask calls it on every request, so
     * no task is reused.
     */
    public abstract ProcessorTask newProcessorTask
            (WebThreadPoolManager threadPoolManager);

    /**
     * Builds a fresh task, binds it to this connector and the current pipeline, and records it in
     * activeProcessorTasks; a task never passed to returnTask stays in that queue.
     */
    public ProcessorTask getProcessorTask() {
        ProcessorTask task;

        task = newProcessorTask(threadPoolManager);

        task.setConnector(this);

        task.setPipeline(processorPipeline);

        activeProcessorTasks.offer(task);
        return task;
    }

    /**
     * Null is ignored, and an argument that is not a ProcessorTask throws ClassCastException.
     * Removal matches by equals and does nothing for a task that is not queued, so returning a
     * task twice has no further effect.
     */
    public void returnTask(Task task) {
        if (task == null) return;

        ProcessorTask processor = (ProcessorTask) task;
        activeProcessorTasks.remove(processor);
    }

    public void incrementTotalAcceptCount() {
        if (pipelineStat != null) {
            pipelineStat.incrementTotalAcceptCount();
        }
    }

    /**
     * Returns the live queue, not a copy.
     */
    public ConcurrentLinkedQueue<ProcessorTask>
    getActiveProcessorTasks() {
        return activeProcessorTasks;
    }

    public Pipeline getProcessorPipeline() {
        return processorPipeline;
    }


    public PipelineStatistic getPipelineStatistic() {
        return pipelineStat;
    }

    /**
     * The constructor calls this, so isPersistentConnection is true unless a subclass later calls
     * unsetPersistentConnection or overrides this method.
     */
    protected void setPersistentConnection() {
        this.persistentConnection = true;
    }

    protected void unsetPersistentConnection() {
        this.persistentConnection = false;
    }

    public boolean isPersistentConnection() {
        return this.persistentConnection;
    }

    /**
     * Run first by init, before export starts statistics and the pipeline.
     */
    public abstract void initialize()
            throws ContainerException;

    /**
     * Run by finish after the pipeline and statistics are stopped and before the selector is
     * destroyed.
     */
    public abstract void destroy();

    public jeus.servlet.engine.descriptor.
            ConnectionDescriptor getConnectionDescriptor() {
        return connDesc;
    }

    /*
     * Returns a (file based) keystore loaded with the result of
     * key store type, file, and password. This is a convenience method
     * suitable for encapsulating some of the complexity of creating a keystore.
     *
     * @param type the type of keystore
     * @param path the absolute path and file name of the keystore
     * @param pass the password for the keystore
     * @return loaded keystore object
     *
     * @exception java.io.IOException thrown when the keystore cannot be
     * loaded
     */
    protected KeyStore getStore(String type, String path,
                                String pass)
            throws java.io.IOException {

        KeyStore ks = null;
        InputStream istream = null;
        try {
            ks = KeyStore.getInstance(type);
            // PKCS11 stores are loaded with a null stream, so path is not opened for them; every
            // other type reads the file at path.
            if (!"PKCS11".equalsIgnoreCase(type))
                istream = new FileInputStream(path);
            ks.load(istream, pass.toCharArray());
        }
        catch (FileNotFoundException fnfe) {
            throw fnfe;
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (Exception ex) {
            // Any other failure, such as an unknown store type or a null pass, comes back as an
            // IOException naming path.
            throw new IOException("Exception trying to load " +
                    "keystore " + path + ": " +
                    ex.getMessage());
        }
        finally {
            // A failure to close the stream is ignored so it cannot replace the loaded store or
            // the exception already thrown.
            if (istream != null) {
                try {
                    istream.close();
                }
                catch (IOException ioe) {
                }
            }
        }
        return ks;
    }

    //////////////////////////////////////////////////////////////
    // For PROCESSOR
    protected ArrayList handlerList = new ArrayList();

    /**
     * handlerList is a plain unsynchronized ArrayList, and getHandlerList returns that same list,
     * so callers see and change it directly.
     */
    public void addHandlerList(StreamHandler handler) {
        handlerList.add(handler);
    }

    public ArrayList getHandlerList() {
        return handlerList;
    }

    public int getMinWorkerThreads() {
        return minWorkerThreads;
    }

    public jeus.servlet.tcp.ConnectionHandshaker getHandshaker() {
        return handshaker;
    }

    public WebConnectionListener getConnectionListener() {
        if (connectionListener != null)
            return connectionListener;

        return null;
    }

    /**
     * Returns null for an unknown key; WebStreamContentReceiver removes an entry when its
     * connection fails.
     */
    public Object getConnectionContext(Object key) {
        return connectionContextMap.get(key);
    }

    public jeus.io.Selector getJeusSelector() {
        return this.jeusSelector;
    }

    public SSLContext getSSLContext() {
        return this.context;
    }

    public boolean getClientAuth() {
        return wantClientAuth;
    }
}
