/*
 * Reads a TCP servlet request made of a fixed-length header and then a body whose length comes
 * from that header. The work can span several read callbacks. Partial header bytes and the parsed
 * content length are kept in a RequestHeader stored on the socket. The code tells the shared
 * timeout action which phase it is in: 1 for the header, 2 for the body and 3 when the request is
 * complete. It returns null or an underflow count while it waits, and returns the socket once the
 * body is attached to its ParsedServletInputStream.
 */
package jeus.servlet.connection.unified;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.TCPThreadPoolManager;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ParsedServletInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.util.logging.JeusLogger;

public class TCPUnifiedConnectorContentReader extends UnifiedConnectorContentReader {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.tcp");

	/**
	 * Filled once, when the class loads, from a comma-separated system property. Tokens are not
	 * trimmed, so "a, b" stores "a" and " b".
	 */
	private static final Set<String> rehandshakeSupportListeners = new HashSet<>();
	static {
		String listeners = System.getProperty("jeus.servlet.tcp.rehandshakeSupportTcpListeners");
		if (listeners != null) {
			StringTokenizer tokenizer = new StringTokenizer(listeners, ",");
			while (tokenizer.hasMoreTokens()) {
				String listener = tokenizer.nextToken();
				rehandshakeSupportListeners.add(listener);
			}
		}
	}

	private final ThreadPoolManager threadPoolManager;
	private final ConnectionDescriptor connectionDescriptor;
	private final TCPUnifiedConnectorSocket socket;
	/**
	 * This is true only for a secure listener whose id appears in the property. When it is true,
	 * the socket is marked as needing a stream handler exchange once the request is read.
	 */
	private final boolean isRehandshakeSupport;
	private final TCPDispatcherConfig config;

	public TCPUnifiedConnectorContentReader(StreamHandler streamHandler,
			UnifiedConnectorTimeoutAction timeoutExpirationProcessor, TCPThreadPoolManager threadPoolManager)
					throws IOException {
		super(streamHandler, timeoutExpirationProcessor);
		this.threadPoolManager = threadPoolManager;
		this.connectionDescriptor = threadPoolManager.getConnectionDescriptor();
		NIOStreamHandler nioStreamHandler = (NIOStreamHandler)streamHandler;
		socket = (TCPUnifiedConnectorSocket) nioStreamHandler.getSocket();
		isRehandshakeSupport = threadPoolManager.getConnectionDescriptor().isSecure()
				&& rehandshakeSupportListeners.contains(threadPoolManager.getListenerId());
		config = threadPoolManager.getDispatcherConfig();
	}

	@Override
	public boolean hasOwnBuffer() {
		return false;
	}

	@Override
	public Object parseMessage(Buffer readBuffer) throws Exception {
		
		// The stream is wrapped once per socket, and the instanceof check keeps later calls from
		// wrapping it again.
		if (!(socket.getInputStream() instanceof ParsedServletInputStream)) {
            socket.setInputStream(new ParsedServletInputStream(socket.getInputStream(), socket.getBodySavingDirectory()));
        }

		NIOStreamHandler nioStreamHandler = (NIOStreamHandler) streamHandler;

		if (logger.isLoggable(JeusMessage_WebContainer0._1701_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1701_LEVEL, JeusMessage_WebContainer0._1701, nioStreamHandler, nioStreamHandler.getInterestEvents());
        }

		boolean requestHeadersetted = false;
		boolean requestHeaderJustParsed = false;
		long contentLengthLong;
		ParsedServletInputStream parsedServletInputStream;
		// The header is reused when it already exists, so a request that came in over several
		// callbacks goes on from the saved offset instead of starting over.
		RequestHeader requestHeader = socket.getRequestHeader();
		if (requestHeader == null) {
			
			requestHeader = new RequestHeader();
			socket.setRequestHeader(requestHeader);
		}
		if (logger.isLoggable(JeusMessage_WebContainer0._1702_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1702_LEVEL, JeusMessage_WebContainer0._1702,
							 nioStreamHandler, socket.hashCode(), requestHeader.hashCode(), requestHeader.getRequestParsingState());
        }

		requestHeadersetted = requestHeader.isHeaderParsed();

		
		// The header always has exactly headerLength bytes, as set by the dispatcher config. Bytes
		// are gathered into the header's own buffer at headerLineOffset.
		int headerLength = config.getHeaderLength();
		byte[] headerBuf = requestHeader.getHeaderLineBuf(headerLength);
        int headerLineOffset = requestHeader.getHeaderLineOffset();

		if (!requestHeadersetted) {
			
			
			int bytesRead;
			// On entry readBuffer is in fill mode, so the flip exposes the bytes read so far.
			readBuffer.flip();

			// These defaults are set before any header bytes are copied.
			requestHeader.getMethodBytes().setString("GET");
			requestHeader.getProtocolBytes().setString("HTTP/0.9");
			bytesRead = readBuffer.remaining();
			// state 1: reading the request header
			unifiedConnectorTimeoutAction.setState(1);
			unifiedConnectorTimeoutAction.setSocketAndRequestHeader(socket, requestHeader);
            // When there are not enough bytes to finish the header, the code saves them and waits.
            // For example, with headerLength 32, offset 10 and 15 new bytes, 25 is less than 32,
            // so the offset becomes 25 and the method returns null.
            if (bytesRead + headerLineOffset < headerLength) {
                if (logger.isLoggable(JeusMessage_WebContainer0._1707_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1707_LEVEL, JeusMessage_WebContainer0._1707, requestHeader.hashCode(), headerLineOffset);
                }
				
				
				readBuffer.get(headerBuf, headerLineOffset, bytesRead);
				requestHeader.setHeaderLineBuf(headerBuf);
				requestHeader.setHeaderLineOffset(headerLineOffset + bytesRead);
				readBuffer.compact();
				return null;
            }
			
			
			
			if (logger.isLoggable(JeusMessage_WebContainer0._1704_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1704_LEVEL, JeusMessage_WebContainer0._1704, requestHeader.hashCode(), headerLength);
            }
			// Only the missing header bytes are copied. With offset 25 and 20 bytes read, 7 are
			// copied, and compact moves the other 13 body bytes to the front, so position becomes
			// 13.
			readBuffer.get(headerBuf, headerLineOffset, headerLength - headerLineOffset);
			requestHeader.setHeaderLineBuf(headerBuf);
			requestHeader.setHeaderParsed();
			requestHeaderJustParsed = true;
            requestHeader.setHeaderLineOffset(0);
			readBuffer.compact();
		}

		// The body length is worked out from the header bytes only once, and later calls read the
		// cached value. The long variant is used only when the pool manager reports that it has
		// that method.
		if (requestHeaderJustParsed) {
			if (((TCPThreadPoolManager) threadPoolManager).hasGetBodyLengthLongMethod()) {
				contentLengthLong = config.getBodyLengthLong(headerBuf);
			} else {
                contentLengthLong = config.getBodyLength(headerBuf);
			}
			requestHeader.setContentLengthLong(contentLengthLong);
		} else {
			contentLengthLong = requestHeader.getContentLengthLong();
		}

		
		long maxPostSize = connectionDescriptor.getMaxPostSize();
		// A negative maxPostSize turns the limit off. A body larger than the limit makes the code
		// hand the socket to closeSocketSafely, with no error response.
		if (maxPostSize >= 0 && contentLengthLong > maxPostSize) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1718_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1718_LEVEL, JeusMessage_WebContainer0._1718,
						nioStreamHandler.toString(), contentLengthLong, maxPostSize);
            }
			closeSocketSafely(socket);
			return null;
		}

		parsedServletInputStream = (ParsedServletInputStream) socket.getInputStream();

		if (logger.isLoggable(JeusMessage_WebContainer0._1709_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1709_LEVEL, JeusMessage_WebContainer0._1709, requestHeader.hashCode(), contentLengthLong, readBuffer.toString());
        }

		if (contentLengthLong <= 0) {
			// the header was compacted out: flip to look at what follows it
			readBuffer.flip();
            // A request with no body must not be followed by more bytes. Any leftover bytes make
            // the code close the connection rather than process the request.
            if (readBuffer.hasRemaining()) {
                
                if (logger.isLoggable(JeusMessage_WebContainer0._1708_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1708_LEVEL, JeusMessage_WebContainer0._1708, nioStreamHandler.toString(), readBuffer.toString());
                }
				closeSocketSafely(socket);
				return null;
            }
			requestHeader.setRequestParsingDone(socket);
			// state 3: request fully read, processing
			unifiedConnectorTimeoutAction.setState(3);
            readBuffer.compact();
			return socket;
		}

		// In this mode the buffer is not sliced. The body is read from the original stream, and
		// the code falls through to finish the request right away.
		if (requestHeader.needExtendedInputStreamForRead()) {
			int position = readBuffer.position();
			int limit = readBuffer.limit();
            if (logger.isLoggable(JeusMessage_WebContainer0._1706_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1706_LEVEL, JeusMessage_WebContainer0._1706, requestHeader.hashCode(), position, limit);
            }
            parsedServletInputStream.setUseOriginalInputStream();
			socket.setNeedStreamHandlerExchange(true);
		} else {
			
			int remaining;
            if (requestHeaderJustParsed) {
                // Once the header is complete, the selector timeout switches to the post-data read
                // timeout for the body phase.
                nioStreamHandler.getSelector().updateTimeoutOfStreamHandler(streamHandler, connectionDescriptor.getPostdataReadTimeout());
                // After the compact the buffer is in fill mode, so position is the number of body
                // bytes already buffered.
                remaining = readBuffer.position();
                if (remaining >= contentLengthLong) {
                    if (isRehandshakeSupport) {
                        socket.setNeedStreamHandlerExchange(true);
                    } else if (remaining != contentLengthLong) {
                        if (logger.isLoggable(JeusMessage_WebContainer0._1708_LEVEL)) {
                            logger.log(JeusMessage_WebContainer0._1708_LEVEL, JeusMessage_WebContainer0._1708, nioStreamHandler.toString(), (remaining - contentLengthLong));
                        }
                    } else {
                        if (logger.isLoggable(JeusMessage_WebContainer0._1717_LEVEL)) {
                            logger.log(JeusMessage_WebContainer0._1717_LEVEL, JeusMessage_WebContainer0._1717, requestHeader.hashCode());
                        }
                    }
                    // The code slices exactly contentLength bytes as the body, and the compact
                    // keeps any surplus for the next parse. With a content length of 100 and 130
                    // bytes buffered, 30 bytes stay in the buffer.
                    readBuffer.flip();

                    int newPosition = readBuffer.position() + (int) contentLengthLong;
                    parsedServletInputStream.setContentLength(contentLengthLong);
                    parsedServletInputStream.setBuffer(readBuffer.slice(readBuffer.position(), newPosition));
                    readBuffer.position(newPosition);
                    readBuffer.compact();
                    requestHeader.setRequestParsingDone(socket);
                    unifiedConnectorTimeoutAction.setState(3);
                    return socket;
                }

                if (logger.isLoggable(JeusMessage_WebContainer0._1712_LEVEL)) {
                    logger.log(JeusMessage_WebContainer0._1712_LEVEL, JeusMessage_WebContainer0._1712,
							 requestHeader.hashCode(), (contentLengthLong - readBuffer.position()), readBuffer.position(), readBuffer.remaining());
                }

                
                
                // state 2: reading the request body
                unifiedConnectorTimeoutAction.setState(2);
                unifiedConnectorTimeoutAction.setSocketAndRequestHeader(socket, requestHeader);
                // This asks for the bytes still missing. A content length of 100 with 40 bytes
                // buffered returns underflow(60).
                return ParseResult.underflow((int)contentLengthLong - readBuffer.position());
            }

            if (logger.isLoggable(JeusMessage_WebContainer0._1711_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1711_LEVEL, JeusMessage_WebContainer0._1711, requestHeader.hashCode(), readBuffer);
            }
            // This path is reached on a later callback while the body is still incomplete. The
            // buffer was not flipped in that case, so position is still the number of bytes
            // buffered.
            if (readBuffer.position() < contentLengthLong) {
                unifiedConnectorTimeoutAction.setState(2);
                unifiedConnectorTimeoutAction.setSocketAndRequestHeader(socket, requestHeader);
                return ParseResult.underflow((int)contentLengthLong - readBuffer.position());
            }
			assert readBuffer.position() != 0;
			// The slice is taken the same way as on the path just after the header is parsed, and
			// surplus bytes beyond the body stay in the buffer.
			readBuffer.flip();
			int newPosition = readBuffer.position() + (int) contentLengthLong;
			parsedServletInputStream.setContentLength(contentLengthLong);
			parsedServletInputStream.setBuffer(readBuffer.slice(readBuffer.position(), newPosition));
			readBuffer.position(newPosition);
			readBuffer.compact();
		}

        if (logger.isLoggable(JeusMessage_WebContainer0._1613_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1613_LEVEL, JeusMessage_WebContainer0._1613,
							 requestHeader.hashCode(), readBuffer.position());
        }
		if (isRehandshakeSupport) {
			socket.setNeedStreamHandlerExchange(true);
		}

		// This point is reached by both the extended-stream path and the path where a later
		// callback completes the body.
		requestHeader.setRequestParsingDone(socket);
		unifiedConnectorTimeoutAction.setState(3);

		return socket;
	}

	/**
	 * Calls close only when compareAndSetCloseSocketState returns false, and ignores an
	 * IOException from close.
	 */
	private void closeSocketSafely(UnifiedConnectorSocket socket) {
        if (!socket.compareAndSetCloseSocketState()) {
            try {
                socket.close();
            } catch (IOException ignored) {}
        }
    }
}
