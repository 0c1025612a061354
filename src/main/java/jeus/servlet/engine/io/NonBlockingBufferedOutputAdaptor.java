/*
 * Writes response bytes in non-blocking mode; the nonBlockingWrite that does the sending is
 * inherited. Writes that fit are copied into httpBody and counted, and larger ones are handed
 * directly to nonBlockingWrite. A pending selector write makes new writes fail and non-final
 * flushes return false. A final flush waits on a latch until the selector finishes, and rethrows
 * any failure it recorded.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class NonBlockingBufferedOutputAdaptor extends BufferedOutputAdaptor {

    public NonBlockingBufferedOutputAdaptor(final OutputStream out,
                                            final WebServerOutputStream webServerOutputStream,
                                            final byte[] httpHeader,
                                            final byte[] httpBody,
                                            final boolean isUpgrade) {
        super(out, webServerOutputStream, httpHeader, httpBody, isUpgrade);
        // A maxContentLength of -1 stops afterWrite from ever closing the buffer, because it only
        // compares non-negative limits.
        if (isUpgrade) {
            // upgraded connections have no content length limit
            this.maxContentLength = -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void afterWrite(long count) throws IOException {
        // Adds accepted bytes to contentCount and closes the buffer when a non-negative limit is
        // reached exactly.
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

        if (delegatedToSelector) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3747));
        }

        // beforeWrite method checks the status of the outputstream and throws an exception if
        // output stream is closed.
        final long canBeWritten = beforeWrite(len);
        // Zero allowed bytes means the call returns without buffering or sending anything.
        if (canBeWritten == 0) {
            return;
        }

        //write contents to httpBody
        final int actualLen = (len < canBeWritten) ? len : (int) canBeWritten;
        int freeSpace = 0;
        try {
            freeSpace = getFreeSpaceSize();
            if (actualLen > freeSpace) {
                // This wrap is not sliced, so the buffer's position is off and its remaining() is
                // actualLen.
                ByteBuffer byteBuffer = ByteBuffer.wrap(b, off, actualLen);
                nonBlockingWrite(true, false, byteBuffer);
                freeSpace = 0; // the data was sent directly instead of being copied to httpBody, so afterWrite is skipped.
            } else {
                System.arraycopy(b, off, httpBody, bufferCount, actualLen);
                bufferCount += actualLen;
            }
        } finally {
            // Only bytes copied into httpBody are counted; a failed getFreeSpaceSize also leaves
            // freeSpace at 0.
            if (freeSpace > 0) {
                afterWrite(actualLen);
            }
        }
    }

    @Override
    public boolean flush(boolean forced, boolean last) throws IOException {
        if (last) {
            NioCompletionLatch finalLatch = null;
            // Under nonBlockingWriteLock, a write still held by the selector is flagged to finish
            // with the last packet, and gets a latch in finalCleanupLatch.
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

            // The wait happens after the lock is released. A non-IOException failure is wrapped,
            // so this path only throws IOException.
            if (finalLatch != null) {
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
        // Reached only when no write is delegated to the selector.
        return nonBlockingWrite(forced, last, null);
    }

    @Override
    public boolean isNonblocking() {
        return true;
    }
}
