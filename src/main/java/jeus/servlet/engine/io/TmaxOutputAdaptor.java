/*
 * Output adaptor for the Tmax gateway that works together with TmaxOutputStream. The web server
 * header size is re-read from the stream at each step, so it always follows the stream's current
 * value. Any web-server-specific body the stream holds is appended once to the HTTP header. Body
 * counts start at 0, with no reserved prefix in the body buffer.
 */
package jeus.servlet.engine.io;

import java.io.OutputStream;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.message.JeusMessageBundles;

/**
 * Output adaptor for the Tmax gateway mode.
 */
public class TmaxOutputAdaptor extends UnlimitedlyBufferedOutputAdaptor {
	private TmaxOutputStream tmaxOutputStream;
	TmaxOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream
			, byte[] buffer, byte[] finishBuffer) {
    	super(out, webServerOutputStream, buffer, finishBuffer);
    	// The cast requires the stream to be a TmaxOutputStream, so any other stream type fails
    	// here.
    	tmaxOutputStream = (TmaxOutputStream)webServerOutputStream;
    	bufferCount = 0;
    }

	/**
	 * Replaces the body buffer; bufferSize follows the new array's length, and both counters
	 * restart.
	 */
	public void setBodyBuffer(byte[] buf) {
		httpBody = buf;
		bufferSize = buf.length;
		webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();
		headerCount = webServerHeaderSize;
		bufferCount = 0;
	}

	protected void prepareHeader(boolean last) {
		webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();
		if (logger.isLoggable(JeusMessage_WebContainer4._4401_LEVEL)) {
			logger.log(JeusMessage_WebContainer4._4401_LEVEL, JeusMessage_WebContainer4._4401, webServerHeaderSize);
		}

		// Once headerCount is past the prefix, the extra bytes are already in place, so repeated
		// calls do not append them twice.
		if (headerCount > webServerHeaderSize) return;

		byte[] webServerSpecificBuffer = tmaxOutputStream.getWebServerSpecificBody();
		if (webServerSpecificBuffer != null) {
			if (logger.isLoggable(JeusMessage_WebContainer4._4402_LEVEL)) {
				logger.log(JeusMessage_WebContainer4._4402_LEVEL, JeusMessage_WebContainer4._4402, webServerSpecificBuffer.length);
			}

			// The header grows when the space after the prefix is too small. For example, with a
			// 512-byte header, a 96-byte prefix and 600 extra bytes, 416 < 600, so it grows to
			// 1024+600+512 = 2136.
			if ((httpHeader.length - webServerHeaderSize) < webServerSpecificBuffer.length) {
				httpHeader = webServerOutputStream.resizeHttpHeader(1024 + webServerSpecificBuffer.length + httpHeader.length);
			}
			System.arraycopy(webServerSpecificBuffer, 0, httpHeader, headerCount, webServerSpecificBuffer.length);
			headerCount += webServerSpecificBuffer.length;
		}
	}

    /**
     * Does nothing, so no content length is written in this mode.
     */
    protected void writeContentLength(long contentLength) {
    }

    public void reset() throws IllegalStateException{
        if (committed) {
	        throw new IllegalStateException
	            (JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
        }
		webServerHeaderSize = webServerOutputStream.getWebServerHeaderSize();
    	bufferCount = 0;
        headerCount = webServerHeaderSize;
    }
}
