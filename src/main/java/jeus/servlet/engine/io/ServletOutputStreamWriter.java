/*
 * Character writer that encodes servlet output and hands it to a WebServerOutputStream.
 * setEncoding picks a CharsetEncoder that replaces bad characters instead of throwing. Char and
 * int writes go straight to the stream; string writes are copied in chunks through a per-thread
 * char array and flushed chunk by chunk. All state changes hold the inherited lock, which is the
 * stream itself. Once close runs, writes, flushes and clears become silent no-ops until unclose
 * reopens both the writer and the stream.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import jeus.servlet.ServletLoggers;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public final class ServletOutputStreamWriter extends ServletStreamWriter {
    private static final JeusLogger logger = ServletLoggers
            .getLogger("jeus.servlet.engine.response");

    private static final Charset jvmDefaultCharset = Charset.defaultCharset();
    private static final Charset servletDefaultCharset;

    static {
        Charset _defaultCharset;
        try {
            _defaultCharset = Charset.forName("ISO-8859-1");
        } catch (Exception e) {
            _defaultCharset = jvmDefaultCharset;
        }
        servletDefaultCharset = _defaultCharset;
    }

    private final WebServerOutputStream webServerOutputStream;

    /**
     * The array belongs to the calling thread, not to this writer, so the characters counted by
     * nextOffset sit in whichever thread's array did the copying.
     */
    private static ThreadLocal<char[]> stringConversionBuffer = new ThreadLocal<char[]>() {
        protected char[] initialValue() {
            return new char[8192];
        }
    };

    private int nextOffset;
    private CharsetEncoder charsetEncoder;
    private String encoding;

    private boolean closed;

    public ServletOutputStreamWriter(WebServerOutputStream webServerOutputStream) {
        super(webServerOutputStream);
        this.webServerOutputStream = webServerOutputStream;
    }

    public void jspInit(int size) {
        // no-op
    }

    CharsetEncoder getCharsetEncoder() {
        return charsetEncoder;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Changes are ignored once flushed is true. If an encoder already exists and the new name
     * equals the current one exactly, or both are null, nothing is rebuilt; the comparison is
     * case-sensitive.
     */
    public void setEncoding(String enc) {
        if (flushed) {
            return;
        }

        if (this.charsetEncoder != null) {
            if (enc == null && encoding == null) {
                return;
            }

            if (enc != null && encoding != null && enc.equals(encoding)) {
                return;
            }
        }

        CharsetEncoder charsetEncoder;

        // A null name uses the JVM default charset and leaves encoding null.
        if (enc == null) {
            charsetEncoder = jvmDefaultCharset.newEncoder();
        } else {
            try {
                // if we're going to assume the name
                if ("ISO-8859-1".equalsIgnoreCase(enc)
                        || enc.equals("8859_1")) {
                    charsetEncoder = servletDefaultCharset.newEncoder();
                    enc = "ISO-8859-1";
                } else {
                    charsetEncoder = Charset.forName(enc).newEncoder();
                }
            } catch (Exception e) {
                // An unknown or unsupported name is logged and replaced by the servlet default
                // charset, whose name is stored as the encoding.
                if (logger.isLoggable(JeusMessage_WebContainer2._3514_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3514_LEVEL,
                            JeusMessage_WebContainer2._3514, enc,
                            servletDefaultCharset.name(), e);
                }
                charsetEncoder = servletDefaultCharset.newEncoder();
                enc = servletDefaultCharset.name();
            }
        }

        // Replace bad/broken/illegal characters instead of raising an exception.
        charsetEncoder.onMalformedInput(CodingErrorAction.REPLACE);
        charsetEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        this.charsetEncoder = charsetEncoder;
        this.encoding = enc;
    }

    /**
     * Encodes the pending characters at the start of the thread's array and resets the count; it
     * returns early when nothing is pending.
     */
    private void flushBufferInternal() throws IOException {
        if (nextOffset == 0) {
            return;
        }
        webServerOutputStream.write(stringConversionBuffer.get(), 0, nextOffset, charsetEncoder);
        nextOffset = 0;
    }

    @Override
    public void flushBuffer() throws IOException {
        synchronized (lock) {
            if (closed) {
                return;
            }
            flushBufferInternal();
        }
    }

    /**
     * The character is written at index 0 of the shared array and sent at once, without going
     * through nextOffset.
     */
    public void write(int c, boolean autoFlush) throws IOException {
        synchronized (lock) {
            if (closed) {
                return;
            }

            char[] buffer = stringConversionBuffer.get();
            buffer[0] = (char) c;

            webServerOutputStream.write(buffer, 0, 1, charsetEncoder);
        }
    }

    public void write(char[] cbuf, int off, int len, boolean autoFlush) throws IOException {
        // The off + len < 0 test catches int overflow, for example off 1 with len
        // Integer.MAX_VALUE, which the plain bounds tests would let through.
        if (off < 0 || off > cbuf.length || len < 0 || off + len > cbuf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        synchronized (lock) {
            if (closed) {
                return;
            }

            webServerOutputStream.write(cbuf, off, len, charsetEncoder);
        }
    }

    public void write(String s, int off, int len, boolean autoFlush) throws IOException {
        synchronized (lock) {
            if (closed) {
                return;
            }

            char[] buffer = stringConversionBuffer.get();
            int maxBufferLen = buffer.length;

            int b = off, t = off + len;
            while (b < t) {
                // Each pass copies as much as fits and flushes at once; a 20000-char string sent
                // through the 8192-char array goes out as 8192, 8192, then 3616 characters.
                int d = min(maxBufferLen - nextOffset, t - b);
                s.getChars(b, b + d, buffer, nextOffset);
                b += d;
                nextOffset += d;
                flushBufferInternal();
            }
        }
    }

    @Override
    public void flush() throws IOException {
        synchronized (lock) {
            if (closed) {
                return;
            }

            flushBufferInternal();
            webServerOutputStream.flush();
        }
    }

    /**
     * Pending characters are encoded before the stream closes, and closed is set only after both
     * steps succeed.
     */
    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (closed) {
                return;
            }

            flushBufferInternal();
            webServerOutputStream.close();
            // 참고 : flush 메소드에서는 flushBufferInternal 호출 후 webServerOutputStream.flush만 호출하지만
            //       close 메소드에서는 flushBufferInternal 호출 후 webServerOutputStream 을 close 시킨다.
            closed = true;
        }
    }

    // reopens the writer and the underlying stream after close
    public void unclose() {
        // Runs even when the writer is open, and also reopens the underlying stream.
        synchronized (lock) {
            closed = false;
            webServerOutputStream.unclose();
        }
    }

    /**
     * Discards both content already handed to the stream and pending characters; it does the same
     * work as clearBuffer.
     */
    public void clear() {
        synchronized (lock) {
            if (closed) {
                return;
            }

            webServerOutputStream.resetContent();
            nextOffset = 0;
        }
    }

    @Override
    public void clearBuffer() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            webServerOutputStream.resetContent();
            nextOffset = 0;
        }
    }

    /**
     * Usually 0 between calls, because write(String) flushes every chunk before returning.
     */
    @Override
    public int getUsed() {
        return nextOffset;
    }
}
