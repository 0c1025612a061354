/*
 * Base for NIO web server output streams. The constructor builds five output adaptors that all
 * share this stream's httpHeader and httpBody arrays. selectOutputAdaptor passes the current
 * stream handler to whichever adaptor the superclass selects, so setStreamHandler must come first.
 * finish drops the handler, after which sendUrgentMessage does nothing.
 */
package jeus.servlet.connector;

import java.nio.ByteBuffer;

import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.util.logging.JeusLogger;

public abstract class NIOWebServerOutputStream extends WebServerOutputStream {
    protected final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");
    protected StreamHandlerImpl streamHandler;

    protected NIOWebServerOutputStream(int bufsize, int timeout) {
        super(null, bufsize, timeout, false);
        this.chunkedAdaptor = new NIOChunkedOutputAdaptor(this, httpHeader, httpBody);
        this.bufferedAdaptor = new NIOBufferedOutputAdaptor(this, httpHeader, httpBody);
        this.fullBufferedAdaptor = new NIOUnlimitedlyBufferedOutputAdaptor(this, httpHeader, httpBody);
        this.headAdaptor = new NIOHeadOutputAdaptor(this, httpHeader, httpBody);
        this.http09Adaptor = new NIOHttp09OutputAdaptor(this, httpHeader, httpBody);
    }

    /**
     * Empty because the adaptors are created in the constructor.
     */
    protected void initializeAdaptor() {
    }

    public boolean selectOutputAdaptor() {
        boolean b = super.selectOutputAdaptor();
        // The adaptor gets the handler held at this moment; a later setStreamHandler does not
        // update it.
        this.adaptor.setStreamHandlerImpl(this.streamHandler);

        return b;
    }

    public void setStreamHandler(StreamHandlerImpl handler) {
        this.streamHandler = handler;
    }

    public StreamHandlerImpl getStreamHandler() {
        return this.streamHandler;
    }

    // releases the stream handler reference
    public void finish() {
        // Clears the handler after the superclass finish so later urgent messages are skipped.
        super.finish(true);
        this.streamHandler = null;
    }

    // Send urgent message firstly
    public void sendUrgentMessage() {
        // With no handler the message is kept rather than discarded, so a later call with a
        // handler can still send it.
        if (urgentMessage == null || streamHandler == null) {
            return;
        }

        int msgLength = urgentMessage.length;
        // A zero-length message writes nothing but is still cleared below.
        if (msgLength > 0) {
            try {
                ByteBuffer buffer = streamHandler.createByteBuffer(msgLength);
                buffer.put(urgentMessage, 0, msgLength);
                streamHandler.write(buffer);
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_WebContainer10._10206_LEVEL))
                    logger.log(JeusMessage_WebContainer10._10206_LEVEL,
                            JeusMessage_WebContainer10._10206, streamHandler.toString(), t);
            }
        }
        // Cleared so each urgent message is sent at most once.
        urgentMessage = null;
    }
}
