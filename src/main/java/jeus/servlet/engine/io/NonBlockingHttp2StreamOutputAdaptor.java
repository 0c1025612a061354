/*
 * Writes a servlet response to one HTTP/2 stream without blocking the writer thread. Small writes
 * are copied into a direct staging Buffer, and a write that does not fit is handed on at once.
 * nonBlockingWrite commits the headers, detaches the filled buffer and passes the data to the
 * connection stream with a completion handler. It also sets delegatedToSelector, so further writes
 * are refused until that send is settled. Long strings go through Http2StringCompletionHandler,
 * which converts and sends the next piece each time one completes, and a last flush during a
 * pending send waits on a latch.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import jeus.io.buffer.Buffer;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.NIO_EVENT_TYPE;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HexaDump;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class NonBlockingHttp2StreamOutputAdaptor extends Http2StreamOutputAdaptor {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response.http2");

    /**
     * The Buffer given here is only the first staging buffer; each time its content is handed off
     * for sending, a new direct buffer replaces it.
     */
    public NonBlockingHttp2StreamOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream,
                                         byte[] header, byte[] body, Buffer buffer) {
        super(out, webServerOutputStream, header, body);
        this.buffer = buffer;
    }

    @Override
    protected void write(int i) throws IOException {
        // Routed through the array path so single bytes get the same length limit and delegation
        // check.
        write(new byte[]{(byte) i}, 0, 1);
    }

    @Override
    protected void write(byte[] b, int off, int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3450));
        }

        // delegatedToSelector is set once data has been given to the connection stream; writing
        // again before that send is settled throws rather than queueing.
        if (delegatedToSelector) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3747));
        }

        // beforeWrite reports how many bytes may still go out: 0 drops the write entirely,
        // otherwise len is clipped, so len 100 with 40 allowed writes only 40.
        long canBeWritten = beforeWrite(len);
        if (canBeWritten == 0) {
            return;
        } else {
            len = (len < canBeWritten ? len : (int) canBeWritten);
        }

        int remaining = buffer.remaining();
        try {
            // Data that does not fit is wrapped without copying and sent as forced, non-last data;
            // with 50 bytes free an 80-byte write takes this path, while a 30-byte write is copied
            // and adds 30 to bufferCount.
            if (len > remaining) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(b, off, len);
                nonBlockingWrite(true, false, byteBuffer);
            } else {
                buffer.put(b, off, len);
                bufferCount += len;
            }
        } finally {
            // afterWrite gets the clipped length and runs even if the send throws.
            afterWrite(len);
        }
    }

    @Override
    public boolean flush(boolean forced, boolean last) throws IOException {
        // A last flush must not overtake a send the selector still holds.
        if (last) {
            NioCompletionLatch finalLatch = null;
            // The delegation check and the setting of the cleanup flag and latch are done as one
            // step under nonBlockingWriteLock.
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
                // The wait happens after the lock is released, so the caller blocks without
                // holding nonBlockingWriteLock.
                finalLatch.await();
                Throwable writeCompletionException = finalLatch.getWriteCompletionException();
                finalCleanupLatch = null;
                // A failure recorded by the selector-side write is rethrown here, an IOException
                // as it is and any other Throwable wrapped in one.
                if (writeCompletionException != null) {
                    if (writeCompletionException instanceof IOException) {
                        throw (IOException) writeCompletionException;
                    } else {
                        throw new IOException(writeCompletionException);
                    }
                }
                // Returns true without calling nonBlockingWrite, because the pending send was
                // flagged for final cleanup with the last packet.
                return true;
            }
        } else if (delegatedToSelector) {
            return false;
        }

        return nonBlockingWrite(forced, last, null);
    }

    @Override
    protected boolean isNonblocking() {
        return true;
    }

    @Override
    protected void writeStringNonblocking(String s, CharsetEncoder charsetEncoder) throws IOException {
        if (delegatedToSelector) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3747));
        }

        // maximumLength is a size estimate from the character count and the encoder's maximum
        // bytes per character, then clipped by beforeWrite as in write.
        int maximumLength = scale(s.length(), charsetEncoder.maxBytesPerChar());
        long canBeWritten = beforeWrite(maximumLength);
        if (canBeWritten == 0) {
            return;
        } else {
            maximumLength = (maximumLength < canBeWritten ? maximumLength : (int) canBeWritten);
        }

        // freeSpace starts at 1 so afterWrite still runs if an exception comes before a branch is
        // chosen; the direct-send branch sets it to 0, which skips afterWrite there.
        int freeSpace = 1;
        try {
            freeSpace = buffer.remaining();
            // When the estimate fits the free space, the whole string is encoded and copied, cut
            // to maximumLength if beforeWrite clipped it.
            if (maximumLength <= freeSpace) {
                byte[] bytes = s.getBytes(charsetEncoder.charset());
                int dataLength = bytes.length < maximumLength ? bytes.length : maximumLength;
                buffer.put(bytes, 0, dataLength);
                bufferCount += dataLength;
                maximumLength = dataLength;
            } else {
                // The request attribute, when present, must be an Integer; without it the
                // threshold is 262144 characters.
                Object jeusAttribute = webServerOutputStream.getRequest().getAttribute("jeus.servlet.response.characterConversionSizeThreshold");
                int conversionThreshold;
                if (jeusAttribute != null) {
                    conversionThreshold = (Integer) jeusAttribute;
                } else {
                    conversionThreshold = 262144;
                }

                // Strings up to the threshold are encoded here in one go and sent directly; longer
                // ones are passed with the threshold to the string overload of nonBlockingWrite
                // instead.
                if (s.length() <= conversionThreshold) {
                    byte[] bytes = s.getBytes(charsetEncoder.charset());
                    int dataLength = bytes.length < maximumLength ? bytes.length : maximumLength;
                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, dataLength);
                    nonBlockingWrite(true, false, byteBuffer);
                } else {
                    nonBlockingWrite(s, charsetEncoder, conversionThreshold, maximumLength);
                }
                freeSpace = 0;
            }
        } finally {
            if (freeSpace > 0) {
                afterWrite(maximumLength);
            }
        }
    }

    @Override
    protected boolean nonBlockingWrite(boolean forced, boolean last, ByteBuffer additionalData, String str,
                                    CharsetEncoder charsetEncoder, char[] charArray, int maximumBytesLengthOfString) throws IOException {
        // Counts buffered bytes past webServerHeaderSize; only a positive value makes the staging
        // buffer worth sending.
        int contentLength = bufferCount - webServerHeaderSize;
        // Without forced or last, a call with no buffered bytes and no extra data does nothing and
        // returns false.
        if (!forced && (!last && (contentLength <= 0 && additionalData == null))) {
            return false;
        }

        boolean flushed = false;
        List<Buffer> buffersToSend = new ArrayList<>();

        try {
            // Headers go out once per stream, before any data; committed keeps later calls from
            // resending them.
            if (!committed) {
                boolean lastInHeaders = last && buffersToSend.isEmpty();
                prepareHeader(lastInHeaders);
                http2ConnectionOutputStream.writeHeaders(streamId, headerList, false);
                committed = true;
            }

            // The filled buffer is flipped for reading and handed over as it is, and a fresh
            // direct buffer of bufferSize takes its place, so later writes never touch bytes still
            // being sent.
            if (contentLength > 0) {
                buffer.flip();
                buffersToSend.add(buffer);
                buffer = Buffer.allocateDirect(bufferSize);
            }

            if (additionalData != null) {
                buffersToSend.add(Buffer.wrap(additionalData));
            }

            // With nothing to send on a last call, the stream is ended by an empty data frame
            // written without a completion handler, and the method returns false.
            if (buffersToSend.isEmpty() && last) {
                http2ConnectionOutputStream.writeData(streamId, null, true);
            }
            
            if (buffersToSend != null && !buffersToSend.isEmpty()) {
                // Set before writeData so any write arriving while this send is in progress is
                // refused.
                delegatedToSelector = true;
                AbstractCompletionHandler completionHandler;
                // A string argument means more of that string may remain after this send, so its
                // handler keeps converting and sending; plain bytes use the byte-buffer handler.
                if (str != null) {
                    completionHandler = new Http2StringCompletionHandler(str, charsetEncoder, maximumBytesLengthOfString, charArray, additionalData, timeout, last);
                } else {
                    completionHandler = new Http2ByteBufferCompletionHandler(last);
                }

                // The dump is built only at the debug level and is null otherwise, which skips the
                // trace below.
                StringBuilder dumpString = prepareDumpString(buffersToSend, completionHandler);

                http2ConnectionOutputStream.writeData(streamId, buffersToSend, last, completionHandler);

                flushed = true;
                if (dumpString != null) {
                    dumpDebugTrace(dumpString, flushed, completionHandler);
                }
            }

            return flushed;
        } catch (IOException e) {
            committed = false;
            reset();
            throw e;
        }
    }

    public class Http2StringCompletionHandler extends StringCompletionHandler {
        /**
         * Byte count of the piece currently in flight, added to writtenLength by
         * updateWrittenLength once that piece completes.
         */
        private int toBeWrittenLength = 0;

        protected Http2StringCompletionHandler(String str,
                                               CharsetEncoder charsetEncoder,
                                               int maximumBytesLengthOfString,
                                               char[] charArray,
                                               ByteBuffer byteBuffer,
                                               int timeout,
                                               boolean last) {
            super(str, charsetEncoder, maximumBytesLengthOfString, charArray, byteBuffer, timeout, last);
            // Seeded from the data sent together with the first send.
            toBeWrittenLength += byteBuffer.remaining();
        }

        protected void updateWrittenLength() {
            writtenLength += toBeWrittenLength;
        }

        protected boolean convertAndWriteString(boolean writeDirectly) {
            // Each call encodes the next piece with fillByteBuffer and sends it with this handler
            // as callback, so every completion can lead to the following piece.
            if (isLeftToWrite()) {
                try {
                    fillByteBuffer();
                    List<Buffer> datas = new ArrayList<>(1);
                    datas.add(Buffer.wrap(byteBuffer));
                    toBeWrittenLength = byteBuffer.remaining();
                    // The stream is ended only with the piece that uses up the string, and only
                    // when the write was marked last.
                    boolean lastData = last && !isLeftToWrite();
                    http2ConnectionOutputStream.writeData(streamId, datas, lastData, this);
                } catch (Throwable th) {
                    webServerOutputStream.executeEventProcessor(NIO_EVENT_TYPE.ERROR, th);
                    initializeBufferCount();
                    return true;
                }
            } else {
                return true;
            }

            // false means a piece was just sent and its completion is still to come.
            return false;
        }

        protected void sendLastPacket() throws IOException {
            // Ends the stream with an empty final data frame whose completion goes to a
            // LastPacketCompletionHandler.
            AbstractCompletionHandler lastFrameCompletionHandler = new LastPacketCompletionHandler();
            http2ConnectionOutputStream.writeData(streamId, null, true, lastFrameCompletionHandler);
        }
    }

    public class Http2ByteBufferCompletionHandler extends ByteBufferCompletionHandler {
        Http2ByteBufferCompletionHandler(boolean last) {
            super(0, last);
        }

        public void completed(Void result) {
            nonblockingWriteCompleted();
        }

        protected void sendLastPacket() throws IOException {
            AbstractCompletionHandler lastFrameCompletionHandler = new LastPacketCompletionHandler();
            http2ConnectionOutputStream.writeData(streamId, null, true, lastFrameCompletionHandler);
        }
    }

    private StringBuilder prepareDumpString(List<Buffer> buffers, AbstractCompletionHandler completionHandler) {
        StringBuilder dumpString = null;
        // Nothing is built unless the dump level is loggable, so normal runs skip the hex dump.
        if (logger.isLoggable(JeusMessage_WebContainer2._3742_LEVEL)) {
            dumpString = new StringBuilder();
            for (Buffer buffer : buffers) {
                // Each buffer's backing array is dumped from index 0 up to its current position.
                dumpString.append(HexaDump.dump(buffer.array(), 0, buffer.position()));
            }
            completionHandler.setDumpString(dumpString);
            StringBuilder urlWithQuery = new StringBuilder();
            urlWithQuery.append(webServerOutputStream.getRequest().getRequestURI());
            String queryString = webServerOutputStream.getRequest().getQueryString();
            if (queryString != null) {
                urlWithQuery.append('?');
                // Only the first 64 characters of the query string are printed
                for (int i = 0; i < 64 && i < queryString.length(); i++) {
                    urlWithQuery.append(queryString.charAt(i));
                }

                // For a 70-character query the first 64 characters are kept and .. marks the cut.
                if (queryString.length() > 64) {
                    urlWithQuery.append("..");
                }
            }
            completionHandler.setDumpRequestUriBuilder(urlWithQuery);
        }

        return dumpString;
    }

    public ByteBuffer[] listBufferToByteBufferArray(List<Buffer> buffers) {
        // Two passes: the first counts the ByteBuffers each Buffer yields so the array is sized
        // exactly, the second copies them in list order, so Buffers yielding 1 and 3 give an array
        // of 4.
        int count = 0;
        for (Buffer buffer : buffers) {
            ByteBuffer[] temp = buffer.toByteBufferArray().getBuffers();
            count += temp.length;
        }
        ByteBuffer[] byteBufferArray = new ByteBuffer[count];
        int index = 0;
        for (Buffer buffer : buffers) {
            ByteBuffer[] temp = buffer.toByteBufferArray().getBuffers();
            for (ByteBuffer byteBuffer : temp) {
                byteBufferArray[index++] = byteBuffer;
            }
        }
        return byteBufferArray;
    }
}
