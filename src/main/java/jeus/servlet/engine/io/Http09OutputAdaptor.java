/*
 * Buffers HTTP/0.9 response content and writes it to the underlying stream. The first
 * webServerHeaderSize bytes of the body buffer are reserved for a web-server header, so
 * bufferCount starts at that size and is reset to it. prepareBuffer flushes when the requested
 * bytes do not fit. The first internalFlush writes the header buffer and then the content; later
 * flushes write only body frames. An IOException during a flush marks the response as not
 * committed and resets the counters.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

/**
 * OutputStream that does content buffering for preparing HTTP/0.9 response header.
 */
public class Http09OutputAdaptor extends ProtocolOutputAdaptor {
	
	protected Http09OutputAdaptor(OutputStream out, WebServerOutputStream webServer, byte[] header, byte[] body,
			WriteListenerWrapper writeListenerWrapper) {
		super(out, webServer, header, body, 1, false);
        // The usable content space excludes the reserved header area; for example, a 8192-byte
        // buffer with a 16-byte header leaves 8176 bytes.
        realMaxBufferLength = bufferSize - webServerHeaderSize;
    }

    protected void prepareHeader(boolean last) {
        WJPHeader wjpHeader = this.wjpHeader;
        if (wjpHeader != null) {
            // The WJP response attributes are written after the reserved area, so headerCount
            // becomes the reserved size plus the attribute length. When there is no WJP header,
            // headerCount keeps its earlier value.
            int headerCount = this.webServerHeaderSize;
            int wjpAttributesLen = wjpHeader.writeResponseAttributes(httpHeader, headerCount, null, 0, false);
            headerCount += wjpAttributesLen;
            this.headerCount = headerCount;
        }
    }

    /**
     * prepare buffer for write min bytes
     * @param min min length for required buffer
     * @param max max length for required buffer, not used here.
     */
    protected int prepareBuffer(int min, long max) throws IOException {
        // Flushes at most once and then checks again. With bufferSize 100, a header size of 8,
        // bufferCount 90 and min 20, the flush brings the free space up to 92; a min of 95 would
        // still throw.
        int freeSpace = bufferSize - bufferCount;
        if (freeSpace < min) {
            flush(true, false);
        }

        freeSpace = bufferSize - bufferCount;
        if (freeSpace < min) {
            throw new IOException("buffer full. min = " + min);
        }
		return freeSpace;
    }

    public boolean internalFlush(boolean emptyMessage, boolean last) throws IOException {
        return internalFlush(emptyMessage, last, null, 0, 0);
    }

    public boolean internalFlush(boolean emptyMessage, boolean last,
                                 byte[] additionalData, int additionalDataOffset, int additionalDataLen) throws IOException {
        boolean flushed = false;
        // bufferCount counts the reserved header bytes too, so the length passed to
        // setWebServerHeader includes them.
        int bufferedLen = bufferCount;
        int contentLen = bufferedLen;

        if (additionalData != null) {
            contentLen += additionalDataLen;
        }

        try {
            // The first flush writes the header buffer, then the buffered body, then any extra
            // data, and only then marks the response committed.
            if (committed == false) {
                prepareHeader(last);
                webServerOutputStream.setWebServerHeader(last, contentLen, 0, httpHeader);
                int headerCount = this.headerCount;
                if (headerCount > 0) {
                    out.write(httpHeader, 0, headerCount);
                }

                if (bufferedLen > 0) {
                    out.write(httpBody, 0, bufferedLen);
                }

                if (additionalDataLen > 0) {
                    out.write(additionalData, additionalDataOffset, additionalDataLen);
                }

                out.flush();
                flushed = true;
                committed = true;
            } else if (contentLen > webServerHeaderSize || last) {
                webServerOutputStream.setWebServerHeader(last, contentLen, 0, httpBody);

                if (bufferedLen > 0) {
                    out.write(httpBody, 0, bufferedLen);
                }

                if (additionalDataLen > 0) {
                    out.write(additionalData, additionalDataOffset, additionalDataLen);
                }

                out.flush();
                flushed = true;
            }

            if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                        JeusMessage_WebContainer2._3274, this,
                        new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
            }

            if (flushed) {
                // The buffer is rewound to the reserved size only when something was actually
                // written.
                bufferCount = this.webServerHeaderSize;
            }

            return flushed;
        } catch (IOException ioe) {
            // committed is cleared first because reset throws when the response is committed.
            committed = false;
            reset();
            throw ioe;
        }
    }

    protected void reset() throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException(
                    ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3452));
        } else {
            bufferCount = this.webServerHeaderSize;
            headerCount = this.webServerHeaderSize;
            contentCount = 0;
        }
    }

    /**
     * Unlike reset, this keeps headerCount, so a prepared header survives a reset of the content
     * alone.
     */
    protected void resetContent() throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException(
                    ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3452));
        } else {
            bufferCount = this.webServerHeaderSize;
            contentCount = 0;
        }
    }
}
