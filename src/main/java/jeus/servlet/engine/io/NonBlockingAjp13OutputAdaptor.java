/*
 * Buffers response bytes and sends them in non-blocking mode as AJP13 body-chunk packets. Writes
 * that fit are copied into httpBody. Larger writes go straight to nonBlockingWrite, which gathers
 * into one ByteBuffer array: the unsent header, the buffered chunk, the extra data split into
 * framed chunks, and the end-response packet. It then passes that array to
 * writeByNIOStreamHandler. While a write is delegated to the selector, new writes are refused and
 * non-final flushes return false. A final flush instead waits on a latch.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetEncoder;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class NonBlockingAjp13OutputAdaptor extends Ajp13OutputAdaptor {

    /**
     * Largest payload per chunk, leaving room for webServerHeaderSize header bytes and the
     * trailing end byte within 8 KiB, e.g. a header size of 7 gives 8192 - 7 - 1 = 8184.
     */
    private final int MAX_CONTENT_LENGTH = (8*1024) - webServerHeaderSize  - 1;

    public NonBlockingAjp13OutputAdaptor(final OutputStream out,
                                         final WebServerOutputStream webServerOutputStream,
                                         final byte[] header,
                                         final byte[] body) {
        super(out, webServerOutputStream, header, body);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void afterWrite(long count) throws IOException {
        // Counts only bytes that entered the buffer. The buffer closes when the count exactly
        // equals a non-negative maxContentLength; a negative limit never closes it.
        contentCount += count;
        if (maxContentLength >= 0 && maxContentLength == contentCount) {
            bufferClosed = true;
        }
    }
    @Override
    protected void write(final int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    protected void write(final byte [] b, final int off, final int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3450));
        }

        // Refused while the selector still owns a pending write, so new bytes are never added
        // behind it.
        if (delegatedToSelector) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3747));
        }

        // beforeWrite method checks the status of the outputstream and throws an exception if output stream is closed.
        final long canBeWritten = beforeWrite(len);
        // beforeWrite gives how many of len bytes are still allowed. Zero makes the call return
        // without buffering or sending.
        if (canBeWritten == 0) {
            return;
        }

        //write contents to httpBody
        final int actualLen = (len < canBeWritten) ? len : (int) canBeWritten;
        int freeSpace = 0;
        try {
            // actualLen is len capped by that allowance. Data that fits is copied at bufferCount;
            // otherwise it bypasses httpBody, e.g. 100 bytes with 60 free go out directly, while
            // 50 bytes are copied.
            freeSpace = getFreeSpaceSize();
            if (actualLen > freeSpace) {
                // sliced so that the buffer starts at position 0, as nonBlockingWrite expects
                ByteBuffer byteBuffer = ByteBuffer.wrap(b, off, actualLen).slice();
                nonBlockingWrite(true, false, byteBuffer);
                freeSpace = 0; // the data was sent directly instead of being copied to httpBody, so afterWrite is skipped.
            } else {
                System.arraycopy(b, off, httpBody, bufferCount, actualLen);
                bufferCount += actualLen;
            }
        } finally {
            // freeSpace also stays 0 if getFreeSpaceSize throws, so nothing is counted then.
            if (freeSpace > 0) {
                afterWrite(actualLen);
            }
        }
    }

    @Override
    public boolean flush(boolean forced, boolean last) throws IOException {
        if (last) {
            NioCompletionLatch finalLatch = null;
            // Under nonBlockingWriteLock, a pending selector write is flagged to finish with the
            // last packet, and a new latch is published in finalCleanupLatch.
            synchronized (nonBlockingWriteLock) {
                if (delegatedToSelector) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3518_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3518_LEVEL, JeusMessage_WebContainer2._3518, Integer.toHexString(hashCode()));
                    }
                    needFinalCleanupWithLastPacketBySelector = true;
                    finalLatch = new NioCompletionLatch();
                    finalCleanupLatch = finalLatch;
                }
            }

            if (finalLatch != null) {
                // The wait happens after the lock is released. A failure recorded on the latch is
                // rethrown, wrapped in IOException if it is not one.
                finalLatch.await();
                Throwable writeCompletionException = finalLatch.getWriteCompletionException();
                finalCleanupLatch = null;
                if (writeCompletionException != null) {
                    if (writeCompletionException instanceof IOException) {
                        throw (IOException)writeCompletionException;
                    }

                    throw new IOException(writeCompletionException);
                }

                return true;
            }
        } else if (delegatedToSelector) {
            // a pending write is still handled by the selector
            return false;
        }
        return nonBlockingWrite(forced, last, null);
    }

    @Override
    public boolean isNonblocking() {
        return true;
    }

    /*
     * forced : true if servlet call explicit flush or if the content is large
     */
    @Override
    protected boolean nonBlockingWrite(final boolean forced, final boolean last, final ByteBuffer additionalData, final String text, final CharsetEncoder charsetEncoder, final char[] charArray, int maximumBytesLengthOfString) throws IOException {
        // Content bytes buffered after the header area. An unforced, non-final call with none
        // returns false without writing.
        int contentLength = bufferCount - webServerHeaderSize;

        if (!forced && !last && contentLength <= 0) {
            return false;
        }

        boolean flushed = false;
        final WebServerOutputStream webServerOutputStream = this.webServerOutputStream;

        boolean sendContent = true;
        if (webServerOutputStream.hasNoContentStatus()) {
            // The responses of 304, 204 statuses have no contents, so send header only.
            sendContent = false;
            flushed = true;
        }

        try {
            ByteBuffer[] byteBuffers = null;
            int byteBufferCount = 0;
            int additionalByteBufferCount = 0;
            // Captured before the chunking below moves additionalData's position and limit to its
            // end, so the byte handler still receives the original size.
            final int additionalDataSize = (additionalData != null) ? additionalData.remaining() : 0;

            // With the header sent, nothing buffered, no extra data and not last, byteBuffers
            // stays null and nothing is written.
            if (committed && contentLength <= 0 && additionalData == null && !last) {
                // already committed and nothing else to send
            } else {
                // These counts must match the buffers filled below: one for an unsent header, one
                // for buffered content, three per extra-data chunk (header, data, end byte), and
                // one for the end-response packet.
                if (!committed) {
                    prepareHeader(last);
                    byteBufferCount++;
                }

                if (sendContent && contentLength > 0) {
                    byteBufferCount++;
                }

                if (additionalData != null) {
                    // For example, 20000 bytes with 8184 per chunk gives 20000 / 8184 + 1 = 3
                    // chunks.
                    additionalByteBufferCount = (additionalData.remaining() / MAX_CONTENT_LENGTH) + 1;
                    byteBufferCount = byteBufferCount + (additionalByteBufferCount * 3);
                }

                if (last) {
                    byteBufferCount++;
                }

                if (byteBufferCount > 0) {
                    byteBuffers = new ByteBuffer[byteBufferCount];
                    int i = 0;
                    if (!committed) {
                        byteBuffers[i++] = ByteBuffer.wrap(httpHeader, 0, headerCount);
                        committed = true;
                    }

                    if ( sendContent && contentLength > 0) {
                        // Completes the buffered chunk in place. It appends a zero end byte, then
                        // writes the packet fields into the reserved area; the content size
                        // excludes that end byte.
                        httpBody[bufferCount++] = 0x00;
                        setShort(httpBody, 0, 16706); // 0x4142 = 'A' 'B'
                        setShort(httpBody, 2, (bufferCount - 4)); // packet length
                        httpBody[4] = 0x3; // JK_AJP13_SEND_BODY_CHUNK
                        setShort(httpBody, 5, bufferCount - webServerHeaderSize - 1); // content size

                        byteBuffers[i++] = ByteBuffer.wrap(httpBody, 0, bufferCount);
                    }

                    if (additionalData != null) {
                        int remainingAdditionalData = additionalData.remaining();

                        // The window is tracked from position 0. The first window is capped at
                        // MAX_CONTENT_LENGTH through the limit.
                        int additionalDataPosition = 0;
                        int additionalDataLimit;
                        if (remainingAdditionalData < MAX_CONTENT_LENGTH) {
                            additionalDataLimit = remainingAdditionalData;
                        } else {
                            additionalDataLimit = MAX_CONTENT_LENGTH;
                            additionalData.limit(additionalDataLimit);
                        }

                        // Each pass adds a header, a slice of the current window and an end byte,
                        // then advances the window. For 20000 bytes: [0,8184), [8184,16368), then
                        // [16368,20000) with a 3632-byte header.
                        for (int j = 1; j <= additionalByteBufferCount; j++) {
                            if (j == additionalByteBufferCount) {
                                byteBuffers[i++] = makeAjpHeader(additionalDataLimit - additionalDataPosition);
                                byteBuffers[i++] = additionalData.slice();
                            } else {
                                byteBuffers[i++] = makeAjpHeader(MAX_CONTENT_LENGTH);
                                byteBuffers[i++] = additionalData.slice();
                                additionalDataPosition += MAX_CONTENT_LENGTH;;
                                additionalDataLimit += MAX_CONTENT_LENGTH;
                                if (additionalDataLimit > remainingAdditionalData) {
                                    additionalDataLimit = remainingAdditionalData;
                                }

                                additionalData.position(additionalDataPosition);
                                additionalData.limit(additionalDataLimit);
                            }

                            byteBuffers[i++] = makeAjpEndByte();
                        }

                        additionalData.position(remainingAdditionalData);
                        additionalData.limit(remainingAdditionalData);
                    }

                    if (last) {
                        byteBuffers[i] = ByteBuffer.wrap(END_RESPONSE_ARRAY);
                    }
                }
            }

            if (byteBuffers != null) {
                ProtocolOutputAdaptor.AbstractCompletionHandler completionHandler;

                // String writes get a handler carrying the text, encoder and char array. Otherwise
                // the byte handler gets the original extra-data size.
                if (text != null) {
                    completionHandler = new AjpStringCompletionHandler(text, charsetEncoder, maximumBytesLengthOfString, charArray, additionalData, timeout, last);
                } else {
                    completionHandler = new ProtocolOutputAdaptor.ByteBufferCompletionHandler(additionalDataSize, last);
                }

                StringBuilder dumpString = prepareDumpString(byteBuffers, completionHandler);
                flushed = writeByNIOStreamHandler(byteBuffers, completionHandler, last);
                if (dumpString != null) {
                    dumpDebugTrace(dumpString, flushed, completionHandler);
                }

            }

        } catch (IOException ex) {
            // Marking the header unsent makes a later write go through prepareHeader again.
            committed = false;
            reset();
            throw ex;
        }

        return flushed;
    }

    /**
     * Packet length is dataLength + 4 to cover the type byte, the 2-byte size and the trailing end
     * byte, e.g. 3632 data bytes give 3636.
     */
    private ByteBuffer makeAjpHeader(final int dataLength) {
        byte[] ajpHeader = new byte[7];
        setShort(ajpHeader, 0, 16706); // 0x4142 = 'A' 'B'
        setShort(ajpHeader, 2, (dataLength + 4));
        ajpHeader[4] = 0x3; // JK_AJP13_SEND_BODY_CHUNK
        setShort(ajpHeader, 5, dataLength);

        return ByteBuffer.wrap(ajpHeader, 0, 7);
    }

    /**
     * Zero byte that follows each chunk's data, like the one appended to httpBody for buffered
     * content.
     */
    private ByteBuffer makeAjpEndByte() {
        byte[] ajpEndField = new byte[1];
        ajpEndField[0] = 0x00; // JK_AJP13_SEND_BODY_CHUNK END FIELD

        return ByteBuffer.wrap(ajpEndField, 0, 1);
    }

    /**
     * Handler for string writes that sends the encoded bytes as a single chunk, without splitting
     * them at MAX_CONTENT_LENGTH.
     */
    public class AjpStringCompletionHandler extends ProtocolOutputAdaptor.StringCompletionHandler {

        protected AjpStringCompletionHandler(final String text, final CharsetEncoder chatsetEncoder, final int maximumLength, final char[] charArray, final ByteBuffer byteBuffer, final int timeout, final boolean last) {
            super(text, chatsetEncoder, maximumLength, charArray, byteBuffer, timeout, last);
        }

        /**
         * Calls initializeBufferCount on the outer adaptor. It then returns a header sized to
         * byteBuffer's remaining bytes, the buffer itself, and an end byte.
         */
        @Override
        protected ByteBuffer[] prepareDataToSend() {
            //add header size
            final ByteBuffer byteBuffer = this.byteBuffer;
            NonBlockingAjp13OutputAdaptor.this.initializeBufferCount();

            ByteBuffer ajpHeaderBuffer = NonBlockingAjp13OutputAdaptor.this.makeAjpHeader(byteBuffer.remaining());
            ByteBuffer endBuffer = NonBlockingAjp13OutputAdaptor.this.makeAjpEndByte();
            return new ByteBuffer[]{ajpHeaderBuffer, byteBuffer, endBuffer};
        }
    }
}
