/*
 * Web connector that accepts incoming connections through an Acceptor that uses the connector's
 * selector and the descriptor's secure flag. The acceptor is created in the constructor unless
 * createAcceptor is false. export starts it with the connector's name, IP, port and content
 * handler creator after the base export, and unexport destroys it before the base teardown.
 */
package jeus.servlet.connector;

import java.io.IOException;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

public abstract class PassiveWebConnector extends WebConnector {
    protected Acceptor acceptor;

    public PassiveWebConnector(WebContainerManager webContainerMngr, ConnectionDescriptor connDesc)
            throws WebConnectorException {
        this(webContainerMngr, connDesc, true);
    }

    public PassiveWebConnector(WebContainerManager webContainerMngr, ConnectionDescriptor connDesc,
                               boolean createAcceptor)
            throws WebConnectorException {
        super(webContainerMngr, connDesc);
        if (createAcceptor) {
            // An acceptor already present is kept rather than replaced.
            if (this.acceptor == null) {
                acceptor = new Acceptor(this, jeusSelector, connDesc.isSecure());
            }
        }
    }


    protected void export() throws IOException {
        // The base export runs first, so the acceptor starts only once the connector itself is set
        // up.
        super.export();
        if (acceptor != null) {
            acceptor.init(this.name + "-Acceptor", this.ip, this.port, this.webContentHandlerCreator,
                    50);
        }
    }


    protected void unexport() {
        if (acceptor != null) {
            // Nulling the acceptor makes a repeated unexport skip it and getServerSocketPort
            // return -1.
            acceptor.destroy();
            acceptor = null;
        }
        // The base teardown runs only after the acceptor has stopped.
        super.unexport();
    }


    /**
     * Returns the acceptor's server socket port, or -1 if there is no acceptor.
     */
    public int getServerSocketPort() {
        if (acceptor != null)
            return acceptor.getServerSocketPort();
        else
            return -1;
    }
}
