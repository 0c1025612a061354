/*
 * Declares the header side of the WJP message exchange with WebtoB. It covers turning an incoming
 * header byte array into queryable fields such as message type, length, sequence number, client id
 * and flags, and reading the HTTP request that follows into a servlet input stream and request. It
 * also covers writing response headers and response attributes into a caller's byte buffer.
 */
package jeus.servlet.engine;

import java.io.IOException;

import jeus.servlet.engine.io.ResponseInfo;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebtoBOutputStream;
import jeus.servlet.util.NotAllowedRequestException;

public interface WJPHeader {
    void parseHeader(byte[] header, boolean dispatched) throws IOException;

    void readHttpRequest(ServletInputStreamImpl servletInputStream, WebtoBServletRequest servletRequest) throws IOException, NotAllowedRequestException;

    byte[] makePongMessage(byte[] errorCode, boolean pong);

    int getHeaderSize();

    int getMessageType();

    boolean isSystemMessage();

    boolean isPing();

    boolean isWebtoBShutdown();

    byte getShutdownReason();

    boolean isClientClosed();

    boolean isUnregisterReply();

    boolean isSuspendReply();

    long getContentLength();

    int getRequestSequenceNumber();

    int getClientId();

    int getSvciFlags();

    int getEtcFlag();

    int getSvciCd();

    void writeWjpResponseHeader(byte[] buf, int bodyOffset, int bodyLength, long contentLength, boolean lastBlock, boolean flush,
                                WebtoBServletRequest servletRequest, WebtoBOutputStream webtoBOutputStream);

    int writeResponseAttributes(byte[] buf, int offset, ResponseInfo responseInfo, int length, boolean requestExpectContinue);

    int getResponseAttributesLen();

    boolean isHttp2();
}
