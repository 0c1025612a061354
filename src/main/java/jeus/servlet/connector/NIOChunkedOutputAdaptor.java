/*
 * Writes a chunked HTTP response over an NIO stream handler. For blocking requests it writes
 * through out; otherwise it builds ByteBuffers for streamHandler.write. httpBody is laid out as a
 * reserved prefix of webServerHeaderSize bytes, then a chunk-size area of chunkSizeField.length
 * bytes, then content. setChunkField fills the chunk-size area and returns a length that feeds
 * setWebServerHeader. Output starts at webServerHeaderSize + chunksizeStartOffset, so leading
 * bytes of that area can be skipped. Each successful flush resets bufferCount to the start of the
 * content area. The last flush clears the content reader's flags.
 */
package jeus.servlet.connector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connector.protocol.http.HTTPWebStreamContentReader;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.WebThread;
import jeus.servlet.engine.io.ChunkedOutputAdaptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HexaDump;

/**
 * Chunked output adaptor that routes its bytes to out or streamHandler depending on the request's
 * blocking mode.
 */
public class NIOChunkedOutputAdaptor extends ChunkedOutputAdaptor {

    /**
     * Only the stream and the two byte arrays are caller-supplied; the other superclass arguments
     * are passed as null.
     */
    public NIOChunkedOutputAdaptor(NIOWebServerOutputStream out,
            byte[] httpHeader, byte[] httpBody) {
        super(null,out, httpHeader, httpBody, null);
    }

    /**
     * Returns true only when bytes were written in this call; an IOException resets the adaptor
     * and is rethrown.
     */
    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        boolean flushed = false;
        
        HttpServletRequestImpl request = webServerOutputStream.getRequest();
        // Blocking requests first wait for the content reader, then write with out.write and
        // out.flush.
        if(request.isBlockingMode()){
            // wait until the content reader switches to blocking mode
            while (((HTTPWebStreamContentReader) streamHandler.getContentReader()).isBlockingEnabled() == false) {
                    try {
                            // This is a 10 ms polling loop with no upper bound. An
                            // InterruptedException is printed and polling simply continues.
                            Thread.sleep(10);
                    } catch (InterruptedException e) {
                            e.printStackTrace();
                    }
            }

            try {
                    // Content length excludes both reserved areas. For example,
                    // webServerHeaderSize 8, chunkSizeField.length 10 and bufferCount 118 give
                    // contLen 100.
                    int contLen = bufferCount - webServerHeaderSize - chunkSizeField.length;
                    String debugString = null;

                    // A non-forced, non-last flush with no content returns false without touching
                    // the header or committed.
                    if (!forced && !last && contLen <= 0)
                            return false;

                    int webServerContLen = 0;
                    if (!committed) {
                            prepareHeader();

                            // The header length plus the value returned by setChunkField for this
                            // chunk becomes the web-server content length of the first write.
                            webServerContLen = headerCount + setChunkField(last, contLen, false);
                            webServerOutputStream.setWebServerHeader(last, webServerContLen, 0, httpHeader);
                            out.write(httpHeader, 0, headerCount);

                            if (webServerOutputStream.canDumpBytes()) {
                                    if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL))
                                            debugString = HexaDump.dump(httpHeader, 0, headerCount);
                            }

                            // The chunk is sent when there is content or when this is the last
                            // flush, so a final flush with an empty body still writes the chunk
                            // field.
                            if (contLen > 0 || last == true) {
                                    // The write starts at chunksizeStartOffset inside the
                                    // chunk-size area and runs to bufferCount. Bytes between
                                    // webServerHeaderSize and that offset are skipped.
                                    out.write(httpBody, webServerHeaderSize + chunksizeStartOffset, bufferCount
                                                    - (webServerHeaderSize + chunksizeStartOffset));
                                    if (webServerOutputStream.canDumpBytes()) {
                                            if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                                    debugString = debugString
                                                                    + "\n"
                                                                    + HexaDump.dump(httpBody, webServerHeaderSize + chunksizeStartOffset,
                                                                                    bufferCount - (webServerHeaderSize + chunksizeStartOffset));
                                            }
                                    }
                            }

                            if (webServerOutputStream.canDumpBytes()) {
                                    if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                            WebThread processor = ((WebThread) Thread.currentThread());
                                            // The Exception argument exists only to attach the
                                            // current stack trace to the dump log entry.
                                            logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738, new String[] { processor.getSubject(), debugString },
                                                            new Exception("Debug StackTrace : webserver output stream"));
                                    }
                            }

                            out.flush();
                            flushed = true;

                            // committed becomes true only after the header and first chunk are
                            // flushed without error.
                            committed = true;

                            if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                                    logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, new String[] { "OutputAdaptor::" + this.hashCode() },
                                                    new Exception("servlet response committed"));
                    } else {
                            // Later flushes: setChunkField's return value plus the reserved prefix
                            // is the length recorded by setWebServerHeader in httpBody.
                            webServerContLen = setChunkField(last, contLen, false);
                            webServerOutputStream.setWebServerHeader(last, webServerContLen + webServerHeaderSize, 0, httpBody);

                            // Nothing is written when setChunkField returns 0 or less, and flushed
                            // stays false.
                            if (webServerContLen > 0) {

                                    // With a positive start offset, the buffer is written in two
                                    // pieces: the prefix, then everything from the chunk-size
                                    // start offset onward. The skipped gap is left out.
                                    if (chunksizeStartOffset > 0) {
                                            out.write(httpBody, 0, webServerHeaderSize);

                                            int off = webServerHeaderSize + chunksizeStartOffset;
                                            out.write(httpBody, off, bufferCount - off);

                                            if (webServerOutputStream.canDumpBytes()) {
                                                    if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                                            debugString = HexaDump.dump(httpBody, 0, webServerHeaderSize) + "\n"
                                                                            + HexaDump.dump(httpBody, off, bufferCount - off);
                                                    }
                                            }
                                    } else {
                                            // With no offset the prefix, chunk field and content
                                            // are contiguous, so one write of bufferCount bytes
                                            // covers them.
                                            out.write(httpBody, 0, bufferCount);
                                            if (webServerOutputStream.canDumpBytes()) {
                                                    if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL))
                                                            debugString = HexaDump.dump(httpBody, 0, bufferCount);
                                            }
                                    }

                                    if (webServerOutputStream.canDumpBytes()) {
                                            if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                                    WebThread processor = ((WebThread) Thread.currentThread());
                                                    logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738, new String[] { processor.getSubject(), debugString },
                                                                    new Exception("Debug StackTrace : webserver output stream"));
                                            }
                                    }

                                    out.flush();
                                    flushed = true;
                            }
                    }

                    // Resets to just past the chunk-size area, ready for the next chunk's content.
                    if (flushed)
                            bufferCount = webServerHeaderSize + chunkSizeField.length;
            } catch (IOException ioe) {
                    // On failure committed is cleared and the adaptor reset before the IOException
                    // is rethrown.
                    committed = false;
                    reset();
                    throw ioe;
            }
            
            // After the last chunk the handler is registered again and blocking and processing are
            // turned off. Unlike the buffered adaptor, the handler is not closed here. Errors are
            // only printed.
            if(last){
                try {
                        streamHandler.register();
                        HTTPWebStreamContentReader contentReader = (HTTPWebStreamContentReader) streamHandler.getContentReader();
                        contentReader.setBlockingEnabled(false);
                        contentReader.setProcessing(false);
                } catch (Exception e) {
                        e.printStackTrace();
                }   
            }
        }else{
            try {
                    // Uses the same length rule as the blocking path: bufferCount minus both
                    // reserved areas.
                    int contLen = bufferCount - webServerHeaderSize - chunkSizeField.length;
                    
                    String debugString = null;

                    if (!forced && !last && contLen <= 0)
                            return false;
                    
                    int webServerContLen = 0;
                    int writeTotalSize = 0;
                    ByteBuffer buffer = null;
                    // First flush: header and chunk are copied into one buffer of headerCount plus
                    // the chunk's byte count, then written in one call.
                    if (!committed) {
                            prepareHeader();

                            webServerContLen = headerCount + setChunkField(last, contLen, false);
                            webServerOutputStream.setWebServerHeader(last, webServerContLen, 0, httpHeader);
                            writeTotalSize = headerCount;
                            

                            if (contLen > 0 || last== true) {
                                    // The byte count runs from the chunk-size start offset to
                                    // bufferCount. It includes the chunk field, not just contLen.
                                    int bodyLen = bufferCount
                                                    - (webServerHeaderSize + chunksizeStartOffset);
                                    writeTotalSize += bodyLen;
                                    buffer = streamHandler.createByteBuffer(writeTotalSize);
                                    buffer.put(httpHeader, 0, headerCount);
                                    buffer.put(httpBody, webServerHeaderSize + chunksizeStartOffset, bodyLen);
                                    if (webServerOutputStream.canDumpBytes()) {
                                            if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                                    debugString = HexaDump.dump(httpHeader, 0, headerCount)
                                                                    + "\n"
                                                                    + HexaDump.dump(httpBody,
                                                                                    webServerHeaderSize
                                                                                                    + chunksizeStartOffset, bodyLen);
                                            }
                                    }
                            }else{
                                // No content and not last: the buffer holds only the header.
                                buffer = streamHandler.createByteBuffer(writeTotalSize);
                                buffer.put(httpHeader, 0, headerCount);
                                if(webServerOutputStream.canDumpBytes()){
                                    if(logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)){
                                        debugString = HexaDump.dump(httpHeader, 0,headerCount);
                                    }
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
                            flushed = true;
                            committed = true;
                    } else {
                            // Later flushes mirror the blocking path, but the pieces are copied
                            // into one ByteBuffer instead of two out.write calls.
                            webServerContLen = setChunkField(last, contLen, false);
                            webServerOutputStream.setWebServerHeader(last, webServerContLen + webServerHeaderSize, 0, httpBody);

                            if (webServerContLen > 0) {

                                    if (chunksizeStartOffset > 0) {
                                            // The buffer holds the prefix followed by bufferCount
                                            // - off bytes. For example, prefix 8, offset 4 and
                                            // bufferCount 118 give 8 + 106 = 114 bytes.
                                            int off = webServerHeaderSize + chunksizeStartOffset;
                                            writeTotalSize = webServerHeaderSize;
                                            int bodyLen = bufferCount - off;
                                            writeTotalSize += bodyLen;
                                            buffer = streamHandler.createByteBuffer(writeTotalSize);
                                            buffer.put(httpBody, 0, webServerHeaderSize);
                                            buffer.put(httpBody,off,bodyLen);
                                            if (webServerOutputStream.canDumpBytes()) {
                                                    if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL)) {
                                                            debugString = HexaDump.dump(httpBody, 0, webServerHeaderSize) + "\n"
                                                                            + HexaDump.dump(httpBody, off, bodyLen);
                                                    }
                                            }
                                    } else {
                                            // There is no gap to skip, so the whole of httpBody up
                                            // to bufferCount is copied.
                                            writeTotalSize = bufferCount;
                                            buffer = streamHandler.createByteBuffer(writeTotalSize);
                                            buffer.put(httpBody, 0, bufferCount);
                                            if (webServerOutputStream.canDumpBytes()) {
                                                    if (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL))
                                                            debugString = HexaDump.dump(httpBody, 0, bufferCount);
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
                                    flushed = true;
                            } 
                    }

                    // Once something has been written, the buffer is reset to the content start so
                    // that following writes begin a new chunk.
                    if (flushed)
                            bufferCount = webServerHeaderSize + this.chunkSizeField.length;
            } catch (IOException ioe) {
                    committed = false;
                    reset();
                    throw ioe;
            }
            
            // On the last flush processing is cleared and OP_READ is re-added. This block has no
            // try, so an exception here reaches the caller.
            if(last){
                HTTPWebStreamContentReader contentReader = (HTTPWebStreamContentReader) streamHandler.getContentReader();
                contentReader.setProcessing(false);
                ((NIOStreamHandler)streamHandler).addEventOp(SelectionKey.OP_READ);
            }
        }
        return flushed;
        
    }

}
