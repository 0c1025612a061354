/* Stand-in for the JEUS server's NIO framework (jeus.io): the protocol side of a stream handler that turns objects into bytes
 * to write. */
package jeus.io.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;

/**
 * Turns what is written through a {@link StreamHandler} into buffers. The NIO stream handler writes a byte array
 * through {@link #getBufferToBeWrite(byte[], int, int, byte[])}; ByteBuffers are written as they are.
 */
public interface StreamContentWriter {
    boolean useCustomSerialization(Object toBeWritten);

    PacketIterator getBufferAsByte(Object toBeWritten, byte[] header) throws IOException;

    Object[] getBufferToBeWrite(Object toBeWritten, byte[] header) throws IOException;

    Object[] getBufferToBeWrite(ByteBuffer toBeWritten, byte[] header) throws IOException;

    Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) throws IOException;

    Object[] getBufferToBeWrite(Buffer toBeWritten, byte[] header) throws IOException;

    ObjectOutput makeObjectOutput(OutputStream out) throws IOException;

    ObjectInput makeObjectInput(InputStream in) throws IOException;
}
