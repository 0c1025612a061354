/*
 * Cursor-style contract over a byte region, modeled on java.nio.ByteBuffer: position and limit
 * bound the readable bytes, and slice or wrap return new instances.
 */
package jeus.servlet.engine.io;

public interface ServletNIOByteBuffer {
    public boolean skipSupported() ;
    public boolean hasRemaining();
    public int remaining();
    public int position() ;
    public void position(int pos, boolean moveBufferedInputStreamPosition);
    public void get(byte[] b);
    public void get(byte[] b, int off, int len);
    public int get();
    public int limit();
    public void limit(int pos);
    public ServletNIOByteBuffer slice();
    public ServletNIOByteBuffer wrap(byte[] buffer, int offset, int length);
}
