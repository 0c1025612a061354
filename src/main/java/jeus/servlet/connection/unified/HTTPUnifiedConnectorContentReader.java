/*
 * Parses the bytes of an HTTP/1.x request step by step into a RequestHeader stored on the socket,
 * then decides whether the body is already buffered, must be awaited, or will be read through the
 * raw stream, and returns a ParseResult. parseMessage can be called many times for one request,
 * because the partial line buffer, its offset and the current line start are saved on the
 * RequestHeader and picked up again on the next call. When HTTP/2 server settings exist, an
 * ALPN-negotiated connection, a prior-knowledge "PRI" request or an h2c upgrade request moves the
 * connection to an Http2ConnectionReader, which then handles every later call. The timeout action
 * is given a state number (1 reading header, 2 reading body, 3 parsed) along with the socket and
 * header.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.http2.Http2ConnectionReader;
import jeus.servlet.connection.unified.http2.Http2Settings;
import jeus.servlet.connection.unified.http2.Http2WriteProcessor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebServletRequest;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HexaDump;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * A part of a parsing handler to parse HTTP protocol, build a RequestHeader, and pass it to servlet invoker.
 */
public class HTTPUnifiedConnectorContentReader extends UnifiedConnectorContentReader {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");

	/**
	 * Listener ids read once from the system property
	 * jeus.servlet.http.rehandshakeSupportHttpListeners, split on commas; for example "a,b" gives
	 * {"a","b"}.
	 */
	private static final Set<String> rehandshakeSupportListeners = new HashSet<>();

	public static final int READING_BODY_LIMIT_COUNT = 1000;
	
	static {
		String rehandshakeSupportHttpListeners = System.getProperty("jeus.servlet.http.rehandshakeSupportHttpListeners");
		if (rehandshakeSupportHttpListeners != null) {
			StringTokenizer tokenizer = new StringTokenizer(rehandshakeSupportHttpListeners, ",");
			while (tokenizer.hasMoreTokens()) {
				final String listener = tokenizer.nextToken();
				rehandshakeSupportListeners.add(listener);
			}
		}
	}

	/**
	 * Boolean.getBoolean makes this true only when the system property jeus.servlet.http.dumpBody
	 * equals "true" (case ignored); body bytes are then hex-dumped at the 1622 log level.
	 */
	private static final boolean DUMP_PACKETS = Boolean.getBoolean("jeus.servlet.http.dumpBody");
	
	private final ThreadPoolManager threadPoolManager;
	private final HttpConnectionDescriptor connectionDescriptor;
	private final HTTPUnifiedConnectorSocket socket;
	private final boolean isSecure;
	/**
	 * Computed once: true only for a secure listener whose id appears in
	 * rehandshakeSupportListeners; when true, parsing flags the socket as needing a stream handler
	 * exchange.
	 */
	private final boolean isRehandshakeSupport;

	/**
	 * For HTTP/2 support.
	 */
	private final Http2Settings serverSettings;
	/**
	 * Keys are compared as prefixes of the original request URI; a match marks the socket as
	 * selector-working.
	 */
	private final Map<String, Context> nodeJavaList;

	/**
	 * Stays null while the connection speaks HTTP/1.x; once set by processHttp2Upgrade, every
	 * later parseMessage call goes straight to it.
	 */
	private Http2ConnectionReader http2ConnectionReader;
	private Http2WriteProcessor http2WriteProcessor;

	/**
	 * The stream handler must be an NIOStreamHandler whose socket is an
	 * HTTPUnifiedConnectorSocket, and the descriptor must be an HttpConnectionDescriptor;
	 * otherwise the casts below throw ClassCastException.
	 */
	public HTTPUnifiedConnectorContentReader(
			StreamHandler streamHandler,
			UnifiedConnectorTimeoutAction unifiedConnectorTimeoutAction,
			ThreadPoolManager threadPoolManager,
			Http2Settings serverSettings,
			Http2WriteProcessor http2WriteProcessor)
			throws IOException {

		super(streamHandler, unifiedConnectorTimeoutAction);
		this.threadPoolManager = threadPoolManager;
		this.serverSettings = serverSettings;
		this.http2WriteProcessor = http2WriteProcessor;
		this.connectionDescriptor = (HttpConnectionDescriptor)threadPoolManager.getConnectionDescriptor();
		NIOStreamHandler nioStreamHandler = (NIOStreamHandler)streamHandler; 
		this.socket = (HTTPUnifiedConnectorSocket)nioStreamHandler.getSocket();
		this.isSecure = threadPoolManager.getConnectionDescriptor().isSecure();
		this.isRehandshakeSupport = this.isSecure && rehandshakeSupportListeners.contains(threadPoolManager.getListenerId()); 
		this.nodeJavaList = threadPoolManager.getWebContainerManager().getNodeJavaServiceAppList();
	}

	@Override
	public boolean hasOwnBuffer() {
		return false;
	}

	/**
	 * Parse the Request Header and make RequestHeader.
	 * @return parsed Request Header object
	 * @throws Exception
	 *          persistent IO Exception
	 */
	@Override
	public Object parseMessage(Buffer readBuffer) throws Exception {
		// The stream is wrapped only once per socket, so later calls reuse the same
		// ParsedServletInputStream and the body buffer and content length set below reach that
		// object.
		if (!(socket.getInputStream() instanceof ParsedServletInputStream)) {
			socket.setInputStream(new ParsedServletInputStream(socket.getInputStream(), socket.getBodySavingDirectory()));
		}

		NIOStreamHandler nioStreamHandler = (NIOStreamHandler)streamHandler;

		if (logger.isLoggable(JeusMessage_WebContainer0._1601_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1601_LEVEL, JeusMessage_WebContainer0._1601, streamHandler, nioStreamHandler.getInterestEvents());
		}
		ParsedServletInputStream parsedServletInputStream = (ParsedServletInputStream)socket.getInputStream();

		/**
		 * http/2 reading
		 * if this socket is already parsed for http2, continue working its http2ConnectionReader
		 */
		if (http2ConnectionReader != null) {
			return http2ConnectionReader.process();
		}

		// With ALPN applied on TLS there is no HTTP/1 request to parse, so the HTTP/2 reader
		// starts at once with no upgrade RequestHeader.
		if (serverSettings != null) {
			if (isSecure && nioStreamHandler.isAlpnApplied()) {
				if (logger.isLoggable(JeusMessage_WebContainer0._1907_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1907_LEVEL, JeusMessage_WebContainer0._1907, socket.hashCode());
				}
				return processHttp2Upgrade(nioStreamHandler, null, parsedServletInputStream);
			}
		}

		// The header is kept on the socket so that parsing progress survives between calls; a new
		// one is made only for the first call of a request.
		RequestHeader requestHeader = socket.getRequestHeader();
		if (requestHeader == null) {
			requestHeader = new RequestHeader();
			socket.setRequestHeader(requestHeader);
		}

		if (logger.isLoggable(JeusMessage_WebContainer0._1602_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1602_LEVEL, JeusMessage_WebContainer0._1602, streamHandler, socket.hashCode(), requestHeader.hashCode(), requestHeader.getRequestParsingState());
		}
		boolean justParsed = false;

		if (!requestHeader.isHeaderParsed()) {
			// readBuffer arrives in write mode with received bytes before its position; flip
			// switches it to reading them.
			readBuffer.flip();

			final int maxHeaderSize = connectionDescriptor.getMaxHeaderSize();
			boolean lineEnd = false;
			// Resume state: buf holds bytes collected so far, offset is its next free index, and
			// start is where the current header line begins in buf.
			byte buf[] = requestHeader.getHeaderLineBuf(1024);
			int offset = requestHeader.getRemainingHeaderLineBufSize();
			int start = requestHeader.getHeaderLineStart();
			int readCount = readBuffer.remaining();

			// 1: reading the header
			unifiedConnectorTimeoutAction.setState(1);
			unifiedConnectorTimeoutAction.setSocketAndRequestHeader(socket, requestHeader);
			nioStreamHandler.getSelector().updateTimeoutOfStreamHandler(streamHandler, connectionDescriptor.getReadTimeout());
			
			// Each pass takes one line: bytes are copied up to a '\n', a complete line is parsed,
			// and an incomplete tail is saved so null can be returned to wait for more bytes.
			while (true) {
				final boolean requestLineParsed = requestHeader.isRequestLineParsed();

				if (logger.isLoggable(JeusMessage_WebContainer0._1603_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1603_LEVEL, JeusMessage_WebContainer0._1603, requestHeader.hashCode(), readCount, requestLineParsed);
				}

				// No data yet: wait for more.
				// A negative readCount means that the socket was closed while reading.
				if (readCount == 0) {
					readBuffer.compact();
					return null;
				}

				// If no part of a request has arrived yet the socket is closed without a response;
				// otherwise a 400 is recorded.
				if (readCount < 0) {
					// the first line or the header is into buffer
					if (requestLineParsed || offset != 0) {
						requestHeader.setErrorCodeAndDone(400,
										JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3331), socket);
						return ParseResult.doneAndBusy(socket);
					} else {
						if (logger.isLoggable(JeusMessage_WebContainer0._1619_LEVEL)) {
							logger.log(JeusMessage_WebContainer0._1619_LEVEL, JeusMessage_WebContainer0._1619, socket);
						}

						closeSocketSafely(socket);
						return null;
					}
				}

				((NIOStreamHandler)streamHandler).updateLastNotifiedTime();

				// Copies one byte at a time and grows buf when full; a 414 from the resize stops
				// copying and the bytes so far are handled as if the line had ended.
				buf_byte_check:
				while (readBuffer.hasRemaining()) {
					byte bite = readBuffer.get();

					if (buf.length == offset) {
						int ret = requestHeader.resizeHeaderLineBuf();

						// 414: Request-URI Too Long
						if (ret == 414) {
							lineEnd = true;
							break buf_byte_check;
						}

						buf = requestHeader.getHeaderLineBuf(1024);
					}
					buf[offset++] = bite;
					if (bite == (byte)'\n') {
						lineEnd = true;
		    			break buf_byte_check;
					}
				}

				// offset - start measures only the current line, so the limit is per line; for
				// example with maxHeaderSize 8192 a single 9000-byte line fails with 400. A size
				// of zero or less turns the check off.
				if (maxHeaderSize > 0 && (offset - start) > maxHeaderSize) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3803_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3803_LEVEL, JeusMessage_WebContainer2._3803, offset, maxHeaderSize);
					}
					requestHeader.setErrorCodeAndDone(400,
									JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3803,
											new Object[]{offset, maxHeaderSize}), socket);
					return ParseResult.doneAndBusy(socket);
				}

				if (lineEnd) {
					if (requestLineParsed) {
						// The terminator is removed from the length: for "Host: a\r\n" with start
						// 20 and offset 29, len is 9 - 2 = 7.
						int len = offset - start; // one-line length
						// Strip the trailing "\r\n" or "\n".
						if (offset > start) {
							if (buf[offset - 2] == '\r') {
								len -= 2;
							} else {
								len--;
							}
						}

						// The blank line ends the header; justParsed tells the body logic below
						// that the header completed during this call.
						if (len == 0) {
							if (logger.isLoggable(JeusMessage_WebContainer0._1604_LEVEL)) {
								logger.log(JeusMessage_WebContainer0._1604_LEVEL, JeusMessage_WebContainer0._1604, requestHeader.hashCode());
							}
							// An empty line ends the header.
							requestHeader.setHeaderParsed();
							requestHeader.setHeaderLineBuf(null);
							justParsed = true;
							readBuffer.compact();
		    				break;
						}

						ErrorCodeAndMessage errorCode = requestHeader.parseHeaderLine(buf, start, len, threadPoolManager);
						if (logger.isLoggable(JeusMessage_WebContainer0._1605_LEVEL)) {
							logger.log(JeusMessage_WebContainer0._1605_LEVEL, JeusMessage_WebContainer0._1605, requestHeader.hashCode(), new String(buf, 0, offset, "ISO-8859-1"), errorCode.getCode());
						}
						if (errorCode.getCode() > 0) {
							requestHeader.setErrorCodeAndDone(errorCode.getCode(), errorCode.getMessage(), socket);
							return ParseResult.doneAndBusy(socket);
						}

						// Earlier header lines stay in buf, so the next line starts at the current
						// offset instead of offset being reset.
						start = offset;
					} else {
						// The request line is parsed from buf[0..offset), terminator included, and
						// offset then goes back to 0 so header lines overwrite it from the start
						// of buf.
						ErrorCodeAndMessage errorCode = WebServletRequest.parseRequestLine(buf, offset, requestHeader, threadPoolManager);
						if (logger.isLoggable(JeusMessage_WebContainer0._1606_LEVEL)) {
							logger.log(JeusMessage_WebContainer0._1606_LEVEL, JeusMessage_WebContainer0._1606, requestHeader.hashCode(), WebServletRequest.makeISOString(buf, 0, offset), errorCode.getCode());
						}
						if (errorCode.getCode() > 0) {
							requestHeader.setErrorCodeAndDone(errorCode.getCode(), errorCode.getMessage(), socket);
							return ParseResult.doneAndBusy(socket);
						}

						requestHeader.setRequestLineParsed();

						offset = 0;
					}

					// The resume state is written back to the RequestHeader so that a later call
					// continues from this point.
					lineEnd = false;
					requestHeader.clearRemainingHeaderLinBuf();
					requestHeader.setHeaderLineOffset(offset);
					requestHeader.setHeaderLineStart(start);
				} else {
					if (logger.isLoggable(JeusMessage_WebContainer0._1607_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1607_LEVEL, JeusMessage_WebContainer0._1607, requestHeader.hashCode(), offset);
					}
					// set the buffer to requestHeader and then keep going to read socket bytes.
					requestHeader.setRemainingHeaderLineBuf(buf, offset);
					readBuffer.compact();
					return null;
				}
			}
		}

		// requestHeader.isHeaderParsed() is true;

		long len;
		try {
			// A Content-Length that fails number parsing becomes a 400 response.
			len = requestHeader.getContentLengthLong();
		} catch (NumberFormatException e) {
			requestHeader.setErrorCodeAndDone(400,
							JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3332, new Object[]{e.getMessage()}), socket);
			return ParseResult.doneAndBusy(socket);
		}

		// The flag makes sure 100 Continue is written at most once, even though this method may
		// run several times while the body is awaited.
		if (!requestHeader.is100ContinueResponseSent() && requestHeader.hasExpect100ContinueHeader()) {
			// must respond with "HTTP/1.1 100 Continue" immediately for Expect: 100-Continue header
			streamHandler.write(threadPoolManager.getWebContainerManager().get100ContinueByteArray());
			if (logger.isLoggable(JeusMessage_WebContainer0._1621_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1621_LEVEL, JeusMessage_WebContainer0._1621, requestHeader.hashCode());
			}
			requestHeader.set100ContinueResponseSent();
		}

		// The loop does not stop at the first match; any matching prefix sets selector-working to
		// true.
		if (nodeJavaList.size() > 0) {
    		String requestURI = requestHeader.getOriginalRequestURIBytes().toString();
    		for (String key : nodeJavaList.keySet()) {
    			if (requestURI.startsWith(key)) {
    				socket.setSelectorWorking(true);
    			}
    		}
    	}
		// The body will be read from the original stream, not from readBuffer, so readBuffer is
		// left unchanged and control falls through to completion.
		if (requestHeader.needExtendedInputStreamForRead()) {
			int position = readBuffer.position();
			int limit = readBuffer.limit();
			if (logger.isLoggable(JeusMessage_WebContainer0._1608_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1608_LEVEL, JeusMessage_WebContainer0._1608, requestHeader.hashCode(), position, limit);
			}

			parsedServletInputStream.setUseOriginalInputStream();
			socket.setNeedStreamHandlerExchange(true);
		} else {
			if (logger.isLoggable(JeusMessage_WebContainer0._1609_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1609_LEVEL, JeusMessage_WebContainer0._1609, requestHeader.hashCode(), len, readBuffer.toString());
			}

			// No body expected; only these bodiless requests are checked for prior-knowledge
			// HTTP/2 here.
			if (len <= 0) {
				if (serverSettings != null) {
					// HTTP/2 prior knowledge
					if ("PRI".equals(requestHeader.getMethodBytes().toString())) {
						return processHttp2Upgrade(nioStreamHandler, null, parsedServletInputStream);
					}

					// HTTP/2 upgrade
					if (checkHttp2Upgrade(requestHeader)) {
						return processHttp2Upgrade(nioStreamHandler, requestHeader, parsedServletInputStream);
					}
				}

				// After compact, position counts bytes left over after the header, such as a
				// pipelined next request; they stay in readBuffer for the next parse.
				if (readBuffer.position() != 0) {
					if (isRehandshakeSupport) {
						// TODO try rehandshake if needing exchange
						socket.setNeedStreamHandlerExchange(true);
					}
					if (logger.isLoggable(JeusMessage_WebContainer0._1616_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1616_LEVEL, JeusMessage_WebContainer0._1616, requestHeader.hashCode(), readBuffer.position());
					}
					// 3: parsed
					unifiedConnectorTimeoutAction.setState(3);
					requestHeader.setRequestParsingDone(socket);
					return ParseResult.doneAndBusy(socket);
				}
			} else {
				// justParsed means the header finished in this call, so the size limit and the
				// post-data timeout are applied only once per request.
				if (justParsed) {
					long maxPostSize = connectionDescriptor.getMaxPostSize();
					// For example, maxPostSize 1048576 and Content-Length 2000000 give a 413; a
					// limit of zero or less turns the check off.
					if (maxPostSize > 0 && len > maxPostSize) {
						if (logger.isLoggable(JeusMessage_WebContainer2._3809_LEVEL)) {
							logger.log(JeusMessage_WebContainer2._3809_LEVEL, JeusMessage_WebContainer2._3809, len, maxPostSize);
						}
						requestHeader.setErrorCodeAndDone(413,
										JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3806), socket);
						return ParseResult.doneAndBusy(socket);
					}

					nioStreamHandler.getSelector().updateTimeoutOfStreamHandler(streamHandler, connectionDescriptor.getPostdataReadTimeout());
					final int position = readBuffer.position();

					// position is the number of body bytes already buffered; for len 10 and
					// position 15 the whole body is present, with 5 extra bytes belonging to a
					// next request.
					if (position >= len) {
						// TODO try rehandshake if needing exchange
						if (isRehandshakeSupport) {
							socket.setNeedStreamHandlerExchange(true);
						} else {
							if (position != len) {
								// HTTP Pipelining initial message
								if (logger.isLoggable(JeusMessage_WebContainer0._1616_LEVEL)) {
									logger.log(JeusMessage_WebContainer0._1616_LEVEL, JeusMessage_WebContainer0._1616, requestHeader.hashCode(), (position - len));
								}
							} else {
								if (logger.isLoggable(JeusMessage_WebContainer0._1617_LEVEL)) {
									logger.log(JeusMessage_WebContainer0._1617_LEVEL, JeusMessage_WebContainer0._1617, requestHeader.hashCode());
								}
							}
						}
						requestHeader.setRequestParsingDone(socket);
						parsedServletInputStream.setContentLength(len);
						// Flip back to read mode so the body can be sliced from the front of the
						// buffer.
						readBuffer.flip();

						if (DUMP_PACKETS && logger.isLoggable(JeusMessage_WebContainer0._1622_LEVEL)) {
							logger.log(JeusMessage_WebContainer0._1622_LEVEL, JeusMessage_WebContainer0._1622, requestHeader.hashCode(), HexaDump.dump(readBuffer.array(), 0, (int)len));
						}

						//HTTP 2 (Upgrade)
						if (serverSettings != null) {
							//check both header and body
							if (checkHttp2Upgrade(requestHeader)) {
								// For an h2c upgrade the body is copied into its own array, so
								// compact can keep any following bytes for the HTTP/2 reader.
								byte[] upgradeMessage = new byte[(int)len];
								readBuffer.get(upgradeMessage);
								readBuffer.compact(); //compact for next connection: e.g. content-length = 0

								parsedServletInputStream.setBuffer(Buffer.wrap(upgradeMessage));
								return processHttp2Upgrade(nioStreamHandler, requestHeader, parsedServletInputStream);
							}
						}

						// The body is the slice [position, position+len); advancing past it and
						// compacting leaves the trailing bytes at the front. For example, position
						// 0, len 10 and 15 buffered bytes give a slice [0,10) and 5 bytes kept.
						int limit = readBuffer.position() + (int)len;
						parsedServletInputStream.setBuffer(readBuffer.slice(readBuffer.position(), limit));

						readBuffer.position(limit);
						readBuffer.compact();
						unifiedConnectorTimeoutAction.setState(3);
						return ParseResult.doneAndBusy(socket);
					} 
				
					// position < len;
					if (logger.isLoggable(JeusMessage_WebContainer0._1612_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1612_LEVEL, JeusMessage_WebContainer0._1612, requestHeader.hashCode(), (len - position), position);
					}
					// 2: reading the post data
					unifiedConnectorTimeoutAction.setState(2);
					unifiedConnectorTimeoutAction.setSocketAndRequestHeader(socket, requestHeader);
					// underflow(len) asks the caller to call again once at least len bytes are
					// buffered; the post-data timeout set above applies meanwhile.
					return ParseResult.underflow((int)len);

				}

				// Reached on later calls after an underflow; the body is still checked against len
				// before it is sliced.
				if (logger.isLoggable(JeusMessage_WebContainer0._1611_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1611_LEVEL, JeusMessage_WebContainer0._1611, requestHeader.hashCode(), readBuffer);
				}

				if (readBuffer.position() < len) { 
					unifiedConnectorTimeoutAction.setState(2);
					unifiedConnectorTimeoutAction.setSocketAndRequestHeader(socket, requestHeader);
					return ParseResult.underflow((int)len);
				}

				assert readBuffer.position() != 0;
				// Same slicing as in the justParsed path: flip, take len bytes as the body, then
				// compact the rest.
				readBuffer.flip();

				final int limit = readBuffer.position() + (int)len;
				parsedServletInputStream.setBuffer(readBuffer.slice(readBuffer.position(), limit));

				// The whole body is already in the buffer.
				readBuffer.position(limit);
				readBuffer.compact();
			}
		}

		if (logger.isLoggable(JeusMessage_WebContainer0._1613_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1613_LEVEL, JeusMessage_WebContainer0._1613, requestHeader.hashCode(), readBuffer.position());
		}
		// Every path that reaches this point flags the exchange when rehandshake support is on.
		if (isRehandshakeSupport) {
			socket.setNeedStreamHandlerExchange(true);
		}

		if (DUMP_PACKETS && logger.isLoggable(JeusMessage_WebContainer0._1622_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1622_LEVEL, JeusMessage_WebContainer0._1622, requestHeader.hashCode(), HexaDump.dump(readBuffer.array(), 0, (int)len));
		}
		// Marks the request as fully parsed and tells the timeout action that parsing is done.
		requestHeader.setRequestParsingDone(socket);
		unifiedConnectorTimeoutAction.setState(3);
		return ParseResult.doneAndBusy(socket);
	}

	/**
	 * Returns true only if the Connection tokens include both "upgrade" and "http2-settings",
	 * Upgrade starts with "h2c", and exactly one HTTP2-Settings header exists; for example, two
	 * HTTP2-Settings headers give false and the request stays HTTP/1.
	 */
	private boolean checkHttp2Upgrade(RequestHeader requestHeader) throws IOException {
		Set<String> connection = requestHeader.getConnectionHeaders();
		if (connection.contains("upgrade") && connection.contains("http2-settings")) {
			String upgrade = requestHeader.getHeader("Upgrade");
			if (upgrade != null && upgrade.startsWith("h2c")) {
				List<String> settings = requestHeader.getHeaders("HTTP2-Settings");
				if (settings.size() == 1) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1900_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1900_LEVEL, JeusMessage_WebContainer0._1900, socket.hashCode());
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * requestHeader is null for ALPN and prior-knowledge starts and non-null for an h2c upgrade.
	 * The shared write processor is started on first use, and the new reader is stored in the
	 * field only after its settings header parses without error, then run once here.
	 */
	private Object processHttp2Upgrade(NIOStreamHandler nioStreamHandler, RequestHeader requestHeader,
											ParsedServletInputStream parsedServletInputStream)
			throws IOException {
		assert (http2WriteProcessor != null);

		if (!http2WriteProcessor.isStarted()) {
			http2WriteProcessor.start();
		}

		Http2ConnectionReader http2ConnectionReader = new Http2ConnectionReader(
				serverSettings, nioStreamHandler, unifiedConnectorTimeoutAction,
				socket, threadPoolManager, http2WriteProcessor.getWriteQueue());

		http2ConnectionReader.setUpgradeRequestInfo(requestHeader, parsedServletInputStream, isSecure);

		if (requestHeader != null) {
			ErrorCodeAndMessage errorCode = http2ConnectionReader.parseHttp2SettingsHeader(requestHeader.getHeader("http2-settings"));
			if (errorCode.getCode() > 0) {
				requestHeader.setErrorCodeAndDone(errorCode.getCode(), errorCode.getMessage(), socket);
				return ParseResult.doneAndBusy(socket);
			}
		}
		this.http2ConnectionReader = http2ConnectionReader;

		return http2ConnectionReader.process();
	}

	/**
	 * Calls close only when compareAndSetCloseSocketState returns false; an IOException from close
	 * is ignored.
	 */
	private void closeSocketSafely(UnifiedConnectorSocket socket) {
		if (!socket.compareAndSetCloseSocketState()) {
			try {
				socket.close();
			} catch (IOException ignore) {}
		}
	}
}
