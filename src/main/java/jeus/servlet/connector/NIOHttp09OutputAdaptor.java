/*
 * Writes an HTTP/0.9 style response over an NIO stream handler. No HTTP header is prepared; the
 * buffered httpBody, including its reserved prefix of webServerHeaderSize bytes, is copied into
 * one ByteBuffer and written. A flush happens when there is content past the prefix or on the last
 * call, and each flush resets bufferCount to the prefix size.
 */
package jeus.servlet.connector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;

import jeus.servlet.engine.io.Http09OutputAdaptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;

public class NIOHttp09OutputAdaptor extends Http09OutputAdaptor {

    public NIOHttp09OutputAdaptor(NIOWebServerOutputStream out,
            byte[] httpHeader, byte[] httpBody ) {
        super(null,out, httpHeader , httpBody, null);
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException{
        boolean flushed = false;
        try{
            if(logger.isLoggable(Level.FINE)){
                logger.log(Level.FINE, "[NIOHttp09OutputAdaptor#internalFlush()] bufferCount = "+bufferCount);
            }
            // For example, with webServerHeaderSize 8, a bufferCount of 8 waits unless last, while
            // 9 or more is written at once.
            if(bufferCount > webServerHeaderSize || last){
                webServerOutputStream.setWebServerHeader(last, bufferCount, 0, httpBody);
                int writeTotalSize = 0;
                ByteBuffer buffer = null;
                // The write is skipped only when bufferCount is 0, yet committed and flushed are
                // still set below.
                if(bufferCount > 0){
                    writeTotalSize = bufferCount;
                    buffer = streamHandler.createByteBuffer(writeTotalSize);
                    buffer.put(httpBody,0,bufferCount);
                    
                    streamHandler.write(buffer);
                }
                committed = true;
                flushed = true;       
                
                if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                    logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, new String[] { new String("OutputAdaptor::" + this.hashCode()) },
                                    new Exception("servlet response committed"));
            }
            if (flushed)
                    bufferCount = webServerHeaderSize;
            return flushed;
        }catch(IOException ioe){
            committed = false;
            reset();
            throw ioe;
        }

    }

}
