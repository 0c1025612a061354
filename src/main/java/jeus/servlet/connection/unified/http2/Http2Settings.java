/*
 * Holds one endpoint's HTTP/2 SETTINGS values in a map keyed by setting identifier, and checks
 * each value as it is stored. The no-argument constructor fills in the protocol defaults. The
 * descriptor constructor lays configured values over those defaults and builds, once, a SETTINGS
 * frame that holds only the entries that differ from them. update swaps in another instance's map,
 * so both instances then read the same map object.
 */
package jeus.servlet.connection.unified.http2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.descriptor.Http2Descriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.JeusProperties;
import jeus.util.message.JeusMessageBundles;

public class Http2Settings {
	/* setting identifiers */
	public static final int HEADER_TABLE_SIZE = 0x1;
	public static final int ENABLE_PUSH = 0x2;
	public static final int MAX_CONCURRENT_STREAMS = 0x3;
	public static final int INITIAL_WINDOW_SIZE = 0x4;
	public static final int MAX_FRAME_SIZE = 0x5;
	public static final int MAX_HEADER_LIST_SIZE = 0x6;

	public static final int DEFAULT_HEADER_TABLE_SIZE = 0x1000;
	/**
	 * This is 65535 unless the system property overrides it, and it is read once when the class is
	 * initialised.
	 */
	public static final int DEFAULT_INITIAL_WINDOW_SIZE = JeusProperties.getIntSystemProperty("jeus.servlet.http2.initialWindowSize", 0xFFFF);
	public static final int DEFAULT_MAX_FRAME_SIZE = 0x4000;

	/**
	 * A SETTINGS entry is a 2-byte identifier followed by a 4-byte value, so PAIR_LEN is the sum
	 * of the two.
	 */
	static final int ID_LEN = 2;
	static final int VALUE_LEN = 4;
	static final int PAIR_LEN = 6;

	/**
	 * The field is volatile so that other threads see the map reference that update replaces.
	 */
	private volatile Map<Integer, Integer> settings = new HashMap<>();

	/**
	 * This stays null for instances made with the no-argument constructor, and only the descriptor
	 * constructor builds it.
	 */
	private final byte[] serverSettingsFrame;

	public Http2Settings() {
		setSetting(HEADER_TABLE_SIZE, DEFAULT_HEADER_TABLE_SIZE);
		setSetting(ENABLE_PUSH, 1);
		setSetting(MAX_CONCURRENT_STREAMS, Integer.MAX_VALUE);
		setSetting(INITIAL_WINDOW_SIZE, DEFAULT_INITIAL_WINDOW_SIZE);
		setSetting(MAX_FRAME_SIZE, DEFAULT_MAX_FRAME_SIZE);
		setSetting(MAX_HEADER_LIST_SIZE, Integer.MAX_VALUE);
		serverSettingsFrame = null;
	}

	public Http2Settings(Http2Descriptor http2Descriptor) {
		setSetting(HEADER_TABLE_SIZE, DEFAULT_HEADER_TABLE_SIZE);
		setSetting(ENABLE_PUSH, http2Descriptor.isSettingsEnablePush() ? 1 : 0);
		setSetting(MAX_CONCURRENT_STREAMS, http2Descriptor.getSettingsMaxConcurrentStreams());
		setSetting(INITIAL_WINDOW_SIZE, DEFAULT_INITIAL_WINDOW_SIZE);
		setSetting(MAX_FRAME_SIZE, http2Descriptor.getSettingsMaxFrameSize());
		setSetting(MAX_HEADER_LIST_SIZE, Integer.MAX_VALUE);

		// only settings that differ from the defaults are sent in the server SETTINGS frame
		Map<Integer, Integer> nonDefaultSettings = new HashMap<>();
		Http2Settings defaultHttp2Settings = new Http2Settings();
		// For example, if the descriptor disables push, allows 100 concurrent streams and keeps a
		// 16384 frame size, the diff holds {ENABLE_PUSH=0, MAX_CONCURRENT_STREAMS=100}, and the
		// frame carries just those two entries.
		for (Map.Entry<Integer, Integer> entry : defaultHttp2Settings.settings.entrySet()) {
			Integer settingValue = getSetting(entry.getKey());
			if (!Objects.equals(settingValue, entry.getValue())) {
				nonDefaultSettings.put(entry.getKey(), settingValue);
			}
		}

		serverSettingsFrame = FrameUtil.makeSettingsFrame(nonDefaultSettings);
	}

	/**
	 * Returns OK after storing a valid value, or returns status 400 with the HTTP/2 error code and
	 * leaves the map unchanged. Keys other than the six known identifiers return OK without being
	 * stored.
	 */
	ErrorCodeAndMessage setSetting(int key, int value) {
		switch (key) {
			// These three keys are stored with no range check.
			case HEADER_TABLE_SIZE:
			case MAX_CONCURRENT_STREAMS:
			case MAX_HEADER_LIST_SIZE:
				break;
			case ENABLE_PUSH:
				if (value != 0 && value != 1) {
					return new ErrorCodeAndMessage(400, FrameUtil.PROTOCOL_ERROR,
							JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1852, new Object[]{value}));
				}
				break;
			case INITIAL_WINDOW_SIZE:
				// Only negative values are rejected, and they are reported as FLOW_CONTROL_ERROR
				// rather than PROTOCOL_ERROR.
				if (value < 0) {
					return new ErrorCodeAndMessage(400, FrameUtil.FLOW_CONTROL_ERROR,
							JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1853, new Object[]{value}));
				}
				break;
			case MAX_FRAME_SIZE:
				// The accepted range is 16384 through 16777215, both ends included.
				if (value < DEFAULT_MAX_FRAME_SIZE || value > 0xFFFFFF) {
					return new ErrorCodeAndMessage(400, FrameUtil.PROTOCOL_ERROR,
							JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1854, new Object[]{value}));
				}
				break;
			default:
				// unknown settings are ignored
				return ErrorCodeAndMessage.OK;
		}

		settings.put(key, value);
		return ErrorCodeAndMessage.OK;
	}

	/**
	 * Returns null for any key that was never stored, including unknown identifiers.
	 */
	public Integer getSetting(int key) {
		return settings.get(key);
	}

	public void update(Http2Settings clientSettings) {
		// The client's map is shared, not copied, so a later setSetting on either instance shows
		// through both.
		settings = clientSettings.settings;
	}

	public byte[] getServerSettingsFrame() {
		return serverSettingsFrame;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("HEADER_TABLE_SIZE : ").append(settings.get(HEADER_TABLE_SIZE)).append("\n")
				.append("ENABLE_PUSH : ").append(settings.get(ENABLE_PUSH)).append("\n")
				.append("MAX_CONCURRENT_STREAMS : ").append(settings.get(MAX_CONCURRENT_STREAMS)).append("\n")
				.append("INITIAL_WINDOW_SIZE : ").append(settings.get(INITIAL_WINDOW_SIZE)).append("\n")
				.append("MAX_FRAME_SIZE : ").append(settings.get(MAX_FRAME_SIZE)).append("\n")
				.append("MAX_HEADER_LIST_SIZE : ").append(settings.get(MAX_HEADER_LIST_SIZE)).append("\n");
		return sb.toString();
	}
}
