/*
 * Buffers a servlet response behind a reserved web-server header area and writes it to out when
 * flushed. The first flush, while not committed, serializes the response header and writes it, the
 * buffered body and any extra data, then marks the output committed. Each later flush writes the
 * body array together with its own web-server header prefix. For statuses that carry no content
 * the body is dropped. If a write fails, the committed flag and both counts are reset before the
 * exception is rethrown. upgrade marks the output committed so that later flushes skip header
 * serialization.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HexaDump;
import jeus.util.message.JeusMessageBundles;

public class BufferedOutputAdaptor extends ProtocolOutputAdaptor {

    protected BufferedOutputAdaptor(OutputStream out, WebServerOutputStream servletOutputStream, byte[] header,
                          byte[] body, boolean isUpgrade) {
        super(out, servletOutputStream, header, body, 1, isUpgrade);
        // The first webServerHeaderSize bytes of each buffer are reserved for the web-server
        // header, so only the rest holds content. For example, a bufferSize of 8192 with an 8-byte
        // prefix leaves 8184.
        realMaxBufferLength = bufferSize - webServerHeaderSize;
    }

    @Override
    protected int prepareBuffer(int min, long max) throws IOException {
        // Flushes at most once to make room. If the free space is still below min, as when min
        // exceeds what an empty buffer can hold, an IOException is thrown. Otherwise the returned
        // free space is always at least min.
        int freeSpace = getFreeSpaceSize();

        if(freeSpace < min){
            flush(true, false);
        }

        freeSpace = getFreeSpaceSize();

        if (freeSpace < min) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3100,
                    new Object[]{min, freeSpace}));
        }
        return freeSpace;
    }

    @Override
    protected void prepareHeader(boolean last) throws IOException {
        // if header is already serialized, do nothing.
        if (headerCount > webServerHeaderSize) {
            return;
        }
        WebServerOutputStream webServerOutputStream = this.webServerOutputStream;
        ResponseInfo responseInfo = webServerOutputStream.getResponseInfo();
        // A content length is re-added only when it is known (zero or more). A no-content status
        // always declares 0, whatever length the application set.
        if (responseInfo.getContentLength() >= 0) {
            if (webServerOutputStream.hasNoContentStatus()) {
                responseInfo.addContentLength(0L);
            } else {
                responseInfo.addContentLength(responseInfo.getContentLength());
            }
        }
        serializeHeader(responseInfo);

        if ( logger.isLoggable(JeusMessage_WebContainer2._3271_LEVEL) ) {
            // The logged text skips the reserved prefix and, when a wjpHeader is present, its
            // response attribute bytes, so only the HTTP header text is logged.
            int length = headerCount - webServerHeaderSize;
            int offset = webServerHeaderSize;
            WJPHeader wjpHeader = this.wjpHeader;
            if(wjpHeader != null){
                int responseAttributesLen = wjpHeader.getResponseAttributesLen();
                length = length - responseAttributesLen;
                offset = offset + responseAttributesLen;
            }
            logger.log( JeusMessage_WebContainer2._3271_LEVEL, JeusMessage_WebContainer2._3271,
                    new String( httpHeader, offset, length) );
        }
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last) throws IOException {
        return internalFlush(forced, last, null, 0, 0);
    }

    @Override
    public boolean internalFlush(boolean forced, boolean last, final byte[] additionalData,
                                 final int additionalDataOffset, int additionalDataLen) throws IOException {
        boolean flushed = false;
        // bufferCount includes the reserved prefix. For example, a bufferCount of 108 with an
        // 8-byte prefix means 100 body bytes.
        int bufferedLen = bufferCount - webServerHeaderSize;
        int contentLen  = bufferedLen;
        if(additionalData != null){
            contentLen += additionalDataLen;
        }

        // A flush that is neither forced nor last, with nothing to send, writes nothing and
        // returns false, so the buffer is left as it is.
        if (!forced && !last && contentLen <= 0) {
            return false;
        }

        WebServerOutputStream webServerOutputStream = this.webServerOutputStream;
        boolean sendContent = true;

        if (webServerOutputStream.hasNoContentStatus()) {
            sendContent = false;
            // Setting flushed here makes the buffer count reset even when no body bytes are
            // written.
            flushed = true; // All bodies are discarded in this case..
        }
        boolean isTraceLoggable = logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL);
        StringBuilder dumpString = null; // never modify in this function unless isTraceLoggable is true. Will be checked by null.
        if (isTraceLoggable) {
            dumpString = new StringBuilder();
        }
        OutputStream out = this.out;
        try {
            if( !committed ) {
                prepareHeader( last );

                byte[]   httpHeader = this.httpHeader;
                int      headerLen  = headerCount;
                // Content counts toward the declared length only when it will actually be sent.
                int      totalLen = headerLen + (sendContent ? contentLen : 0);

                // The web-server header is set before the header bytes are written, using last and
                // the total of header plus sent content.
                webServerOutputStream.setWebServerHeader( last, totalLen,
                                                                        0, httpHeader );

                // A small total is written through the stream returned by
                // getHeaderBodySerializationBuffer instead of directly to out.
                if(totalLen <= HEADER_BODY_SERIALIZATION_THRESHOLD){
                    out = getHeaderBodySerializationBuffer(out);
                }

                out.write( httpHeader, 0, headerLen );

                if ( isTraceLoggable ) {dumpString.append( HexaDump.dump( httpHeader, 0, headerLen ));}

                if(sendContent){
                    if ( bufferedLen > 0 ) {
                        // Body bytes start after the reserved prefix, because the header array
                        // already carried the web-server header on this first write.
                        out.write( httpBody, webServerHeaderSize, bufferedLen );

                        if ( isTraceLoggable ) {dumpString.append( "\n" ).append(HexaDump.dump( httpBody, webServerHeaderSize, bufferedLen ));}
                    }

                    if(additionalDataLen > 0) {
                        out.write(additionalData, additionalDataOffset, additionalDataLen);
                        if ( isTraceLoggable ) {dumpString.append( "\n" ).append(HexaDump.dump( additionalData, additionalDataOffset, additionalDataLen ));}
                    }
                }

                if ( isTraceLoggable ) {
                    logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738,
                                webServerOutputStream.getRequest().getRequestURI(),
                                dumpString.toString(),
                                new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
                } else if (isTraceLoggable) {
                    logger.log(JeusMessage_WebContainer2._3740_LEVEL, JeusMessage_WebContainer2._3740,
                            webServerOutputStream.getRequest().getRequestURI(),
                            false, last,
                            new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
                }

                out.flush();
                // committed is set only after the write and flush succeed. A failure before this
                // point leaves it false.
                committed = true;
                flushed = true;
            } else if ( last || contentLen > 0 ) {
                // buffer contents to be sent
                int bufferCount = this.bufferCount;
                int httpBodyToBeSentSize;
                if(sendContent){
                    // When content is sent, the whole body array is written, including its prefix,
                    // which setWebServerHeader fills in. For example, a bufferCount of 108 writes
                    // 108 bytes and declares 108 plus additionalDataLen.
                    httpBodyToBeSentSize = bufferCount;
                }else{
                    // if this is the last data, send an empty header but ignore the body.
                    httpBodyToBeSentSize = last ? webServerHeaderSize : 0;
                    additionalDataLen     = 0;  // Ignore the remaining data to write
                }

                // Nothing is written when there is no content to send and this is not the last
                // flush.
                if(httpBodyToBeSentSize > 0){
                    webServerOutputStream.setWebServerHeader( last, httpBodyToBeSentSize  + additionalDataLen,
                            0, httpBody );
                    out.write( httpBody, 0, httpBodyToBeSentSize  );
                    if ( isTraceLoggable ) {dumpString.append( HexaDump.dump( httpBody, 0, httpBodyToBeSentSize  ));}
                }

                if(additionalDataLen > 0){
                    out.write(additionalData, additionalDataOffset, additionalDataLen);
                    if ( isTraceLoggable ) {dumpString.append( "\n" ).append(HexaDump.dump( additionalData, additionalDataOffset, additionalDataLen ));}
                }

                if ( isTraceLoggable ) {
                    if(dumpString.length() > 0){
                        logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738, webServerOutputStream.getRequest().getRequestURI(),
                                dumpString.toString(),
                                new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
                    }else{
                        logger.log(JeusMessage_WebContainer2._3745_LEVEL, JeusMessage_WebContainer2._3745, last, webServerOutputStream.getRequest().getRequestURI(),
                                new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
                    }
                } else if (isTraceLoggable) {
                    logger.log(JeusMessage_WebContainer2._3740_LEVEL, JeusMessage_WebContainer2._3740,
                            webServerOutputStream.getRequest().getRequestURI(),
                            true, last,
                            new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
                }

                out.flush();
                flushed = true;
            }

            if (flushed) {
                // The buffer count is reset only when the data counted as flushed, so unsent
                // content stays buffered.
                initializeBufferCount();
            }
            return flushed;
        } catch (IOException ioe) {
            if ( isTraceLoggable ) {
                logger.log(JeusMessage_WebContainer2._3746_LEVEL, JeusMessage_WebContainer2._3746, webServerOutputStream.getRequest().getRequestURI(),
                        committed, last, out, ioe);
            }

            // committed must be cleared before reset, because resetContent throws
            // IllegalStateException while committed is true.
            committed = false;
            reset();
            throw ioe;
        }
    }

    /**
     * Clear any content data and headers that have been buffered.
     *
     * Resets buffer and header counts to webServerHeaderSize.
     *
     * @throws IllegalStateException if the buffer has been committed
     */
    protected void reset() throws IllegalStateException {
        resetContent();

        headerCount   = webServerHeaderSize;
    }

    /**
     * Clear any content data that has been buffered.
     *
     * Resets buffer count to webServerHeaderSize.
     *
     * @throws IllegalStateException if the buffer has been committed
     */
    protected void resetContent() throws IllegalStateException {
        if (committed) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }

        bufferCount = webServerHeaderSize;
        // contentCount is cleared together with bufferCount, so both describe an empty body
        // afterward.
        contentCount = 0;
    }

    /**
     * An output stream already set is kept, and the given one is used only when none exists.
     * Marking committed makes later flushes take the body-only path.
     */
    public void upgrade(OutputStream out) {
        if(this.out == null){
            this.out = out;
        }
        committed = true;
    }
}
