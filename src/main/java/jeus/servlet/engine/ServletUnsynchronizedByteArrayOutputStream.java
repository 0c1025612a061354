/*
 * Byte array output stream whose written bytes can be returned as a SimpleByteBuffer spanning the
 * backing array from index 0 up to the current write position.
 */
package jeus.servlet.engine;

import jeus.servlet.engine.io.SimpleByteBuffer;
import jeus.util.UnsynchronizedByteArrayOutputStream;

public class ServletUnsynchronizedByteArrayOutputStream extends UnsynchronizedByteArrayOutputStream {
	
	public ServletUnsynchronizedByteArrayOutputStream(int size) {
		super(size);
	}
	
	public SimpleByteBuffer getAsSimpleByteBuffer() {
		return new SimpleByteBuffer(buf,0,pos);
	}
}
