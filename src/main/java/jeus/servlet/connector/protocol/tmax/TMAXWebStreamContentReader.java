/*
 * Reads one framed TMAX message per completed cycle as a resumable state machine. It first reads a
 * fixed-length header whose size comes from the dispatcher configuration, then a body whose length
 * the configuration derives from that header. Finally it builds a TMAXMessage carrying both byte
 * arrays and the context path, servlet path and path info parsed from the header. readState,
 * header and body persist between calls, so a partial read returns null and the next readMessage
 * call resumes at the same step. close returns the reader to the start of a message.
 */
package jeus.servlet.connector.protocol.tmax;

import java.io.IOException;

import jeus.io.handler.StreamContentBuffer;
import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.connector.WebStreamContentReader;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxHeaderVer4;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.tcp.TCPDispatcherConfig;

public class TMAXWebStreamContentReader extends WebStreamContentReader implements TMAXMessageConstant {
	private TCPDispatcherConfig dispatcherConfig;
	private byte[] header;
	private byte[] body;
	/**
	 * Step numbers: 1 sizes the header buffer, 2 fills it, 3 takes the header bytes, 4 sizes the
	 * body buffer, 5 fills it, 6 takes the body bytes, 7 builds the message; any other value
	 * throws.
	 */
	private int readState = 1;

	public TMAXWebStreamContentReader(StreamHandlerImpl streamHandler, StreamContentBuffer buffer,
			TCPDispatcherConfig dispatcherConfig) {
		super(streamHandler, buffer);
		this.dispatcherConfig = dispatcherConfig;
	}
	
	/**
	 * Used only for the header size reported on each built message.
	 */
	TmaxHeader tmaxHeader = new TmaxHeaderVer4();
	
	@Override
    public Object readMessage() throws Exception {
        // Becomes false when readBuffer cannot complete, which ends the loop and yields null while
        // readState keeps the step to resume from.
        boolean motor = true;
        try {
            while (!isClosed() && motor) {
                switch (readState) {
                    case 1: {
                        int headerLen = dispatcherConfig.getHeaderLength();
                        // A zero or negative header length is treated as a read failure, logged
                        // with that length, and thrown.
                        if (headerLen > 0) {
                            /* allocate buffer */
                            buffer.resetBuffer(headerLen);
                            readState = 2;
                            header = null;
                        } else {
                            IOException ie = new IOException("failed to read a message");
                            if (logger.isLoggable(JeusMessage_WebContainer10._10203_LEVEL)) {
                                logger.log(JeusMessage_WebContainer10._10203_LEVEL, JeusMessage_WebContainer10._10203,
                                        new Object[]{streamHandler.toString(), String.valueOf(headerLen)}, ie);
                            }
                            throw ie;
                        }
                    }
                    break;
                    case 2: {
                        // readBuffer may return false before the buffer is full; the step is then
                        // retried on a later call instead of moving on.
                        motor = buffer.readBuffer();
                        if (motor) {
                            readState = 3;
                        }
                    }
                    break;
                    case 3: {
                        header = buffer.readByteArrayFromBuffer();
                        readState = 4;
                    }
                    break;
                    case 4: {
                        // The body length is derived from the just-read header bytes; a
                        // non-positive result, including an empty body, is rejected like a bad
                        // header length.
                        int bodyLen = dispatcherConfig.getBodyLength(header);
                        if (bodyLen > 0) {
                            buffer.resetBuffer(bodyLen);
                            readState = 5;
                            body = null;
                        } else {
                            IOException ie = new IOException("failed to read a message");
                            if (logger.isLoggable(JeusMessage_WebContainer10._10204_LEVEL)) {
                                logger.log(JeusMessage_WebContainer10._10204_LEVEL, JeusMessage_WebContainer10._10204, new Object[]{streamHandler.toString(), String.valueOf(bodyLen)}, ie);
                            }
                            throw ie;
                        }
                    }
                    break;
                    case 5: {
                        motor = buffer.readBuffer();
                        if (motor) {
                            readState = 6;
                        }
                    }
                    break;
                    case 6: {
                        body = buffer.readByteArrayFromBuffer();
                        readState = 7;
                    }
                    break;
                    case 7: {
                        TMAXMessage message = new TMAXMessage();
                        message.setHeader(header);
                        message.setBody(body);
                		message.setHeaderLength(tmaxHeader.TMAX_HEADER_SIZE());
                        
                        // Recomputed from the same header, so it equals the body length used in
                        // step 4.
                        message.setContentLength(dispatcherConfig.getBodyLength(header));
                        message.setContextPath(dispatcherConfig.getContextPath(header));
                        message.setServletPath(dispatcherConfig.getServletPath(header));
                        message.setPathInfo(dispatcherConfig.getPathInfo(header));
                        // Clearing the arrays and returning to step 1 makes the next call start a
                        // fresh message.
                        header = null;
                        body = null;
                        readState = 1;
                        return message;
                    }
                    // Reached only if readState holds a value outside 1 to 7; the bad state is
                    // logged and thrown.
                    default:
                        IOException ie = new IOException("failed to read a message");
                        if (logger.isLoggable(JeusMessage_WebContainer10._10205_LEVEL)) {
                            logger.log(JeusMessage_WebContainer10._10205_LEVEL, JeusMessage_WebContainer10._10205, new Object[]{streamHandler.toString(), String.valueOf(readState)}, ie);
                        }
                        throw ie;
                }
            }
        } catch (Exception e) {
            throw e;
        }
        // Reached when the reader is closed or a buffer read stopped short.
        return null;
    }

	@Override
    public void close() {
        super.close();
        // Dropping the configuration and partial arrays and resetting the step discards any
        // half-read message.
        this.dispatcherConfig = null;
        header = null;
        body = null;
        readState = 1;
    }
}
