package jeus.servlet.engine;

/**
 * The Class WebRequestStatistic do gather several request related information
 * for web container. This is a non-thread-safe class.
 */
public class WebRequestStatistic {

	/** The sucessful request count. */
	private volatile int sucessfulRequestCount;

	/** The unsucessful request count. */
	private volatile int unsucessfulRequestCount;

	/** The total successfull processing time. */
	private volatile long totalSuccessfulProcessingTime;

	/**
	 * The total async processing count.
	 */
	private volatile int totalAsyncProcessingCount;

	/**
	 * Gets the total request count.
	 *
	 * @return the total request count
	 */
	public int getTotalRequestCount() {
		// The two counters are read separately, so the sum may mix values from before and after a
		// concurrent update. Counts wrap negative past Integer.MAX_VALUE.
		return this.sucessfulRequestCount + this.unsucessfulRequestCount;
	}

	/**
	 * Gets the sucessful request count.
	 *
	 * @return the sucessful request count
	 */
	public int getSucessfulRequestCount() {
		return this.sucessfulRequestCount;
	}

	/**
	 * Gets the total successfull processing time.
	 *
	 * @return the total successfull processing time
	 */
	public long getTotalSuccessfulProcessingTime() {
		return this.totalSuccessfulProcessingTime;
	}

	/**
	 * Update sucessful request statistic.
	 *
	 * @param processTime
	 *            the process time
	 */
	public void updateSuccessfulRequestStatistic(long processTime) {
		// volatile makes updates visible to readers, but ++ and += are read-modify-write. Callers
		// must serialize updates or counts can be lost.
		this.sucessfulRequestCount++;
		this.totalSuccessfulProcessingTime += processTime;
	}

	/**
	 * Update unsucessful request statisitc.
	 */
	public void updateUnsuccessfulRequestStatistic() {
		this.unsucessfulRequestCount++;
	}

	/**
	 * clear all the counter.
	 */
	public void clear() {
		// Fields are reset one at a time, so a concurrent reader may see a partial reset.
		this.sucessfulRequestCount = 0;
		this.unsucessfulRequestCount = 0;
		this.totalSuccessfulProcessingTime = 0;
		this.totalAsyncProcessingCount = 0;
	}

	/**
	 * Increases the result of the getTotalAsynchronousProcessingCount method by 1.
	 */
	public void incrementAsynchronousProcessingCount() {
		this.totalAsyncProcessingCount++;
	}

	/**
	 * Gets the total asynchronous processing count
	 */
	public int getTotalAsynchronousProcessingCount() {
		return totalAsyncProcessingCount;
	}

}
