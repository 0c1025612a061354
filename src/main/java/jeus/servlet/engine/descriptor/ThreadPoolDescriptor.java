package jeus.servlet.engine.descriptor;

import java.io.Serializable;

/**
 * An object of this class represents a ThreadPoolType. <BR>
 * 
 * An object of this class contains ThreadPoolType's attributes. <BR>
 * 
 */
public class ThreadPoolDescriptor implements Serializable {
	/**
	 * Volatile fields make a write from one thread visible to readers on other threads.
	 * Read-then-write sequences, such as the check in setMaxThreadNum, are still not atomic.
	 */
	private volatile boolean useAutoTuning;

	private volatile int limit;

	private volatile int minThreadNum;

	private volatile int maxThreadNum;

	/**
	 * In milliseconds: 300000 is 5 minutes. setMaxIdleTime never stores less than 1000.
	 */
	private volatile long maxIdleTime = 300000;

	private volatile int maxQueue = -1;

	private ThreadStateNotifyDescriptor tsnDesc;

	/**
	 * @param useAutoTuning whether automatic tuning is used or not
	 */
	public void setUseAutoTuning(boolean useAutoTuning) {
		this.useAutoTuning = useAutoTuning;
	}

	/**
	 *  to set minimum number of worker threads
	 * @param num minimum number of worker threads
	 */
	public void setMinThreadNum(int num) {
		minThreadNum = num;
	}

	/**
	 *  to set maximum number of worker threads all that matters is that maximum >= minimum
	 * @param num maximum worker thread thread, ignored for value is less than zero
	 */
	public void setMaxThreadNum(int num) {
		// Negative values are ignored, and so are values below the current minimum. Set the
		// minimum first: with a minimum of 10, setting the maximum to 5 leaves it at its old
		// value, which is 0 if it was never set.
		if (num < 0)
			return;
		if (num < minThreadNum)
			return;
		else
			maxThreadNum = num;
	}

	/**
	 *  to set maximum idle time of a thread being arbitrarily set less than one second, one second is applied
	 * @param time maximum idle time in milliseconds
	 */
	public void setMaxIdleTime(long time) {
		// Values under one second are raised to it, so 200 becomes 1000.
		if (time < 1000)
			time = 1000;

		maxIdleTime = time;
	}

	/**
	 *  to set maximum length of pending queue for one worker thread to handle at a same time
	 * @param queue maximum length of the pending queue for one worker thread to handle at a same time
	 */
	public void setMaxQueue(int queue) {
		maxQueue = queue;
	}

	/**
	 *  to set descriptor for threadstatenotify
	 * @param desc descriptor for threadstatenotify
	 */
	public void setThreadStateNotifyDescriptor(ThreadStateNotifyDescriptor desc) {
		tsnDesc = desc;
	}

	/**
	 *  To set the limit value of the thread pool.
	 * @param limit limit value of a thread pool
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 *  To get the limit value of the thread pool.
	 * @return limit value of the thread pool
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * @return whether automatic tuning is used or not
	 */
	public boolean getUseAutoTuning() {
		return useAutoTuning;
	}

	/**
	 *  to get minimum number of worker threads
	 * @return minimum thread pool size
	 */
	public int getMinThreadNum() {
		return minThreadNum;
	}

	/**
	 *  to get maximum number of worker threads all that matters is that maximum >= minimum
	 * @return maximum thread pool size
	 */
	public int getMaxThreadNum() {
		return maxThreadNum;
	}

	/**
	 *  to get maximum idle time of a thread
	 * @return maximum thread's idle time
	 */
	public long getMaxIdleTime() {
		return maxIdleTime;
	}

	/**
	 *  to get maximum length of pending queue for one worker thread to handle at a same time
	 * @return maximum length of pending queue
	 */
	public int getMaxQueue() {
		return maxQueue;
	}

	/**
	 *  to get descriptor for threadstatenotify
	 * @return descriptor for threadstatenotify
	 */
	public ThreadStateNotifyDescriptor getThreadStateNotifyDescriptor() {
		return tsnDesc;
	}
}
