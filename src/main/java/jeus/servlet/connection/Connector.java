/*
 * Abstract base for a listener of the web container, named by the listener id and type taken from
 * its connection descriptor. Subclasses supply the thread pool managers and the init,
 * startConnector, run and destroy steps. registerMBean first creates and starts the listener
 * management bean, then registers every thread pool manager under it, so the pool beans rely on
 * webListenerMo already being set. Connectors sort by listener id.
 */
package jeus.servlet.connection;

import java.util.logging.Level;

import jeus.security.base.SecurityCommonService;
import jeus.security.base.ServiceException;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.management.WebEngineMoInternal;
import jeus.servlet.management.WebListenerMoInternal;
import jeus.util.LeftTime;
import jeus.util.logging.JeusLogger;

public abstract class Connector implements Runnable, Comparable<Connector> {

    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");

    protected final WebContainerManager webContainerMngr;

    protected final String listenerId;

    protected final String listenerType;

    protected ConnectionDescriptor connDesc;

    protected String ip;

    /**
     * The 8080 default only lasts until initParameters replaces it with the descriptor's port,
     * which happens inside the constructor.
     */
    protected int port = 8080;

    protected int backlog = 50;

    protected WebListenerMoInternal webListenerMo;

    /**
     * initParameters is overridable and runs inside this constructor, so a subclass override runs
     * before that subclass's own field initializers and constructor body.
     */
    protected Connector(final WebContainerManager webContainerMngr, final ConnectionDescriptor desc) throws ContainerException {
        this.webContainerMngr = webContainerMngr;
        this.listenerId = desc.getListenerId();
        this.listenerType = desc.getListenerType();
        initParameters(desc);
    }

    protected void initParameters(final ConnectionDescriptor desc) throws ContainerException {
        connDesc = desc;
        port = connDesc.getPort();
    }

    public String toString() {
        return listenerType + '-' + listenerId;
    }

    /**
     * Reads the id from connDesc, while toString and compareTo use the listenerId field captured
     * at construction; the two differ only if initParameters is later given a descriptor with
     * another id.
     */
    public String getListenerId() {
        return connDesc.getListenerId();
    }

    public String getListenerType() {
        return listenerType;
    }

    public int getPort() {return port;}

    public boolean isSecure() {return connDesc.isSecure();}

    public ConnectionDescriptor getConnectionDescriptor() {
        return connDesc;
    }

    public abstract ThreadPoolManager[] getThreadPoolManager();

    public abstract void init() throws ContainerException;

    public abstract void startConnector() throws ContainerException;

    public abstract void run();

    public abstract void destroy();

    /**
     * Default is a no-op for connectors without workers to wait for; WebtoBConnector overrides it
     * to wait on each of its pools within the given time.
     */
    public void waitUntilWorkersDone(final LeftTime shutdownLeftTime) {
        //nothing to do
    }

    /**
     * A failure to create or start the listener bean is logged at WARNING and swallowed, and the
     * pool beans are still registered afterwards against whatever webListenerMo then holds.
     */
    public void registerMBean(final WebEngineMoInternal webEngineMo, final String _type) {
        try {
            webListenerMo =
                    WebListenerMoInternal.createMBean(listenerId, webEngineMo.getObjectName(), this, _type);

            webListenerMo.start();
        } catch (final Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        registerPoolManagerMBean();
    }

    /**
     * Registration runs under the code subject login; logout sits in finally so the login ends
     * even when registration throws. A null pool array means there is nothing to register.
     * Security and service errors are printed to stderr and not rethrown.
     */
    public void registerPoolManagerMBean() {
        try {
            SecurityCommonService.loginCodeSubject();

            final ThreadPoolManager[] thPoolMgrs = getThreadPoolManager();

            if (thPoolMgrs == null) {
                return;
            }

            for (final ThreadPoolManager thPoolMgr : thPoolMgrs) {
                thPoolMgr.registerMBean(webListenerMo);
            }
        } catch (final jeus.security.base.SecurityException e) {
            e.printStackTrace();
        } catch (final ServiceException e) {
            e.printStackTrace();
        } finally {
            try {
                SecurityCommonService.logout();
            } catch (final jeus.security.base.SecurityException | ServiceException e) {
                e.printStackTrace();
            }
        }
    }

    public WebListenerMoInternal getMBean() {
        return webListenerMo;
    }

    /**
     * Does nothing if the bean was never created, e.g. when createMBean failed in registerMBean.
     */
    public void unregisterMBean() {
        if (webListenerMo != null) {
            webListenerMo.destroyMBean();
        }
    }

    /**
     * Orders by listener id as plain string order, so "a1" sorts before "b1" and "B1" sorts before
     * "a1".
     */
    public int compareTo(final Connector otherListener) {
        return listenerId.compareTo(otherListener.getListenerId());
    }
}
