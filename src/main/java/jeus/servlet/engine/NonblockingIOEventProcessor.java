package jeus.servlet.engine;

import java.util.concurrent.Executor;

import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.WebAppContextSwitch;

/**
 * Delivers one non-blocking I/O event (see {@link NIO_EVENT_TYPE}) to the listener
 * registered by the application. The event is run on the executor given at creation,
 * or directly on the calling thread (the selector thread) when the selector thread
 * strategy is used. The listener is called inside the execution context of the web
 * application that registered it.
 */
public abstract class NonblockingIOEventProcessor implements GeneralRequestProcessor {

	protected final Executor executor;
	protected final NIO_EVENT_TYPE eventType;
	protected final boolean useSelectorThreadStrategy;
	protected final Throwable throwable;
	/**
	 * volatile lets a thread other than the one that ran the event see termination.
	 */
	private volatile boolean terminated;

	protected NonblockingIOEventProcessor(Executor executor, NIO_EVENT_TYPE eventType,
			boolean useSelectorThreadStrategy, Throwable throwable) {
		this.executor = executor;
		this.eventType = eventType;
		this.useSelectorThreadStrategy = useSelectorThreadStrategy;
		this.throwable = throwable;
	}

	/**
	 * Runs this event on its executor, or on the current thread if the selector thread
	 * strategy is used or there is no executor.
	 */
	public void executeItself() {
		final Executor executor = this.executor;
		// Running inline blocks the selector thread for as long as the listener runs. A null
		// executor also runs the event inline instead of failing.
		if (useSelectorThreadStrategy || executor == null) {
			run();
		} else {
			executor.execute(this);
		}
	}

	@Override
	public void run() {
		final HttpServletRequestImpl request = getRequest();
		final ContextLoader contextLoader = getContextLoader();
		final Context context = contextLoader != null ? contextLoader.getContext() : null;

		// Without a request, only the application context is switched.
		if (request != null) {
			WebAppContextSwitch.preContextSwitch(context, request, request.getResponse(), request.getExecutionWrapper());
		} else {
			WebAppContextSwitch.preContextSwitch(context, null, null, null);
		}
		// The finally block restores the thread's context even when the listener throws, because
		// the selector and pool threads are reused.
		try {
			processEvent();
		} finally {
			WebAppContextSwitch.postContextSwitch();
		}
	}

	/**
	 * Calls the listener method that corresponds to the event type.
	 */
	protected abstract void processEvent();

	/**
	 * @return the request whose stream the listener is registered to
	 */
	protected abstract HttpServletRequestImpl getRequest();

	/**
	 * @return the class loader of the web application that registered the listener
	 */
	protected abstract ContextLoader getContextLoader();

	/**
	 * These fixed answers hold because an event has no request to read and no connection of its
	 * own.
	 */
	@Override
	public boolean isRequestSuccessfullyRead() {
		return true;
	}

	@Override
	public boolean isReconnecting() {
		return false;
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	@Override
	public void threadExitCallback() {
	}

	/**
	 * Called after the last event of a stream (all data read, or an error).
	 * Subclasses release what is bound to the stream.
	 */
	@Override
	public void terminate() {
		terminated = true;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public boolean isAsyncProcessingStarted() {
		return false;
	}

	@Override
	public String getAddress() {
		return null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + eventType + "]";
	}
}
