/*
 * Base factory for the parts a stream handler needs. Each createContentWriter call makes a fresh
 * WebStreamContentWriter and, when contentWriterWrapper is set, returns what the wrapper builds
 * from it instead. The other defaults are fixed: heap buffers from ByteBuffer.allocate, no timeout
 * action and a unique sequence of 0. destroy drops the class loader and both wrappers, so writers
 * made after it come back unwrapped.
 */
package jeus.servlet.connector;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;

import jeus.io.handler.StreamContentBufferWrapper;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamContentWriterWrapper;
import jeus.io.handler.TimeoutAction;
import jeus.io.impl.StreamHandlerImpl;

public abstract class WebContentHandlerCreator implements StreamContentHandlerCreator {

    protected ClassLoader classloader;

    /**
     * A null loader falls back to the loader that defined this class.
     */
    public WebContentHandlerCreator(ClassLoader classloader) {
        this.classloader = WebContentHandlerCreator.class.getClassLoader();

        if (classloader != null) {
            this.classloader = classloader;
        }
    }

    public StreamContentWriter createContentWriter(int selectorType, StreamHandlerImpl endpoint) {
        StreamContentWriter contentWriter = new WebStreamContentWriter();
        if (contentWriterWrapper != null)
            return contentWriterWrapper.createContentWriter(selectorType, contentWriter, endpoint);
        return contentWriter;
    }

    public StreamContentBufferWrapper contentBufferWrapper = null;
    public StreamContentWriterWrapper contentWriterWrapper = null;

    public TimeoutAction createTimeoutAction() {
        return null;
    }

    public ByteBuffer createByteBuffer(int size) {
        return ByteBuffer.allocate(size);
    }

    public int getUniqueSequence() {
        return 0;
    }

    public void destroy() {
        classloader = null;
        contentBufferWrapper = null;
        contentWriterWrapper = null;
    }

    protected SSLEngine sslEngine;
}
