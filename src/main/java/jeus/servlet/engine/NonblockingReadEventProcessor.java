/*
 * Carries a read event to the application's ReadListener. The base class's run switches into the
 * web application's context and then calls processEvent, which looks up the listener on the input
 * stream and terminates this processor once the event is a final one. The request and the class
 * loader used for that switch both come from the same input stream.
 */
package jeus.servlet.engine;

import java.util.concurrent.Executor;
import java.util.logging.Level;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.io.ReadListenerWrapper;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.loader.ContextLoader;
import jeus.util.logging.JeusLogger;

/**
 * Delivers a read event to the ReadListener set on a ServletInputStream:
 * onDataAvailable for {@link NIO_EVENT_TYPE#AVAILABLE}, onAllDataRead for
 * {@link NIO_EVENT_TYPE#ALL_READ}, onError for {@link NIO_EVENT_TYPE#ERROR}.
 * An exception thrown by onDataAvailable or onAllDataRead is handed to onError.
 */
public class NonblockingReadEventProcessor extends NonblockingIOEventProcessor {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");

	protected final ServletInputStreamImpl servletInputStreamImpl;

	public NonblockingReadEventProcessor(Executor executor, ServletInputStreamImpl servletInputStreamImpl,
			NIO_EVENT_TYPE eventType, boolean useSelectorThreadStrategy, Throwable throwable) {
		super(executor, eventType, useSelectorThreadStrategy, throwable);
		this.servletInputStreamImpl = servletInputStreamImpl;
	}

	@Override
	protected void processEvent() {
		final ReadListenerWrapper listener = servletInputStreamImpl.getReadListenerWrapper();
		// A stream with no listener set gets no callback, and the processor is not terminated.
		if (listener == null) {
			return;
		}

		// ALL_READ, ERROR and any throwable end the stream's events. An onDataAvailable that
		// returns normally leaves the processor live for later events.
		boolean lastEvent = false;
		try {
			switch (eventType) {
				case AVAILABLE:
					listener.onDataAvailable();
					break;
				case ALL_READ:
					lastEvent = true;
					listener.onAllDataRead();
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
				logger.log(Level.FINE, "ReadListener " + listener.getOriginalClassName() + " failed on " + eventType, t);
			}
			// The failure goes to the same listener, after it is logged at FINE.
			listener.onError(t);
		}

		if (lastEvent) {
			terminate();
		}
	}

	@Override
	protected HttpServletRequestImpl getRequest() {
		return servletInputStreamImpl.getRequestImpl();
	}

	@Override
	protected ContextLoader getContextLoader() {
		return servletInputStreamImpl.getContextLoaderForNIO();
	}
}
