/*
 * Frames servlet response output as HTTP chunked transfer coding and hands it to a non-blocking
 * stream handler instead of writing synchronously. Small writes are copied into the inherited
 * httpBody buffer. Oversized writes and flushes go through nonBlockingWrite, which commits the
 * header once and builds a ByteBuffer array of header or prefix, chunk-size line, body, extra data
 * and trailer. It passes that array to writeByNIOStreamHandler with a completion handler. While a
 * write is delegated to the selector, further writes are refused and a final flush blocks on a
 * latch until that write completes.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetEncoder;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class NonBlockingChunkedOutputAdaptor extends ChunkedOutputAdaptor {
    /**
     * Holds the CRLF that closes a non-final chunk; successive writes read it and
     * initializeBufferCount rewinds it, so it is state shared between writes.
     */
    private final ByteBuffer crByteBuffer;
    /**
     * Holds CRLF followed by LAST_CHUNK, ending the current chunk and the whole chunked body with
     * one buffer.
     */
    private final ByteBuffer lastChunkByteBufferWithCR;

    public NonBlockingChunkedOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream,
                                           byte[] httpHeader, byte[] httpBody) {
        super(out, webServerOutputStream, httpHeader, httpBody);
        // Both buffers are filled and then flipped so their position is 0 and their limit is the
        // byte count, ready to be written.
        crByteBuffer = ByteBuffer.allocate(CRLF.length);
        crByteBuffer.put(CRLF);
        crByteBuffer.flip();
        lastChunkByteBufferWithCR = ByteBuffer.allocate(CRLF.length + LAST_CHUNK.length);
        lastChunkByteBufferWithCR.put(CRLF);
        lastChunkByteBufferWithCR.put(LAST_CHUNK);
        lastChunkByteBufferWithCR.flip();
    }

    @Override
    protected void initializeBufferCount() {
        super.initializeBufferCount();
        // A completed write leaves this buffer's position at its limit; flip sets the limit to
        // that position and the position to 0, so the same two CRLF bytes can be sent again.
        crByteBuffer.flip();
    }

    /**
     * Views the buffered payload, skipping the web-server header and the chunk-size area at the
     * start of httpBody. Example: webServerHeaderSize 8, chunkSizeStartOffset 6 and bufferCount
     * 114 give offset 14 and length 100. The view shares httpBody's array rather than copying it.
     */
    private ByteBuffer getHttpBodyWrapper() {
        int bodyStartOffset = webServerHeaderSize + chunkSizeStartOffset;
        return ByteBuffer.wrap(httpBody, bodyStartOffset, bufferCount - bodyStartOffset);
    }

    /**
     * Builds the chunk-size line: the length in lowercase hex followed by CRLF, e.g. 300 gives
     * "12c\r\n" (5 bytes). The existing chunkSizeField array is reused when its length already
     * matches, otherwise a new one is allocated. As a side effect chunkSizeStartOffset becomes the
     * length of the current chunkSizeField, and getHttpBodyWrapper then skips that many bytes.
     */
    private ByteBuffer makeChunkSizeBuffer(int contentLength) {
        String hex = Integer.toHexString(contentLength);
        final int n = hex.length();
        byte[] chunkSizeField;
        chunkSizeStartOffset = this.chunkSizeField.length;
        if (this.chunkSizeField.length != n + 2) {
            chunkSizeField = new byte[n + 2];
        } else {
            chunkSizeField = this.chunkSizeField;
        }
        for (int i = 0; i < n; i++) {
            chunkSizeField[i] = (byte) hex.charAt(i);
        }
        chunkSizeField[n] = '\r';
        chunkSizeField[n + 1] = '\n';

        return ByteBuffer.wrap(chunkSizeField);
    }

    /**
     * Counts accepted bytes; once a non-negative maxContentLength is reached exactly, bufferClosed
     * is set.
     */
    protected void afterWrite(long count) throws IOException {
        contentCount += count;
        if (maxContentLength >= 0 && maxContentLength == contentCount) {
            bufferClosed = true;
        }
    }

    @Override
    protected void write(int b) throws IOException {
        // Routed through the array overload so the same limit checks and buffering apply to single
        // bytes.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    protected void write(byte[] b, int off, int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3450));
        }

        // New data is refused while an earlier non-blocking write is still delegated to the
        // selector.
        if (delegatedToSelector) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3747));
        }

        // beforeWrite returns how many of the len bytes may still be accepted; 0 makes the call a
        // silent no-op, and a smaller value truncates the write, e.g. len 10 with 4 allowed writes
        // only the first 4 bytes.
        long canBeWritten = beforeWrite(len);
        if (canBeWritten == 0) {
            return;
        }
        int actualLen = len < canBeWritten ? len : (int) canBeWritten;

        int freeSpace = 0;
        try {
            freeSpace = getFreeSpaceSize();
            // Data that does not fit in the remaining buffer space bypasses the buffer and is sent
            // at once as a forced, non-final write; freeSpace is zeroed so the finally block does
            // not count these bytes through afterWrite.
            if (actualLen > freeSpace) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(b, off, actualLen);
                nonBlockingWrite(true, false, byteBuffer);
                freeSpace = 0;
            } else {
                System.arraycopy(b, off, httpBody, bufferCount, actualLen);
                bufferCount += actualLen;
            }
        } finally {
            // Bytes are counted only when the copy path ran with free space; an exception thrown
            // before getFreeSpaceSize returns also leaves freeSpace at 0.
            if (freeSpace > 0) {
                afterWrite(actualLen);
            }
        }
    }

    /**
     * Returns whether data was flushed. A final flush while a write is delegated to the selector
     * does not write itself: under nonBlockingWriteLock it flags that the selector must send the
     * last packet and installs a latch, then waits after releasing the lock and reports that
     * write's outcome. A non-final flush in that state returns false at once.
     */
    public boolean flush(boolean forced, boolean last) throws IOException {
        if (last) {
            NioCompletionLatch finalLatch = null;
            synchronized (nonBlockingWriteLock) {
                if (delegatedToSelector) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3518_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3518_LEVEL, JeusMessage_WebContainer2._3518,
                                Integer.toHexString(hashCode()));
                    }
                    needFinalCleanupWithLastPacketBySelector = true;
                    finalLatch = new NioCompletionLatch();
                    finalCleanupLatch = finalLatch;
                }
            }
            if (finalLatch != null) {
                // The latch field is cleared, then a completion failure is rethrown as
                // IOException, wrapping any other Throwable.
                finalLatch.await();
                Throwable writeCompletionException = finalLatch.getWriteCompletionException();
                finalCleanupLatch = null;
                if (writeCompletionException != null) {
                    if (writeCompletionException instanceof IOException) {
                        throw (IOException) writeCompletionException;
                    }
                    throw new IOException(writeCompletionException);
                }

                return true;
            }
        } else if (delegatedToSelector) {
            return false;
        }

        return nonBlockingWrite(forced, last, null);
    }

    @Override
    public boolean isNonblocking() {
        return true;
    }

    /**
     * Assembles one chunked write. str, charsetEncoder, charArray and maximumBytesLengthOfString
     * go to a ChunkedStringCompletionHandler that continues encoding a string; additionalData is
     * sent after the buffered body in the same chunk. Returns false without writing when nothing
     * is buffered, nothing is added and neither forced nor last is set.
     */
    protected boolean nonBlockingWrite(boolean forced, boolean last, ByteBuffer additionalData, String str,
                                       CharsetEncoder charsetEncoder, char[] charArray, int maximumBytesLengthOfString) throws IOException {
        int contentLength = getContentLengthOfHttpBody();

        if (!forced && !last && contentLength <= 0 && additionalData == null) {
            return false;
        }

        boolean flushed = false;
        ByteBuffer[] byteBuffers = null;
        try {
            // Once committed, an empty non-final call with no extra data has no framing to add;
            // byteBuffers stays null and nothing is written.
            if (committed && contentLength <= 0 && !last && additionalData == null) {
                // no need to change committedHeader
            } else {
                ByteBuffer chunkSizeBuffer;
                if (!committed) {
                    // The HTTP header is prepared only before the first write; later writes start
                    // with the web-server prefix held in httpBody instead.
                    prepareHeader(false);
                }

                int webServerContentLength;
                if (!committed) {
                    webServerContentLength = headerCount;
                } else {
                    webServerContentLength = bufferCount;
                }

                // With extra data the chunk covers the buffered body plus the extra bytes, e.g.
                // 100 buffered and 50 extra give chunk size 150, written "96\r\n". The chunk is
                // closed by CRLF, or by CRLF plus the last chunk when last is set.
                if (additionalData != null) {
                    int addtionalDataLength = additionalData.remaining();
                    chunkSizeBuffer = makeChunkSizeBuffer(contentLength + addtionalDataLength);
                    webServerContentLength += chunkSizeBuffer.remaining() + addtionalDataLength;
                    if (last) {
                        webServerContentLength += lastChunkByteBufferWithCR.remaining();
                    } else {
                        webServerContentLength += crByteBuffer.remaining();
                    }
                } else {
                    chunkSizeBuffer = null;
                    // Without extra data, setChunkField frames the buffered body and returns the
                    // bytes it adds to the web-server length.
                    webServerContentLength += setChunkField(last, contentLength, false);
                }

                if (!committed) {
                    webServerOutputStream.setWebServerHeader(last, webServerContentLength, 0, httpHeader);
                } else {
                    webServerOutputStream.setWebServerHeader(last, webServerContentLength, 0, httpBody);
                }

                // Counts the slots filled below. With a chunk-size buffer, header or prefix, chunk
                // size and extra data make 3, plus one for a buffered body, plus one trailer
                // unless this is the last write of a string, whose ChunkedStringCompletionHandler
                // picks the trailer itself. Example: body 100 and extra 50, not last, gives 5.
                int byteBufferCount;
                if (chunkSizeBuffer != null) {
                    if (!committed) {
                        byteBufferCount = 3;
                        if (contentLength > 0) {
                            byteBufferCount++;
                        }
                    } else {
                        byteBufferCount = 3;
                        if (contentLength > 0) {
                            byteBufferCount++;
                        }
                    }

                    if (last) {
                        if (str == null) {
                            byteBufferCount++;
                        }
                    } else {
                        byteBufferCount++;
                    }
                } else {
                    // Without a chunk-size buffer: one slot for the HTTP header if uncommitted,
                    // one for the body when there is body or last is set, plus a prefix slot when
                    // already committed with a positive chunkSizeStartOffset.
                    assert additionalData == null;
                    byteBufferCount = !committed ? 1 : 0;
                    if (contentLength > 0 || last) {
                        byteBufferCount++;
                        if (committed && chunkSizeStartOffset > 0) {
                            byteBufferCount++;
                        }
                    }
                }
                if (byteBufferCount > 0) {
                    byteBuffers = new ByteBuffer[byteBufferCount];
                    int i = 0;
                    if (!committed) {
                        byteBuffers[i++] = ByteBuffer.wrap(httpHeader, 0, headerCount);
                    } else if (chunkSizeBuffer != null || chunkSizeStartOffset > 0) {
                        byteBuffers[i++] = ByteBuffer.wrap(httpBody, 0, webServerHeaderSize);
                    }

                    if (chunkSizeBuffer != null) {
                        byteBuffers[i++] = chunkSizeBuffer;
                        if (contentLength > 0) {
                            byteBuffers[i++] = getHttpBodyWrapper();
                        }
                        byteBuffers[i++] = additionalData;
                        if (last) {
                            if (str == null) {
                                byteBuffers[i] = lastChunkByteBufferWithCR;
                            }
                        } else {
                            byteBuffers[i] = crByteBuffer;
                        }
                    } else if (contentLength > 0 || last) {
                        // A committed write with no separate chunk-size area sends httpBody from
                        // offset 0 through bufferCount, prefix included, as one buffer.
                        if (committed && chunkSizeStartOffset <= 0) {
                            byteBuffers[i] = ByteBuffer.wrap(httpBody, 0, bufferCount);
                        } else {
                            byteBuffers[i] = getHttpBodyWrapper();
                        }
                    }
                }

                // Set even when no buffer was built; the IOException handler below reverts it.
                committed = true;
            }

            if (byteBuffers != null) {
                ProtocolOutputAdaptor.AbstractCompletionHandler completionHandler;
                // A string write continues through ChunkedStringCompletionHandler, which frames
                // each further encoded segment; otherwise the handler is told how many extra-data
                // bytes remain to be written.
                if (str != null) {
                    completionHandler = new ChunkedStringCompletionHandler(str, charsetEncoder,
                            maximumBytesLengthOfString, charArray, additionalData, timeout, last);
                } else {
                    completionHandler = new ChunkedByteBufferCompletionHandler(additionalData != null
                            ? additionalData.remaining() : 0, last);
                }
                // A non-null dump string is traced only after the write call, so the trace can
                // include the flush result.
                StringBuilder dumpString = prepareDumpString(byteBuffers, completionHandler);
                flushed = writeByNIOStreamHandler(byteBuffers, completionHandler, last);
                if (dumpString != null) {
                    dumpDebugTrace(dumpString, flushed, completionHandler);
                }
            }

        } catch (IOException e) {
            // On failure the adaptor returns to uncommitted and reset() runs before the exception
            // propagates.
            committed = false;
            reset();
            throw e;
        }
        return flushed;
    }

    /**
     * Completion handler for byte data; its sendLastPacket writes only the terminating chunk,
     * preceded by the web-server prefix when webServerHeaderSize is positive, and reports
     * completion through a LastPacketCompletionHandler with the adaptor's timeout.
     */
    public class ChunkedByteBufferCompletionHandler extends ProtocolOutputAdaptor.ByteBufferCompletionHandler {
        ChunkedByteBufferCompletionHandler(int remainedBodyBytes, boolean last) {
            super(remainedBodyBytes, last);
        }

        protected void sendLastPacket() throws IOException {
            ByteBuffer lastChunk = ByteBuffer.wrap(LAST_CHUNK);
            ByteBuffer[] buffers;
            if (webServerHeaderSize > 0) {
                // The prefix in httpBody is rebuilt for a length equal to LAST_CHUNK alone.
                webServerOutputStream.setWebServerHeader(last, lastChunk.remaining(), 0, httpBody);
                ByteBuffer webServerHeader = ByteBuffer.wrap(httpBody, 0, webServerHeaderSize);
                buffers = new ByteBuffer[] {webServerHeader, lastChunk};
            } else {
                buffers = new ByteBuffer[] {lastChunk};
            }

            ProtocolOutputAdaptor.AbstractCompletionHandler lastChunkCompletionHandler = new LastPacketCompletionHandler();
            prepareDumpString(buffers, lastChunkCompletionHandler);
            nonblockingModeStreamHandler.write(buffers, NonBlockingChunkedOutputAdaptor.this.timeout,
                    lastChunkCompletionHandler);
        }
    }

    /**
     * Completion handler for string output: each encoded segment of str is sent as its own chunk.
     */
    public class ChunkedStringCompletionHandler extends ProtocolOutputAdaptor.StringCompletionHandler {
        protected ChunkedStringCompletionHandler(String str, CharsetEncoder charsetEncoder, int maximumLength,
                                                 char[] charArray, ByteBuffer byteBuffer, int timeout, boolean last) {
            super(str, charsetEncoder, maximumLength, charArray, byteBuffer, timeout, last);
        }

        @Override
        protected ByteBuffer[] prepareDataToSend() {
            ByteBuffer byteBuffer = this.byteBuffer;
            initializeBufferCount();
            ByteBuffer chunkSizeBuffer = makeChunkSizeBuffer(byteBuffer.remaining());
            int webServerContentLength = chunkSizeBuffer.remaining() + byteBuffer.remaining();

            ByteBuffer endBuffer;
            if (offsetOfString < str.length()) {
                endBuffer = crByteBuffer;
            }
            else if (last) {
                endBuffer = lastChunkByteBufferWithCR;
            } else {
                endBuffer = crByteBuffer;
            }
            webServerContentLength += endBuffer.remaining();

            // The web-server prefix is sent only when webServerHeaderSize is positive, giving four
            // buffers instead of three.
            if (webServerHeaderSize > 0) {
                webServerOutputStream.setWebServerHeader(last, webServerContentLength, 0, httpBody);
                ByteBuffer webServerHeader = ByteBuffer.wrap(httpBody, 0, webServerHeaderSize);
                return new ByteBuffer[] {webServerHeader, chunkSizeBuffer, byteBuffer, endBuffer};
            } else {
                return new ByteBuffer[]{chunkSizeBuffer, byteBuffer, endBuffer};
            }
        }

        @Override
        protected void sendLastPacket() throws IOException {
            ByteBuffer lastChunk = ByteBuffer.wrap(LAST_CHUNK);
            ByteBuffer[] buffers;
            if (webServerHeaderSize > 0) {
                webServerOutputStream.setWebServerHeader(last, lastChunk.remaining(), 0, httpBody);
                ByteBuffer webServerHeader = ByteBuffer.wrap(httpBody, 0, webServerHeaderSize);
                buffers = new ByteBuffer[] {webServerHeader, lastChunk};
            } else {
                buffers = new ByteBuffer[] {lastChunk};
            }

            ProtocolOutputAdaptor.AbstractCompletionHandler lastChunkCompletionHandler = new LastPacketCompletionHandler();
            prepareDumpString(buffers, lastChunkCompletionHandler);
            nonblockingModeStreamHandler.write(buffers, NonBlockingChunkedOutputAdaptor.this.timeout,
                    lastChunkCompletionHandler);
        }
    }
}
