/*
 * Byte array output stream that also tracks a start offset, so its inherited buf and pos can be
 * exchanged with a SimpleByteBuffer as an array, offset and length triple.
 */
package jeus.servlet.engine.io;

import jeus.util.UnsynchronizedByteArrayOutputStream;

public class ServletUnsynchronizedByteArrayOutputStream extends
		UnsynchronizedByteArrayOutputStream {
	private int startPos;

	public ServletUnsynchronizedByteArrayOutputStream(int size) {
		super(size);
	}
	
	public ServletUnsynchronizedByteArrayOutputStream(byte[] buf) {
		super(buf);
	}

	/**
	 * Passes the backing array itself, with startPos and pos as offset and length.
	 */
	public SimpleByteBuffer getAsSimpleByteBuffer() {
		return new SimpleByteBuffer(buf, startPos, pos);
	}
	
	/**
	 * Adopts the given array and sets startPos and pos from its offset and length, so later writes
	 * continue into that array.
	 */
	public void changeBuffer(SimpleByteBuffer simpleByteBuffer) {
		buf = simpleByteBuffer.getBuf();
		startPos = simpleByteBuffer.getOffset();
		pos = simpleByteBuffer.getLength();
	}
}
