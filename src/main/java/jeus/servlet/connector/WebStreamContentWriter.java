/*
 * Turns outgoing data into one ByteBuffer ready for reading: objects are Java-serialized through
 * makeOutputStream, byte ranges are copied into a new buffer, and a caller's ByteBuffer is flipped
 * in place. Each getBufferToBeWrite returns a one-element array. No byte-array or piggyback path
 * is offered: both can-write checks return false and the matching getters return null.
 */
package jeus.servlet.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.handler.ByteArrayIterator;
import jeus.io.handler.StreamContentWriter;
import jeus.io.impl.nio.util.ByteBufferOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class WebStreamContentWriter implements StreamContentWriter {

    protected static final JeusLogger logger =
            (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");

    public WebStreamContentWriter() {

    }

    /**
     * Serializes into a stream that starts with a TCP_BUFFER_SIZE buffer; the buffer is fetched
     * again after flush instead of reusing the earlier reference, so the one returned is what the
     * stream holds when writing ends. flip then leaves position 0 and limit at the serialized
     * length.
     */
    public Object[] getBufferToBeWrite(Object toBeWrite, byte[] header)
            throws IOException {
        // serializes the object into a byte buffer

        ByteBufferOutputStream bbis =
                new ByteBufferOutputStream(JeusNetProperties.TCP_BUFFER_SIZE);
        ByteBuffer byteBuffer = bbis.getByteBuffer();

        ObjectOutputStream oos = makeOutputStream(bbis);
        oos.writeObject(toBeWrite);
        oos.flush();

        byteBuffer = bbis.getByteBuffer();
        byteBuffer.flip();

        return new ByteBuffer[]{byteBuffer};
    }

    /**
     * Expects a buffer still in write mode: at position 50, flip sets limit 50 and position 0, so
     * the 50 written bytes become readable. The caller's buffer itself is returned.
     */
    public Object[] getBufferToBeWrite(ByteBuffer byteBuffer, byte[] header)
            throws IOException {

        byteBuffer.flip();
        byteBuffer.position(0);
        return new ByteBuffer[]{byteBuffer};
    }

    /**
     * Copies bytes from offset up to offset plus length into a buffer sized to length; offset 4
     * and length 10 give a buffer holding those 10 bytes with position 0 and limit 10.
     */
    public Object[] getBufferToBeWrite(byte[] bytes, int offset, int length,
                                       byte[] header) throws IOException {
        ByteBufferOutputStream bbis =
                new ByteBufferOutputStream(length);
        ByteBuffer byteBuffer = bbis.getByteBuffer();
        bbis.write(bytes, offset, length);
        byteBuffer = bbis.getByteBuffer();
        byteBuffer.flip();

        return new ByteBuffer[]{byteBuffer};
    }

    /**
     * Hook for subclasses to supply another object stream; ObjectOutputStream writes its stream
     * header when constructed, so the serialized bytes begin with it.
     */
    public ObjectOutputStream makeOutputStream(OutputStream bbis)
            throws IOException {
        return new ObjectOutputStream(bbis);
    }

    public ObjectInputStream makeInputStream(InputStream bbis)
            throws IOException {
        return null;
    }

    /**
     * Only logs; the writer keeps no buffer or stream between calls.
     */
    public void close() {

        if (logger.isLoggable(JeusMessage_WebContainer10._10218_LEVEL)) {
            logger.log(JeusMessage_WebContainer10._10218_LEVEL, JeusMessage_WebContainer10._10218);
        }
    }

    public boolean canWriteAsByte(Object toBeWritten) {
        return false;
    }

    public ByteArrayIterator getBufferAsByte(Object toBeWrite, byte[] header) throws IOException {
        return null;
    }

    public boolean canWritePiggybackDataAsByte(Object piggybackData) {
        return false;
    }

    public byte[] getPiggybackDataBuffer(Object piggybackData) throws IOException {
        return null;
    }
}
