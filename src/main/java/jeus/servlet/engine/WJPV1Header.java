/*
 * Decodes the fixed 96-byte message header and the field list that follows a request header, and
 * encodes the matching response header. parseHeader must run first: it checks the magic value
 * 9999, then stores the message type, sequence, client, service fields and both lengths, which the
 * predicates, getters and readHttpRequest read afterwards. readHttpRequest reads the header
 * section from the input stream and passes each decoded field to the WebtoBServletRequest,
 * enforcing that request's query, header-size and header-count limits. writeWjpResponseHeader goes
 * the other way and fills a response header at the same offsets from values held by the request.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.io.ResponseInfo;
import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebtoBOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.util.NotAllowedRequestException;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.StringUtil;
import jeus.util.cnet.NetUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * An instance carries state from parseHeader to every later getter and to readHttpRequest, so a
 * header must be parsed before any of its fields are read.
 */
public class WJPV1Header implements WJPV1Constants, WJPHeader {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request.webtob");

	private int messageType;
	private long webtobBodySize;
	private long contentLength;
	private int webtobSequenceNumber;
	private int webtobClientId;
	private int webtobEtc;
	private int webtobSvciFlags;
	private int webtobSvciCd;

	/**
	 * Assigned only when parseHeader sees type 108, so a reused instance keeps the last reason
	 * until another type-108 header arrives; it starts at 0.
	 */
	private byte shutdownReason = 0;
	
	/**
	 * Reads big-endian ints at fixed offsets; a first int other than 9999 throws IOException
	 * before any field is stored. With isLongTypeLengthBodySupported false, each length is one
	 * signed int, so a value with its top bit set becomes negative and readHttpRequest later
	 * refuses it.
	 */
	public void parseHeader(byte[] header, boolean isLongTypeLengthBodySupported) throws IOException {
		int magic = NetUtil.readInt(header, 0);
		if (magic != 9999) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3361,
					new Object[]{Integer.valueOf(magic)}));
		}
		messageType = NetUtil.readInt(header, 16);
		webtobSequenceNumber = NetUtil.readInt(header, 4);
		webtobClientId = NetUtil.readInt(header, 24);
		webtobEtc = NetUtil.readInt(header, 28);

		webtobSvciFlags = NetUtil.readInt(header, 88);
		webtobSvciCd = NetUtil.readInt(header, 92);

		long lowBits, highBits;
		if (isLongTypeLengthBodySupported) {
			/* NetUtil.readInt(b, offset) returns an int
		       so the higher bit of lower 32 bits are
		       sign fields, need to be translated to long value. */
			lowBits = NetUtil.readInt(header, 32);
			highBits = NetUtil.readInt(header, 36);
			// The mask stops sign extension of the low word: low -1 (0xFFFFFFFF) with high 0 gives
			// 4294967295, not -1, and high 1 with low 2 gives 4294967298.
			contentLength = (highBits << 32) + (lowBits & 0xFFFFFFFFL);
            
            // The body size pairs its low word at 84 with a high word at 48, unlike the content
            // length, whose halves sit next to each other at 32 and 36.
            lowBits = NetUtil.readInt(header, 84);
			highBits = NetUtil.readInt(header, 48);
			webtobBodySize = (highBits << 32) + (lowBits & 0xFFFFFFFFL);
		} else {
			contentLength = NetUtil.readInt(header, 32);
			webtobBodySize = NetUtil.readInt(header, 84);
		}

		// shutdown message
		if (messageType == 108) {
			shutdownReason = (byte) (webtobSvciFlags & 0xFF);
		}
	}

	public long getContentLength() {
	    return contentLength;
	}

    public int getMessageType() {
		return messageType;
	}

	/**
	 * Fixed size; the highest offset read or written is 92, whose int ends at byte 95.
	 */
	public int getHeaderSize() {
		return 96;
	}

	/**
	 * True for exactly the types tested by isWebtoBShutdown, isClientClosed, isUnregisterReply and
	 * isSuspendReply; the ping type 203 is not included.
	 */
	public boolean isSystemMessage() {
		int webtobMessageType = messageType;
		if (webtobMessageType == 2105 || webtobMessageType == 1105 || webtobMessageType == 108 || webtobMessageType == 1124 || webtobMessageType == 140) {
			return true;
		}
		return false;
	}
	
	/**
	 * Overwrites the type int at offset 16 in place with 1203 big-endian (bytes 0, 0, 4, 179,
	 * since 4 * 256 + 179 = 1203) and returns the same array, so every other field of the received
	 * header goes back unchanged.
	 */
	public byte[] makePongMessage(byte[] header, boolean sendJeusInformation) {
		// message type field, set to 1203
		header[16] = 0;
		header[16+1] = 0;
		
		header[16+2] = 4;
		header[16+3] = (byte) (1203 & 0xff);
		
		return header;
	}

	/**
	 * The header section is webtobBodySize minus contentLength bytes, and only those are read
	 * here. Each field is four ASCII digits for the value length, one id byte, then the value:
	 * digits 0003, id 77 and GET give fieldSize 3 and method GET. Limit breaches throw
	 * NotAllowedRequestException; bad framing throws IOException.
	 */
	public void readHttpRequest(ServletInputStreamImpl servletInputStreamImpl, WebtoBServletRequest requestImpl) throws IOException, NotAllowedRequestException {
		
		long httpHeaderLength = webtobBodySize - contentLength;
		// Refuses negative lengths and a section too large for an int-sized array; body size 300
		// with content length 120 gives a 180-byte section.
		if (contentLength < 0 || httpHeaderLength < 0 || httpHeaderLength > Integer.MAX_VALUE) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
		}
		int httpHeaderSize = (int) httpHeaderLength;
		byte[] buf = new byte[httpHeaderSize];
		int size = servletInputStreamImpl.readFully(buf, 0, httpHeaderSize, false);
		// A short count means the stream ended before the whole section arrived.
		if (size != httpHeaderSize) { /* It is an error */
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3354,
					new Object[]{Integer.valueOf(size), Integer.valueOf(httpHeaderSize)}));
		}
		int mark = 0;

		int headerCount = 0;

		while (mark < httpHeaderSize) {
			if (httpHeaderSize - mark < 4) {
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
			}
			// length
			int fieldSize = (buf[mark++] - '0') * 1000 + (buf[mark++] - '0') * 100 + (buf[mark++] - '0') * 10 + (buf[mark++] - '0');
			// Each digit is its byte minus '0', weighted 1000, 100, 10 and 1; a byte below '0' can
			// make the sum negative. A 0000 length that exactly ends the section is the
			// terminator; otherwise the id byte plus the value must fit in what remains, hence the
			// minus one.
			if (fieldSize < 0) { /* It is an error */
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3355,
						new Object[]{Integer.valueOf(fieldSize)}));
			} else if (fieldSize == 0 && mark == httpHeaderSize) {
				break;
			} else if (fieldSize > httpHeaderSize - mark - 1) {
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
			}

			// id
			byte id = buf[mark++];
			
			// Every id except 72 decodes to a String as ISO-8859-1, one char per byte; for id 72
			// the bytes go into mb so the name/value split works on bytes, and str stays null.
			String str = null;
			MessageBytes mb = MessageBytes.newInstance();

			if (id != 72) {
				try {
					str = new String(buf, mark, fieldSize, "ISO-8859-1");
				} catch (UnsupportedEncodingException uee) {
					str = new String(buf, mark, fieldSize);
				}
			} else {
				mb.setBytes(buf, mark, fieldSize);
			}

			// move to value
			mark += fieldSize;

			switch (id) {
				case 83: // server name
					// Only a name that contains a dot is applied; any other leaves the request's
					// server name unchanged.
					if (str.contains(".")) {
						requestImpl.setServerName(str);
					}
					break;
				case 77: // request method
					requestImpl.setMethod(str);
					break;
				case 82: // request URI
					// Splits at the first '?': '/a?x=1' gives URI '/a' and query 'x=1'.
					int indexQ = str.indexOf('?');
					int rLen = str.length();
					if (indexQ > -1 && indexQ < rLen) {
						String requestUri = str.substring(0, indexQ);
						requestImpl.setOriginalRequestURI(requestUri);
						
						int maxQueryStringSize = requestImpl.getMaxQueryStringSize();
						if (maxQueryStringSize > 0) {
							// Size in bytes of the platform default charset: total minus URI minus
							// one for the '?', so '/a?x=1' gives 6 - 2 - 1 = 3. A limit of 0 or
							// less turns the check off.
							int lenQuery = str.getBytes().length - requestUri.getBytes().length - 1;
							if (lenQuery > maxQueryStringSize) {
								if(logger.isLoggable(JeusMessage_WebContainer2._3813_LEVEL)) {
									logger.log(JeusMessage_WebContainer2._3813_LEVEL, JeusMessage_WebContainer2._3813,
											Integer.valueOf(lenQuery), Integer.valueOf(maxQueryStringSize), str);
								}
								throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3814));
							}
						}
						
						requestImpl.setQueryString(str.substring(indexQ + 1, rLen));
					} else {
						requestImpl.setOriginalRequestURI(str);
					}
					break;
				case 80: // protocol
					requestImpl.setProtocol(str);
					break;
				case 69: // remote information as tab separated name and value
					// pos > 0 requires a non-empty name before the tab; names not listed below are
					// skipped.
					int pos = str.indexOf('\t');
					if (pos > 0) {
						String name = str.substring(0, pos);
						String value = str.substring(pos + 1);
						if (name.equals("REMOTE_ADDR")) {
							requestImpl.setRemoteAddr(value);
						} else if (name.equals("REMOTE_HOST")) {
							requestImpl.setRemoteHost(value);
						} else if (name.equals("REMOTE_PORT")) {
							try {
								requestImpl.setRemotePort(Integer.parseInt(value));
							} catch (NumberFormatException e) {
							}
						} else if (name.equals("SERVER_PORT")) {
							requestImpl.setWebServerPort(Integer.parseInt(value));
						} else if (name.equals("REMOTE_USER")) {
							// ignored
						} else if (name.equals("REQUEST_SCHEME")) {
							requestImpl.setScheme(StringUtil.toLowerCase(value));
						} else if (name.equals("AUTH_TYPE")) {
							// An empty AUTH_TYPE is not applied; basic and digest in any case
							// become BASIC and DIGEST, and other schemes pass through as sent.
							if (!value.isEmpty()) {
								if (value.equalsIgnoreCase("basic")) {
									value = "BASIC";
								} else if (value.equalsIgnoreCase("digest")) {
									value = "DIGEST";
								}
								requestImpl.setAuthType(value);
							}
						}
					} else if (!logger.isLoggable(JeusMessage_WebContainer2._3358_LEVEL)){
						continue;
					} else {
						logger.log(JeusMessage_WebContainer2._3358_LEVEL, JeusMessage_WebContainer2._3358, str);
					}
					break;
				case 67: // ignored
					break;
				case 72: // HTTP header as tab separated name and value
					// pos is relative to the chunk offset, so the name spans offset to offset +
					// pos and the value starts after the tab, mb.getLength() - pos - 1 bytes long.
					pos = mb.getByteChunk().indexOf('\t', 0);
					if (pos > 0) {
						String name = null;
						int offset = mb.getByteChunk().getOffset();
						try {
							name = new String(mb.getByteChunk().getBytes(), offset, pos, "ISO-8859-1");
						} catch (UnsupportedEncodingException uee) {
							name = new String(mb.getByteChunk().getBytes(), offset, pos);
						}
						MessageBytes value = MessageBytes.newInstance();
						value.setBytes(mb.getByteChunk().getBytes(), offset + pos + 1, mb.getLength() - pos - 1);
						
						int maxHeaderSize = requestImpl.getMaxHeaderSize();
						if (maxHeaderSize > 0) {
							// Counts name bytes, value bytes and one for the tab: 'Host' with
							// 'a.b' gives 4 + 3 + 1 = 8. A limit of 0 or less turns the check off.
							int headerLength = name.getBytes().length + value.getLength() + 1;
							if (headerLength > maxHeaderSize) {
								if(logger.isLoggable(JeusMessage_WebContainer2._3803_LEVEL)) {
									logger.log(JeusMessage_WebContainer2._3803_LEVEL, JeusMessage_WebContainer2._3803,
											Integer.valueOf(headerLength), Integer.valueOf(maxHeaderSize), requestImpl.getDecodedRequestURI());
								}
								throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3804));
							}
						}
						
						// The header is added before the count is checked, so the throw comes when
						// the count reaches maxHeaderCount + 1, with that header already added to
						// the request.
						requestImpl.addHeader(name, value, true);
						++headerCount;
						
						int maxHeaderCount = requestImpl.getMaxHeaderCount();
						if (maxHeaderCount > 0 && headerCount > maxHeaderCount) {
							if(logger.isLoggable(JeusMessage_WebContainer2._3801_LEVEL)) {
								logger.log(JeusMessage_WebContainer2._3801_LEVEL, JeusMessage_WebContainer2._3801,
										Integer.valueOf(maxHeaderCount), requestImpl.getDecodedRequestURI());
							}
							throw new NotAllowedRequestException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3802));
						}
						
						// Names not starting with W cannot match the SSL names below, so they skip
						// those comparisons; pos > 0 ensures charAt(0) exists.
						if (name.charAt(0) != 'W') {
							break;
						}

						if ("WJP-SSL-SESSION-ID".equals(name)) {
							requestImpl.getSSLAttributes().put("javax.servlet.request.ssl_session", value.toString());
						} else if ("WJP-SSL-CIPHER".equals(name)) {
							requestImpl.getSSLAttributes().put("javax.servlet.request.cipher_suite", value.toString());
						} else if ("WJP-SSL-CIPHER-USEKEYSIZE".equals(name)) {
							try {
								// A key size that does not parse as an integer is logged and left
								// out of the SSL attributes.
								requestImpl.getSSLAttributes().put("javax.servlet.request.key_size", Integer.valueOf(value.toString()));
							} catch (NumberFormatException e) {
								// should be ignored
								if(logger.isLoggable(JeusMessage_WebContainer2._3359_LEVEL)) {
									logger.log(JeusMessage_WebContainer2._3359_LEVEL, JeusMessage_WebContainer2._3359, mb.toString());
								}
							}
						} else if ("WJP-SSL-CLIENT-CERT".equals(name)) {
							requestImpl.setClientCertificates(value.toString());
						}
					} else if(logger.isLoggable(JeusMessage_WebContainer2._3359_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3359_LEVEL, JeusMessage_WebContainer2._3359, mb.toString());
					}
					break;
				default:
					// Any id outside the listed cases aborts the whole request.
					throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3356,
							new Object[]{new Byte(id).toString()}));
			}
		}
		// Final guard that the last field did not end past the section.
		if (mark > httpHeaderSize) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3357));
		}
	}

	public boolean isPing() {
		return messageType == 203;
	}

	public boolean isWebtoBShutdown() {
		return messageType == 108;
	}

	public byte getShutdownReason() {
		return shutdownReason;
	}

	public boolean isClientClosed() {
		return messageType == 140;
	}

	public boolean isUnregisterReply() {
		return messageType == 1105 || messageType == 2105;
	}

	public boolean isSuspendReply() {
		return messageType == 1124;
	}

	/* ************************************ Header Information ************************************* */
	public int getRequestSequenceNumber() {
		return webtobSequenceNumber;
	}

	public int getClientId() {
		return webtobClientId;
	}

	public int getEtcFlag() {
		return webtobEtc;
	}
	
	public int getSvciFlags() {
		return webtobSvciFlags;
	}
	
	public int getSvciCd() {
		return webtobSvciCd;
	}

	/**
	 * Writes big-endian ints at the same offsets parseHeader reads, starting at off in buf,
	 * echoing the request's sequence, client and service values. Bytes at offsets not written here
	 * keep whatever buf already held.
	 */
	public void writeWjpResponseHeader(byte[] buf, int off, int messageSize,
									   long httpBodyLength, boolean last, boolean committed, WebtoBServletRequest wjpRequest, WebtoBOutputStream webtoBOutputStream) {
		int type;
		int value;

		// magic
		buf[off] = 0;
		buf[off + 1] = 0;
		// The same magic 9999 that parseHeader checks: two zero bytes, then its high and low
		// bytes.
		buf[off + 2] = (byte) ((9999 >> 8) & 0xff);
		buf[off + 3] = (byte) (9999 & 0xff);

		// messageSize goes where parseHeader reads the low word of the body size.
		buf[off + 84] = (byte) (messageSize >> 24);
		buf[off + 84 + 1] = (byte) (messageSize >> 16);
		buf[off + 84 + 2] = (byte) (messageSize >> 8);
		buf[off + 84 + 3] = (byte) messageSize;

		// A request whose version is HTTP09, or buffered output, sends 5301 for a partial message
		// and 5302 for the last one, except buffered output that needs the client closed ends with
		// 2301; unbuffered output always uses 1301.
		if (wjpRequest.getProtocolVersion() == ProtocolVersion.HTTP09) {
			type = last ? 5302 : 5301;
		} else if (webtoBOutputStream.isBufferedMode()) {
			if (last) {
				if (webtoBOutputStream.needClientClosed()) {
					type = 2301;
				} else {
					type = 5302;
				}
			} else {
				type = 5301;
			}
		} else {
			type = 1301;
		}

		buf[off + 16] = (byte) (type >> 24);
		buf[off + 16 + 1] = (byte) (type >> 16);
		buf[off + 16 + 2] = (byte) (type >> 8);
		buf[off + 16 + 3] = (byte) type;

		value = wjpRequest.getRequestSequenceNumber();
		buf[off + 4] = (byte) (value >> 24);
		buf[off + 4 + 1] = (byte) (value >> 16);
		buf[off + 4 + 2] = (byte) (value >> 8);
		buf[off + 4 + 3] = (byte) value;

		// Offset 20 carries the response status code, such as 200.
		value = wjpRequest.getResponse().getStatus();
		buf[off + 20] = (byte) (value >> 24);
		buf[off + 20 + 1] = (byte) (value >> 16);
		buf[off + 20 + 2] = (byte) (value >> 8);
		buf[off + 20 + 3] = (byte) value;

		value = wjpRequest.getWebtobClientId();
		buf[off + 24] = (byte) (value >> 24);
		buf[off + 24 + 1] = (byte) (value >> 16);
		buf[off + 24 + 2] = (byte) (value >> 8);
		buf[off + 24 + 3] = (byte) value;

		value = wjpRequest.getWebtobEtc();
		buf[off + 28] = (byte) (value >> 24);
		buf[off + 28 + 1] = (byte) (value >> 16);
		buf[off + 28 + 2] = (byte) (value >> 8);
		buf[off + 28 + 3] = (byte) value;
		
		value = wjpRequest.getWebtobSvciFlags();
		buf[off + 88] = (byte) (value >> 24);
		buf[off + 88 + 1] = (byte) (value >> 16);
		buf[off + 88 + 2] = (byte) (value >> 8);
		buf[off + 88 + 3] = (byte) value;
		
		value = wjpRequest.getWebtobSvciCd();
		buf[off + 92] = (byte) (value >> 24);
		buf[off + 92 + 1] = (byte) (value >> 16);
		buf[off + 92 + 2] = (byte) (value >> 8);
		buf[off + 92 + 3] = (byte) value;
		
		// Offset 44 carries the web container manager's total session count.
		value = wjpRequest.getWebContainerManager().getAllWebSessionSize();
		buf[off + 44] = (byte) (value >> 24);
		buf[off + 44 + 1] = (byte) (value >> 16);
		buf[off + 44 + 2] = (byte) (value >> 8);
		buf[off + 44 + 3] = (byte) value;

		// 64bit body length: high 32 bits and low 32 bits
		if (last) {
			buf[off + 36] = (byte) (httpBodyLength >> 56);
			buf[off + 36 + 1] = (byte) (httpBodyLength >> 48);
			buf[off + 36 + 2] = (byte) (httpBodyLength >> 40);
			buf[off + 36 + 3] = (byte) (httpBodyLength >> 32);

			buf[off + 32] = (byte) (httpBodyLength >> 24);
			buf[off + 32 + 1] = (byte) (httpBodyLength >> 16);
			buf[off + 32 + 2] = (byte) (httpBodyLength >> 8);
			buf[off + 32 + 3] = (byte) httpBodyLength;
		}
	}

	/**
	 * Writes nothing and returns 0, and getResponseAttributesLen also reports 0, so this header
	 * format adds no attribute bytes.
	 */
	@Override
	public int writeResponseAttributes(byte[] httpHeader, int webServerHeaderSize, ResponseInfo responseHeaderInfo, int httpHeaderLen, boolean checkCacheable) {
		return 0;
	}

	@Override
	public int getResponseAttributesLen() {
		return 0;
	}
	
	public boolean isHttp2() {
		return false;
	}
}
