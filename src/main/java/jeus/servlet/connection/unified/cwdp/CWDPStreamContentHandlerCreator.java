/*
 * Plugs the CWDP protocol into the stream handler framework by supplying the per-connection
 * reader, writer, buffers and timeout action. Each reader owns its own CWDPParser, so continuation
 * state is never shared between connections. The reader turns accumulated bytes into CWDPMessage
 * objects, and the writer only wraps raw byte arrays for output. Every timeout action shares the
 * same CWDPClientManager, which it uses to drop idle clients.
 */
package jeus.servlet.connection.unified.cwdp;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class CWDPStreamContentHandlerCreator implements StreamContentHandlerCreator {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connection.unified.cwdp");

    /**
     * Shared by every timeout action this creator makes.
     */
    private CWDPClientManager clientManager;

    public CWDPStreamContentHandlerCreator(CWDPClientManager clientManager) {
        this.clientManager = clientManager;
    }

    @Override
    public StreamContentReader createContentReader(StreamHandler handler, int selectorType) throws IOException {
        // A fresh reader, and therefore a fresh parser, for each call.
        return new CWDPStreamContentReader();
    }

    @Override
    public StreamContentWriter createContentWriter(StreamHandler handler, int selectorType) {
        return new CWDPStreamContentWriter();
    }

    @Override
    public ByteBuffer createByteBuffer(int size) {
        return ByteBuffer.allocate(size);
    }

    @Override
    public Buffer createBuffer(int size) {
        return Buffer.allocateDirect(size);
    }

    @Override
    public TimeoutAction createTimeoutAction() {
        // A new action for each call, so each gets its own ping retry counter.
        return new CWDPTimeoutAction(clientManager);
    }

    private class CWDPStreamContentReader implements StreamContentReader {

        private CWDPParser parser;

        public CWDPStreamContentReader() {
            parser = new CWDPParser();
        }

        @Override
        public boolean hasOwnBuffer() {
            // False, so reads go into the buffer the framework supplies.
            return false;
        }

        @Override
        public Object parseMessage(Buffer readBuffer) throws Throwable {
            // Flip switches the buffer from filling to draining: the limit becomes the number of
            // bytes written and the position returns to 0, so the parser reads from the start.
            readBuffer.flip();
            CWDPMessage message = null;
            try {
                // A null result means the message is not yet complete, and null is passed up
                // without compacting.
                if ((message = parser.parse(readBuffer)) == null) {
                    return null;
                }
                // Compact moves unread bytes to the front and prepares the buffer for more writes,
                // which keeps the start of any next message. For example, if 20 bytes were read
                // and 10 were consumed, the other 10 move to index 0 and the position becomes 10.
                readBuffer.compact();

                return message;
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1777_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1777_LEVEL, JeusMessage_WebContainer0._1777, e);
                }
                throw e;
            }
        }

        @Override
        public void close() {
        }
    }

    private class CWDPStreamContentWriter implements StreamContentWriter {

        @Override
        public boolean useCustomSerialization(Object toBeWritten) {
            // False, so output never takes a custom serialization path.
            return false;
        }

        @Override
        public PacketIterator getBufferAsByte(Object toBeWritten, byte[] header) throws IOException {
            // The object, ByteBuffer and Buffer forms below return null; only the byte-array form
            // produces output.
            return null;
        }

        @Override
        public Object[] getBufferToBeWrite(Object toBeWritten, byte[] header) throws IOException {
            return null;
        }

        @Override
        public Object[] getBufferToBeWrite(ByteBuffer toBeWritten, byte[] header) throws IOException {
            return null;
        }

        @Override
        public Object[] getBufferToBeWrite(Buffer toBeWritten, byte[] header) throws IOException {
            return null;
        }

        @Override
        public Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) throws IOException {
            // Wraps the caller's array with its position at offset and its limit at offset +
            // length. The header argument is not used.
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);

            return new ByteBuffer[] {buffer};
        }

        @Override
        public ObjectOutput makeObjectOutput(OutputStream out) throws IOException {
            return null;
        }

        @Override
        public ObjectInput makeObjectInput(InputStream in) throws IOException {
            return null;
        }
    }
}
