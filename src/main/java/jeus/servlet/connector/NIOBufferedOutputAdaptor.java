/*
 * Sends a buffered servlet response over an NIO stream handler, choosing between a blocking write
 * path and a non-blocking ByteBuffer path according to the request's mode. The first flush writes
 * the prepared HTTP header from httpHeader and then any body bytes; later flushes write httpBody
 * from offset zero. httpBody starts with a reserved area of webServerHeaderSize bytes that
 * setWebServerHeader is given each time. After each successful flush bufferCount drops back to
 * that size. On the last flush the content reader's flags are cleared and the handler is re-armed.
 */
package jeus.servlet.connector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connector.protocol.http.HTTPWebStreamContentReader;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.WebThread;
import jeus.servlet.engine.io.BufferedOutputAdaptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HexaDump;

/**
 * Content-length style output adaptor whose bytes reach the socket either through out or through
 * streamHandler.
 */
public class NIOBufferedOutputAdaptor extends BufferedOutputAdaptor {

    /**
     * The remaining superclass arguments are fixed to null and false; only the stream and the two
     * byte arrays come from the caller.
     */
    public NIOBufferedOutputAdaptor(NIOWebServerOutputStream out,
            byte[] httpHeader, byte[] httpBody) {
        super(null,out, httpHeader, httpBody, null,false);
        
    }

    /**
     * Returns true only when this call actually wrote bytes. It returns false when nothing was
     * due, and it rethrows any IOException after resetting the adaptor.
     */
    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        boolean flushed = false;
        
        HttpServletRequestImpl request = webServerOutputStream.getRequest();
        // Blocking requests write through out and flush it. Other requests copy into a
        // handler-created ByteBuffer and pass it to streamHandler.write.
        if(request.isBlockingMode()){
            // wait until the content reader switches to blocking mode
            while (((HTTPWebStreamContentReader) streamHandler.getContentReader()).isBlockingEnabled() == false) {
                // This polls every 10 ms with no timeout. An interrupt is printed and the loop
                // keeps polling, so the flush stalls until the reader enables blocking.
                try {
                        Thread.sleep(10);
                } catch (InterruptedException e) {
                        e.printStackTrace();
                }
            }
            try {
                // Counts the body bytes after the reserved prefix. For example,
                // webServerHeaderSize 8 and bufferCount 108 give contLen 100.
                int contLen = bufferCount - webServerHeaderSize;
                String debugString = null;

                // Here only a negative length skips the flush. An empty body (contLen 0) still
                // goes on, so the header, or once committed a bare prefix, is written.
                if (!forced && !last && contLen < 0)
                        return false;

                // First flush: the length handed to setWebServerHeader covers header plus body.
                // For example, headerCount 200 and contLen 100 give 300.
                if (!committed) {
                        prepareHeader();
                        webServerOutputStream.setWebServerHeader(last, contLen + headerCount, 0, httpHeader);
                        out.write(httpHeader, 0, headerCount);
                        // Hex dumps are built only when the stream allows dumping and the debug
                        // level is on. The dumps are collected and logged once after both writes.
                        if (webServerOutputStream.canDumpBytes()) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL))
                                        debugString = HexaDump.dump(httpHeader, 0, headerCount);
                        }

                        if (contLen > 0) {
                                out.write(httpBody, webServerHeaderSize, contLen);
                                if (webServerOutputStream.canDumpBytes()) {
                                        if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL))
                                                debugString = debugString + "\n"
                                                                + HexaDump.dump(httpBody, webServerHeaderSize, contLen);
                                }
                        }

                        if (webServerOutputStream.canDumpBytes()) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                        WebThread processor = ((WebThread) Thread.currentThread());
                                        // The new Exception is passed only so the log entry
                                        // carries the current stack trace.
                                        logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738, new String[] { processor.getSubject(), debugString },
                                                        new Exception("Debug StackTrace : webserver output stream"));
                                }
                        }

                        out.flush();

                        // committed is set only after out.flush() returns, so a failed first write
                        // leaves the header to be sent again.
                        committed = true;
                        flushed = true;

                        if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                                logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, new String[] { "OutputAdaptor::" + this.hashCode() },
                                                new Exception("servlet response committed"));
                } else {
                        // Once committed, the whole of httpBody from offset 0 is sent, prefix
                        // included, after setWebServerHeader has filled it for bufferCount bytes.
                        if (last || contLen >= 0) {
                                webServerOutputStream.setWebServerHeader(last, bufferCount, 0, httpBody);
                                out.write(httpBody, 0, bufferCount);

                                if (webServerOutputStream.canDumpBytes()) {
                                        if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                                WebThread processor = ((WebThread) Thread.currentThread());
                                                logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738, new String[] { processor.getSubject(),
                                                                HexaDump.dump(httpBody, 0, bufferCount) },
                                                                new Exception("Debug StackTrace : webserver output stream"));
                                        }
                                }

                                out.flush();
                                flushed = true;
                        }
                }
                // Leaves the reserved prefix in place so that the next body bytes are appended
                // right after it.
                if (flushed)
                        bufferCount = webServerHeaderSize;
            } catch (IOException ioe) {
                    // Any write failure clears committed and resets the buffers before rethrowing,
                    // so the caller sees the original IOException.
                    committed = false;
                    reset();
                    throw ioe;
            }
            
            // After the final flush the handler is registered again, blocking and processing are
            // switched off on the reader, and the handler is closed. Failures here are printed and
            // not thrown.
            if(last){
                try {
                        streamHandler.register();
                        HTTPWebStreamContentReader contentReader = (HTTPWebStreamContentReader) streamHandler.getContentReader();
                        contentReader.setBlockingEnabled(false);
                        contentReader.setProcessing(false);
                        streamHandler.close(null);
                } catch (Exception e) {
                        e.printStackTrace();
                }   
            }
        }else{
            try {
                int contLen = bufferCount - webServerHeaderSize;
                String debugString = null;

                // In this path an empty body (contLen 0) is enough to skip a non-forced, non-last
                // flush.
                if (!forced && !last && contLen <= 0)
                        return false;

                int writeTotalSize = 0;
                ByteBuffer buffer = null;
                // Header and body are copied into a single buffer sized exactly to their sum, so
                // they go out in one streamHandler.write call.
                if (!committed) {
                        prepareHeader();
                        webServerOutputStream.setWebServerHeader(last, contLen + headerCount, 0, httpHeader);
                        writeTotalSize = headerCount;
                        if (contLen > 0) {
                                writeTotalSize += contLen;
                                buffer = streamHandler.createByteBuffer(writeTotalSize);
                                buffer.put(httpHeader, 0, headerCount);
                                buffer.put(httpBody,webServerHeaderSize, contLen);
                                if (webServerOutputStream.canDumpBytes()) {
                                        if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL))
                                                debugString = HexaDump.dump(httpHeader, 0, headerCount)
                                                                + "\n"
                                                                + HexaDump.dump(httpBody, webServerHeaderSize, contLen);
                                }
                        } else{                            
                                // No body yet, so the buffer holds only the headerCount header
                                // bytes.
                                buffer = streamHandler.createByteBuffer(writeTotalSize);
                                buffer.put(httpHeader, 0, headerCount);
                                if (webServerOutputStream.canDumpBytes()) {
                                        if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL))
                                                debugString = HexaDump.dump(httpHeader, 0, headerCount);
                                }                      
                        }
                        if (webServerOutputStream.canDumpBytes()) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                        WebThread processor = ((WebThread) Thread.currentThread());
                                        logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738, new String[] { processor.getSubject(), debugString },
                                                        new Exception("Debug StackTrace : webserver output stream"));
                                }
                        }
                        streamHandler.write(buffer);

                        committed = true;
                        flushed = true;
                } else {
                        // Once committed, a chunk of buffered bytes is written only when there is
                        // body content or this is the last flush. The write includes the reserved
                        // prefix from offset 0.
                        if (last || contLen > 0) {
                                webServerOutputStream.setWebServerHeader(last, bufferCount, 0, httpBody);
                                writeTotalSize = bufferCount;
                                buffer = streamHandler.createByteBuffer(writeTotalSize);
                                buffer.put(httpBody, 0, bufferCount);
                                if (webServerOutputStream.canDumpBytes()) {
                                        if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                                WebThread processor = ((WebThread) Thread.currentThread());
                                                logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738, new String[] { processor.getSubject(),
                                                                HexaDump.dump(httpBody, 0, bufferCount) },
                                                                new Exception("Debug StackTrace : webserver output stream"));
                                        }
                                }
                                streamHandler.write(buffer);
                                flushed = true;
                        }
                }
                // This has the same reset as the blocking path: the buffer is left holding just
                // the reserved prefix.
                if (flushed)
                        bufferCount = webServerHeaderSize;
            } catch (IOException ioe) {
                    committed = false;
                    reset();
                    throw ioe;
            }
            
            // On the last flush processing is turned off and OP_READ is added back to the
            // handler's interest set. Errors are printed, not thrown.
            if(last){
                try {
                    HTTPWebStreamContentReader contentReader = (HTTPWebStreamContentReader) streamHandler.getContentReader();
                    contentReader.setProcessing(false);
                    ((NIOStreamHandler)streamHandler).addEventOp(SelectionKey.OP_READ);
                } catch (Exception e) {
                        e.printStackTrace();
                }
            }
        }
        return flushed;
    }

}
