/*
 * Runs the web container engine through the server's lifecycle calls: validateEngine loads
 * defaults and configuration, createEngine builds and starts the container manager and an async
 * timeout scheduler, startEngine opens the web listeners, and after notifyServerShutdown the
 * listeners can be blocked and stopped before destroyEngine shuts the manager down. validateEngine
 * publishes the instance returned by getInstance and fills the static descriptor that createEngine
 * needs, so getInstance returns null until it has run. Both setup methods run under a code subject
 * login that is logged out in a finally block.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEngine;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.WebModuleDeployerFactory;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.engine.descriptor.WebContainerJaxbHelper;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.property.PropertyUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ThreadPoolThreadFactory;
import jeus.xml.binding.jeusDD.ServerType;

public class WebContainer implements JeusEngine {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private static WebContainer webContainer;

    private static final String WEB_CONTAINER_DEFAULTS_PROPERTY_FILE = "META-INF/web-container-defaults" +
            ".properties";

    /**
     * Set by startEngine and cleared by stopEngine, so listeners are started at most once per
     * start and stop cycle.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    // validateEngine이 성공할 때만 1이 된다.
    private final AtomicBoolean validated = new AtomicBoolean();

    /**
     * Stays false until notifyServerShutdown, and blockNewRequests and stopEngine do nothing
     * before then.
     */
    private boolean canStopListeners;

    private WebContainerManager containerManager;

    private static WebContainerDescriptor desc;

    private ScheduledThreadPoolExecutor asyncTimeoutProcessorPool;

    private int defaultOutputBufferSize;
    private static final int DEFAULT_OUTPUT_BUFFER_SIZE = 8192;
    private String defaultHttpVersion;
    private byte[] _100ContinueByteArray;
    /**
     * Upper bound for the output buffer size, read from the defaults resource during validation.
     */
    int maxDefaultBufferSize;

    public static WebContainer getInstance() {
        return webContainer;
    }

    public WebContainerManager getContainerManager() {
        return containerManager;
    }

    public ScheduledThreadPoolExecutor getAsyncTimeoutProcessorPool() {
        return asyncTimeoutProcessorPool;
    }

    public void validateEngine() throws ContainerException {
        // Returns early once a previous validation succeeded; a failed one leaves the flag false,
        // so validation can be tried again.
        if (validated.get()) return;

        this.webContainer = this;

        SecurityCommonService.loginCodeSubjectWithRuntimeException();
        try {
            getContainerDefaultPropertyFile();

            Socket ssocket = new Socket();
            // The default send buffer of a fresh unconnected socket sets the output buffer size,
            // raised to at least 8192 and otherwise capped at maxDefaultBufferSize; for example
            // 4096 becomes 8192, and 131072 with a maximum of 65536 becomes 65536.
            defaultOutputBufferSize = ssocket.getSendBufferSize();
            if (defaultOutputBufferSize < DEFAULT_OUTPUT_BUFFER_SIZE)
                defaultOutputBufferSize = DEFAULT_OUTPUT_BUFFER_SIZE;
            else if (defaultOutputBufferSize > maxDefaultBufferSize)
                defaultOutputBufferSize = maxDefaultBufferSize;

            if (logger.isLoggable(JeusMessage_WebContainer0._1003_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1003_LEVEL
                        , JeusMessage_WebContainer0._1003
                        , ssocket.getSendBufferSize()
                        , defaultOutputBufferSize);
            }

            try {
                ssocket.close();
            } catch (IOException ex) {
            }

            //test code
            try {
                String str = "test";
                str.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException uee) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1006_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1006_LEVEL, JeusMessage_WebContainer0._1006, uee);
                }
            }

            //필요한 PropertyInfo 정보를 얻어낸다. ServerType
            ServerType serverType = JEUSConfigurationRoot.getInstance().getServerDescriptor().getServerType();

            desc = WebContainerJaxbHelper.convertJaxbToDescriptor(serverType);
            SessionClusterDescriptor sessionClusterDescriptor = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getSessionClusterDescriptor();

            desc.setStickyRoutingConfig(sessionClusterDescriptor.getStickyEncodingRule());
            // Only reached when every step above succeeded; any Throwable instead is wrapped in a
            // ContainerException and the flag stays false.
            validated.compareAndSet(false, true);
        } catch (Throwable t) {
            ContainerException ce = new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1004), t);
            throw ce;
        } finally {
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    private void getContainerDefaultPropertyFile() throws IOException {
        // A missing resource yields a null stream, and Properties.load then throws, which
        // validateEngine wraps in its ContainerException.
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(WEB_CONTAINER_DEFAULTS_PROPERTY_FILE);
        try {
            Properties properties = new Properties();
            properties.load(inputStream);

            defaultHttpVersion = (String) properties.get("HTTP_VERSION");
            StringBuilder sb = new StringBuilder(30);
            // With HTTP_VERSION set to HTTP/1.1 this caches the bytes of HTTP/1.1 100 Continue
            // followed by a blank line, encoded with the platform default charset.
            sb.append(defaultHttpVersion).append(" 100 Continue").append("\r\n").append("\r\n");
            _100ContinueByteArray = sb.toString().getBytes();
            // A missing or non-numeric MAX_DEFAULT_OUTPUT_BUFFER_SIZE throws NumberFormatException
            // and fails validation.
            maxDefaultBufferSize = Integer.parseInt((String) properties.get("MAX_DEFAULT_OUTPUT_BUFFER_SIZE"));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void createEngine(List<String> argList) throws ContainerException {
        SecurityCommonService.loginCodeSubjectWithRuntimeException();

        try {
            // desc is filled by validateEngine, so validation must have succeeded before the
            // manager is built.
            if (!validated.get())
                validateEngine();

            assert (desc != null);

            //container를 create한다.
            containerManager = new WebContainerManager(argList, desc);

            // PropertyUtil 에 container properties 를 설정한다.
            PropertyUtil.setContainerProperties(containerManager.getContainerProperties());

            int asyncTimeoutMinThreads = desc.getAsyncTimeoutMinThreads();
            // A configured minimum of 0 is raised to 1 so at least one core thread is kept;
            // removal on cancel keeps cancelled timeouts out of the scheduler's queue.
            if (asyncTimeoutMinThreads == 0) asyncTimeoutMinThreads = 1;
            asyncTimeoutProcessorPool = new ScheduledThreadPoolExecutor(asyncTimeoutMinThreads,
                    new ThreadPoolThreadFactory("AsyncTimeoutWork", true));
            asyncTimeoutProcessorPool.setRemoveOnCancelPolicy(true);

            containerManager.startContainer();

            DeploymentAdministrator.getInstance().setWebModuleDeployerFactory(new WebModuleDeployerFactory());
		} catch (Throwable t) {
            destroyEngine();    // partially started objects currently exist. we need to stop them.
            // A ContainerException is rethrown unchanged; anything else is wrapped with the
            // create-failure message.
            if (t instanceof ContainerException) {
                throw (ContainerException) t;
            } else {
                ContainerException ce = new ContainerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1005), t);
                throw ce;
            }
        } finally {
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    public void startEngine() throws Exception {
        // Does nothing before createEngine has built the manager or while listeners are already
        // started.
        if (containerManager != null && started.compareAndSet(false, true)) {
            containerManager.startWebListeners();
        }
    }

    public void notifyServerShutdown() {
        canStopListeners = true;
    }


    public void blockNewRequests() {
        if (canStopListeners)
            containerManager.blockNewRequests();
    }

    public long stopEngine(long timeoutMillis) {
        // stop all web listeners and return the remaining time
        if (containerManager != null && canStopListeners) {
            // stopWebListeners uses up part of the timeout and returns what is left; without a
            // prior notifyServerShutdown the whole timeout comes back unused.
            long remainTime = containerManager.stopWebListeners(timeoutMillis);
            if (asyncTimeoutProcessorPool != null)
                asyncTimeoutProcessorPool.shutdownNow();
            // Clearing the flag lets a later startEngine open the listeners again.
            started.compareAndSet(true, false);
            return remainTime;
        } else {
            return timeoutMillis;
        }
    }

    public void destroyEngine() {
        // Also called from the failure path of createEngine, so it acts only when a manager was
        // actually created.
        if (containerManager != null) {
            containerManager.shutdown();
        }
    }

    public int getSocketSendBufferSize() {
        // Zero until validateEngine has run.
        return defaultOutputBufferSize;
    }

    public boolean isRunning() throws Exception {
        return started.get();
    }

    public String getDefaultHttpVersion() {
        return defaultHttpVersion;
    }

    public byte[] get_100ContinueByteArray() {
        return _100ContinueByteArray;
    }
}
