/*
 * Non-blocking TCP output adaptor that passes its arguments on to TCPOutputAdaptor with the final
 * flag set to false.
 */
package jeus.servlet.engine.io;

import java.io.OutputStream;

public class NonBlockingTCPOutputAdaptor extends TCPOutputAdaptor {
    protected NonBlockingTCPOutputAdaptor(OutputStream out, WebServerOutputStream servletOutputStream,
                                          byte[] header, byte[] body) {
        super(out, servletOutputStream, header, body, false);
    }
}
