/*
 * Holds the whole response body in memory, growing the array as needed, and sends nothing until
 * the last flush. That flush writes the web-server header, the serialized HTTP header and the full
 * body in one pass. Because the entire body is known by then, prepareHeader can drop chunked
 * transfer encoding and set Content-Length from the content count. Earlier flushes only mark the
 * response committed. reset and resetContent discard the buffered content, but only while it is
 * uncommitted.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class UnlimitedlyBufferedOutputAdaptor extends ProtocolOutputAdaptor {
	protected ResponseInfo responseInfo;

	protected UnlimitedlyBufferedOutputAdaptor(OutputStream out, WebServerOutputStream webServer, byte[] header, byte[] body) {
		super(out, webServer, header, body, 0, false);
		bufferCount = 0;
	}

	/**
	 * Installs a new body array and returns the counters to their starting state. The header count
	 * goes back to the reserved web-server header size.
	 */
	public void setBodyBuffer(byte[] body) {
		httpBody = body;
		bufferSize = body.length;
		headerCount = webServerHeaderSize;
		bufferCount = 0;
	}

	boolean isEmpty() {
		return !committed && bufferCount == 0;
	}

	/**
	 * Reports no limit, since prepareBuffer grows the array instead of forcing an early write.
	 */
	public int getBufferSize() {
		return Integer.MAX_VALUE;
	}

	/**
	 * When free space is below max, the array doubles once. For example, a length of 8192 with
	 * 8000 used and max 500 grows to 16384 and returns 8384. min is not used.
	 */
	protected int prepareBuffer(int min, long max) throws IOException {
		int freeSpace = httpBody.length - bufferCount;
		int maxInt = (int) max;
		if (freeSpace < maxInt) {
			byte[] tmpBuffer = new byte[httpBody.length * 2];
			System.arraycopy(httpBody, 0, tmpBuffer, 0, bufferCount);
			httpBody = tmpBuffer;
			return httpBody.length - bufferCount;
		} else {
			return freeSpace;
		}
	}

	protected void prepareHeader(boolean last) throws IOException {
		int webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();
		// Once headerCount has moved past the reserved area, the header is already serialized and
		// is not built again.
		if (headerCount > webServerHeaderSize) return;

		ResponseInfo responseInfo = webServerOutputStream.getResponseInfo();

		responseInfo.removeTransferEncodingChunked();

		if (webServerOutputStream.isCompressionStream) {
			responseInfo.addContentEncodingHeader("gzip");
		}

		// a length declared before compression is not the length of the compressed body
		if (responseInfo.getContentLength() < 0 || webServerOutputStream.isCompressionStream) {
			long contentLength = contentCount;
			responseInfo.addContentLength(contentLength);
		}

		serializeHeader(responseInfo);

		this.responseInfo = responseInfo;

		// The logged text skips the reserved area and any WJP response attributes, leaving only
		// the HTTP header text.
		if (logger.isLoggable(JeusMessage_WebContainer2._3273_LEVEL)) {
			int length = headerCount - webServerHeaderSize;
			int offset = webServerHeaderSize;

			WJPHeader wjpHeader = this.wjpHeader;
			if (wjpHeader != null) {
				int responseAttributesLen = wjpHeader.getResponseAttributesLen();
				length -= responseAttributesLen;
				offset += responseAttributesLen;
			}

			logger.log(JeusMessage_WebContainer2._3273_LEVEL, JeusMessage_WebContainer2._3273, new String(httpHeader, offset, length));
		}

	}

	public boolean internalFlush(boolean forced, boolean last) throws IOException {
		try {
			if (last) {
				// committed becomes true again only after both writes and the flush succeed.
				committed = false;
				prepareHeader(last);
				// The total passed is header plus body, with the header array written from offset
				// 0.
				webServerOutputStream.setWebServerHeader(true, bufferCount + headerCount, 0, httpHeader);
				out.write(httpHeader, 0, headerCount);
				out.write(httpBody, 0, bufferCount);
				out.flush();
				committed = true;

				if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
					logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, this, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));

				return true;
			} else {
				if (forced && logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3274_LEVEL, JeusMessage_WebContainer2._3274, this, new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3101)));
				}
				// A flush that is not the last writes no bytes. It marks the response committed
				// unless output is being compressed.
				if (!committed && !webServerOutputStream.isCompressionStream)
					committed = true;
				return false;
			}
		} catch (IOException ioe) {
			// Clearing committed first lets reset empty the buffers without resetContent throwing,
			// and then the error is passed on.
			committed = false;
			reset();
			throw ioe;
		}
	}

	/**
	 * Besides the content, this also rewinds the header to the reserved size, so prepareHeader
	 * will serialize it again.
	 */
	protected void reset() throws IllegalStateException {
		resetContent();
		headerCount = webServerHeaderSize;
	}

	protected void resetContent() throws IllegalStateException {
		if (committed) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
		}
		bufferCount = 0;
		contentCount = 0;
	}
}
