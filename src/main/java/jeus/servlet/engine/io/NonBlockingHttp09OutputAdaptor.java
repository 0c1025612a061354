/*
 * Adds nothing to Http09OutputAdaptor and passes every constructor argument straight through to
 * it.
 */
package jeus.servlet.engine.io;

import java.io.OutputStream;

public class NonBlockingHttp09OutputAdaptor extends Http09OutputAdaptor {
	protected NonBlockingHttp09OutputAdaptor(OutputStream out, WebServerOutputStream servletOutputStream, byte[] header,
			byte[] body, WriteListenerWrapper writeListenerWrapper) {
		super(out, servletOutputStream, header, body, writeListenerWrapper);
	}
}
