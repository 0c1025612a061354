/*
 * Holds the pieces of one parsed HTTP request as plain fields with setters and getters and no
 * validation. These are the raw header bytes and header length, method, protocol, request URI,
 * query string, the context path, servlet path and path info, three header tables, the body
 * message, and the connection objects (socket, selector, stream handler). Blocking, chunked and
 * SSL flags are carried along unchanged. The only derived value is the content length, which falls
 * back from the explicit field to the body message.
 */
package jeus.servlet.connector.protocol.http;

import java.net.Socket;
import java.util.Hashtable;

import jeus.io.Selector;
import jeus.io.impl.StreamHandlerImpl;
import jeus.servlet.connector.protocol.Message;

public class HTTPMessage {
    private byte[] header;
    private String contextPath;
    private String servletPath;
    private String pathInfo;
    private String method;
    private String protocol;
    private boolean ssl;
    private String requestURI;
    private String queryString;
    private int headerLength;
    private Message bodyMessage;
    /**
     * The three header tables are told apart only by position: setHeaders fills them from its
     * arguments in order, and getHeaders returns them in that same order.
     */
    private Hashtable headers;
    private Hashtable headers2;
    private Hashtable headers3;
    private Socket socket;
    private boolean blockingMode;
    private boolean chunkedMode;
    private Selector selector;
    private int contentLength;
    /**
     * Holds the StreamHandlerImpl passed to setStreamHandler; getStreamHandler hands back this
     * same reference.
     */
    private StreamHandlerImpl buffer;

    public byte[] getHeader() {
        return header;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public Message getBody() {
        return bodyMessage;
    }

    public void setBody(Message message) {
        this.bodyMessage = message;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String path) {
        contextPath = path;
    }

    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(String path) {
        servletPath = path;
    }

    /**
     * An explicit content length counts only when it is positive; zero or a negative value falls
     * back to the body message, and with no body the result is -1. Example: setContentLength(0)
     * with a body reporting 120 returns 120, while setContentLength(50) returns 50 whatever the
     * body reports.
     */
    public int getContentLength() {
        if (contentLength > 0) {
            return contentLength;
        } else {
            if (bodyMessage == null) return -1;
            return bodyMessage.getContentLength();
        }
    }

    public void setContentLength(int length) {
        contentLength = length;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public void setPathInfo(String path) {
        pathInfo = path;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(int length) {
        headerLength = length;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setSSL(boolean b) {
        ssl = b;
    }

    public void setRequestURI(String URI) {
        requestURI = URI;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public boolean isSSL() {
        return ssl;
    }

    public String getMethod() {
        return method;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getRequestURI() {
        return requestURI;
    }


    /**
     * Stores the given references rather than copies, so later changes to these tables show
     * through getHeaders.
     */
    public void setHeaders(Hashtable html, Hashtable hml, Hashtable sh) {
        this.headers = html;
        this.headers2 = hml;
        this.headers3 = sh;
    }

    /**
     * Builds a new three-slot array on each call, with index 0 to 2 matching setHeaders' arguments
     * in order; slots stay null until setHeaders has run.
     */
    public Hashtable[] getHeaders() {
        Hashtable[] table = new Hashtable[3];
        table[0] = headers;
        table[1] = headers2;
        table[2] = headers3;
        return table;
    }

    public void setSocket(Socket s) {
        socket = s;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setBlockingMode(boolean mode) {
        blockingMode = mode;
    }

    public boolean getBlockingMode() {
        return blockingMode;
    }

    public void setChunkedMode(boolean mode) {
        chunkedMode = mode;
    }

    public boolean getChunkedMode() {
        return chunkedMode;
    }

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    public Selector getSelector() {
        return selector;
    }

    public void setStreamHandler(StreamHandlerImpl handler) {
        buffer = handler;
    }

    public StreamHandlerImpl getStreamHandler() {
        return buffer;
    }
}
