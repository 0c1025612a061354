/*
 * Represents a buffer with no data: every query reports zero or false, the setters and get calls
 * do nothing, and slice returns this same object. Only wrap builds a real SocketChannelByteBuffer
 * over the given array region.
 */
package jeus.servlet.engine.io;

import java.nio.ByteBuffer;

public class EmptySocketChannelByteBuffer implements ServletNIOByteBuffer {

	@Override
    public boolean skipSupported() {
		return false;
	}

	@Override
    public boolean hasRemaining() {
		return false;
	}

	@Override
    public int remaining() {
		return 0;
	}

	@Override
    public int position() {
		return 0;
	}

	@Override
    public void position(int newPosition, boolean moveBufferedInputStreamPosition) {

	}

	@Override
    public void get(byte[] buf) {

	}

	@Override
    public void get(byte[] buf, int off, int len) {

	}

	@Override
    public int get() {
		return 0;
	}

	@Override
    public int limit() {
		return 0;
	}

	@Override
    public void limit(int i) {

	}

	@Override
    public ServletNIOByteBuffer slice() {
		return this;
	}

	@Override
    public ServletNIOByteBuffer wrap(byte[] buf, int offset, int len) {
		return new SocketChannelByteBuffer(ByteBuffer.wrap(buf, offset, len));
	}
}
