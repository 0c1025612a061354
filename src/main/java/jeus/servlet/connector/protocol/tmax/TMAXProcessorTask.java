/*
 * Processor task for TMAX connections that supplies TMAX request, response and output stream types
 * to the generic processing loop and turns each incoming TMAXMessage into request state.
 * readRequest checks the message and request types, copies header, body, length and path fields,
 * rebuilds the request URI from the path parts, then calls processCommonRequest and finally reads
 * the rest of the request through the stream handler. initialize wires the connector into the
 * request and response after the superclass has created them.
 */
package jeus.servlet.connector.protocol.tmax;

import java.io.IOException;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.NIOWebServerOutputStream;
import jeus.servlet.connector.ProcessorTask;
import jeus.servlet.connector.WebThreadPoolManager;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.util.StringUtil;

public class TMAXProcessorTask extends ProcessorTask {

    public TMAXProcessorTask(WebThreadPoolManager threadPoolManager) {
        super(threadPoolManager);
    }

    @Override
    protected HttpServletRequestImpl createRequest(WebContainerManager webContainerMngr) {
        return new TMAXServletRequestImpl(webContainerMngr, null);
    }

    @Override
	protected HttpServletResponseImpl createResponse(
			WebContainerManager webContainerMngr,
			NIOWebServerOutputStream outputStream) {
		return new TMAXServletResponseImpl(webContainerMngr, outputStream);
	}

    @Override
    protected NIOWebServerOutputStream createOutputStream(int bufferSize) {
        // The stream's read timeout is the connection descriptor's post-data read timeout.
        return new TMAXOutputStream(bufferSize, connectionDescriptor.getPostdataReadTimeout());
    }

    @Override
    protected void initialize() {
        // Must run first so request and response exist; the casts below match the types built by
        // createRequest and createResponse.
        super.initialize();
        ((TMAXServletRequestImpl) request).setWebConnector(connector);
        ((TMAXServletResponseImpl) response).setWebConnector(connector);
    }

    @Override
    protected void readRequest(Object o) throws IOException, InterruptedException  {
        // Input that is not a TMAXMessage is logged with the thread name and rejected as an
        // IOException before any request state is touched.
        if (o == null || !(o instanceof TMAXMessage)) {
            IOException ie = new IOException("message type is not instance of TMAXMessage");

            if (logger.isLoggable(JeusMessage_WebContainer10._10122_LEVEL))
                logger.log(JeusMessage_WebContainer10._10122_LEVEL, JeusMessage_WebContainer10._10122, webThreadStatistic.getThreadName(), ie);

            throw ie;
        }

        if (!(request instanceof TMAXServletRequestImpl)) {
            IOException ie = new IOException("request type is not instance of TMAXServletRequestImpl");

            if (logger.isLoggable(JeusMessage_WebContainer10._10122_LEVEL))
                logger.log(JeusMessage_WebContainer10._10122_LEVEL, JeusMessage_WebContainer10._10122, webThreadStatistic.getThreadName(), ie);

            throw ie;
        }

        TMAXServletRequestImpl tmaxRequest = (TMAXServletRequestImpl) request;
        TMAXMessage tmaxMsg = (TMAXMessage) o;

        tmaxRequest.setHeaderLength(tmaxMsg.getHeaderLength());
        tmaxRequest.setHeader(tmaxMsg.getHeader());
        tmaxRequest.setBody(tmaxMsg.getBody());
        tmaxRequest.setContentLength(tmaxMsg.getContentLength());
        tmaxRequest.setContextPath(tmaxMsg.getContextPath());

        String servletPath = tmaxMsg.getServletPath();

        // Makes the servlet path absolute, e.g. hello becomes /hello; null is left as null.
        if (servletPath != null && !servletPath.startsWith("/"))
            servletPath = "/" + servletPath;

        tmaxRequest.setServletPath(servletPath);

        // The URI is the context path, then the servlet path unless it is exactly /, then any path
        // info: context /app, servlet /hello and path info /x give /app/hello/x, while servlet /
        // gives /app/x.
        String requestURI = tmaxMsg.getContextPath();

        if (servletPath != null && !servletPath.equals("/"))
            requestURI += servletPath;

        if (tmaxMsg.getPathInfo() != null)
            requestURI += tmaxMsg.getPathInfo();

        // Path info is set before processCommonRequest runs on the built URI, and the remaining
        // request data is read only after that, through the stream handler.
        tmaxRequest.setPathInfo(tmaxMsg.getPathInfo());
        tmaxRequest.processCommonRequest(requestURI);

        if (logger.isLoggable(JeusMessage_WebContainer10._10401_LEVEL)) {
            StringBuilder buf = new StringBuilder();
            buf.append("\tcontext-path : " + tmaxRequest.getContextPath() + StringUtil.lineSeparator);
            buf.append("\tservlet-path : " + tmaxRequest.getServletPath() + StringUtil.lineSeparator);
            buf.append("\tpath-info    : " + tmaxRequest.getPathInfo() + StringUtil.lineSeparator);
            buf.append("\trequest-uri  : " + tmaxRequest.getRequestURI() + StringUtil.lineSeparator);
            buf.append("\tcontent-len  : " + tmaxRequest.getContentLength() + StringUtil.lineSeparator);

            logger.log(JeusMessage_WebContainer10._10401_LEVEL, JeusMessage_WebContainer10._10401, buf.toString());
        }

        tmaxRequest.readRequest0(getStreamHandlerImpl());
    }
}
