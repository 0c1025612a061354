package jeus.servlet.engine.descriptor;

import java.io.Serializable;

/**
 * An object of this class represents a ContainerMonitorType. <BR>
 * 
 * An object of this class contains ContainerMonitorType's attributes. <BR>
 * 
 */
public class ContainerMonitorDescriptor implements Serializable {

	/**
	 * In milliseconds: 300000 is 5 minutes. This is the default for all three periods.
	 */
	public static final long DEFAULT_PERIOD = 300000L;

	/**
	 * check periods in milliseconds
	 */
	private long threadPoolCheckPeriod = DEFAULT_PERIOD;
	private long sessionCheckPeriod = DEFAULT_PERIOD;
	private long servletReloadCheckPeriod = DEFAULT_PERIOD;

	/*
	 * Monitoring is enabled when any of the check periods is positive.
	 */
	public boolean isEnable() {
		// Monitoring is off only when all three periods are zero or negative.
		if(threadPoolCheckPeriod > 0 || sessionCheckPeriod > 0 || servletReloadCheckPeriod > 0) {
			return true;
		}
		return false;
	}

	/**
	 *  to set the time interval between threadPoolMonitor runs
	 * @param value long time(ms)
	 */
	public void setThreadPoolCheckPeriod(long value) {
		threadPoolCheckPeriod = value;
	}

	/**
	 *  to set session checking period
	 * @param value long time period
	 */
	public void setSessionCheckPeriod(Long value) {
		// The Long is unboxed, so null throws NullPointerException.
		sessionCheckPeriod = value;
	}

	/**
	 *  to set the time interval between ReloadMonitor runs
	 * @param value long time(ms)
	 */
	public void setContextReloadCheckPeriod(Long value) {
		// Sets the same period that getServletReloadCheckPeriod returns. Null throws
		// NullPointerException.
		servletReloadCheckPeriod = value;
	}

	/**
	 *  to get threadPoolMonitor's period
	 * @return long threadPollMonitor's period
	 */
	public long getThreadPoolCheckPeriod() {
		return threadPoolCheckPeriod;
	}

	/**
	 *  to get session monitor's period
	 * @return long time period
	 */
	public long getSessionCheckPeriod() {
		return sessionCheckPeriod;
	}

	/**
	 *  to get ReloadMonitor's period
	 * @return long ReloadMonitor's period
	 */
	public long getServletReloadCheckPeriod() {
		return servletReloadCheckPeriod;
	}
}
