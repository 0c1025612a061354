/*
 * Writer for the connector-level handler, which only reads. It never uses custom serialization and
 * returns null for packet iterators and object streams. ByteBuffer, byte array and Buffer data are
 * passed through as single-element arrays.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.io.handler.StreamContentWriter;

/**
 * {@link StreamContentWriter} implementation for unified connector.
 *
 * <p>
 * {@code UnifiedConnectorDummyWriter} is a dummy implementation of
 * {@link StreamContentWriter} because this is the stream handler for
 * handling read-operation only.
 */
public class UnifiedConnectorDummyWriter implements StreamContentWriter {
	public boolean useCustomSerialization(Object toBeWritten) {
		return false;
	}

	public PacketIterator getBufferAsByte(Object toBeWritten, byte[] header) throws IOException {
		return null;
	}

	/**
	 * A plain Object gives an empty array, so nothing is queued for it.
	 */
	public Object[] getBufferToBeWrite(Object toBeWritten, byte[] header) throws IOException {
		return new Object[0];
	}

	public Object[] getBufferToBeWrite(ByteBuffer toBeWritten, byte[] header) throws IOException {
		return new ByteBuffer[] { toBeWritten };
	}

	/**
	 * wrap shares the caller's array. For example, offset 2 and length 5 on a 10-byte array give a
	 * buffer over indexes 2 to 6 that sees later changes to the array.
	 */
	public Object[] getBufferToBeWrite(byte[] bytes, int offset, int length, byte[] header) throws IOException {
		return new ByteBuffer[] { ByteBuffer.wrap(bytes, offset, length) } ;
	}

	public Object[] getBufferToBeWrite(Buffer toBeWritten, byte[] header) throws IOException {
		return new Buffer[] { toBeWritten };
	}

	public ObjectOutput makeObjectOutput(OutputStream out) throws IOException {
		return null;
	}

	public ObjectInput makeObjectInput(InputStream in) throws IOException {
		return null;
	}
}
