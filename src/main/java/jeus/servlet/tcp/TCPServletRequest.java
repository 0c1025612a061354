package jeus.servlet.tcp;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import jeus.annotation.Published;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * TCPServletRequest extends HttpServletRequest.<br>
 * It is used to send request message via tcp/ip socket.<br>
 * <li>
 * <ul class="tag">
 * <p/>
 * <li>Headerless</li>
 * <p/>
 * <li>Headerless and Bodyless ( no post data )</li>
 * <p/>
 * <li>Session simulation</li>
 * <p/>
 * <br>
 */
@Published
public abstract class TCPServletRequest extends HttpServletRequestImpl {

	/**
	 * A Fake method name.
	 */
	public static final String TCP_SERVLET_METHOD = "GET";
	
	/**
	 * A Fake protocol name.
	 */
	public static final String TCP_SERVLET_PROTOCOL = "HTTP/0.9";

	/**
	 * Returned by getContentType whatever the actual packet holds.
	 */
	private static final String TCP_SERVLET_CONTENT_TYPE = "text/plain";

	protected TCPDispatcherConfig config;

	/**
	 * TCP request header.
	 */
	protected byte[] header;

	/**
	 * TCP request body.
	 */
	protected byte[] body;

	protected TCPServletRequest(ThreadPoolManager tpoolMngr, TCPDispatcherConfig config,
			RequestHeader requestHeader) {
		super(tpoolMngr, requestHeader);
		this.config = config;
	}

	/**
	 * This method returns the connection request message header buffer.
	 * 
	 * @return Returns request packet message byte array.
	 * @see TCPDispatcherConfig
	 */
	public byte[] getHeader() {
		return header;
	}

	/**
	 * This method returns the body(post data) of the connection request.<br>
	 * If the {@link #getContentLengthLong()} returns non-positive value, this method returns null.
	 * 
	 * @return Request body byte array or null if there is no body.
	 * @throws EOFException If the stream ends before the whole body is read.
	 * @throws IllegalStateException If this method not the first access to the post data
	 * 	 during processing the service method.
	 * @throws UnsupportedOperationException If the value that {@link #getContentLengthLong()}
	 * 	 returns is greater than {@link Integer#MAX_VALUE}.
	 */
	public byte[] getBody() throws IOException {
		// Once read, the same array is returned without touching the stream again.
		if (body != null) {
			return body;
		}

		long contentLength = getContentLengthLong();
		// A non-positive length returns null without caching, so later calls check the length
		// again.
		if (contentLength <= 0) {
			return null;
		}
		
		// A Java byte array cannot be longer than Integer.MAX_VALUE.
		if (contentLength > Integer.MAX_VALUE) {
			throw new UnsupportedOperationException();
		}
		
		// The whole body must come from an untouched stream: no earlier reads and no async read
		// listener.
		if (servletInputStreamImpl.hasDataRead()) {
			throw new IllegalStateException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3330));
		}
		if (servletInputStreamImpl.getReadListenerWrapper() != null) {
			throw new IllegalStateException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3331));
		}
		body = new byte[(int)contentLength];
		int read = servletInputStreamImpl.readFully(body, 0, body.length, true);
		if (read == -1) {
			throw new EOFException(JeusMessageBundles.getMessage( JeusMessage_WebContainer2._3325));
		}
		return body;
	}

	/**
	 * Clears the request body from the buffer.<br>
	 * Do not use this method unless it's absolutely necessary.
	 */
	public void clearBody() throws IOException {
		// Nothing is left to clear once the body has been read, or when there is no content.
		if (body != null) {
			return;
		}
		if (getContentLengthLong() <= 0) {
			return;
		}
		if (logger.isLoggable(JeusMessage_WebContainer1._2402_LEVEL)) {
			String servletName = wrapper == null ? "unknown" : wrapper.getName();
			logger.log(JeusMessage_WebContainer1._2402_LEVEL, JeusMessage_WebContainer1._2402,
				new Object[] { servletName, getContentLengthLong(), getContentLengthLong()});
		}
		servletInputStreamImpl.clearPostData();
	}

	/**
	 * default charset is ISO-8859-1
	 */
	@Override
	public String getCharacterEncoding() {
		// Priority: forced context encoding, then setCharacterEncoding, then client override, then
		// context default, then ISO-8859-1.
		String forcedRequestEncoding = context.getForcedRequestEncoding();
		if (forcedRequestEncoding != null) {
			return forcedRequestEncoding;
		}

		// The user is setting the character encoding for this body data.
		if (userPostdataEncoding != null) {
			return userPostdataEncoding;
		}

		String clientOverrideRequestEncoding = context.getClientOverrideRequestEncoding();
		String defaultRequestEncoding = context.getDefaultRequestEncoding();

		if (clientOverrideRequestEncoding != null) {
			return clientOverrideRequestEncoding;
		}

		if (defaultRequestEncoding != null) {
			return defaultRequestEncoding;
		}

		// TCPRequest is not a real http request. This value should be
		// 'ISO-8859-1'.
		return "ISO-8859-1";
	}

	public int getContentLength() {
		// The long length is narrowed to int. For example, 2147483648 becomes -2147483648.
		return (int) requestHeader.getContentLengthLong();
	}

	public String getContentType() {
		// Every call overwrites the contentType field, so any previously set type is replaced.
		contentType = TCP_SERVLET_CONTENT_TYPE;
		return contentType;
	}

	/**
	 * Parameters are never parsed from a TCP packet. getParameterMap returns a new empty map on
	 * each call.
	 */
	@Override
	public String getParameter(String name) {
		return null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return new LinkedHashMap<String, String[]>();
	}

	@Override
	public String[] getParameterValues(String name) {
		return new String[0];
	}

	public boolean isSecure() {
		return false;
	}

	public String getAuthType() {
		return null;
	}

	public Cookie[] getCookies() {
		return new Cookie[0];
	}
}
