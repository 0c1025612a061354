/*
 * Input stream contract: swap the backing stream, expose unread buffered bytes.
 */
package jeus.servlet.engine.io;

import java.io.InputStream;

public interface ServletNIOInputStream {
    public void changeBackingInputStream(InputStream inputStream);
    public byte[] getBufferRef();
    public ServletNIOByteBuffer getRemainingData();
}
