/*
 * Buffers servlet response bytes for a plain TCP connection and writes them to the underlying
 * stream when a flush is requested. prepareBuffer makes room by flushing when a write would not
 * fit. internalFlush writes the header ahead of the body only on the first commit of an
 * uncompressed response; otherwise it writes body bytes alone, with special handling for a
 * FlushableGZIPOutputStream. The inherited committed, bufferCount and headerCount fields carry
 * state between calls. A failed write clears committed and resets the buffers.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class TCPOutputAdaptor extends ProtocolOutputAdaptor {
	protected TCPOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream
			, byte[] buffer, byte[] finishBuffer, boolean useForCompression) {
		super(out, webServerOutputStream, buffer, finishBuffer, 1, false);
		// a compressing stream writes no web server header of its own
		if (useForCompression == true)
			webServerHeaderSize = 0;
		realMaxBufferLength = bufferSize - webServerHeaderSize;
	}

	protected void prepareHeader(boolean last) throws IOException {
		if (wjpHeader != null) {
			// The response attributes are written after the reserved prefix. Adding
			// webServerHeaderSize makes headerCount span the buffer from index 0, which is the
			// range that internalFlush writes.
			headerCount = wjpHeader.writeResponseAttributes(httpHeader, webServerHeaderSize, null, 0, false);
			headerCount += webServerHeaderSize;
		}
	}

    /**
     * Returns the free space in the body buffer after flushing at most once. For example, with
     * bufferSize 8192, bufferCount 8000 and len 500, only 192 bytes are free, so it flushes and
     * checks again. A len larger than the space left after that flush throws instead of writing
     * part of the data.
     */
    protected int prepareBuffer(int len, long estimatedContentLength)
        throws IOException {
        int remaining = bufferSize - bufferCount;
        if (remaining < len) {
        	flush(true, false);
        }

        remaining = bufferSize - bufferCount;
        if (remaining < len) {
        	throw new IOException("buffer full. min = " + len);
        }
        return remaining;
    }

    public boolean internalFlush(boolean writeContentLength, boolean last)
        throws IOException {
    	return internalFlush(writeContentLength, last, null, 0, 0);
    }

	/**
	 * Writes the buffered bytes and then buf[off..off+len) straight to the stream without copying
	 * them into httpBody. With 100 bytes buffered and len 50, the web server header is told 150.
	 */
	public boolean internalFlush(boolean writeContentLength, boolean last, byte[] buf, int off, int len)
        throws IOException {
		boolean flush = false;
        int realBufferCount = bufferCount;
        int realContentCount = bufferCount;
        if (buf != null) {
        	realContentCount += len;
        }

        try {
            // The header goes out only on the first, uncompressed commit, in the order header,
            // buffered body, extra bytes.
            if (committed == false && (webServerOutputStream.checkCompressionRequired()) == false)  {
    			prepareHeader(last);
    			webServerOutputStream.setWebServerHeader(last, realContentCount, 0, httpHeader);
    			if (headerCount > 0) {
    				 out.write(httpHeader, 0, headerCount);
    			}
    			if (realBufferCount > 0) {
    	        	out.write(httpBody, 0, realBufferCount);
    	        }
                if (len > 0) {
                	out.write(buf, off, len);
                }
                out.flush();
                flush = true;
    			committed = true;
      		} else if (realContentCount > webServerHeaderSize || last) {
    			webServerOutputStream.setWebServerHeader(last, realContentCount, 0, httpBody);
    	        if (realBufferCount > 0) {
    	        	out.write(httpBody, 0, realBufferCount);
    	        }
                if (len > 0) {
                	out.write(buf, off, len);
                }
                if (out instanceof FlushableGZIPOutputStream) {
        			// Without a content length, a plain flush is used and the GZIP stream is not
        			// finished.
        			if (writeContentLength) {
        				if (last) {
        					 // the last flush completes the GZIP stream (its trailer included)
        					 ((FlushableGZIPOutputStream)out).finish();
                			 (((FlushableGZIPOutputStream)out).getInnerWebServerOutputStream()).finalFlush();
        				} else {
        					 ((FlushableGZIPOutputStream)out).onlyGZIPFlush();
        					 (((FlushableGZIPOutputStream)out).getInnerWebServerOutputStream()).forceFlush();
        				}
        			} else {
        				 out.flush();
        			}
        			// Marks the response committed after any GZIP write, because its output has
        			// already reached the inner stream.
        			committed = true;
                } else {
                	out.flush();
                }

                flush = true;
            }

            if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
        		logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, this
        				, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
            }
            // Counters are reset only when bytes were actually written, so a skipped flush keeps
            // the data for the next call.
            if (flush) {
            	initializeBufferCount();
            }
            return flush;
        } catch (IOException e) {
        	// Uncommits before reset, because resetContent throws while committed is true.
        	committed = false;
        	reset();
        	throw e;
        }
    }

    protected void reset() throws IllegalStateException {
        resetContent();
        headerCount = webServerHeaderSize;
    }

    /**
     * bufferCount restarts at webServerHeaderSize, which keeps the prefix reserved at the front of
     * httpBody. This throws once the response is committed, because the bytes already sent cannot
     * be withdrawn.
     */
    protected void resetContent() throws IllegalStateException {
        if (committed) {
	        throw new IllegalStateException
	            (JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }
        bufferCount = webServerHeaderSize;
        contentCount = 0;
    }
}
