/*
 * Feeds an EmulatedBlockingInputStream from an NIO stream handler one byte at a time. readMessage
 * reads a single byte from the channel, or a shared end-of-stream marker once the channel reports
 * end. receiveContent takes such a result and pushes either the byte value or -1 into the emulated
 * stream. createContentReader must bind the handler before readMessage is used, and
 * setEmulatedBlockingInputStream must run before content arrives. The writer is a dummy, and the
 * remaining callbacks do nothing.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.handler.ReadResult;
import jeus.servlet.connection.unified.UnifiedConnectorDummyWriter;
import jeus.servlet.engine.io.EmulatedBlockingInputStream;

public class WJPMessageBodyReadWriter implements StreamContentReceiver, StreamContentReader, StreamContentHandlerCreator {

    /**
     * Sentinel recognised by array identity, not contents, so a real 0xFF data byte is never
     * mistaken for end of stream.
     */
    private static final byte[] EOF = { (byte) -1 };
	private NIOStreamHandler nioStreamHandler;
	private boolean eof;
	private EmulatedBlockingInputStream blockingReadEmulatedInputStream;


	@Override
    public Object readMessage() throws Exception {

        NIOStreamHandler nioStreamHandler = this.nioStreamHandler;

        // Nothing is read while read interest is off or the handler is unregistered.
        if ((nioStreamHandler.getInterestEvents() & SelectionKey.OP_READ) == 0) {
            return null;
        }
        
        if (!nioStreamHandler.isRegistered()) {
            return null;
        }

        // After end of stream every call returns null, so the end marker is delivered only once.
        if (eof) {
            return null;
        }
            
        // read one byte at a time
        ByteBuffer buf = ByteBuffer.allocate(1);
        
        ReadResult readResult = nioStreamHandler.readFromChannel(buf);
        
        int len = readResult.getBytesRead();

        // A negative count means the peer closed the channel.
        if (len < 0) {   
            // eof
            eof = true;
            
            return ByteBuffer.wrap(EOF);
        }
        
        
        if (len == 0) {
            return null;
        }
        
        // Flipping sets the position back to 0 so receiveContent can get the single byte.
        buf.flip();
        
        return buf;
        

    }

	@Override
    public void receiveContent(Object content, StreamHandlerImpl reader, byte[] header) {

        ByteBuffer buffer = (ByteBuffer) content;
        if (buffer.hasArray() && buffer.array() == EOF) {
            // End of stream is reported as -1, the usual input stream convention.
            blockingReadEmulatedInputStream.onRead(-1);
        } else {
            // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 arrives as 255 and
            // stays distinct from the -1 end marker.
            blockingReadEmulatedInputStream.onRead(buffer.get() & 0xFF);
        }

    }

	@Override
	public StreamContentReader createContentReader(
			StreamHandlerImpl endpoint, int selectorType) throws IOException {
		// The endpoint must be an NIOStreamHandler; this same object then serves as the reader.
		this.nioStreamHandler = (NIOStreamHandler) endpoint;
		return this;
	}

	@Override
	public StreamContentWriter createContentWriter(int selectorType,
			StreamHandlerImpl endpoint) {

		return new UnifiedConnectorDummyWriter();
	}

	@Override
	public TimeoutAction createTimeoutAction() {
		return null;
	}

	@Override
	public void receiveException(Exception exception, StreamHandlerImpl reader) {
		return;
	}

	@Override
	public void writeDone() {
		return;
	}

	@Override
	public ByteBuffer createByteBuffer(int size) {
		return ByteBuffer.allocate(size);
	}

	@Override
	public int getUniqueSequence() {
		return 0;
	}

	public Object getPiggybackData(byte[] header) throws IOException {
		return null;
	}

	@Override
	public void close() {
		return;
	}


	public void eventOccurred(NIOStreamHandler.SELECTION_KEY_EVENT event) {

	}

    public void setEmulatedBlockingInputStream(EmulatedBlockingInputStream emulatedBlockingInputStream) {
    	this.blockingReadEmulatedInputStream = emulatedBlockingInputStream;
    }


}
