package jeus.servlet.engine.io;

/**
 * A byte array with an offset and a length, shared without copying.
 */
public class SimpleByteBuffer {
	/**
	 * The array is not copied, so changes to it show through. Offset and length are not checked
	 * against it.
	 */
	private final byte[] buf;
	private final int offset;
	private final int length;

	public SimpleByteBuffer(byte[] buf) {
		this(buf, 0, buf.length);
	}

	public SimpleByteBuffer(byte[] buf, int offset, int length) {
		this.buf = buf;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getBuf() {
		return buf;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
