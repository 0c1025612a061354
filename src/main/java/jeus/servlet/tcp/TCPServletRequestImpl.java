/*
 * Reads one raw TCP request into the servlet request model: a fixed-length header whose size comes
 * from TCPDispatcherConfig, then a body whose length the config derives from that header.
 * readRequest must run first. It sets the fake GET and HTTP/0.9 values, rejects bodies over the
 * connector's max post size, builds the request URI from the config's paths, and limits the input
 * stream to the body length. Header and body buffers are dropped on clearing.
 */
package jeus.servlet.tcp;

import java.io.IOException;
import java.net.SocketException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.TCPThreadPoolManager;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class TCPServletRequestImpl extends TCPServletRequest {

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.tcp");
	
	/**
	 * header length taken from the config, not from the actual data.
	 */
	private int headerLength;

	public TCPServletRequestImpl(ThreadPoolManager tpoolMngr, TCPDispatcherConfig config, RequestHeader requestHeader) {
		super(tpoolMngr, config, requestHeader);
	}

	/**
	 * reads the header and the body length, builds the request-uri from the
	 * config and prepares the input stream for the body.
	 * 
	 * @return 1 if read request was success; -1 otherwise
	 */
	public int readRequest(int readTimeout, int postdataReadTimeout) throws IOException {
		requestHeader.getMethodBytes().setString(TCP_SERVLET_METHOD);
		requestHeader.getProtocolBytes().setString(TCP_SERVLET_PROTOCOL);

		// A negative configured length is treated as 0, which gives an empty header array and
		// skips the header read.
		int headerLength = config.getHeaderLength();
		if (headerLength < 0) {
			headerLength = 0;
		}
		this.headerLength = headerLength;

		long contentLength;
		// If the header was already parsed, its buffer and any parse error come from
		// requestHeader. A positive error code is sent on the response and the read fails with -1.
		if (requestHeader.isRequestParsingDone()) {
			header = requestHeader.getHeaderLineBuf(headerLength);
			int errorCode = requestHeader.getErrorCode();
			if (logger.isLoggable(JeusMessage_WebContainer0._1714_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1714_LEVEL, JeusMessage_WebContainer0._1714,
						requestHeader.hashCode(), errorCode);
			}
			if (errorCode > 0) {
				response.sendError(errorCode, requestHeader.getErrorMessage());
				return -1;
			}
			contentLength = getContentLengthLong();
		} else {
			header = new byte[headerLength];
			if (headerLength > 0) {
				final int read = servletInputStreamImpl.readFully(header, 0, headerLength, false);
				if (read == -1) {
					// the client closed the connection before sending a header
					setClientJustClosed(true);
					return -1;
				}
			}

			// The long body length is used only when the thread pool manager reports that the
			// config provides getBodyLengthLong. Otherwise the int value is widened, so
			// Integer.MAX_VALUE or MIN_VALUE from getBodyLength passes through unchanged.
			if ((((TCPThreadPoolManager) tpoolManager).hasGetBodyLengthLongMethod())) {
				contentLength = config.getBodyLengthLong(header);
			} else {
				contentLength = (long)config.getBodyLength(header);
			}
			setContentLengthLong(contentLength);
		}

		long maxPostSize = getThreadPoolManager().getConnectionDescriptor().getMaxPostSize();
		// A negative max post size disables this check. For example, a max of 1024 and a content
		// length of 2048 logs the remote address and throws IOException before any body is read.
		if (maxPostSize >= 0 && contentLength > maxPostSize) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1718_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1718_LEVEL, JeusMessage_WebContainer0._1718, this.getRemoteAddr(),
						contentLength, maxPostSize);
			}
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3809,
					new Object[] { contentLength, maxPostSize }));
		}

		String contextPath = config.getContextPath(header);
		String servletPath = config.getServletPath(header);

		// A servlet path without a leading slash gets one, so "svc" becomes "/svc"; a null path
		// stays null.
		if (servletPath != null && !servletPath.startsWith("/")) {
			servletPath = "/" + servletPath;
		}
		String pathInfo = config.getPathInfo(header);

		// calculate original request-uri
		MessageBytes originalRequestURIBytes = requestHeader.getOriginalRequestURIBytes();
		originalRequestURIBytes.setString(contextPath);
		// The URI is the context path, plus the servlet path unless it is a bare "/", plus the
		// path info. Context "/app", servlet "/svc" and path info "/x" give "/app/svc/x"; servlet
		// "/" with no path info gives "/app".
		if (servletPath != null && !servletPath.equals("/")) {
			originalRequestURIBytes.setString(originalRequestURIBytes.getString() + servletPath);
		}
		if (pathInfo != null) {
			originalRequestURIBytes.setString(originalRequestURIBytes.getString() + pathInfo);
		}

		processCommonRequest(originalRequestURIBytes);

		// set value in requestURI
		requestURI.servletPath(servletPath);
		requestURI.pathInfo(pathInfo);

		// Any non-positive length, including a widened Integer.MIN_VALUE, sets a limit of 0, so no
		// body bytes can be read from the stream.
		long clen = getContentLengthLong();
		if (clen > 0) {
			servletInputStreamImpl.setLimit(clen);
		} else {
			servletInputStreamImpl.setLimit(0);
		}

		if (logger.isLoggable(JeusMessage_WebContainer1._2401_LEVEL)) {
			StringBuilder buf = new StringBuilder();
			buf.append("\tcontext-path : ").append(contextPath).append(StringUtil.lineSeparator);
			buf.append("\tservlet-path : ").append(servletPath).append(StringUtil.lineSeparator);
			buf.append("\tpath-info    : ").append(pathInfo).append(StringUtil.lineSeparator);
			buf.append("\trequest-uri  : ").append(originalRequestURIBytes).append(StringUtil.lineSeparator);
			buf.append("\tcontent-len  : ").append(contentLength).append(StringUtil.lineSeparator);
			logger.log(JeusMessage_WebContainer1._2401_LEVEL, JeusMessage_WebContainer1._2401, buf.toString());
		}

		// The post-data timeout replaces the socket timeout only when it is positive. If setting
		// it fails, the error is ignored and the previous timeout stays.
		if (postdataReadTimeout > 0) {
			try {
				socket.setSoTimeout(postdataReadTimeout);
			} catch (SocketException ignore) {
			}
		}

		// Success is 1; the earlier -1 returns cover a header error or a closed connection.
		return 1;
	}

	/**
	 * clear not-yet read request data
	 */
	public final void clearPostData() throws IOException {
		// Delegates to clearBody, which does nothing once the body has been read or when the
		// length is non-positive.
		clearBody();
	}

	@Override
	public void clearing() {
		// Nulling these before the parent clearing matters because getBody returns a cached
		// non-null body. A reused object would otherwise hand out the previous request's data.
		header = null;
		body = null;
		super.clearing();
	}

	@Override
	public String getRequestInfo() {
		// Uses the servlet class name, or "unknown" before a servlet is bound. hdrlen is the
		// configured header length, not a count of bytes read.
		String servletName = "unknown";
		if (wrapper != null) {
			servletName = wrapper.getClassName();
		}
		return "request from " + getRemoteAddr() + ":" + getRemotePort() + ". servlet = " + servletName + ", hdrlen = "
				+ headerLength + ", bodylen = " + getContentLengthLong();
	}
}
