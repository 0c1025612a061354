package jeus.servlet.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;

/**
 * The log record of one request in the access log. The access log formatters read the request, the response
 * and the processing time from it while the handler publishes it (on the request's thread, before the request
 * is recycled).
 */
public class JeusAccessRecord extends LogRecord {

    /**
     * Transient, so the request and response are left out if the record is serialized.
     */
    private final transient HttpServletRequestImpl request;
    private final transient HttpServletResponseImpl response;
    private final long processingTime;

    JeusAccessRecord(String loggerName, HttpServletRequestImpl request, HttpServletResponseImpl response,
                     long processingTime, long completionTime) {
        // No message yet; getMessage builds it on first use.
        super(Level.INFO, null);
        this.request = request;
        this.response = response;
        this.processingTime = processingTime;
        setLoggerName(loggerName);
        // Zero or less keeps the creation time that LogRecord set.
        if (completionTime > 0) {
            setMillis(completionTime);
        }
        // Setting these, even to null, keeps LogRecord from walking the stack for a caller when a
        // handler asks for them.
        setSourceClassName(null);
        setSourceMethodName(null);
    }

    public HttpServletRequestImpl getRequest() {
        return request;
    }

    public HttpServletResponseImpl getResponse() {
        return response;
    }

    /**
     * @return the time the request took, in milliseconds (0 when it was not measured)
     */
    public long getProcessingTime() {
        return processingTime;
    }

    /**
     * The Common Log Format line of the request, for the handlers that do not format access records themselves
     * (the parent handlers of the access logger).
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (message == null) {
            // Built once with addresses rather than host names, then cached in the record.
            message = AccessLogFormatter.commonLogFormatLine(this, false);
            setMessage(message);
        }
        return message;
    }
}
