package jeus.servlet.engine.descriptor;

/**
 * An object of this class represents a ThreadStateNotifyType. <BR>
 * 
 * An object of this class contains the ThreadStateNotifyType attributes. <BR>
 * 
 */
public class ThreadStateNotifyDescriptor {
	private long maxThreadActiveTime;

	private String notifySubject = "[WARNING] threads are hanged up";

	private String restartSubject = "[WARNING] Jeus WebContainerType is now restarted";

	private boolean emailNotification;

	/**
	 * Both thresholds default to 0, which keeps both the notify check and the restart check off
	 * until they are set.
	 */
	private double notifyThreshold;

	private double restartThreshold;

	private boolean interruptThreadValue;

	/**
	 *  to set maximum active time of a thread
	 * @param time maximum active time of a thread
	 */
	public void setMaxThreadActiveTime(long time) {
		maxThreadActiveTime = time;
	}

	/**
	 *  to Set notifying threshold
	 * @param threshold Notifying threshold
	 */
	public void setNotifyThreshold(double threshold) {
		notifyThreshold = threshold;
	}

	/**
	 *  set the threshold for container to restart itself
	 * @param threshold threshold for restart
	 */
	public void setRestartThreshold(double threshold) {
		restartThreshold = threshold;
	}

	/**
	 *  to set subject for notifying blocked threads exceed specific threshold
	 * @param subject subject of the notify mail
	 */
	public void setNotifySubject(String subject) {
		// Null keeps the default subject.
		if (subject != null) {
			notifySubject = subject;
		}
	}

	/**
	 *  set the subject of restart report mail
	 * @param subject the subject of restart report mail
	 */
	public void setRestartSubject(String subject) {
		// Null keeps the default subject.
		if (subject != null) {
			restartSubject = subject;
		}
	}

	/**
	 *  to set whether to interrupt the thread forcefully.
	 * @param flag interrupt thread forcefully
	 */
	public void setInterruptThread(boolean flag) {
		interruptThreadValue = flag;
	}

	/**
	 *  to set whether to e-mail of the status for worker threads
	 * @param flag Flag representing whether to e-mail or not
	 */
	public void setEmailNotification(boolean flag) {
		emailNotification = flag;
	}

	/**
	 *  to get the maximum active time of a thread
	 * @return the maximum active time of a thread
	 */
	public long getMaxThreadActiveTime() {
		return maxThreadActiveTime;
	}

	/**
	 *  to get Notifying threshold
	 * @return Notifying threshold
	 */
	public double getNotifyThreshold() {
		return notifyThreshold;
	}

	/**
	 *  to get Restart Threshold
	 * @return Restart Threshold
	 */
	public double getRestartThreshold() {
		return restartThreshold;
	}

	/**
	 *  to check whether the number of blocked threads is bigger than threshold
	 * @param blockedThreads the number of blocked threads
	 * @param maxThreadNum max thread number
	 * @return whether the number of blocked threads is bigger than threshold
	 */
	public boolean needBlockedThreadsNotify(int blockedThreads, int maxThreadNum) {
		// The threshold is a fraction of maxThreadNum, and zero or negative disables the check.
		// With 100 threads and 0.8, notification starts at 80 or more blocked threads.
		if (notifyThreshold > 0 && blockedThreads >= maxThreadNum * notifyThreshold) {
			return true;
		}
		return false;
	}

	/**
	 *  to check the the number of blocked threads is big enough to do restart container
	 * @param blockedThreads the number of blocked threads
	 * @param maxThreadNum max thread number
	 * @return do we need to restart
	 */
	public boolean needRestartReport(int blockedThreads, int maxThreadNum) {
		// Same rule as the notify check. With 100 threads and 0.9, the restart report starts at 90
		// blocked threads.
		if (restartThreshold > 0 && blockedThreads >= maxThreadNum * restartThreshold) {
			return true;
		}
		return false;
	}

	/**
	 *  to get blocked threads warning subject
	 * @return blocked threads warning subject
	 */
	public String getNotifySubject() {
		return notifySubject;
	}

	/**
	 *  get subject for restart report mail
	 * @return subject for restart report mail
	 */
	public String getRestartSubject() {
		return restartSubject;
	}

	public boolean getInterruptThread() {
		return interruptThreadValue;
	}

	/**
	 *  to get whether the mail of the status for worker threads is e-mailed or not
	 * @return flag representing whether the mail of the status for worker threads is e-mailed or not
	 */
	public boolean getEmailNotification() {
		return emailNotification;
	}
}
