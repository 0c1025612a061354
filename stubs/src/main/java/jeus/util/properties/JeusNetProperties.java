/*
 * Stand-in for the JEUS server's network properties (jeus.util.properties.JeusNetProperties), read by the
 * deprecated NIO connector (jeus.servlet.connector).
 */
package jeus.util.properties;

/**
 * Network I/O settings, read from system properties.
 */
public final class JeusNetProperties {

    /** Whether listeners accept in non-blocking mode: {@code jeus.net.nonblockingAcceptor}, false when not set. */
    public static final boolean NONBLOCKING_ACCEPTOR = Boolean.parseBoolean(
            JeusBootstrapPropertyValues.getSystemProperty("jeus.net.nonblockingAcceptor"));

    /** Size of socket output buffers in bytes: {@code jeus.net.tcpBufferSize}, 8192 when not set. */
    public static final int TCP_BUFFER_SIZE = getInt("jeus.net.tcpBufferSize", 8192);

    /**
     * Bytes that may wait in a stream handler's write queue before writers are held back:
     * {@code jeus.net.writeLimit}, 0 (no limit) when not set.
     */
    public static final int WRITE_LIMIT = getInt("jeus.net.writeLimit", 0);

    /** Queued bytes under which held-back writers go on: {@code jeus.net.writeRestart}, 0 when not set. */
    public static final int WRITE_RESTART = getInt("jeus.net.writeRestart", 0);

    /** Times a write that made no progress is retried: {@code jeus.net.writeRepeatCount}, 0 when not set. */
    public static final int WRITE_REPEAT_COUNT = getInt("jeus.net.writeRepeatCount", 0);

    private JeusNetProperties() {
    }

    private static int getInt(String key, int defaultValue) {
        String value = JeusBootstrapPropertyValues.getSystemProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }
}
