/*
 * A BufferedInputStream that exposes its internal buffer, read position and count, and lets the
 * source stream be swapped. getRemainingData wraps the unread bytes from pos to count, or returns
 * null when none are buffered.
 */
package jeus.servlet.engine.io;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ExtendedBufferedInputStream extends BufferedInputStream implements ServletNIOInputStream {

	private InputStream originalIn;

	public ExtendedBufferedInputStream(InputStream in) {
		super(in);
	}

	public ExtendedBufferedInputStream(InputStream in, int size) {
		super(in, size);
	}

	public ServletNIOByteBuffer getRemainingData() {
		if (count != 0 && pos != count) {
			return new BufferedInputStreamByteBuffer(this, ByteBuffer.wrap(buf, pos, count - pos));
		}
		return null;
	}

	/**
	 * Only one earlier stream is saved, so a second swap before rewind overwrites it; rewind
	 * without a swap does nothing.
	 */
	public void changeBackingInputStream(InputStream newIn) {
		this.originalIn = this.in;
		this.in = newIn;
	}

	public void rewindBackingInputStream() {
		if (originalIn != null) {
			this.in = originalIn;
			originalIn = null;
		}
	}

	public void movePosition(int count) {
		pos += count;
	}

	public byte[] getBufferRef() {
		return buf;
	}

	public void setIn(EmulatedBlockingInputStream in) {
		this.in = in;
	}

	public InputStream getIn() {
		return in;
	}

	public int getPosition() {
		return pos;
	}

	void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Drops buffered bytes and any mark but keeps the backing stream.
	 */
	public void clear() {
		count = 0;
		pos = 0;
		markpos = -1;
		marklimit = 0;
	}
}
