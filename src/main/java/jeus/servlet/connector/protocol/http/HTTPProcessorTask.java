/*
 * Handles an HTTP request on top of ProcessorTask. It decides keep-alive from the Connection
 * header and then the protocol version, and rejects HTTP/1.1 requests that lack Host. It writes an
 * interim 100 Continue reply when the client asks for one. It routes errors either to the base
 * class or, for asynchronous requests, to the servlet's own error handling. stopProcess reports
 * whether the connection may stay open.
 */
package jeus.servlet.connector.protocol.http;

import java.io.IOException;
import java.util.Set;

import javax.security.auth.message.AuthException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import jeus.servlet.async.AbstractTcpAsyncServlet;
import jeus.servlet.async.FutureServletResponse;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.NIOWebServerOutputStream;
import jeus.servlet.connector.ProcessorTask;
import jeus.servlet.engine.AbnormalRequestException;
import jeus.servlet.engine.BadRequestException;
import jeus.servlet.engine.ConnectionHeader;
import jeus.servlet.engine.ExecutionWrapper;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.HttpVersionNotSupportedException;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.util.message.JeusMessageBundles;

@Deprecated
public class HTTPProcessorTask extends ProcessorTask {
    public HTTPProcessorTask() {
        super(null);
    }

    @Override
    protected HttpServletRequestImpl createRequest(WebContainerManager manager) {
        return null;
    }

    @Override
    protected HttpServletResponseImpl createResponse(WebContainerManager manager, NIOWebServerOutputStream os) {
        return null;
    }

    /**
     * The stream's timeout comes from the connection descriptor's post-data read timeout.
     */
    @Override
    protected NIOWebServerOutputStream createOutputStream(int size) {
        return new HTTPOutputStream(size, connectionDescriptor.getPostdataReadTimeout());
    }

    @Override
    public void readRequest(Object obj) throws IOException, InterruptedException {
    }

    @Override
    public void sendError(Throwable t, String errorMsg) {
        // The error is logged first, with its throwable when one is given, before any response is
        // attempted.
        if (logger.isLoggable(JeusMessage_WebContainer10._10101_LEVEL)) {
            if (t != null) {
                logger.log(JeusMessage_WebContainer10._10101_LEVEL, JeusMessage_WebContainer10._10101, errorMsg, t);
            } else {
                logger.log(JeusMessage_WebContainer10._10101_LEVEL, JeusMessage_WebContainer10._10101, errorMsg);
            }
        }

        if (!async) {
            super.sendError(t, errorMsg);
        } else {
            // With no wrapper there is no servlet to notify, so the connection is simply finished.
            if (wrapper == null) {
                finishConnection(null);
            } else {
                ServletWrapper svrWrapper = ((ServletWrapper) wrapper);
                String servletName = svrWrapper.getName();

                // The context switch is paired with postContextSwitch in the outer finally, so it
                // is undone even when error handling throws.
                WebAppContextSwitch.preContextSwitch(svrWrapper.getReloader());
                try {
                    Servlet servlet = null;
                    try {
                        // The servlet is taken from the reloader and handed back with putServlet
                        // in the finally block, only if one was obtained.
                        servlet = svrWrapper.getReloader().getServlet();
                        // Only an AbstractTcpAsyncServlet writes its own error response, which is
                        // then sent through FutureServletResponse; any other servlet type just
                        // finishes the connection.
                        if (servlet instanceof AbstractTcpAsyncServlet) {
                            ((AbstractTcpAsyncServlet) servlet).sendError(t, errorMsg, request, response);
                            ((FutureServletResponse) response).send();
                        } else {
                            finishConnection(null);
                        }
                    } catch (Throwable e) {
                        // Any failure here is logged with the servlet name and passed to
                        // finishConnection.
                        logger.log(JeusMessage_WebContainer10._10115_LEVEL, JeusMessage_WebContainer10._10115,
                                servletName, e);
                        finishConnection(e);
                    } finally {
                        if (servlet != null) {
                            svrWrapper.getReloader().putServlet(servlet);
                        }
                    }
                } finally {
                    WebAppContextSwitch.postContextSwitch();
                }
            }
        }
    }

    @Override
    public void prepareRequest() throws AbnormalRequestException {
        super.prepareRequest();

        // The Connection header is applied first; if it holds both keep-alive and close,
        // keep-alive wins at this step.
        Set<ConnectionHeader> headers = request.getConnectionHeaders();
        if (headers.contains(ConnectionHeader.KEEP_ALIVE)) {
            setKeepAlive();
        } else if (headers.contains(ConnectionHeader.CLOSE)) {
            unsetKeepAlive();
        }

        // The protocol version then decides the final state. Example: HTTP/1.0 with Connection:
        // keep-alive is set, then unset by the HTTP10 case, and ends closed.
        switch (request.getProtocolVersion()) {
            case HTTP11:
                // HTTP/1.1 requires a Host header; a missing one raises BadRequestException before
                // keep-alive is touched.
                if (request.getHeader("host") == null) {
                    throw new BadRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4012));
                }
                // HTTP/1.1 stays alive by default unless the client sent close.
                if (!headers.contains(ConnectionHeader.CLOSE)) {
                    setKeepAlive();
                }
                break;
            case HTTP10:
            case HTTP09:
            // HTTP/1.0, 0.9 and an empty version always close the connection, overriding any
            // keep-alive header.
            case EMPTY:
                unsetKeepAlive();
                break;
            // Any other version raises HttpVersionNotSupportedException.
            default:
                throw new HttpVersionNotSupportedException(
                        JeusMessageBundles.getMessage(JeusMessage_WebContainer4._4013));
        }
    }

    @Override
    protected boolean prepareExecutionWrapper(ExecutionWrapper wrapper) throws IOException, AuthException, ServletException {
        boolean prepared = super.prepareExecutionWrapper(wrapper);
        // If the base preparation fails, false is returned without sending 100 Continue.
        if (!prepared) return prepared;

        // answer "Expect: 100-continue" before the body is read
        String expect = request.getHeader("Expect");
        // A case-sensitive substring test, so a value that contains 100-continue anywhere
        // qualifies; the interim reply goes straight to the socket and bypasses the response
        // object.
        if (expect != null && expect.contains("100-continue")) {
            request.getSocket().getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
        }

        return true;
    }

    @Override
    protected boolean stopProcess() {
        // Keep-alive is dropped if an error response was sent; super.stopProcess is still called
        // in every case, and a false result from it also drops keep-alive.
        boolean isKeepAlive = true;
        if (response.errorSent()) {
            isKeepAlive = false;
        }

        if (!super.stopProcess()) {
            isKeepAlive = false;
        }
        return isKeepAlive;
    }
}
