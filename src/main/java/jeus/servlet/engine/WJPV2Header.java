/*
 * Decodes and encodes the version 2 WJP messages exchanged with the web server. parseHeader reads
 * the fixed message header and records the message type, the last flag and either the control
 * subtype or the body length. readHttpRequest must come after it, since the body length bounds the
 * request-header block; it fills a WebtoBServletRequest and keeps the client id, sequence number,
 * content length, cache flag and HTTP/2 flag in fields. writeResponseAttributes later writes those
 * saved values back, so it depends on a prior readHttpRequest on the same instance. Pong replies
 * and response message headers are built with the same magic number and version.
 */
package jeus.servlet.engine;

import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.io.ResponseInfo;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WJPInputStream;
import jeus.servlet.engine.io.WebtoBOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.NotAllowedRequestException;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.StringUtil;
import jeus.util.cnet.NetUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Each instance keeps per-message state in plain, unsynchronized fields, and each parse overwrites
 * them.
 */
public class WJPV2Header implements WJPHeader, WJPV2Constants {

  private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.webtob");
  /**
   * Indexed by the method code byte from the request. Index 0 is empty because code 0 means the
   * method follows as a literal string. For example, code 2 gives "POST".
   */
  public static final String[] METHOD_ARRAY =
      { "", "GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PROPFIND", "PROPPATCH", "MKCOL", "COPY", "MOVE",
          "LOCK", "UNLOCK", "ACL", "REPORT", "VERSION-CONTROL", "CHECKIN", "CHECKOUT", "UNCHECKOUT", "SEARCH",
          "MKWORKSPACE", "UPDATE", "LABEL", "MERGE", "BASELINE-CONTROL", "MKACTIVITY" };
  /**
   * Indexed by the header id byte, with index 0 meaning the name follows as a string. For example,
   * id 10 gives "content-length". All names are lowercase.
   */
  public static final String[] HTTP_HEADER_ARRAY =
      { "", "accept", "accept-charset", "accept-encoding", "accept-language", "authorization", "cache-control", "connection",
          "content-encoding", "content-type", "content-length", "cookie", "cookie2", "from", "host", "if-match",
          "if-modified-since", "if-none-match", "if-unmodified-since", "origin", "pragma", "proxy-authorization", "range",
          "referer", "sec-websocket-accept", "sec-websocket-key", "sec-websocket-protocol", "sec-websocket-version",
          "transfer-encoding", "upgrade", "user-agent", "wjp-ssl-cipher", "wjp-ssl-cipher-usekeysize", "wjp-ssl-client-cert",
          "wjp-ssl-session-id" };

  private byte messageType;
  private boolean last;
  private int messageLength;
  private byte controlMessageType;
  /**
   * Stays 0 until a WebtoB shutdown control message is parsed.
   */
  private byte shutdownReason = 0;

  private int clientId;
  private int sequenceNumber;
  /**
   * -1 means no content-length attribute arrived; otherwise it holds the 8-byte value from the
   * request attributes.
   */
  private long contentLength = -1;
  /**
   * Set from a request attribute. It gates the cacheability check in writeResponseAttributes.
   */
  private boolean useDyanmicContentCache;
  /**
   * Total bytes written by the last writeResponseAttributes call, including its 2-byte length
   * field.
   */
  private int responseAttributesLen;

  /**
   * Set when the request protocol code is 4, and written back as the HTTP/2 response attribute.
   */
  private boolean isHttp2;

  @Override
  public void parseHeader(byte[] header, boolean isLongTypeLengthBodySupported) throws IOException {
    // The first two bytes are read unsigned. A mismatch means the stream is not carrying WJP or
    // has lost alignment, so parsing stops with an IOException.
    int magic = NetUtil.readUShort(header, 0);
    if (magic != MAGIC_NUMBER) {
      throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3361, magic));
    }

    byte version = header[HEADER_OFFSET_VERSION];
    if (VERSION != version) {
      throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3366, version));
    }

    // The info byte packs the message type and the last flag. The four masked parts are added to
    // form the type, and the last flag is tested on its own.
    int info = header[HEADER_OFFSET_INFO];
    byte first = (byte) (info & MESSAGE_TYPE_MASK1);
    byte second = (byte) (info & MESSAGE_TYPE_MASK2);
    byte third = (byte) (info & MESSAGE_TYPE_MASK3);
    byte fourth = (byte) (info & MESSAGE_TYPE_MASK4);
    byte messageType = (byte) (first + second + third + fourth);
    int isLast = info & LAST_BIT_MASK;
    this.messageType = messageType;
    // True only when every bit of LAST_BIT_MASK is set in the info byte.
    last = (isLast == LAST_BIT_MASK);
    // Control messages carry no body length, so messageLength keeps whatever value an earlier
    // message left in it.
    if (messageType == MESSAGE_TYPE_CONTROL) { // Control Message
      controlMessageType = header[HEADER_OFFSET_CONTROL_MESSAGE_TYPE];
      if (isWebtoBShutdown()) {
        // The reason byte at index 8 is read only for shutdown control messages.
        shutdownReason = header[8];
      }
    } else {
      // For data messages this 4-byte length later bounds the request-header block and gives the
      // body bytes left over.
      messageLength = NetUtil.readInt(header, HEADER_OFFSET_MESSAGE_LEN);
    }
  }

  @Override
  public void readHttpRequest(ServletInputStreamImpl servletInputStreamImpl, WebtoBServletRequest requestImpl) throws IOException, NotAllowedRequestException {
    // The body starts with a 4-byte length of the request-header block that follows.
    byte[] headerLengthBytes = new byte[4];
    int read = servletInputStreamImpl.readFully(headerLengthBytes);
    if (read != 4) {
      throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3354, read, 4));
    }
    int requestHeaderLength = NetUtil.readInt(headerLengthBytes, 0);
    // The block must fit in the message after the 4 length bytes. For example, messageLength 100
    // allows at most 96. A negative value, from a read with the high bit set, is rejected too.
    if (requestHeaderLength < 0 || requestHeaderLength > messageLength - 4) {
      throw new IOException("invalid WJP request header length: " + requestHeaderLength
          + ", message length: " + messageLength);
    }

    byte[] requestHeaders = new byte[requestHeaderLength];
    read = servletInputStreamImpl.readFully(requestHeaders);
    if (read != requestHeaderLength) {
      throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3354, read, requestHeaderLength));
    }
    // Block layout in order: method code, protocol code, URI, attributes, then HTTP headers.
    // Strings are a 2-byte unsigned length followed by that many bytes, and offset moves past each
    // field as it is read.
    int offset = 0;
    byte httpMethod = requestHeaders[offset++];
    String str;
    // Advancing by 2 + str.length() matches the bytes consumed because ISO-8859-1 decoding yields
    // exactly one char per byte.
    if (httpMethod == 0) {
      str = readString(requestHeaders, offset);
      offset += 2 + str.length();
      requestImpl.setMethod(str);
    } else if (httpMethod >= METHOD_ARRAY.length) {
      if (logger.isLoggable(_3374_LEVEL)) {
        logger.log(_3374_LEVEL, _3374, httpMethod);
      }
    } else {
      requestImpl.setMethod(METHOD_ARRAY[httpMethod]);
    }

    // The protocol uses the same scheme: 0 means a literal string, otherwise the code indexes
    // PROTOCOL_ARRAY.
    byte protocol = requestHeaders[offset++];
    if (protocol == 0) {
      str = readString(requestHeaders, offset);
      offset += 2 + str.length();
      requestImpl.setProtocol(str);
    } else if (protocol >= HttpServletRequestImpl.PROTOCOL_ARRAY.length) {
      if (logger.isLoggable(_3375_LEVEL)) {
        logger.log(_3375_LEVEL, _3375, protocol);
      }
    } else {
      // Code 4 only raises the HTTP/2 flag. The request's protocol is not set from the table in
      // that case.
      if(protocol == 4) {
        isHttp2 = true;
      } else {
        requestImpl.setProtocol(HttpServletRequestImpl.PROTOCOL_ARRAY[protocol]);
      }
    }

    // The URI has no code table and is always a length-prefixed string.
    str = readString(requestHeaders, offset);
    offset += 2 + str.length();
    requestImpl.setOriginalRequestURI(str);

    // Each of the counted attributes is an id byte, a type byte, and a value whose width depends
    // on the id.
    int numAttributes = NetUtil.readUShort(requestHeaders, offset);
    offset += 2;

    int port;
    for (int i = 0; i < numAttributes; i++) {
      // Bytes are signed, so ids above 127 become negative and fall to the default branch.
      int attributeId = (int) requestHeaders[offset++];
      int attributeType = (int) requestHeaders[offset++];
      switch (attributeId) {
      // Both strings are read only so that offset moves past them.
      case 0: { // environment key/value
        String key = readString(requestHeaders, offset);
        offset += 2 + key.length();

        String value = readString(requestHeaders, offset);
        offset += 2 + value.length();

        // not used, skip.
        break;
      }
      // Client id and sequence number are kept in fields rather than on the request because
      // writeResponseAttributes writes them back.
      case REQUEST_ATTRIBUTE_ID_CLIENT_ID: {
        clientId = NetUtil.readInt(requestHeaders, offset);
        offset += 4;
        break;
      }
      case REQUEST_ATTRIBUTE_ID_SEQUENCE_NUMBER: {
        sequenceNumber = NetUtil.readInt(requestHeaders, offset);
        offset += 4;
        break;
      }
      case REQUEST_ATTRIBUTE_ID_REMOTE_IP: {
        str = readString(requestHeaders, offset);
        offset += 2 + str.length();

        requestImpl.setRemoteAddr(str);
        break;
      }
      case REQUEST_ATTRIBUTE_ID_REMOTE_PORT: {
        port = NetUtil.readInt(requestHeaders, offset);
        offset += 4;

        requestImpl.setRemotePort(port);
        break;
      }
      case REQUEST_ATTRIBUTE_ID_REMOTE_HOST_NAME: {
        str = readString(requestHeaders, offset);
        offset += 2 + str.length();

        requestImpl.setRemoteHost(str);
        break;
      }
      case REQUEST_ATTRIBUTE_ID_SERVER_NAME: {
        str = readString(requestHeaders, offset);
        offset += 2 + str.length();

        requestImpl.setServerName(str);
        break;
      }
      case REQUEST_ATTRIBUTE_ID_SERVER_PORT: {
        port = NetUtil.readInt(requestHeaders, offset);
        offset += 4;

        requestImpl.setWebServerPort(port);
        break;
      }
      case REQUEST_ATTRIBUTE_ID_SCHEME: {
        str = readString(requestHeaders, offset);
        offset += 2 + str.length();

        // The scheme is lowercased, so "HTTPS" is stored as "https".
        requestImpl.setScheme(StringUtil.toLowerCase(str));
        break;
      }
      case REQUEST_ATTRIBUTE_ID_AUTH_TYPE: {
        str = readString(requestHeaders, offset);
        offset += 2 + str.length();
        // An empty value leaves the auth type unset. Basic and digest are normalized to uppercase
        // in any case, so "Basic" becomes "BASIC". Other schemes pass through verbatim.
        if (str != null && !str.isEmpty()) {
          String authType;
          if (str.equalsIgnoreCase("basic")) {
            authType = "BASIC";
          } else if (str.equalsIgnoreCase("digest")) {
            authType = "DIGEST";
          } else {
            authType = str;
          }
          requestImpl.setAuthType(authType);
        }
        break;
      }
      case REQUEST_ATTRIBUTE_ID_REMOTE_USER: {
        str = readString(requestHeaders, offset);
        offset += 2 + str.length();

        requestImpl.setRemoteUser(str);
        break;
      }
      case REQUEST_ATTRIBUTE_ID_CONTENT_LENGTH: {
        // 8-byte long, replacing the initial -1.
        contentLength = NetUtil.readLong(requestHeaders, offset);
        offset += 8;
        break;
      }
      case REQUEST_ATTRIBUTE_ID_QUERY_STRING: {
        str = readString(requestHeaders, offset);
        offset += 2 + str.length();

        // maxQueryStringSize
        int maxQueryStringSize = requestImpl.getMaxQueryStringSize();
        // The limit applies only when positive and is measured in bytes from getBytes(). For
        // example, with a limit of 10, an 11-byte query throws NotAllowedRequestException before
        // the query string is set.
        if (maxQueryStringSize > 0) {
          int lenQuery = str.getBytes().length;
          if (lenQuery > maxQueryStringSize) {
            if (logger.isLoggable(_3817_LEVEL)) {
              logger.log(_3817_LEVEL, _3817, lenQuery, maxQueryStringSize, str);
            }

            throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3814));
          }
        }
        requestImpl.setQueryString(str);
        break;
      }
      case REQUEST_ATTRIBUTE_ID_USE_DYNAMIC_CONTENT_CACHE: { // dynamic content cache flag
        // The flag is true only when the byte is exactly 1.
        useDyanmicContentCache = (requestHeaders[offset] == 1);
        offset++;
        break;
      }
      // Unknown ids are skipped by width according to the type byte: a string for 0, one byte for
      // 1 and 5, two for 2, four for 3, eight for 4.
      default: {
        if (logger.isLoggable(_3376_LEVEL)) {
          logger.log(_3376_LEVEL, _3376, attributeId);
        }

        if (attributeType == 0) {
          str = readString(requestHeaders, offset);
          offset += 2 + str.length();
        } else if (attributeType == 1) {
          byte b = requestHeaders[offset++];
        } else if (attributeType == 2) {
          NetUtil.readUShort(requestHeaders, offset);
          offset += 2;
        } else if (attributeType == 3) {
          NetUtil.readInt(requestHeaders, offset);
          offset += 4;
        } else if (attributeType == 4) {
          NetUtil.readLong(requestHeaders, offset);
          offset += 8;
        } else if (attributeType == 5) {
          byte b = requestHeaders[offset++];
        }
        // unknown attribute, skipped
      }
      }
    }

    // The header count follows the attributes as an unsigned short.
    int numHttpHeaders = NetUtil.readUShort(requestHeaders, offset);
    offset += 2;

    int maxHeaderCount = requestImpl.getMaxHeaderCount();
    // Checked before any header is read, and only when the limit is positive. Exceeding it rejects
    // the whole request.
    if ((maxHeaderCount > 0) && (numHttpHeaders > maxHeaderCount)) {
      if (logger.isLoggable(_3801_LEVEL)) {
        logger.log(_3801_LEVEL, _3801, maxHeaderCount, requestImpl.getDecodedRequestURI());
      }
      throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3802));
    }

    for (int i = 0; i < numHttpHeaders; i++) {
      // Signed byte again, so ids above 127 come out negative and are treated as literal or table
      // lookups accordingly.
      int httpHeaderId = requestHeaders[offset++];
      String name;
      boolean toLowerCase = false;
      // Literal names are added with toLowerCase set. Table names are already lowercase.
      if (httpHeaderId == 0) {
        name = readString(requestHeaders, offset);
        offset += 2 + name.length();
        toLowerCase = true;
      } else {
        // An unknown id drops the header, but its value is still read below so that offset stays
        // aligned for the next header.
        if (httpHeaderId >= HTTP_HEADER_ARRAY.length) {
          if (logger.isLoggable(_3375_LEVEL)) {
            logger.log(_3375_LEVEL, _3375, httpHeaderId);
          }
          name = null;
        } else {
          name = HTTP_HEADER_ARRAY[httpHeaderId];
        }
      }

      // The value stays as raw bytes, so its length is a byte count and offset advances by 2 +
      // getLength().
      MessageBytes value = readStringAsMessageBytes(requestHeaders, offset);
      offset += 2 + value.getLength();

      if (name != null) {
        int maxHeaderSize = requestImpl.getMaxHeaderSize();
        if (maxHeaderSize > 0) {

          // The size counts name bytes, value bytes and one byte for the colon. For example,
          // "host" with an 11-byte value gives 4 + 11 + 1 = 16.
          int headerLength = name.getBytes().length + value.getLength() + 1;
          if (headerLength > maxHeaderSize) { // 1 for ":"
            if (logger.isLoggable(_3803_LEVEL)) {
              logger.log(_3803_LEVEL, _3803, headerLength, maxHeaderSize, requestImpl.getDecodedRequestURI());
            }

            throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3804));
          }
        }
        requestImpl.addHeader(name, value, toLowerCase);

        // The first-character test avoids four case-insensitive comparisons for headers that
        // cannot be WJP SSL headers.
        if (name.charAt(0) == 'w' || name.charAt(0) == 'W') {
          // WJP SSL headers are kept as ordinary headers and also copied into the servlet SSL
          // attributes.
          if ("WJP-SSL-SESSION-ID".equalsIgnoreCase(name)) {
            requestImpl.getSSLAttributes().put("javax.servlet.request.ssl_session", value.toString());
          } else if ("WJP-SSL-CIPHER".equalsIgnoreCase(name)) {
            requestImpl.getSSLAttributes().put("javax.servlet.request.cipher_suite", value.toString());
          } else if ("WJP-SSL-CIPHER-USEKEYSIZE".equalsIgnoreCase(name)) {
            // The key size is stored as an Integer. A non-numeric value is logged and the
            // attribute is omitted.
            try {
              requestImpl.getSSLAttributes().put("javax.servlet.request.key_size", Integer.valueOf(value.toString()));
            } catch (NumberFormatException e) {
              if (logger.isLoggable(_3359_LEVEL)) {
                logger.log(_3359_LEVEL, _3359, str);
              }
            }

          } else if ("WJP-SSL-CLIENT-CERT".equalsIgnoreCase(name)) {
            requestImpl.setClientCertificates(value.toString());
          }
        }
      }
    }

    // Bytes left for the stream after the length field and the header block. For example,
    // messageLength 500 with a 120-byte block leaves 376.
    int remainedMessageLength = messageLength - 4 - requestHeaderLength;
    // The cast throws ClassCastException if the stream is not a WJPInputStream.
    WJPInputStream wjpInputStream = (WJPInputStream) servletInputStreamImpl;
    wjpInputStream.setParsedRequestInfo(this, remainedMessageLength);
    if (logger.isLoggable(_3261_LEVEL)) {
      logger.log(_3261_LEVEL, _3261, last, messageLength, requestHeaderLength);
    }
  }

  /**
   * Reads a 2-byte unsigned length, then that many bytes as ISO-8859-1. Java requires every
   * platform to support that charset, so the fallback is not expected to run. The caller advances
   * its own offset.
   */
  private String readString(byte[] b, int off) {
    int length = NetUtil.readUShort(b, off);
    off += 2;

    String str;
    try {
      str = new String(b, off, length, "ISO-8859-1");
    } catch (UnsupportedEncodingException uee) {
      str = new String(b, off, length);
    }

    return str;
  }

  /**
   * Same length prefix as readString, but the bytes are kept undecoded. The caller advances by 2 +
   * getLength().
   */
  private MessageBytes readStringAsMessageBytes(byte[] b, int off) {
    int length = NetUtil.readUShort(b, off);
    off += 2;
    MessageBytes mb = MessageBytes.newInstance();
    mb.setBytes(b, off, length);
    return mb;
  }

  @Override
  public byte[] makePongMessage(byte[] header, boolean sendJeusInformation) {
    // A new array of HEADER_SIZE + 10 bytes replaces the one passed in. It holds four fields of 2
    // + 2 + 2 + 4 bytes, ending with the current session count.
    if (sendJeusInformation) {
      int informationLength = 2;

      // number of sessions...
      informationLength += 8;
      int currentSessionCount = WebContainer.getInstance().getContainerManager().getAllWebSessionSize();

      header = new byte[HEADER_SIZE + informationLength];
      writePongHeader(header, informationLength);
      int offset = HEADER_SIZE;

      NetUtil.writeShort(header, offset, 1); // 1 pong message
      offset += 2;

      NetUtil.writeShort(header, offset, 1); // # of attributes
      offset += 2;

      NetUtil.writeShort(header, offset, 4);
      offset += 2;
      NetUtil.writeInt(header, offset, currentSessionCount);
    } else {
      // Without the extra information, the passed buffer is rewritten in place with a body length
      // of 0.
      writePongHeader(header, 0);
    }
    return header;
  }

  /**
   * The pong info byte is the bare type, with no last bit set.
   */
  private void writePongHeader(byte[] header, int informationLength) {
    NetUtil.writeShort(header, 0, MAGIC_NUMBER);
    header[HEADER_OFFSET_VERSION] = VERSION;
    header[HEADER_OFFSET_INFO] = MESSAGE_TYPE_PONG;
    NetUtil.writeInt(header, HEADER_OFFSET_MESSAGE_LEN, informationLength);
  }

  @Override
  public int getHeaderSize() {
    return HEADER_SIZE;
  }

  @Override
  public int getMessageType() {
    return messageType;
  }

  public boolean isLast() {
    return last;
  }

  @Override
  public boolean isSystemMessage() {
    return messageType == MESSAGE_TYPE_CONTROL;
  }

  @Override
  public boolean isPing() {
    return messageType == MESSAGE_TYPE_PING;
  }

  @Override
  public boolean isWebtoBShutdown() {
    return controlMessageType == CONTROL_MESSAGE_TYPE_WEBTOB_SHUTDOWN;
  }

  @Override
  public byte getShutdownReason() {
    return shutdownReason;
  }

  @Override
  public boolean isClientClosed() {
    return controlMessageType == CONTROL_MESSAGE_TYPE_CLIENT_CLOSED;
  }

  public boolean isClientReset() {
    return controlMessageType == CONTROL_MESSAGE_TYPE_CLIENT_RESET;
  }

  @Override
  public boolean isUnregisterReply() {
    return controlMessageType == 6;
  }

  @Override
  public boolean isSuspendReply() {
    return controlMessageType == CONTROL_MESSAGE_TYPE_REPLY_TO_SUSPEND ||
        controlMessageType == CONTROL_MESSAGE_TYPE_EREPLY_TO_SUSPEND;
  }

  @Override
  public long getContentLength() {
    return contentLength;
  }

  @Override
  public int getRequestSequenceNumber() {
    return sequenceNumber;
  }

  @Override
  public int getClientId() {
    return clientId;
  }

  @Override
  public int getSvciFlags() {
    // Version 2 carries no such flags or codes, so this and the next two getters return 0.
    return 0;
  }

  @Override
  public int getEtcFlag() {
    return 0;
  }

  @Override
  public int getSvciCd() {
    return 0;
  }

  public int getMessageLength() {
    return messageLength;
  }

  @Override
  public void writeWjpResponseHeader(byte[] buf, int off, int messageBodySize, long httpBodyLength, boolean last, boolean committed,
      WebtoBServletRequest wjpRequest, WebtoBOutputStream webtoBOutputStream) {
    // Writes only the fixed WJP header at off; the body is written elsewhere. messageBodySize
    // becomes the length field.
    NetUtil.writeShort(buf, off, MAGIC_NUMBER);
    buf[off + HEADER_OFFSET_VERSION] = VERSION;
    int info;
    if (last) {
      info = LAST_BIT_MASK;
    } else {
      info = 0;
    }

    // Client close is requested only on the last message of a buffered stream that asks for it.
    boolean needClientClose = last && webtoBOutputStream.isBufferedMode() && webtoBOutputStream.needClientClosed();
    if (needClientClose) {
      info += NEED_CLIENT_CLOSE;
    }

    byte type;
    // Once the response is committed, later messages are typed as body-only rather than as a full
    // response.
    if (committed) {
      type = MESSAGE_TYPE_HTTP_RESPONSE_BODY;
    } else {
      type = MESSAGE_TYPE_HTTP_RESPONSE;
    }

    info = info + type;
    byte infoByte = (byte) info;
    buf[off + HEADER_OFFSET_INFO] = infoByte;
    NetUtil.writeInt(buf, off + HEADER_OFFSET_MESSAGE_LEN, messageBodySize);
  }

  /**
   *
   * @param httpHeader buffer for holding headers
   * @param off offset for writing headers
   * @param responseInfo status code and headers
   * @param httpHeaderLen the length of httpHeaders
   * @param checkCacheable if true, check whether the response is cacheable.
   * @return the length of HTTP attributes;
   */
  @Override
  public int writeResponseAttributes(byte[] httpHeader, int off, ResponseInfo responseInfo, int httpHeaderLen, boolean checkCacheable) {
    // Layout at off: a 2-byte attribute length, a 2-byte attribute count, then entries of id byte,
    // type byte and value. Both leading fields are filled in at the end, once they are known.
    int offsetOfNumAttrs = off + 2;

    // Number Of Attributes
    int offset = offsetOfNumAttrs + 2;

    int attributeNum = 0;

    // reqClientId
    httpHeader[offset++] = 1;
    // Client id and sequence number are always written back, using the values parsed by
    // readHttpRequest.
    httpHeader[offset++] = 3; // int
    NetUtil.writeInt(httpHeader, offset, clientId);
    offset += 4;
    attributeNum++;

    // sequenceNumber
    httpHeader[offset++] = 2;
    httpHeader[offset++] = 3; // int
    NetUtil.writeInt(httpHeader, offset, sequenceNumber);
    offset += 4;
    attributeNum++;

    // Status, header length, content length and the cache flags are written only when responseInfo
    // is present.
    if (responseInfo != null) {
      // status code
      httpHeader[offset++] = 3;
      httpHeader[offset++] = 2; // Unsigned short
      NetUtil.writeShort(httpHeader, offset, responseInfo.getStatus());
      offset += 2;
      attributeNum++;

      // HTTP header length
      httpHeader[offset++] = 8;
      httpHeader[offset++] = 3; // int
      NetUtil.writeInt(httpHeader, offset, httpHeaderLen);
      offset += 4;
      attributeNum++;

      /** content-length **/
      long respContentLength = responseInfo.getContentLength();

      // A negative content length means it is unknown, so the attribute is omitted.
      if (respContentLength >= 0) {
        // if content-length is known, send it as an attribute
        httpHeader[offset++] = 4;
        httpHeader[offset++] = 4; // long
        NetUtil.writeLong(httpHeader, offset, respContentLength);
        offset += 8;
        attributeNum++;
      }

      // A static resource takes precedence, and the dynamic cache check is skipped.
      if (responseInfo.isStaticResource()) {
        // static resource
        httpHeader[offset++] = 5;
        httpHeader[offset++] = 5; // byte
        httpHeader[offset] = 1;
        offset++;
        attributeNum++;
      } else if (useDyanmicContentCache && checkCacheable) {
        // check the pragma and cache-control headers

        boolean isCacheable = true;

        Collection<String> headerValues = responseInfo.getHeaders("pragma");
        String value;
        for (String name : headerValues) {
          value = StringUtil.toLowerCase(name);
          if (value.contains("no-cache")) {
            isCacheable = false;
            break;
          }
        }

        if (isCacheable) {
          headerValues = responseInfo.getHeaders("cache-control");
          for (String name : headerValues) {
            value = StringUtil.toLowerCase(name);
            if (value.contains("no-cache")) {
              isCacheable = false;
              break;
            } else if (value.contains("no-store")) {
              isCacheable = false;
              break;
            }
          }
        }

        if(isCacheable){
          // if cacheable, set the use_dynamic_cache
          httpHeader[offset++] = 6;
          httpHeader[offset++] = 5; // byte
          httpHeader[offset] = 1;
          offset++;
          attributeNum++;
        }
      }
    }

    if(isHttp2) {
      // HTTP/2 flag
      httpHeader[offset++] = 9;
      httpHeader[offset++] = 5; // byte
      httpHeader[offset] = 1;
      offset++;
      attributeNum++;

    }

    // Current Session
    int sessionCount = WebContainer.getInstance().getContainerManager().getAllWebSessionSize();
    // The session count is always written, whatever the other attributes.
    httpHeader[offset++] = 10;
    httpHeader[offset++] = 3; // int
    NetUtil.writeInt(httpHeader, offset, sessionCount);
    offset += 4;
    attributeNum++;

    // Attribute Length
    int attrLen = offset - offsetOfNumAttrs;

    NetUtil.writeShort(httpHeader, off, attrLen);

    // Number of Attributes
    NetUtil.writeShort(httpHeader, offsetOfNumAttrs, attributeNum);

    int attributesLen = offset - off;

    // Saved for getResponseAttributesLen.
    responseAttributesLen = attributesLen;

    return attributesLen;
  }

  @Override
  public int getResponseAttributesLen() {
    return responseAttributesLen;
  }

  @Override
  public boolean isHttp2() {
    return isHttp2;
  }
}
