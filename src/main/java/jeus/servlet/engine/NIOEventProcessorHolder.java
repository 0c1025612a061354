package jeus.servlet.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the non-blocking I/O event processors whose execution is delayed until
 * the request that created them has finished (see
 * {@link HttpServletRequestImpl#scheduleNIOEventProcessor(NonblockingIOEventProcessor)}).
 */
public class NIOEventProcessorHolder {
	/**
	 * This is a plain ArrayList with no locking of its own, so callers must confine or guard
	 * access to it.
	 */
	public final List<NonblockingIOEventProcessor> processors = new ArrayList<NonblockingIOEventProcessor>(2);
}
