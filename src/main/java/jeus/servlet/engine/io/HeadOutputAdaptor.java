package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * {@link AbstractOutputAdaptor} for HEAD request. The buffer flushing by {@link #flush} is only committing, and buffer flushing by
 * {@link #close} is flushing.
 */
public class HeadOutputAdaptor extends UnlimitedlyBufferedOutputAdaptor {

    protected HeadOutputAdaptor(OutputStream out, WebServerOutputStream webServer, byte[] header, byte[] body) {
        super(out, webServer, header, body);
    }

    /**
     * Discards the buffered content, since the body is never sent.
     */
    @Override
    protected int prepareBuffer(int min, long max) throws IOException {
        // For HEAD the body is never sent, so whatever was buffered is dropped and the whole body
        // array is reported as free space; writes therefore never trigger a body flush.
        bufferCount = 0;
        return httpBody.length;
    }

    /**
     * Only compute the content length. However, if the response is closed, the remaining headers are flushed.
     */
    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        try {
            // A non-final flush only marks the response committed; nothing reaches the wire until
            // the last flush.
            if (!committed) {
                committed = true;
            }
            if (last) {
                // The header is written only on the last flush, and committed becomes true again
                // only after out.flush() succeeds.
                committed = false;
                // write headers if not written
                prepareHeader(last);
                // Only header bytes follow; a HEAD response carries no body.
                webServerOutputStream.setWebServerHeader(true, headerCount, 0, httpHeader);
                out.write(httpHeader, 0, headerCount);
                out.flush();
                committed = true;

                if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, this, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
                }
                return true;
            } else {
                if (forced && logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, this, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
                }
                return false;
            }
        } catch (IOException ioe) {
            // Cleared so a failed response is not treated as sent before buffered data is reset.
            committed = false; // cannot complete response
            // reset any buffered data to be empty
            reset();
            throw ioe;
        }
    }
}
