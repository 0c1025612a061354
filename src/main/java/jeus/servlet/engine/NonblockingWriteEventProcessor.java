/*
 * Carries a write event to the application's WriteListener. The base class's run switches into the
 * web application's context and then calls processEvent, which calls the listener given at
 * construction. Unlike the read side, no event marks success as final. The request comes from the
 * output stream, and the class loader from that request's input stream.
 */
package jeus.servlet.engine;

import java.util.concurrent.Executor;
import java.util.logging.Level;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.engine.io.WriteListenerWrapper;
import jeus.servlet.loader.ContextLoader;
import jeus.util.logging.JeusLogger;

/**
 * Delivers a write event to the WriteListener set on a ServletOutputStream:
 * onWritePossible for {@link NIO_EVENT_TYPE#AVAILABLE}, onError for
 * {@link NIO_EVENT_TYPE#ERROR}. An exception thrown by onWritePossible is handed
 * to onError.
 */
public class NonblockingWriteEventProcessor extends NonblockingIOEventProcessor {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");

	protected final WebServerOutputStream webServerOutputStream;
	protected final WriteListenerWrapper writeListenerWrapper;

	public NonblockingWriteEventProcessor(WebServerOutputStream webServerOutputStream, Executor executor,
			WriteListenerWrapper writeListenerWrapper, NIO_EVENT_TYPE eventType, boolean useSelectorThreadStrategy,
			Throwable throwable) {
		super(executor, eventType, useSelectorThreadStrategy, throwable);
		this.webServerOutputStream = webServerOutputStream;
		this.writeListenerWrapper = writeListenerWrapper;
	}

	@Override
	protected void processEvent() {
		final WriteListenerWrapper listener = writeListenerWrapper;
		if (listener == null) {
			return;
		}

		// Only ERROR or a throwable ends the processor. An onWritePossible that returns normally
		// leaves it live, and ALL_READ reaches the default case and does nothing.
		boolean lastEvent = false;
		try {
			switch (eventType) {
				case AVAILABLE:
					listener.onWritePossible();
					break;
				case ERROR:
					lastEvent = true;
					listener.onError(throwable);
					break;
				default:
					break;
			}
		} catch (Throwable t) {
			lastEvent = true;
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "WriteListener " + listener.getOriginalClassName() + " failed on " + eventType, t);
			}
			listener.onError(t);
		}

		if (lastEvent) {
			terminate();
		}
	}

	@Override
	protected HttpServletRequestImpl getRequest() {
		return webServerOutputStream.getRequest();
	}

	@Override
	protected ContextLoader getContextLoader() {
		// The write side keeps no loader of its own; it reuses the one recorded on the same
		// request's input stream.
		final HttpServletRequestImpl request = webServerOutputStream.getRequest();
		return request.getInputStreamInternal().getContextLoaderForNIO();
	}
}
