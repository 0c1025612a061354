/*
 * Sends a fully buffered servlet response over a TMAX connection, putting web-server-specific
 * metadata from the TMAXOutputStream into the header array instead of a Content-Length. The header
 * region starts with the web server header of getWebServerHeaderSize() bytes. setBodyBuffer and
 * reset rewind headerCount to the end of that region and empty the body. prepareHeader then copies
 * the metadata into the space right after it.
 */
package jeus.servlet.connector;

import java.io.OutputStream;

import jeus.servlet.connector.protocol.tmax.TMAXOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.ErrorMsgManager;

public class NIOTmaxOutputAdaptor extends NIOUnlimitedlyBufferedOutputAdaptor {
    private TMAXOutputStream tmaxOutputStream;

    public NIOTmaxOutputAdaptor(OutputStream out, NIOWebServerOutputStream ws, byte[] httpHeader, byte[]
            httpBody) {
        super(ws, httpHeader, httpBody);

        // The ws argument is cast here, so passing any stream that is not a TMAXOutputStream fails
        // with ClassCastException during construction.
        this.tmaxOutputStream = (TMAXOutputStream) ws;
        this.bufferCount = 0;
    }

    public void setBodyBuffer(byte[] body) {
        this.httpBody = body;
        // The body capacity follows the array just supplied, so later writes are bounded by this
        // new length rather than the old buffer's.
        this.bufferSize = body.length;

        this.webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();
        this.headerCount = this.webServerHeaderSize;
        this.bufferCount = 0;
    }

    protected void prepareHeader() {
        this.webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();

        if (logger.isLoggable(JeusMessage_WebContainer4._4401_LEVEL))
            logger.log(JeusMessage_WebContainer4._4401_LEVEL,
                    JeusMessage_WebContainer4._4401, String.valueOf(webServerHeaderSize));

        // A headerCount beyond the web server header means bytes were already placed after it
        // since the last rewind, so the metadata is not copied again.
        if (this.headerCount > this.webServerHeaderSize)
            return;

        byte[] metadata = tmaxOutputStream.getWebServerSpecificBody();
        if (metadata != null) {
            if (logger.isLoggable(JeusMessage_WebContainer4._4402_LEVEL))
                logger.log(JeusMessage_WebContainer4._4402_LEVEL,
                        JeusMessage_WebContainer4._4402, String.valueOf(metadata.length));

            // Grows the header when the free space after the web server header cannot hold the
            // metadata; for example, length 2048, web server header 100 and metadata 2000 leave
            // 1948 bytes, so the array is resized to 1024 + 2000 + 2048 = 5072.
            if (this.httpHeader.length - webServerHeaderSize < metadata.length) {
                this.httpHeader = webServerOutputStream.resizeHttpHeader(
                        1024 + metadata.length + httpHeader.length);
            }

            // Metadata always starts right after the web server header, whatever headerCount held
            // before.
            headerCount = webServerHeaderSize;
            System.arraycopy(metadata, 0, httpHeader, headerCount, metadata.length);
            headerCount += metadata.length;
        }
    }

    /**
     * Overridden so no length bytes are added to the header; internalFlush still passes the total
     * size to setWebServerHeader.
     */
    protected void writeContentLength(long length) {
    }

    /**
     * Rejects a reset once committed; otherwise it drops buffered body bytes and rewinds the
     * header so the next prepareHeader copies the metadata again.
     */
    public void reset() throws java.lang.IllegalStateException {
        if (committed) {
            throw new IllegalStateException(ErrorMsgManager.getLocalizedString(2452));
        }

        this.webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();
        this.bufferCount = 0;
        this.headerCount = this.webServerHeaderSize;
    }

}
