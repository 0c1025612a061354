/*
 * Exposes a connection's main stream handler, whether input is available, and a way to deregister
 * its blocking-mode emulation handler.
 */
package jeus.servlet.engine;

import java.io.IOException;

import jeus.io.impl.StreamHandlerImpl;

public interface NonblockingSocket {
	public StreamHandlerImpl getMainStreamHandler();

	public void deregisterBlockingModeEmulationStreamHandler();

	public boolean isAvailable() throws IOException;
	
}
