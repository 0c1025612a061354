/*
 * A mutable holder for WebSocket settings: buffer sizes, send and idle timeouts, a monitoring
 * period, an executor thread-pool descriptor, a write-through flag, distributed user properties
 * and free-form init parameters. Callers fill it through setters and read it back through getters.
 * No setter checks its value.
 */
package jeus.servlet.deployment.descriptor;

import java.util.HashMap;
import java.util.Map;

import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;

public class WebSocketDescriptor {
	/**
	 * Numeric fields start at zero and flags at false until a setter runs. A reader cannot tell an
	 * unset value from an explicit zero.
	 */
	private int maxIncomdingBinaryMessageBufferSize;
	private int maxIncomdingTextMessageBufferSize;
	private long blockingSendTimeoutInMillis;
	private long asyncSendTimeoutInMillis;
	private long maxSessionIdleTimeoutInMillis;
	private long monitoringPeriodInMillis;
	/**
	 * Stays null until setWebSocketExecutorDescriptor is called, so readers must allow for a
	 * missing executor.
	 */
	private ThreadPoolDescriptor webSocketExecutorDescriptor;
	private boolean isUseWriteThroughPolicy;
	/**
	 * Created once and never replaced. Entries only accumulate, since nothing here removes them.
	 */
	private final Map<String, String> initParams = new HashMap<>();

	private boolean distributedUserPropertiesEnabled;

	public void setMaxIncomdingBinaryMessageBufferSize(int size) {
		this.maxIncomdingBinaryMessageBufferSize = size;
	}

	public int getMaxIncomdingBinaryMessageBufferSize() {
		return this.maxIncomdingBinaryMessageBufferSize;
	}

	public void setMaxIncomdingTextMessageBufferSize(int size) {
		this.maxIncomdingTextMessageBufferSize = size;
	}

	public int getMaxIncomdingTextMessageBufferSize() {
		return this.maxIncomdingTextMessageBufferSize;
	}

	public void setAsyncSendTimeoutInMillis(long asyncSendTimeoutInMillis) {
		this.asyncSendTimeoutInMillis = asyncSendTimeoutInMillis;
	}

	public long getAsyncSendTimeoutInMillis() {
		return asyncSendTimeoutInMillis;
	}

	public void setMaxSessionIdleTimeoutInMillis(long maxSessionIdleTimeoutInMillis) {
		this.maxSessionIdleTimeoutInMillis = maxSessionIdleTimeoutInMillis;
	}

	public long getMaxSessionIdleTimeoutInMillis() {
		return this.maxSessionIdleTimeoutInMillis;
	}

	public void setWebSocketExecutorDescriptor(ThreadPoolDescriptor webSocketExecutorDescriptor) {
		this.webSocketExecutorDescriptor = webSocketExecutorDescriptor;
	}

	public ThreadPoolDescriptor getWebSocketExecutorDescriptor() {
		return this.webSocketExecutorDescriptor;
	}

	public void setIsUseWriteThroughPolicy(boolean isUseWriteThroughPolicy) {
		this.isUseWriteThroughPolicy = isUseWriteThroughPolicy;
	}

	public boolean isUseWriteThroughPolicy() {
		return this.isUseWriteThroughPolicy;
	}

	/**
	 * This is HashMap.put, so a repeated name overwrites the earlier value and the call returns
	 * it. A new name returns null.
	 */
	public String putInitParam(String name, String value) {
		return initParams.put(name, value);
	}

	/**
	 * Returns the live map itself, so changes made by the caller show up in this descriptor.
	 */
	public Map<String, String> getInitParams() {
		return initParams;
	}

	/**
	 * The value is stored as given, with no check for zero or negative timeouts.
	 */
	public void setBlockingSendTimeoutInMillis(long blockingSendTimeoutInMillis) {
		this.blockingSendTimeoutInMillis = blockingSendTimeoutInMillis;
	}
	
	public long getBlockingSendTimeoutInMillis() {
		return blockingSendTimeoutInMillis;
	}
	
	/**
	 * Stored as given; this class does not act on the period.
	 */
	public void setMonitoringPeriodInMillis(long monitoringPeriodInMillis) {
		this.monitoringPeriodInMillis = monitoringPeriodInMillis;
	}
	
	public long getMonitoringPeriodInMillis() {
		return monitoringPeriodInMillis;
	}

	/**
	 * Only the flag is stored here.
	 */
	public void setDistributedUserPropertiesEnabled(boolean isDistributedUserPropertiesEnabled) {
		this.distributedUserPropertiesEnabled = isDistributedUserPropertiesEnabled;
	}

	public boolean isDistributedUserPropertiesEnabled() {
		return this.distributedUserPropertiesEnabled;
	}
}
