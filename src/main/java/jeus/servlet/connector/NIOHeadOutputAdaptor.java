/*
 * Handles a HEAD response over an NIO stream handler, sending only the prepared header and never
 * body bytes. On the last flush the content length is set from the counted content and the header
 * is written in one ByteBuffer. A forced, non-last flush prepares the header and marks the
 * response committed without writing anything.
 */
package jeus.servlet.connector;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.servlet.engine.io.HeadOutputAdaptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;

public class NIOHeadOutputAdaptor extends HeadOutputAdaptor {

    public NIOHeadOutputAdaptor(NIOWebServerOutputStream out,
            byte[] httpHeader, byte[] httpBody) {
        super(null,out, httpHeader , httpBody);
    }

    /**
     * Returns true only on the last flush, where the header is actually written.
     */
    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        try {
            if (last) {
                    prepareHeader();
                    // The content length comes from getContentCount, the count of content
                    // produced, while the body itself is not sent.
                    writeContentLength(getContentCount());
                    webServerOutputStream.setWebServerHeader(last, headerCount, 0, httpHeader);

                    int writeTotalSize = 0;
                    ByteBuffer buffer = null;
                    
                    writeTotalSize = headerCount;
                    
                    buffer = streamHandler.createByteBuffer(writeTotalSize);
                    buffer.put(httpHeader,0,headerCount);
                    streamHandler.write(buffer);
                    
                    committed =true;

                    if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                            logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, new String[] { new String("OutputAdaptor::" + this.hashCode()) },
                                            new Exception("servlet response committed"));
                    return true;
            } else if (!forced)
                    return false;
            // Forced but not last: the header is only prepared and committed is set, but the
            // method still returns false because nothing was written.
            prepareHeader();
            committed = true;
        } catch (IOException ioe) {
            // A failure clears committed and resets the adaptor before rethrowing.
            committed = false;
            reset();
            throw ioe;
        }
        return false;
    }

}
