/*
 * Holds the parsed state of one HTTP request's line and headers while a connector reads it, and
 * answers header lookups afterwards. Raw header lines go through parseHeaderLine, which stores
 * each value in three maps: all values per exact name, the first value per exact name, and a
 * lower-cased name pointing at a spelling. Lookups try the exact name first and then fall back
 * case-insensitively. A volatile state field tracks how far parsing has got, and buffers for
 * partial header lines carry bytes between reads. Content length, chunked encoding and Connection
 * tokens are worked out from the headers only when first asked for, then cached in fields.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import org.apache.tomcat.util.buf.MessageBytes;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class RequestHeader implements Serializable {
	private static final long serialVersionUID = 70L;

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");
	/**
	 * Upper bound in bytes that resizeHeaderLineBuf checks before growing the buffer; read once
	 * from the system property named here, default 8192.
	 */
	private static final int MAX_REQUEST_LINE_LENGTH = Integer.getInteger("jeus.servlet.http.maxRequestLineLength", 8192);
	public static final int HEADER_BUFFER_SIZE = 1024;

	private final MessageBytes methodBytes = MessageBytes.newInstance();
	private final MessageBytes protocolBytes = MessageBytes.newInstance();
	private final MessageBytes decodedRequestURIBytes = MessageBytes.newInstance();
	private final MessageBytes originalRequestURIBytes = MessageBytes.newInstance();
	private final MessageBytes queryStringBytes = MessageBytes.newInstance();
	// headers
	private String name;
	/**
	 * First value seen for each exact header name; getHeader and getHeaderNames read this map.
	 */
	private final Map<String, MessageBytes> headersMB = new HashMap<>();
	/**
	 * Every value for each exact header name, in arrival order; getHeaders and
	 * getHeadersAsStringBuilder read this map.
	 */
	private final Map<String, List<MessageBytes>> multipleHeaderValuesMB = new HashMap<>();
	/**
	 * Maps a lower-cased name to the spelling most recently registered as a new key; used only
	 * when an exact-name lookup misses.
	 */
	private final Map<String, String> lowCaseHeaderNameToActualHeaderNameMap = new HashMap<>();
	private int errorCode;
	private String errorMessage;
	/**
	 * Holds one RequestParsingState value; volatile, so a write is visible to other threads that
	 * read it.
	 */
	private volatile int requestParsingState;
	/**
	 * Bytes of an incomplete header line kept between reads; null when nothing is pending.
	 */
	protected byte[] remainingHeaderLineBuf;
	protected byte[] headerLineBuf;
	private int headerLineOffset;
	private int headerLineStart;
	/**
	 * -1 means no length is known yet; isContentLengthHeaderChecked records whether the
	 * Content-Length header was already consulted, so it is parsed at most once.
	 */
	protected long contentLength = -1;
	protected boolean isContentLengthHeaderChecked;
	/**
	 * getContentLengthToRead treats 0 as unset and loads the content length in its place.
	 */
	private long contentLengthToRead;
	private boolean isTransferEncodingChecked;
	private boolean isChunkedTransferEncoding;
	private boolean isNeedExtendedInputStreamForReadChecked;
	private boolean needExtendedInputStreamForRead;
	private boolean _100ContinueResponseSent;
	private Set<String> connectionHeaders;

	public MessageBytes getMethodBytes() {
		return methodBytes;
	}

	public MessageBytes getProtocolBytes() {
		return protocolBytes;
	}

	public MessageBytes getDecodedRequestURIBytes() {
		return decodedRequestURIBytes;
	}

	public MessageBytes getOriginalRequestURIBytes() {
		return originalRequestURIBytes;
	}

	public MessageBytes getQueryStringBytes() {
		return queryStringBytes;
	}

	/**
	 * A new list and a lower-case mapping are created only when the exact name is new, so "Host"
	 * then "HOST" make two separate keys and "host" ends up pointing at "HOST". Only the first
	 * value for a name goes into headersMB, while every value goes into the list. With
	 * toLowerCaseForName false the name is stored as given in the fallback map, which then matches
	 * only if that name is already lower case.
	 */
	public final void addHeader(String name, MessageBytes valueMB, boolean toLowerCaseForName) {
		List<MessageBytes> values = multipleHeaderValuesMB.get(name);
		if (values == null) {
			values = new ArrayList<>();
			String lowerCaseName = toLowerCaseForName ? StringUtil.toLowerCase(name) : name;
			this.lowCaseHeaderNameToActualHeaderNameMap.put(lowerCaseName, name);
		}
		values.add(valueMB);
		if (!headersMB.containsKey(name)) {
			headersMB.put(name, valueMB);
		}
		multipleHeaderValuesMB.put(name, values);
	}

	public final void addHeader(String name, String value, boolean toLowerCaseForName) {
		MessageBytes mb = MessageBytes.newInstance();
		mb.setString(value);
		addHeader(name, mb, toLowerCaseForName);
	}

	public final void addHeader(String name, byte[] buf, int off, int len, boolean toLowerCaseForName) {
		MessageBytes mb = MessageBytes.newInstance();
		mb.setBytes(buf, off, len);
		addHeader(name, mb, toLowerCaseForName);
	}

	/**
	 * Builds a fresh list of string copies of all values, trying the exact name and then the
	 * case-insensitive fallback; a null or unknown name gives an empty list, never null.
	 */
	public final List<String> getHeaders(String name) {
		if (name == null) {
			return Collections.emptyList();
		}
		List<MessageBytes> values = multipleHeaderValuesMB.get(name);
		if (values == null) {
			String actualName = lowCaseHeaderNameToActualHeaderNameMap.get(StringUtil.toLowerCase(name));
			if (actualName != null) {
				values = multipleHeaderValuesMB.get(actualName);
			}
		}
		if (values == null) {
			return Collections.emptyList();
		}
		List<String> stringValues = new ArrayList<>();
		for (MessageBytes value : values) {
			stringValues.add(value.toString());
		}
		return stringValues;
	}

	/**
	 * Uses the same two-step lookup as getHeaders but yields only the first value; returns null
	 * for a null or unknown name.
	 */
	MessageBytes getHeaderMB(String name) {
		if (name == null) {
			return null;
		}
		MessageBytes value = headersMB.get(name);
		if (value == null) {
			String actualName = lowCaseHeaderNameToActualHeaderNameMap.get(StringUtil.toLowerCase(name));
			if (actualName != null) {
				value = headersMB.get(actualName);
			}
		}

		return value;
	}

	public String getHeader(String name) {
		MessageBytes mb = getHeaderMB(name);
		if (mb == null) {
			return null;
		}
		return mb.toString();
	}

	/**
	 * Enumerates distinct exact spellings, so a header sent as both "Host" and "HOST" appears
	 * twice.
	 */
	Enumeration<String> getHeaderNames() {
		return Collections.enumeration(headersMB.keySet());
	}

	/**
	 * Produces one tab-indented "name:value" line per stored value under a "[headers]" heading;
	 * the builder stays empty when no header was added.
	 */
	public StringBuilder getHeadersAsStringBuilder() {
		StringBuilder builder = new StringBuilder();
		Set<Map.Entry<String, List<MessageBytes>>> entries = multipleHeaderValuesMB.entrySet();
		if (!entries.isEmpty()) {
			builder.append("\t[headers]").append(StringUtil.lineSeparator);
			for (Map.Entry<String, List<MessageBytes>> entry : entries) {
				List<MessageBytes> values = entry.getValue();
				if (values != null) {
					for (MessageBytes value : values) {
						builder.append("\t  ").append(entry.getKey()).append(":")
								.append(value).append(StringUtil.lineSeparator);
					}
				}
			}
		}
		return builder;
	}

	/**
	 * Parses one header line starting at off; start_off serves as the line's byte count from off,
	 * and a value's length is that count minus the bytes consumed before the value. Lines with no
	 * colon, with a newline before the colon, or a continuation with no earlier header are logged
	 * and skipped with OK; only exceeding the connector's header limit yields 400. Example: "Host:
	 * a" at off 0 with count 7 gives name "Host", the value starts at 6, and its length is 7 - (7
	 * - 0 - 1) = 1.
	 */
	public ErrorCodeAndMessage parseHeaderLine(
			byte[] b,
			int off,
			final int start_off,
			ThreadPoolManager tpoolManager)
			throws IOException {

		int start = off;
		int len = start_off;
		byte c;

		// Multiline header: '\t'+[header value] or ' '+[header value]
		WebProperties props = PropertyUtil.getContainerProperties();
		// When multiline headers are ignored, leading spaces or tabs are stripped, moving start
		// forward and the count down by one per stripped byte, and the line is then parsed as an
		// ordinary header.
		if (props.IGNORE_MULTILINE_HEADER.value) {
			while (((c = b[off++]) == '\t') || (c == ' ')) {
				start = off;
				len--;
			}
		} else {
			// Otherwise a line beginning with a space or tab continues the header named by the
			// previous call, and its trimmed bytes are appended to that header's first stored
			// value.
			if ((b[start] == '\t') || (b[start] == ' ')) {
				MessageBytes oldValue = getHeaderMB(name);
				if (oldValue == null) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3326_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3326_LEVEL, JeusMessage_WebContainer2._3326);
					}
					return ErrorCodeAndMessage.OK;
				}
				MessageBytes newValue = MessageBytes.newInstance();

				// Skips the first blank and then any further ones; off ends one past the first
				// value byte, hence the off - 1 below.
				off++;
				while (((c = b[off++]) == '\t') || (c == ' ')) ;
				newValue.setBytes(b, off - 1, len - (off - start - 1));

				// The last list entry is dropped before addHeader re-appends the extended value,
				// so the continuation does not add a list element.
				List<MessageBytes> values = multipleHeaderValuesMB.get(name);
				values.remove(values.size() - 1);
				oldValue.getByteChunk().append(newValue.getByteChunk());

				addHeader(name, oldValue, true);
				return ErrorCodeAndMessage.OK;
			}
		}


		// Scans the name up to ':' or a space; reaching '\n' first means the line has no colon,
		// and it is ignored.
		while (true) {
			if (((c = b[off++]) == ':') || c == ' ') break;
			if (c == '\n') {
				if (logger.isLoggable(JeusMessage_WebContainer2._3326_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3326_LEVEL, JeusMessage_WebContainer2._3326);
				}

				return ErrorCodeAndMessage.OK;
			}
		}

		// The name spans from start to the byte before the terminator. Spaces after it are skipped
		// so that "Name :" is accepted, but any byte other than ':' then marks the line as
		// malformed.
		name = WebServletRequest.makeISOString(b, start, off - start - 1);
		while (c == ' ') c = b[off++];

		if (c != ':') {
			if (logger.isLoggable(JeusMessage_WebContainer2._3326_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3326_LEVEL, JeusMessage_WebContainer2._3326);
			}
			return ErrorCodeAndMessage.OK;
		}

		while (b[off++] == ' ') ;
		addHeader(name, b, off - 1, len - (off - start - 1), true);

		// The limit counts distinct exact names in headersMB, not total values, and a limit of 0
		// or less disables it.
		int maxHeaderCount = tpoolManager.getConnectionDescriptor().getMaxHeaderCount();
		if ((maxHeaderCount > 0) && (headersMB.keySet().size() > maxHeaderCount)) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3801_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3801_LEVEL, JeusMessage_WebContainer2._3801,
						Integer.valueOf(maxHeaderCount));
			}
			return new ErrorCodeAndMessage(HttpServletResponse.SC_BAD_REQUEST,
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3801,
							new Object[]{Integer.valueOf(maxHeaderCount)}));
		}

		return ErrorCodeAndMessage.OK;
	}

	/**
	 * Records the error, flags the socket for a stream-handler exchange and marks parsing
	 * finished, which also flags the socket as used by a worker thread.
	 */
	public void setErrorCodeAndDone(int errorCode, String errorMessage, UnifiedConnectorSocket socket) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		socket.setNeedStreamHandlerExchange(true);
		setRequestParsingDone(socket);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * State checks are equality tests, so isHeaderParsed and isRequestLineParsed become false once
	 * a later state is set.
	 */
	public boolean isHeaderParsed() {
		return requestParsingState == RequestParsingState.REQUEST_HEADER_DONE.getValue();
	}

	public void setHeaderParsed() {
		requestParsingState = RequestParsingState.REQUEST_HEADER_DONE.getValue();
	}

	public void setRequestLineParsed() {
		requestParsingState = RequestParsingState.REQUEST_LINE_DONE.getValue();
	}

	public boolean isRequestLineParsed() {
		return requestParsingState == RequestParsingState.REQUEST_LINE_DONE.getValue();
	}

	public boolean isRequestParsingDone() {
		return requestParsingState == RequestParsingState.REQUEST_DONE.getValue();
	}

	public void setRequestParsingDone(UnifiedConnectorSocket socket) {
		requestParsingState = RequestParsingState.REQUEST_DONE.getValue();
		socket.setUsingByWorkerThread(true);
	}
	/**
	 * Allocates only on the first call; later calls return the existing buffer and ignore size.
	 */
	public byte[] getHeaderLineBuf(int size) {
		if (headerLineBuf == null) {
			headerLineBuf = new byte[size];
		}
		return headerLineBuf;
	}

	public void setHeaderLineBuf(byte[] buf) {
		headerLineBuf = buf;
	}

	/**
	 * Doubles the buffer, keeping its contents, and returns 0. If the state is anything other than
	 * REQUEST_LINE_DONE and the buffer already holds at least MAX_REQUEST_LINE_LENGTH bytes, it
	 * returns 414 without resizing. With the default limit, a buffer that starts at 1024 bytes
	 * grows to 2048, 4096 and 8192, and the next request to grow is refused.
	 */
	public int resizeHeaderLineBuf() {
		byte[] buf = headerLineBuf;
		if (!isRequestLineParsed() && buf.length >= MAX_REQUEST_LINE_LENGTH) {
			return HttpServletResponse.SC_REQUEST_URI_TOO_LONG;
		}
		byte[] resized = new byte[buf.length * 2];
		System.arraycopy(buf, 0, resized, 0, buf.length);
		headerLineBuf = resized;
		return 0;
	}

	public int getHeaderLineOffset() {
		return headerLineOffset;
	}

	public void setHeaderLineOffset(int headerLineOffset) {
		this.headerLineOffset = headerLineOffset;
	}

	public int getHeaderLineStart() {
		return headerLineStart;
	}

	public void setHeaderLineStart(int headerLineStart) {
		this.headerLineStart = headerLineStart;
	}

	/**
	 * Goes through getConnectionHeaders so the Connection header is parsed into the set before the
	 * new token is added; the token is stored as given, not lower-cased.
	 */
	void addConnectionHeader(String header) {
		Set<String> connectionHeaders = getConnectionHeaders();
		connectionHeaders.add(header);
	}

	/**
	 * Drops the cached token set and removes Connection from the first-value map only, so
	 * getHeader and a re-parse see no Connection header while getHeaders still returns its values.
	 */
	void clearConnectionHeaders() {
		this.connectionHeaders = null;
		String name = "Connection";
		if (this.headersMB.containsKey(name)) {
			this.headersMB.remove(name);
		} else {
			String actualName = lowCaseHeaderNameToActualHeaderNameMap.get(StringUtil.toLowerCase(name));
			this.headersMB.remove(actualName);

		}
	}
	/**
	 * Parses the Connection header once into trimmed, lower-cased, comma-separated tokens and
	 * caches the set. When both "close" and "keep-alive" appear, the protocol decides: under
	 * ProtocolVersion.HTTP11 "close" is dropped, and otherwise "keep-alive" is dropped. Example:
	 * "Keep-Alive, close" under HTTP/1.0 leaves {"close"}.
	 */
	public Set<String> getConnectionHeaders() {
		Set<String> connectionHeaders = this.connectionHeaders;
		if (connectionHeaders == null) {
			connectionHeaders = new HashSet<>();
			this.connectionHeaders = connectionHeaders;
			String connectionHeader = getHeader("Connection");
			if (connectionHeader != null) {
				String token;
				boolean closeExist = false;
				boolean keepAliveExist = false;
				StringTokenizer tokenizer = new StringTokenizer(connectionHeader, ",");
				while (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken().trim();
					String value = StringUtil.toLowerCase(token);
					connectionHeaders.add(value);
					if ("close".equals(value)) {
						closeExist = true;
					} else if ("keep-alive".equals(value)) {
						keepAliveExist = true;
					}
				}
				if (closeExist && keepAliveExist) {
					String protocolVersion = this.protocolBytes.toString();
					if (protocolVersion != null && protocolVersion.equals(ProtocolVersion.HTTP11.getString())) { // HTTP/1.1
						connectionHeaders.remove("close");
					} else { // HTTP/1.0
						connectionHeaders.remove("keep-alive");
					}
				}
			}
		}

		return connectionHeaders;
	}

	/**
	 * The result is cached after the first call that completes. It is true for chunked bodies, and
	 * also for a content length above ParsedServletInputStream's memory-buffer threshold when that
	 * class lets worker threads read large bodies. A NumberFormatException from parsing
	 * Content-Length propagates before the cache flags are set.
	 */
	public boolean needExtendedInputStreamForRead() {
		if (isNeedExtendedInputStreamForReadChecked) {
			return needExtendedInputStreamForRead;
		}

		boolean result = false;
		if (isChunkedTransferEncoding()) {
			result = true;
		} else if (ParsedServletInputStream.ALLOW_WORKER_THREAD_TO_READ_LARGE_BODY_FROM_SOCKET) {
			long contentLengthLong = getContentLengthLong();
			if (contentLengthLong > ParsedServletInputStream.MAX_MEMORY_BUFFER_THRESHOLD) {
				result = true;
			}
		}

		this.isNeedExtendedInputStreamForReadChecked = true;
		this.needExtendedInputStreamForRead = result;
		return result;
	}

	/**
	 * Reads Transfer-Encoding once; only a value equal to "chunked", ignoring case, counts, so a
	 * list such as "gzip, chunked" is not treated as chunked.
	 */
	public boolean isChunkedTransferEncoding() {
		boolean isChunkedTransferEncoding =  this.isChunkedTransferEncoding;
		if (!isTransferEncodingChecked) {
			String tranferEncoding = getHeader("Transfer-Encoding");
			if (tranferEncoding != null && tranferEncoding.equalsIgnoreCase("chunked")) {
				isChunkedTransferEncoding = true;
				this.isChunkedTransferEncoding = true;
			}
			isTransferEncodingChecked = true;
		}

		return isChunkedTransferEncoding;
	}

	/**
	 * Once set, getContentLengthLong returns cl without reading the Content-Length header.
	 */
	public void setContentLengthLong(long cl) {
		this.isContentLengthHeaderChecked = true;
		this.contentLength = cl;
	}

	/**
	 * Returns -1 when no length is known. The header is parsed at most once; a non-numeric value
	 * throws NumberFormatException and leaves the checked flag unset, so the next call parses
	 * again.
	 */
	public long getContentLengthLong() throws NumberFormatException {
		long contentLength = this.contentLength;
		if (contentLength <= -1 && !isContentLengthHeaderChecked) {
			String header = getHeader("Content-Length");
			if (header != null) {
				contentLength = Long.parseLong(header);
				this.contentLength = contentLength;
			}

			this.isContentLengthHeaderChecked = true;
		}

		return contentLength;
	}

	/**
	 * Matches "100-continue" anywhere in the trimmed, lower-cased Expect value.
	 */
	public boolean hasExpect100ContinueHeader() {
		String expectHeader = getHeader("Expect");
		if (expectHeader != null) {
			expectHeader = StringUtil.toLowerCase(expectHeader.trim());
			if (expectHeader.contains("100-continue")) {
				return true;
			}
		}
		return false;
	}

	public void set100ContinueResponseSent() {
		this._100ContinueResponseSent = true;
	}

	public boolean is100ContinueResponseSent() {
		return this._100ContinueResponseSent;
	}

	public int getRequestParsingState() { return requestParsingState; }

	/**
	 * A stored 0 counts as unset and is replaced by getContentLengthLong, so after
	 * setContentLengthToRead(0) the next call reloads the full content length.
	 */
	public long getContentLengthToRead() {
		if (this.contentLengthToRead == 0) {
			this.contentLengthToRead = this.getContentLengthLong();
		}

		return this.contentLengthToRead;
	}

	public void setContentLengthToRead(long contentLengthToRead) {
		this.contentLengthToRead = contentLengthToRead;
	}

	/**
	 * Keeps the first offset bytes of headerLineBuf: the first call copies them, and later calls
	 * append them to the pending bytes.
	 */
	public void setRemainingHeaderLineBuf(byte[] headerLineBuf, int offset) {
		if (remainingHeaderLineBuf == null) {
			remainingHeaderLineBuf = new byte[offset];
			System.arraycopy(headerLineBuf, 0, remainingHeaderLineBuf, 0, offset);
		} else {
			remainingHeaderLineBuf = concat(remainingHeaderLineBuf, remainingHeaderLineBuf.length, headerLineBuf, offset);
		}
	}

	/**
	 * Returns the pending bytes followed by the whole new buffer, or the new buffer itself when
	 * nothing is pending; the pending bytes are not cleared here.
	 */
	public byte[] getRemainingHeaderLineBuf(byte[] newHeaderLineBuf) {
		if (remainingHeaderLineBuf == null) {
			return newHeaderLineBuf;
		}
		return concat(remainingHeaderLineBuf, remainingHeaderLineBuf.length, newHeaderLineBuf, newHeaderLineBuf.length);
	}

	public void clearRemainingHeaderLinBuf() {
		remainingHeaderLineBuf = null;
	}

	/**
	 * Returns the pending-bytes array itself when one exists, otherwise a fresh array of the given
	 * size.
	 */
	public byte[] getHeaderLineBufForRemaining(int size) {
		if (remainingHeaderLineBuf == null) {
			return new byte[size];
		}

		return remainingHeaderLineBuf;
	}

	public int getRemainingHeaderLineBufSize() {
		return (remainingHeaderLineBuf == null) ? 0 : remainingHeaderLineBuf.length;
	}

	/**
	 * Copies firstSize bytes of first, zero-padded if first is shorter, then secondSize bytes of
	 * second into a new array of the combined length.
	 */
	private static byte[] concat(byte[] first, int firstSize, byte[] second, int secondSize) {
		byte[] result = Arrays.copyOf(first, firstSize + secondSize);
		System.arraycopy(second, 0, result, firstSize, secondSize);
		return result;
	}
}
