/*
 * Runs a thread pool for a TCP listener whose TCPDispatcherConfig implementation is named by class
 * in the connection descriptor. createPool loads that class through the root class loader, creates
 * it with its no-argument constructor, calls init, and records whether it declares
 * getBodyLengthLong(byte[]) before building the base pool. newRequestProcessor hands that one
 * config instance to every TCPRequestProcessor, so the config is null until createPool has run.
 */
package jeus.servlet.engine;

import java.lang.reflect.Method;
import java.net.Socket;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class TCPThreadPoolManager extends ThreadPoolManager {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.tcp");

    // from connection descriptor
    private String dispatcherConfigClass;
    
    private TCPDispatcherConfig dispatcherConfig;
    
    // whether the dispatcher config class declares getBodyLengthLong(byte[])
    private boolean hasGetBodyLengthLongMethod;
    
    public TCPThreadPoolManager(
            WebContainerManager webContainerManager, ConnectionDescriptor desc) {
        // The listener id serves both as the pool id and as the id given to the
        // ConnectionCutoffHandler.
        super(webContainerManager, desc,  desc.getListenerId(), false,
              new ConnectionCutoffHandler( desc.getListenerId()));
        this.dispatcherConfigClass = desc.getDispatcherConfigClass();
    }
    
    public void createPool() throws ContainerException {
        assert (this.dispatcherConfigClass != null);

        try {
            Class clazz = (Class) RootClassLoaderHelper.loader
                    .loadClass(this.dispatcherConfigClass);
            // The cast fails here if the named class does not implement TCPDispatcherConfig, and
            // that failure is caught below.
            this.dispatcherConfig = (TCPDispatcherConfig) clazz.newInstance();
            this.dispatcherConfig.init();
            
            Method method = null;
            try {
                // getDeclaredMethod sees only methods declared on this class itself, so an
                // inherited getBodyLengthLong leaves the flag false.
                method = clazz.getDeclaredMethod("getBodyLengthLong",
                        new Class[] { byte[].class });
            } catch (NoSuchMethodException ex) {
            }            
            if (method != null) {
                this.hasGetBodyLengthLongMethod = true;
            } else {
                // A missing method is only logged when that level is enabled; pool creation still
                // goes on.
                if (logger.isLoggable(JeusMessage_WebContainer2._3045_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3045_LEVEL,
                            JeusMessage_WebContainer2._3045, clazz);
                }
            }
        } catch (Throwable t) {
            // Any failure in loading, instantiating, casting or init is wrapped with the pool id
            // and class name, and the base pool is then not created.
            throw new ContainerException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer2._3059, new Object[] {
                            this.threadPoolId, this.dispatcherConfigClass }), t);
        }

        // Reached only after the config has been set up, so request processors created from this
        // pool get a non-null config.
        super.createPool();
    }
    
    public RequestProcessor newRequestProcessor(Socket socket) {
        // Every processor shares the same config instance rather than getting its own copy.
        return new TCPRequestProcessor(this, socket, this.dispatcherConfig);
    }
    
    /**
     * Whether the dispatcher config class declares the getBodyLengthLong method.
     */
    public boolean hasGetBodyLengthLongMethod() {
        return this.hasGetBodyLengthLongMethod;
    }
    
    public TCPDispatcherConfig getDispatcherConfig() {
        return this.dispatcherConfig;
    }


}
