/*
 * Holds the HTTP/2 settings of a listener as plain fields with no checks, so unset values stay
 * false or zero.
 */
package jeus.servlet.engine.descriptor;

public class Http2Descriptor {
	private boolean settingsEnablePush;
	private int settingsMaxConcurrentStreams;
	private int settingsMaxFrameSize;
	private int settingsTimeout;

	public void setSettingsEnablePush(boolean settingsEnablePush) {
		this.settingsEnablePush = settingsEnablePush;
	}

	public boolean isSettingsEnablePush() {
		return settingsEnablePush;
	}

	public void setSettingsMaxConcurrentStreams(int settingsMaxConcurrentStreams) {
		this.settingsMaxConcurrentStreams = settingsMaxConcurrentStreams;
	}

	public int getSettingsMaxConcurrentStreams() {
		return settingsMaxConcurrentStreams;
	}

	public void setSettingsMaxFrameSize(int settingsMaxFrameSize) {
		this.settingsMaxFrameSize = settingsMaxFrameSize;
	}

	public int getSettingsMaxFrameSize() {
		return settingsMaxFrameSize;
	}

	public int getSettingsTimeout() {
		return settingsTimeout;
	}

	public void setSettingsTimeout(int settingsTimeout) {
		this.settingsTimeout = settingsTimeout;
	}
}
