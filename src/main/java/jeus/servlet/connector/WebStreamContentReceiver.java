/*
 * Passes stream-handler events to a WebConnector. Each received message gets a new ProcessorTask
 * from the connector, which is given this receiver's TaskContext and then executed. The
 * TaskContext is made on the first message and reused for later ones, with its handler and message
 * overwritten. On a read exception the receiver logs the socket and, if the connector has a
 * connection listener, tells it the connection closed and hands it the context stored for that
 * handler.
 */
package jeus.servlet.connector;

import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.util.logging.JeusLogger;

public class WebStreamContentReceiver implements StreamContentReceiver {

    protected static final JeusLogger logger =
            (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");

    private TaskContext taskContext;
    private WebConnector connector;

    public WebStreamContentReceiver(WebConnector connector){
        this.connector = connector;
    }

    public void receiveContent(Object message, StreamHandlerImpl streamHandler, byte[] header) {
        ProcessorTask processor = connector.getProcessorTask();

        // Later messages overwrite the handler and message on the same context object that earlier
        // tasks were given.
        if (this.taskContext == null) {
            this.taskContext = new TaskContext(streamHandler, message);
        }
        else {
            this.taskContext.setStreamHandlerImpl(streamHandler);
            this.taskContext.setMessage(message);
        }

        processor.setTaskContext(this.taskContext);

        // Start execution of ProcessorTask

        processor.execute();
    }

    public void receiveException(Exception exception, StreamHandlerImpl reader) {

        if (logger.isLoggable(JeusMessage_WebContainer10._10219_LEVEL)) {
            logger.log(JeusMessage_WebContainer10._10219_LEVEL, JeusMessage_WebContainer10._10219,
                    getSocketInfo(reader), exception);
        }

        // Notify the listener that the connection was closed
        WebConnectionListener connListener = connector.getConnectionListener();
        if (connListener != null) {
            Object connectionContext = null;
            try {
                // Only NIO handlers have their entry taken out of connectionContextMap; for any
                // other handler the listener gets a null context.
                if (reader instanceof NIOStreamHandler) {
                    NIOStreamHandler nioHandler = (NIOStreamHandler)reader;
                    connectionContext = connector.connectionContextMap.remove(reader);
                }
                if (logger.isLoggable(JeusMessage_WebContainer10._10236_LEVEL)) {
                    logger.log(JeusMessage_WebContainer10._10236_LEVEL, JeusMessage_WebContainer10._10236,
                            new Object[]{connListener, connectionContext});
                }
                connListener.connectionClosed(exception, reader, connectionContext);
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_WebContainer10._10418_LEVEL)) {
                    logger.log(JeusMessage_WebContainer10._10418_LEVEL, JeusMessage_WebContainer10._10418, t);
                }
            }
        }
    }

    public void writeDone() {

    }

    /**
     * Returns null when the handler or its socket is null, or when the socket's toString throws.
     */
    private String getSocketInfo(StreamHandlerImpl streamHandlerImpl) {
        String socketInfo = null;

        if (streamHandlerImpl == null)
            return socketInfo;

        if (streamHandlerImpl != null && streamHandlerImpl.getSocket() != null) {
            try {
                socketInfo = streamHandlerImpl.getSocket().toString();
            }
            catch (Exception e) {
            }
        }
        return socketInfo;
    }
}
