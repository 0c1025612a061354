/* Stand-in for the JEUS server (jeus.server.Server): the process that hosts the web engine. It does the host's part
 * and no more: reads the server configuration (JEUSConfigurationRoot), sets up the environment (JeusEnvironment: the
 * domain, this server, its home for logs and work files), opens the server listeners (one UnifiedTransportServer
 * each), creates and starts the web engine (jeus.servlet.engine.WebContainer), deploys the web applications given
 * on the command line (DeploymentAdministrator; one that fails is reported and left out), and at shutdown undeploys
 * them and stops and destroys the engine. It starts the server services that the engine provides (the web container
 * service, CWDP) before the engine. While it runs, it takes the administration's commands on its console (standard
 * input, one a line, answered on standard output): see execute(String).
 *
 * Usage: java jeus.server.Server <server configuration file> [<web application (.war or directory)>[@<virtual host>] ...]
 * An application is deployed to the default virtual host, or with "@<virtual host name>[,<name>...]" to the virtual
 * hosts of those names (the deployment description's virtual host name).
 * The domain home is the configuration file's directory (system property jeus.domain.home overrides it); the server
 * home is DOMAIN_HOME/servers/<server name> (jeus.server.home overrides it): logs go to SERVER_HOME/logs, work files
 * to SERVER_HOME/.workspace. The JVM's shutdown (SIGTERM, Ctrl-C) shuts the server down. */
package jeus.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.enterprise.deploy.spi.Target;
import javax.management.ObjectName;

import jeus.deploy.JeusDeploymentException;
import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.j2ee.J2EEServer;
import jeus.security.spi.SecurityInstaller;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.servlet.connection.unified.cwdp.CWDPListener;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.management.WebContainerServiceInternal;
import jeus.servlet.service.CWDPClientService;
import jeus.transport.unification.UnifiedTransportConfig;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusServerProperties;
import jeus.util.server.DomainContext;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ClientAuthType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ListenersType;
import jeus.xml.binding.jeusDD.ServerSslType;
import jeus.xml.binding.jeusDD.ServerType;

public class Server {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.server");

    /** the domain home; default: the directory of the server configuration file */
    public static final String DOMAIN_HOME_PROPERTY = "jeus.domain.home";
    /** the domain name; default: domain1 */
    public static final String DOMAIN_NAME_PROPERTY = "jeus.domain.name";
    /** the server home; default: DOMAIN_HOME/servers/&lt;server name&gt; */
    public static final String SERVER_HOME_PROPERTY = "jeus.server.home";
    /** milliseconds the requests in progress get at shutdown; default 10000 */
    public static final String SHUTDOWN_TIMEOUT_PROPERTY = "jeus.server.shutdown-timeout";

    private static final Object lifecycleLock = new Object();
    private static volatile Server instance;

    private final String serverName;
    private final File configurationFile;
    private final ObjectName objectName;
    private final List<UnifiedTransportServer> transportServers = new ArrayList<UnifiedTransportServer>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private UnifiedTransportServer baseTransportServer;
    /** the configuration last read */
    private ServerType configuration;
    private WebContainer webContainer;
    private boolean engineCreated;
    private Thread shutdownHook;
    private volatile boolean running;

    private Server(String serverName, File configurationFile, ObjectName objectName) {
        this.serverName = serverName;
        this.configurationFile = configurationFile;
        this.objectName = objectName;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: java " + Server.class.getName()
                    + " <server configuration file> [<web application (.war or directory)>[@<virtual host>] ...]");
            System.exit(2);
        }
        Server server;
        try {
            server = start(args);
        } catch (Throwable t) {
            logger.log(java.util.logging.Level.SEVERE, "the server failed to start", t);
            System.err.println("the server failed to start: " + t);
            System.exit(1);
            return;
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line = console.readLine(); line != null && server.isRunning(); line = console.readLine()) {
                if (!line.trim().isEmpty()) {
                    System.out.println(server.execute(line));
                }
            }
        } catch (IOException e) {
            logger.log(java.util.logging.Level.WARNING, "cannot read the console", e);
        }
        server.awaitShutdown();
    }

    /**
     * Starts a server in this JVM and returns once it serves: the configuration file, then the web applications.
     */
    public static Server start(String[] args) throws Exception {
        synchronized (lifecycleLock) {
            if (instance != null) {
                throw new IllegalStateException("a server is already running in this JVM: " + instance.serverName);
            }
            JeusServerProperties.load();
            File configurationFile = new File(args[0]).getAbsoluteFile();
            JEUSConfigurationRoot configuration = JEUSConfigurationRoot.load(configurationFile);
            ServerType serverType = configuration.getServerDescriptor().getServerType();
            String serverName = serverType.getName();

            File domainHome = new File(System.getProperty(DOMAIN_HOME_PROPERTY,
                    configurationFile.getParentFile().getPath())).getAbsoluteFile();
            String domainName = System.getProperty(DOMAIN_NAME_PROPERTY, "domain1");
            String serverHomePath = System.getProperty(SERVER_HOME_PROPERTY);
            File serverHome = serverHomePath != null ? new File(serverHomePath).getAbsoluteFile()
                    : new File(new File(domainHome, "servers"), serverName);
            if (!serverHome.isDirectory() && !serverHome.mkdirs()) {
                throw new IllegalStateException("cannot create the server home " + serverHome);
            }
            JeusEnvironment.init(new DomainContext(domainName, domainHome, false),
                    new ServerContext(serverName, serverHome, false, null));
            SecurityInstaller.install(configurationFile.getParentFile());

            Server server = new Server(serverName, configurationFile, J2EEServer.registerServer(serverName));
            instance = server;
            server.configuration = serverType;
            try {
                server.startup(serverType, Arrays.asList(args).subList(1, args.length));
            } catch (Exception e) {
                server.stop();
                throw e;
            }
            return server;
        }
    }

    private void startup(ServerType serverType, List<String> applications) throws Exception {
        ListenersType listeners = serverType.getListeners();
        String baseListenerName = listeners.getBase();
        for (ListenerType listener : listeners.getListener()) {
            UnifiedTransportServer transportServer = new UnifiedTransportServer(makeTransportConfig(listener));
            transportServer.start();
            transportServers.add(transportServer);
            if (listener.getName().equals(baseListenerName)) {
                baseTransportServer = transportServer;
            }
        }
        if (baseTransportServer == null) {
            throw new IllegalStateException("the base listener " + baseListenerName + " is not among the listeners");
        }
        ServerContext serverContext = JeusEnvironment.currentServerContext();
        serverContext.setServerHostInfo(new HostInfo(serverContext.getLocalHostName(), baseTransportServer.getLocalPort()));

        WebContainerServiceInternal.getInstance().createMBean(serverName, objectName);
        for (JeusLifeCycleService service : engineServices()) {
            service.startService();
        }

        webContainer = new WebContainer();
        webContainer.validateEngine();
        webContainer.createEngine(Arrays.asList(serverName, baseListenerName));
        engineCreated = true;

        for (String application : applications) {
            try {
                deploy(application);
            } catch (JeusDeploymentException e) {
                logger.log(java.util.logging.Level.SEVERE, "the application " + application + " failed to deploy", e);
            }
        }

        webContainer.startEngine();
        running = true;
        J2EEServer.setRunning(true);
        shutdownHook = new Thread(new Runnable() {
            public void run() {
                shutdown();
            }
        }, "JEUS-shutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        StringBuilder sb = new StringBuilder("JEUS server ").append(serverName).append(" started: web engine running");
        for (UnifiedTransportServer transportServer : transportServers) {
            sb.append(", listener ").append(transportServer.getName()).append(" on port ").append(transportServer.getLocalPort());
        }
        for (String id : DeploymentAdministrator.getInstance().getDeployedApplicationIds()) {
            sb.append(", application ").append(id);
        }
        logger.info(sb.toString());
        System.out.println(sb);
    }

    /**
     * The server services that the web engine provides, in their start order: the domain's web container service
     * (its MBean is registered before they start), the CWDP group id of this server, and the CWDP listener on the
     * base listener (both do nothing unless jeus.server.enableCWDP is set).
     */
    private static JeusLifeCycleService[] engineServices() {
        return new JeusLifeCycleService[] { WebContainerServiceInternal.getInstance(), CWDPClientService.getInstance(),
                CWDPListener.getInstance() };
    }

    private UnifiedTransportConfig makeTransportConfig(ListenerType listener) {
        UnifiedTransportConfig config = new UnifiedTransportConfig(listener.getName(), listener.getListenAddress(),
                listener.getListenPort());
        if (listener.getBacklog() != null) {
            config.setBacklog(listener.getBacklog());
        }
        if (listener.getReadTimeout() != null) {
            config.setReadTimeout(listener.getReadTimeout());
        }
        ServerSslType ssl = listener.getSsl();
        if (ssl != null) {
            config.setEnableSSL(true);
            config.setKeyStorePath(resolve(ssl.getKeyStoreFile()));
            config.setKeyStorePassword(ssl.getKeyStorePassword());
            if (ssl.getKeyStoreType() != null) {
                config.setKeyStoreType(ssl.getKeyStoreType());
            }
            config.setTrustStorePath(resolve(ssl.getTrustStoreFile()));
            config.setTrustStorePassword(ssl.getTrustStorePassword());
            if (ssl.getTrustStoreType() != null) {
                config.setTrustStoreType(ssl.getTrustStoreType());
            }
            config.setNeedClientAuth(ssl.getClientAuth() == ClientAuthType.REQUIRED);
            config.setWantClientAuth(ssl.getClientAuth() == ClientAuthType.OPTIONAL);
        }
        return config;
    }

    /** a path of the configuration, relative to the configuration file's directory */
    private String resolve(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isAbsolute() ? path : new File(configurationFile.getParentFile(), path).getPath();
    }

    /**
     * Executes a command of the server's console and returns its answer:
     * <ul>
     * <li>{@code deploy <application>[@<virtual host>[,...]]}: deploys a web application as on the command line;</li>
     * <li>{@code undeploy <application id> [<graceful timeout>]}: undeploys it, giving the requests in progress up to
     * that many milliseconds (default 0) to finish;</li>
     * <li>{@code redeploy <application id>}: deploys it again from where it was deployed from, gracefully: the old
     * version finishes its requests and sessions while the new one serves the new requests (a module that asks for
     * periodic class reload checks is not a version: it is undeployed and deployed again);</li>
     * <li>{@code apply}: reads the configuration file again and hands what changed to the web engine.</li>
     * </ul>
     */
    public String execute(String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        synchronized (lifecycleLock) {
            if (instance != this) {
                return "the server is not running";
            }
            DeploymentAdministrator administrator = DeploymentAdministrator.getInstance();
            try {
                if (words[0].equals("deploy") && words.length == 2) {
                    return "deployed " + deploy(words[1]);
                } else if (words[0].equals("undeploy") && (words.length == 2 || words.length == 3)) {
                    administrator.undeploy(words[1], words.length == 3 ? Long.parseLong(words[2]) : 0L);
                    return "undeployed " + words[1];
                } else if (words[0].equals("redeploy") && words.length == 2) {
                    administrator.redeploy(words[1]);
                    return "redeployed " + words[1];
                } else if (words[0].equals("apply") && words.length == 1) {
                    return applyConfiguration();
                }
                return "commands: deploy <application>[@<virtual host>[,...]], undeploy <application id> "
                        + "[<graceful timeout milliseconds>], redeploy <application id>, apply";
            } catch (Exception e) {
                logger.log(java.util.logging.Level.WARNING, commandLine + ": failed", e);
                return commandLine.trim() + ": failed: " + e;
            }
        }
    }

    /** Deploys "&lt;application&gt;[@&lt;virtual host names, comma separated&gt;]" and returns its id. */
    private String deploy(String application) throws JeusDeploymentException {
        String virtualHostName = null;
        int at = application.lastIndexOf('@');
        if (at > 0 && application.indexOf(File.separatorChar, at) < 0) {
            virtualHostName = application.substring(at + 1);
            application = application.substring(0, at);
        }
        File file = new File(application).getAbsoluteFile();
        ApplicationDeploymentDescription description = new ApplicationDeploymentDescription(applicationIdOf(file),
                file.getPath());
        description.setVirtualHostName(virtualHostName);
        DeploymentAdministrator.getInstance().deploy(description);
        return description.getApplicationId();
    }

    /**
     * Reads the configuration file again, hands what differs from the configuration last read to the web engine's
     * configuration observers, and reports what each change came to (activated, or pending until a restart).
     */
    private String applyConfiguration() throws Exception {
        ServerType next = JEUSConfigurationRoot.load(configurationFile).getServerDescriptor().getServerType();
        ConfigurationChange change = ConfigurationManagerAgentService.applyChanges(configuration, next);
        configuration = next;
        StringBuilder sb = new StringBuilder("applied ").append(configurationFile);
        describe(change, "\n  ", sb);
        logger.info(sb.toString());
        return sb.toString();
    }

    private static void describe(ConfigurationChange change, String indent, StringBuilder sb) {
        for (ConfigurationChange child : change.getChildChanges()) {
            sb.append(indent).append(child);
            describe(child, indent + "  ", sb);
        }
    }

    private static String applicationIdOf(File application) {
        String name = application.getName();
        if (!application.isDirectory() && name.toLowerCase().endsWith(".war")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }

    /**
     * Shuts the running server down: undeploys the applications, then stops and destroys the web engine and closes
     * the listeners.
     */
    public static void shutdown() {
        Server server = instance;
        if (server != null) {
            server.stop();
        }
    }

    private void stop() {
        synchronized (lifecycleLock) {
            if (instance != this) {
                return;
            }
            running = false;
            long timeout = Long.getLong(SHUTDOWN_TIMEOUT_PROPERTY, 10000L);
            try {
                J2EEServer.setRunning(false);
                DeploymentAdministrator.getInstance().undeployAll(timeout);
                if (engineCreated) {
                    webContainer.notifyServerShutdown();
                    webContainer.blockNewRequests();
                    webContainer.stopEngine(timeout);
                    webContainer.destroyEngine();
                }
            } catch (Throwable t) {
                logger.log(java.util.logging.Level.WARNING, "the web engine did not stop cleanly", t);
            } finally {
                JeusLifeCycleService[] services = engineServices();
                for (int i = services.length - 1; i >= 0; i--) {
                    try {
                        services[i].stopService();
                    } catch (Throwable t) {
                        logger.log(java.util.logging.Level.WARNING, "the service " + services[i].getServiceName()
                                + " did not stop cleanly", t);
                    }
                }
                WebContainerServiceInternal.getInstance().destroyMBean();
                for (UnifiedTransportServer transportServer : transportServers) {
                    transportServer.stop();
                }
                transportServers.clear();
                if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
                    try {
                        Runtime.getRuntime().removeShutdownHook(shutdownHook);
                    } catch (IllegalStateException ignored) {
                        // the JVM is shutting down already
                    }
                }
                instance = null;
                logger.info("JEUS server " + serverName + " stopped");
                stopped.countDown();
            }
        }
    }

    /** Waits until the server is shut down. */
    public void awaitShutdown() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Server getInstance() {
        return instance;
    }

    /** the managed object of the server: the server itself answers for it */
    public static Server getMBeanInstance() {
        return instance;
    }

    /** the object name of the server's managed object (JSR-77 J2EEServer) */
    public static ObjectName getObjectName() {
        Server server = instance;
        return server == null ? null : server.objectName;
    }

    public boolean isRunning() {
        return running;
    }

    public String getServerName() {
        return serverName;
    }

    /** the unified transport server of the base listener */
    public UnifiedTransportServer getBaseUnifiedTransportServer() {
        return baseTransportServer;
    }

    /** the deployment target (JSR-88) this server is */
    public Target getTarget() {
        return new Target() {
            public String getName() {
                return serverName;
            }

            public String getDescription() {
                return "JEUS server " + serverName;
            }
        };
    }
}
