/*
 * Keeps per-thread request timing and counters for one named worker thread. A caller sets the
 * start time, at construction or through setStartTime, then calls updateProcessingTime to record
 * the elapsed time and passes a processing time into the success or failure counter method. Each
 * counter method bumps two parallel sets: running totals that nothing here resets, and
 * per-monitoring sums that resetCountersPerMornitoring zeroes between monitoring intervals. The
 * combined getters add the successful and unsuccessful halves.
 */
package jeus.servlet.engine;

import jeus.servlet.engine.GeneralRequestProcessor.RequestProcessorState;

public class WebThreadStatistic {

	private final String threadName;
	/**
	 * Starts as IDLE until setRequestProcessorState replaces it.
	 */
	private RequestProcessorState requestProcessorState = RequestProcessorState.IDLE;

	/**
	 * Elapsed time of the last completed request, written by updateProcessingTime and zeroed by
	 * initializeProcessingTime.
	 */
	private long processingTime;

	/**
	 * Millisecond timestamp from System.currentTimeMillis that both getProcessingTimeNow and
	 * updateProcessingTime subtract from.
	 */
	private volatile long startTime;

	private volatile long lastCompletionTime;

	/* various statistics */
	private volatile long totalUnsuccessfulRequestProcessingTime;
	private volatile long totalSuccessfulRequestProcessingTime;
	private volatile int totalUnsuccessfulRequestCount;
	private volatile int totalSuccessfulRequestCount;
	private volatile long sumOfSuccessfulProcessingTimePerMonitoring;
	private volatile long sumOfUnsuccessfulProcessingTimePerMonitoring;
	private volatile int sumOfSuccessfulRequestCountsPerMonitoring;
	private volatile int sumOfUnsuccessfulRequestCountsPerMonitoring;
	
	/**
	 * Zeroed with the other per-monitoring sums, while totalAsynchronousProcessingCount keeps
	 * growing.
	 */
	private volatile int sumOfAsynchronousProcessingCountPerMonitoring;

	private volatile int totalAsynchronousProcessingCount;

	public WebThreadStatistic(String threadName) {
		// Uses the current time as the start time.
		this(threadName, System.currentTimeMillis());
	}

	public WebThreadStatistic(String threadName, long startTime) {
		this.threadName = threadName;
		this.startTime = startTime;
	}

	/**
	 * Elapsed time of the request still in progress, without storing it; startTime 1000 and now
	 * 1250 gives 250.
	 */
	public long getProcessingTimeNow() {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Returns the completion timestamp, not the elapsed time; the elapsed value is read afterwards
	 * through getProcessingTime.
	 */
	public long updateProcessingTime() {
		long lastCompletionTime = System.currentTimeMillis();
		long processingTime = lastCompletionTime - this.startTime;
		this.lastCompletionTime =lastCompletionTime;
		this.processingTime =processingTime;
		return lastCompletionTime;
	}

	/**
	 * The duration comes from the caller, not from the processingTime field, and goes into both
	 * the interval sums and the totals.
	 */
	public void updateCountersForSuccessfulRequest(long processingTime) {
		this.sumOfSuccessfulRequestCountsPerMonitoring++;
		this.sumOfSuccessfulProcessingTimePerMonitoring += processingTime;
		this.totalSuccessfulRequestCount++;
		this.totalSuccessfulRequestProcessingTime += processingTime;
	}

	public void updateCountersForUnsuccessfulRequest(long processingTime) {
		this.sumOfUnsuccessfulRequestCountsPerMonitoring++;
		this.sumOfUnsuccessfulProcessingTimePerMonitoring += processingTime;
		this.totalUnsuccessfulRequestCount++;
		this.totalUnsuccessfulRequestProcessingTime += processingTime;
	}

	/**
	 * Only interval sums are cleared, so the total counters keep counting since construction.
	 */
	public void resetCountersPerMornitoring() {

		this.sumOfSuccessfulRequestCountsPerMonitoring = 0;
		this.sumOfUnsuccessfulRequestCountsPerMonitoring = 0;
		this.sumOfSuccessfulProcessingTimePerMonitoring = 0;
		this.sumOfUnsuccessfulProcessingTimePerMonitoring = 0;

		this.sumOfAsynchronousProcessingCountPerMonitoring = 0;

	}

	public RequestProcessorState getRequestProcessorState() {
		return requestProcessorState;
	}

	public void setRequestProcessorState(RequestProcessorState state) {
		requestProcessorState = state;
	}

	/**
	 * Sum of both halves, e.g. 300 ms successful plus 50 ms unsuccessful gives 350.
	 */
	public long getTotalRequestProcessingTime() {
		return this.totalSuccessfulRequestProcessingTime + this.totalUnsuccessfulRequestProcessingTime;
	}

	public int getSumOfRequestCountsPerMonitoring() {
		return this.sumOfSuccessfulRequestCountsPerMonitoring + this.sumOfUnsuccessfulRequestCountsPerMonitoring;
	}

	public long getTotalSuccessfulRequestProcessingTime() {
		return totalSuccessfulRequestProcessingTime;
	}

	public int getTotalSuccessfulRequestCount() {
		return totalSuccessfulRequestCount;
	}

	public long getSumOfSuccessfulProcessingTimePerMonitoring() {
		return sumOfSuccessfulProcessingTimePerMonitoring;
	}

	public int getSumOfSuccessfulRequestCountsPerMonitoring() {
		return sumOfSuccessfulRequestCountsPerMonitoring;
	}

	public String getThreadName() {
		return threadName;
	}

	public int getTotalRequestCount() {
		return this.totalSuccessfulRequestCount + this.totalUnsuccessfulRequestCount;
	}

	public long getSumOfProcessingTimePerMonitoring() {
		return this.sumOfSuccessfulProcessingTimePerMonitoring + this.sumOfUnsuccessfulProcessingTimePerMonitoring;
	}

	public long getProcessingTime() {
		return processingTime;
	}

	/**
	 * Leaves startTime unchanged, so getProcessingTimeNow still measures from the old start.
	 */
	public void initializeProcessingTime() {
		this.processingTime = 0;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Counts one asynchronous processing in both the interval sum and the total.
	 */
	public void updateAsynchronousProcessingCount() {
		sumOfAsynchronousProcessingCountPerMonitoring++;
		totalAsynchronousProcessingCount++;
	}

	public int getSumOfAsynchronousProcessingCountPerMonitoring() {
		return sumOfAsynchronousProcessingCountPerMonitoring;
	}

	public int getTotalAsynchronousProcessingCount() {
		return totalAsynchronousProcessingCount;
	}

}
