/*
 * Turns one WebContainerManagedThreadPoolType binding object into an immutable set of thread-pool
 * settings: name, min and max size, keep-alive time, queue size and stuck-thread handling. Every
 * value is copied once in the constructor and only read back through getters.
 */
package jeus.servlet.deployment.descriptor;

import jeus.util.XmlUtils;
import jeus.util.pool.StuckThreadHandlingActionType;
import jeus.xml.binding.jeusDD.StuckThreadHandlingType;
import jeus.xml.binding.jeusDD.WebContainerManagedThreadPoolType;

public class WebContainerManagedThreadPoolDescriptor {
	private final String name;
	private final int min;
	private final int max;
	private final long keepAliveTime;
	private final int queueSize;
	private final long maxStuckThreadTime;
	private final long stuckThreadCheckPeriod;
	private final StuckThreadHandlingActionType stuckThreadHandlingActionType;

	/**
	 * Pool sizes are copied as given. Stuck-thread values come from the nested handling element
	 * only when it is present.
	 */
	public WebContainerManagedThreadPoolDescriptor(WebContainerManagedThreadPoolType managedThreadPoolType) {
		name = managedThreadPoolType.getName();
		min = managedThreadPoolType.getMin();
		max = managedThreadPoolType.getMax();
		keepAliveTime = managedThreadPoolType.getKeepAliveTime();
		queueSize = managedThreadPoolType.getQueueSize();
		StuckThreadHandlingType stuckThreadHandlingType = managedThreadPoolType.getStuckThreadHandling();
		if (stuckThreadHandlingType != null) {
			// XmlUtils.fillDefault runs on the nested element before any getter is read, so the
			// reads below see whatever it sets.
			XmlUtils.fillDefault(stuckThreadHandlingType);
			maxStuckThreadTime = stuckThreadHandlingType.getMaxStuckThreadTime();
			// INTERRUPT and IGNORE_AND_REPLACE map to their pool action types; any other constant
			// falls to ACTION_NONE.
			switch (stuckThreadHandlingType.getActionOnStuckThread()) {
			case INTERRUPT:
				stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_INTERRUPT;
				break;
			case IGNORE_AND_REPLACE:
				stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE;
				break;
			default:
				stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_NONE;
				break;
			}
			stuckThreadCheckPeriod = stuckThreadHandlingType.getStuckThreadCheckPeriod();
		} else {
			// With no handling element, both times are zero and the action is ACTION_NONE, so a
			// pool built from this has no configured stuck-thread action.
			maxStuckThreadTime = 0;
			stuckThreadCheckPeriod = 0;
			stuckThreadHandlingActionType = StuckThreadHandlingActionType.ACTION_NONE;
		}
	}

	public String getName() {
		return name;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public long getMaxStuckThreadTime() {
		return maxStuckThreadTime;
	}

	public StuckThreadHandlingActionType getStuckThreadHandlingActionType() {
		return stuckThreadHandlingActionType;
	}

	public long getStuckThreadCheckPeriod() {
		return stuckThreadCheckPeriod;
	}
}
