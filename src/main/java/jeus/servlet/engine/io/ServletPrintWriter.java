package jeus.servlet.engine.io;

import java.io.PrintWriter;
import java.util.logging.Level;

import javax.security.auth.message.AuthException;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthContext;

import jeus.servlet.ServletLoggers;
import jeus.util.logging.JeusLogger;

/**
 * The writer returned by HttpServletResponse.getWriter(). It writes through the
 * response's {@link ServletOutputStreamWriter}. When a JASPIC authentication context
 * authenticated the request, the response is secured (secureResponse) once, before
 * the written content is first flushed out. A closed writer can be reopened with
 * {@link #unclose()} (after an error page forward).
 */
public class ServletPrintWriter extends PrintWriter {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");

	private final ServletOutputStreamWriter writer;
	private final MessageInfo messageInfo;
	private final ServerAuthContext authContext;
	private boolean secured;

	public ServletPrintWriter(ServletOutputStreamWriter writer, MessageInfo messageInfo, ServerAuthContext authContext) {
		super(writer);
		this.writer = writer;
		this.messageInfo = messageInfo;
		this.authContext = authContext;
	}

	private void secureResponse() {
		if (secured || authContext == null || messageInfo == null) {
			return;
		}
		// Set before the call so that a failing secureResponse is not tried again on the next
		// flush.
		secured = true;
		try {
			authContext.secureResponse(messageInfo, null);
		} catch (AuthException e) {
			// A failure is only logged; the response is written anyway.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "secureResponse failed", e);
			}
		}
	}

	@Override
	public void flush() {
		synchronized (lock) {
			// The response is secured before super.flush passes the content on.
			secureResponse();
			super.flush();
		}
	}

	@Override
	public void close() {
		synchronized (lock) {
			secureResponse();
			super.close();
		}
	}

	/**
	 * Reopens the writer and the underlying writer after close.
	 */
	public void unclose() {
		synchronized (lock) {
			writer.unclose();
			// PrintWriter.close sets out to null; restoring it makes the writer usable again.
			out = writer;
			// Clears the error flag left behind by writes made after close.
			clearError();
		}
	}

	/**
	 * @return the number of characters written to this writer and not yet passed on to the output stream
	 */
	public int getCharCount() {
		return writer.getUsed();
	}
}
