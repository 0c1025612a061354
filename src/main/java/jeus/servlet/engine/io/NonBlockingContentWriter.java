/*
 * Supplies the writer hooks for raw non-blocking output. Only a byte-array range becomes a buffer,
 * wrapped without copying and with the header ignored. Every other overload returns an empty array
 * or null, and custom serialization is declined.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.io.handler.StreamContentWriter;

public class NonBlockingContentWriter implements StreamContentWriter {
    @Override
    public boolean useCustomSerialization(Object toBeWritten) {
        return false;
    }

    @Override
    public PacketIterator getBufferAsByte(Object toBeWritten, byte[] header) throws IOException {
        return null;
    }

    @Override
    public Object[] getBufferToBeWrite(Object toBeWritten, byte[] header) throws IOException {
        return new Object[0];
    }

    @Override
    public Object[] getBufferToBeWrite(ByteBuffer toBeWritten, byte[] header) throws IOException {
        return new Object[0];
    }

    @Override
    public Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) throws IOException {
        // The returned buffer's position is offset and its limit offset + length, as
        // ByteBuffer.wrap sets them.
        return new ByteBuffer[] { ByteBuffer.wrap(bytes, offset, length) };
    }

    @Override
    public Object[] getBufferToBeWrite(Buffer toBeWritten, byte[] header) throws IOException {
        return new Object[0];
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
