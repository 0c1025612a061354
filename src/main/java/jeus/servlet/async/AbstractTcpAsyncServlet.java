/*
 * Replaces HTTP-style error reporting for connections served through the NIO output stream.
 * sendErrorAsync switches into the web application's context and calls sendError. When the
 * response's output stream has a stream handler, sendError logs the error with that handler and
 * closes the connection; otherwise it only logs the request. A failure inside sendError is logged
 * and the connection is closed. Subclasses still supply doRequest, doResponse and doTimeout.
 */
package jeus.servlet.async;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.connector.NIOWebServerOutputStream;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.util.ErrorMsgManager;

public abstract class AbstractTcpAsyncServlet extends AbstractAsyncServlet
{
    public abstract boolean doRequest( RequestResponseKey rrk ) throws IOException,ServletException;

    public abstract void doResponse(RequestResponseKey rrk, Object obj) throws IOException,ServletException;

    protected abstract void doTimeout(RequestResponseKey rrk) throws IOException,ServletException;

    /**
     * handleException and the failure path in service reach this override, so no HTTP status is
     * written for these connections.
     */
    protected void sendErrorAsync( Throwable t, String msg, RequestResponseKey rrk )
    {
        sendErrorAsync(t, msg, rrk.getRequest(), rrk.getResponse());
    }

    /**
     * The context switch is undone in finally, so the thread leaves the web application's context
     * even when sendError fails.
     */
    protected void sendErrorAsync( Throwable t, String msg, ServletRequest servletRequest, ServletResponse servletResponse )
    {
        if( logger.isLoggable( JeusMessage_WebContainer10._10101_LEVEL ) )
        {
            if( t != null )
                logger.log( JeusMessage_WebContainer10._10101_LEVEL, JeusMessage_WebContainer10._10101, msg, t );
            else
                logger.log( JeusMessage_WebContainer10._10101_LEVEL, JeusMessage_WebContainer10._10101, msg );
        }

        HttpServletRequestImpl request = (HttpServletRequestImpl)servletRequest;
        HttpServletResponseImpl response = (HttpServletResponseImpl)servletResponse;

        ((NIOWebServerOutputStream)response.getOutputStream()).getStreamHandler();

        ServletWrapper executionWrapper = (ServletWrapper) request.getExecutionWrapper();

        String servletName = executionWrapper.getName();

        WebAppContextSwitch.preContextSwitch(executionWrapper.getReloader());

        try
        {
            Servlet copy = null;

            try
            {
                sendError(t, msg, servletRequest, servletResponse);
            } catch (Throwable t2)
            {
                String msg2 = ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer10._10115, servletName);

                if (logger.isLoggable(JeusMessage_WebContainer10._10115_LEVEL))
                    logger.log(JeusMessage_WebContainer10._10115_LEVEL, msg2, t2);

                // If sendError itself throws, the connection is still closed so the exchange
                // cannot stay open.
                response.finishConnection("connection closed by unexpected exception while sending error in AbstractTcpAsyncServlet", t2);
            }
        } finally
        {
            WebAppContextSwitch.postContextSwitch();
        }
    }

    /**
     * Public, so subclasses can replace how an error is reported. The response's output stream
     * must be a NIOWebServerOutputStream, or the cast throws.
     */
    public void sendError(Throwable throwable, String msg, ServletRequest servletRequest, ServletResponse servletResponse)
    {
        HttpServletResponseImpl responseImpl = (HttpServletResponseImpl)servletResponse;

        StreamHandlerImpl streamHandler = null;
        NIOWebServerOutputStream os = (NIOWebServerOutputStream)responseImpl.getOutputStream();

        if(os != null)
        {
            streamHandler = os.getStreamHandler();
        }

        // log and close the connection

        if(streamHandler != null)
        {
            if(logger.isLoggable(JeusMessage_WebContainer10._10123_LEVEL))
                logger.log(JeusMessage_WebContainer10._10123_LEVEL, JeusMessage_WebContainer10._10123,
                        new Object[]{streamHandler, msg}, throwable);

            // Closed with a null cause because the error was already logged just above.
            responseImpl.finishConnection("connection closed after sending error in AbstractTcpAsyncServlet", null);
        }
        else
        {
            // With no stream handler there is no connection to close through it, so the error is
            // only logged.
            if(logger.isLoggable(JeusMessage_WebContainer10._10124_LEVEL))
                logger.log(JeusMessage_WebContainer10._10124_LEVEL, JeusMessage_WebContainer10._10124,
                        new Object[]{servletRequest}, throwable);

        }

    }
}
