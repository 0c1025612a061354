/*
 * Reads HTTP requests from a non-blocking channel as a resumable state machine whose state lives
 * in fields: readMessage returns null whenever no more bytes are available yet, and the next call
 * resumes at the same step. The request line goes through readRequestLine and parseRequestLine,
 * and the header lines through parseHeader, parseHeaderLine and addHeader. The body is then
 * collected into a Message, and an HTTPMessage is returned. Chunked bodies, and bodies larger than
 * LARGE_BODY_SIZE, are handed off at once in blocking mode. A new request starts only after
 * eventOccurred clears blockingMode and setProcessing(false) clears processing.
 */
package jeus.servlet.connector.protocol.http;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLEngine;

import jeus.io.Selector;
import jeus.io.handler.StreamContentBuffer;
import jeus.io.impl.StreamHandlerImpl;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connector.HTTPWebConnector;
import jeus.servlet.connector.WebStreamContentReader;
import jeus.servlet.connector.protocol.Message;
import jeus.servlet.connector.protocol.MessageFactory;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusBootstrapPropertyValues;

public class HTTPWebStreamContentReader extends WebStreamContentReader implements HTTPMessageConstant {

	/**
	 * The header lines of the current request, placed back to back without their CR/LF; this is
	 * set only when the blank line ending the headers is read, and null means the headers are
	 * still being read.
	 */
	private byte[] header;

	/**
	 * 1 resets, 2 does the first read, 3 parses, 4 and 5 read more body, 6 appends and 7 builds
	 * the message; any other value is logged and raises an IOException.
	 */
	private int readState = 1;

	/**
	 * The body bytes still expected, taken from Content-Length and lowered as chunks arrive, so it
	 * can drop below zero when more bytes arrive than were declared.
	 */
	private int bodyCount;

	private Message message;

	public static final String DEFAULT_HTTP_CHARSET = "ISO-8859-1";

	protected static final int HEADER_BUFFER_SIZE = 1024;

	private static final int MAX_REQUEST_LINES = 64;

	/**
	 * Maps each header name, in the case received, to its last value.
	 */
	protected Hashtable headers = new Hashtable();

	/**
	 * Maps each lower-case header name to its last value; getHeader reads this table.
	 */
	protected Hashtable headers2 = new Hashtable();

	/**
	 * Maps each lower-case header name to a Vector of all its values, in arrival order.
	 */
	protected Hashtable headers3 = new Hashtable();

	private String method;

	private String protocol;

	private boolean SSL;

	private String requestURI;

	private String queryString;

	private HTTPWebConnector connector;

	/**
	 * Set when a request is handed off for blocking reads; while it is set, state 1 returns null
	 * until eventOccurred clears it.
	 */
	private boolean blockingMode;

	/**
	 * Set by the first bytes of a request; while it is set, state 1 starts no new request and an
	 * end of stream in state 2 does not close.
	 */
	private boolean processing;

	private static final String NIO_KEY_CANCELLED = "NIO_KEY_CANCELLED";

	private boolean blockingEnabled;

	ReadableByteChannel channel;

	HTTPBufferWrapper bufferWrapper;

	ByteBuffer byteBuffer;

	int length;

	/**
	 * 128 KiB unless jeus.servlet.nio.datasize gives another number; bodies above this size switch
	 * to blocking mode.
	 */
	private int LARGE_BODY_SIZE = 128 * 1024;

	int totalReadLength;

	String line;

	/**
	 * Counts the pieces of up to 1024 bytes joined into the current request line, capped by
	 * MAX_REQUEST_LINES.
	 */
	int lineCount;

	/**
	 * Holds the request-line piece being read; together with requestLineCount it survives an empty
	 * buffer, so the piece continues where it stopped.
	 */
	byte[] lineBuf;

	/**
	 * Doubles in size for long header lines; off marks where the current line starts and index
	 * counts its bytes so far, and both survive between calls.
	 */
	byte[] headerBuf;

	int off;

	int index;

	int requestLineCount = 0;
	boolean direct = false;
	boolean chunkedMode = false;

	public HTTPWebStreamContentReader(HTTPWebConnector connector, StreamHandlerImpl streamHandler, StreamContentBuffer buf,
			SSLEngine sslEngine) {
		super(streamHandler, buf);

		// An unparsable value is printed and the 128 KiB default stays.
		String datasize = JeusBootstrapPropertyValues.getSystemProperty("jeus.servlet.nio.datasize");
		if (datasize != null) {
			try {
				LARGE_BODY_SIZE = Integer.parseInt(datasize);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String directbuffer = JeusBootstrapPropertyValues.getSystemProperty("jeus.servlet.nio.directbuffer");

		// Any value other than "true" leaves direct false.
		if (directbuffer != null) {
			if (directbuffer.equals("true")) {
				direct = true;
			} else {
				direct = false;
			}
		}
		channel = streamHandler.getSocket().getChannel();
		// Every channel read fills this 16 KiB heap buffer through the wrapper, which is also
		// given the SSL engine.
		byteBuffer = ByteBuffer.allocate(16 * 1024);
		bufferWrapper = new HTTPBufferWrapper(byteBuffer, sslEngine, streamHandler);

		this.connector = connector;
	}

	/**
	 * Each call advances as far as the available bytes allow; null means "not complete yet" or
	 * "closed", and a complete request comes back as an HTTPMessage.
	 */
	public Object readMessage() throws Exception {

		boolean running = true;

		try {
			while (!isClosed() && running) {
				switch (readState) {
				// reset the per-request state
				case 1:
					// A handed-off request still owns the connection, so no new request may start.
					if (blockingMode) {
						return null;
					}

					if (processing) {
						return null;
					}

					// These fields are reset only here, so partial parsing progress survives the
					// re-reads done in states 2 and 3.
					totalReadLength = 0;
					bufferWrapper.clear();
					readState = 2;
					header = null;
					message = null;
					headers = new Hashtable();
					headers2 = new Hashtable();
					headers3 = new Hashtable();
					line = null;
					lineCount = 0;
					lineBuf = new byte[HEADER_BUFFER_SIZE];
					headerBuf = new byte[HEADER_BUFFER_SIZE];
					off = 0;
					index = 0;
					requestLineCount = 0;
					continue;

				// read the first chunk from the channel
				case 2:
					bufferWrapper.clear();
					length = bufferWrapper.read(channel);

					// No bytes are available yet; readState stays 2, so the next call reads again.
					if (length == 0) {
						return null;
					}

					// An end of stream closes the connection only when no request is in progress.
					if (length < 0) {
						if (!processing) {
							close();
							return null;
						}

						return null;
					}

					processing = true;
					totalReadLength += length;
					readState = 3;
					continue;

				// parse the request line and headers
				case 3:
					// Switches the buffer from filling to reading the bytes just received.
					bufferWrapper.flip();
					// line stays set once parsed, so after a re-read the parse goes straight to
					// the headers.
					if (line == null) {
						try {
							line = readRequestLine();
						} catch (IOException e) {
							readState = 2;
							throw e;
						} catch (Throwable t) {
							readState = 2;
							throw t;
						}
						if (!parseRequestLine(line)) {
							IOException ie = new IOException("failed to read a message");
							throw ie;
						}
					}

					if (header == null) {
						try {
							// A request line without a version (protocol null) has no header
							// section to parse.
							if (protocol != null) {
								parseHeader();
							}
						} catch (IOException e) {
							readState = 2;
							throw e;
						} catch (Throwable t) {
							readState = 2;
							throw t;
						}
					}

					// A missing or non-numeric Content-Length counts as 0.
					try {
						bodyCount = Integer.valueOf(getHeader("Content-Length")).intValue();
					} catch (Exception e) {
						bodyCount = 0;
					}

					if (getHeader("Transfer-Encoding") != null && getHeader("Transfer-Encoding").equalsIgnoreCase("chunked")) {
						chunkedMode = true;
					}

					if (bodyCount > LARGE_BODY_SIZE || chunkedMode) {
						// large or chunked bodies are handed over to blocking mode
						Selector selector = this.connector.getJeusSelector();
						// The handler leaves the selector and the rest of the body stays on the
						// channel; only the bytes already read past the headers are stored below.
						streamHandler.deregister(true);
						blockingMode = true;

						HTTPMessage httpMsg = new HTTPMessage();

						httpMsg.setHeader(header);
						httpMsg.setContentLength(bodyCount);
						httpMsg.setBlockingMode(true);
						if (chunkedMode)
							httpMsg.setChunkedMode(true);
						httpMsg.setSelector(selector);
						httpMsg.setSocket(streamHandler.getSocket());
						httpMsg.setStreamHandler(streamHandler);

						httpMsg.setHeaderLength(header.length);
						httpMsg.setContextPath(requestURI);

						httpMsg.setMethod(method);
						httpMsg.setProtocol(protocol);
						httpMsg.setSSL(SSL);
						httpMsg.setRequestURI(requestURI);
						httpMsg.setQueryString(queryString);
						httpMsg.setHeaders(headers, headers2, headers3);
						header = null;

						message = MessageFactory.createMessage(bufferWrapper.remaining());
						httpMsg.setBody(message);
						if (message == null) {
							throw new IllegalStateException("the message must be allocated");
						}
						byte[] tempBuffer = new byte[bufferWrapper.remaining()];

						bufferWrapper.get(tempBuffer);
						message.setMessage(tempBuffer);
						// blockingMode stays true, so the next call stops at state 1.
						readState = 1;

						return httpMsg;
					} else {

						// For example, with Content-Length 1000 and 400 body bytes arriving with
						// the headers, bodyCount becomes 600 and the code goes to state 4, then
						// loops through states 5 and 6.
						byte[] tempBuffer = new byte[bufferWrapper.remaining()];

						if (bufferWrapper.remaining() > 0) {
							bufferWrapper.get(tempBuffer);
						}

						if (bodyCount > 0) {
							message = MessageFactory.createMessage(bodyCount, "httpservletmsg", ".tmp");
							if (message == null) {
								throw new IllegalStateException("the message must be allocated");
							}
							bodyCount -= tempBuffer.length;
							message.appendMessage(tempBuffer);
							if (bodyCount <= 0) {
								readState = 7;
							} else {
								readState = 4;
							}
						} else if (bodyCount == 0) {
							message = MessageFactory.createMessage(bodyCount, "httpservletmsg", ".tmp");
							readState = 7;
						} else {
							readState = 7;
						}
					}
					continue;

				case 4:
					int remain = header.length + bodyCount - totalReadLength;

					// State 4 leads straight to the body read in state 5.
					readState = 5;
					continue;

				// read the next body chunk
				case 5:
					bufferWrapper.clear();
					length = bufferWrapper.read(channel);

					// readState stays 5, so the next call continues the body.
					if (length == 0) {
						return null;
					}

					if (length < 0) {
						// An end of stream in mid-body discards the partial body before closing.
						if (message != null) {
							message.destroy();
						}
						close();
						return null;
					}

					readState = 6;
					continue;

				// append the body chunk to the message
				case 6:
					if (message == null) {
						throw new IllegalStateException("the message must be allocated");
					}
					bufferWrapper.flip();

					byte[] tempBuffer = new byte[bufferWrapper.remaining()];

					bufferWrapper.get(tempBuffer);
					message.appendMessage(tempBuffer);
					// The request is complete once the bytes received cover the declared length.
					bodyCount -= tempBuffer.length;
					if (bodyCount <= 0) {
						readState = 7;
					} else {
						readState = 5;
					}
					continue;

				// build the complete message
				case 7:
					((NIOStreamHandler) streamHandler).removeEventOp(SelectionKey.OP_READ);
					HTTPMessage httpMsg = new HTTPMessage();

					httpMsg.setHeader(header);
					httpMsg.setBody(message);
					httpMsg.setHeaderLength(header.length);
					httpMsg.setContextPath(requestURI);

					// Content-Length is parsed again because bodyCount has been counted down.
					int contentLength;
					try {
						contentLength = Integer.valueOf(getHeader("Content-Length")).intValue();
					} catch (Exception e) {
						contentLength = 0;
					}

					httpMsg.setContentLength(contentLength);
					httpMsg.setMethod(method);
					httpMsg.setProtocol(protocol);
					httpMsg.setSSL(SSL);
					httpMsg.setRequestURI(requestURI);
					httpMsg.setQueryString(queryString);
					httpMsg.setHeaders(headers, headers2, headers3);

					// processing stays true, so the next call stops at state 1 until
					// setProcessing(false).
					readState = 1;

					return httpMsg;

				default:
					IOException ie = new IOException("failed to read a message");

					if (logger.isLoggable(JeusMessage_WebContainer10._10205_LEVEL)) {
						logger.log(JeusMessage_WebContainer10._10205_LEVEL, JeusMessage_WebContainer10._10205,
								new Object[] { streamHandler.toString(), String.valueOf(readState) }, ie);
					}

					throw ie;
				}
			}
		} catch (IOException e) {
			// State 2 makes the next call read fresh bytes while keeping the partial line and
			// header progress.
			readState = 2;
			throw e;
		} catch (BufferUnderflowException bue) {
			// The parse ran past the bytes read so far; the next call reads more and continues
			// from the saved offsets.
			readState = 2;
			return null;
		} catch (Throwable t) {
			// Any other failure discards the partial body, restarts at state 1 and is reported as
			// an IOException.
			t.printStackTrace();
			header = null;
			if (message != null) {
				message.destroy();
				message = null;
			}

			readState = 1;
			IOException ie = new IOException("unknown exception");

			throw ie;
		}
		return null;
	}

	/**
	 * Reads bytes until '\n' in pieces of up to 1024 bytes and joins at most 64 pieces; if no
	 * piece ends in '\n', the result lacks one and parseRequestLine rejects it.
	 */
	private String readRequestLine() throws IOException {
		String lines = "";

		boolean end = false;
		while (!end && lineCount < MAX_REQUEST_LINES) {
			int lineIndex = 0;
			while (true) {
				byte b = ' ';
				b = bufferWrapper.get();
				try {
					lineBuf[requestLineCount++] = b;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A full buffer ends the piece even without '\n'; the outer loop then starts
				// another piece.
				if (lineBuf[requestLineCount - 1] == '\n' || (requestLineCount == HEADER_BUFFER_SIZE)) {
					break;
				}
			}

			String line = null;
			if (requestLineCount < 0) {
				throw new EOFException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3325));
			}

			try {
				// ISO-8859-1 maps each byte to one char, so index requestLineCount - 1 below is
				// the last byte read.
				line = new String(lineBuf, 0, requestLineCount, DEFAULT_HTTP_CHARSET);
			} catch (Exception e) {
				line = new String(lineBuf, 0, requestLineCount);
			}

			if (line.charAt(requestLineCount - 1) == '\n') {
				end = true;
			}
			lineCount++;
			lines += line;
			// This reset happens only after a complete piece; an underflow inside the inner loop
			// keeps the count, so the piece resumes.
			requestLineCount = 0;
		}

		return lines;
	}

	/**
	 * Splits the line at its first and last spaces: "GET /a?x=1 HTTP/1.1" gives method GET,
	 * protocol HTTP/1.1, requestURI /a and queryString x=1, while "GET /a" gives a null protocol;
	 * returns false for a rejected line.
	 */
	private boolean parseRequestLine(String line) {
		String buffer = line.trim();

		int firstDelim = buffer.indexOf(' ');
		int lastDelim = buffer.lastIndexOf(' ');

		// With no space at all, both positions equal the length, so the else branch leaves
		// requestString null and the line is rejected.
		if (firstDelim == -1 && lastDelim == -1 && buffer.trim().length() > 0) {
			firstDelim = buffer.trim().length();
			lastDelim = buffer.trim().length();
		}

		// Only spaces between the two positions means there is a single gap, as in "GET   /a",
		// which is then treated as method plus path.
		if (firstDelim != lastDelim) {
			String s = buffer.substring(firstDelim, lastDelim);
			if (s.trim().length() == 0) {
				firstDelim = lastDelim;
			}
		}

		String requestString = null;
		if (firstDelim != lastDelim) {
			method = buffer.substring(0, firstDelim).trim();
			protocol = buffer.substring(lastDelim + 1).trim();
			requestString = buffer.substring(firstDelim + 1, lastDelim).trim();
			if (requestString.toLowerCase().startsWith("http://")) {
				requestString = requestString.substring(7);
				requestString = requestString.substring(requestString.indexOf("/"));
			}
		} else if (firstDelim != -1 && lastDelim != -1) {
			method = buffer.substring(0, firstDelim).trim();
			protocol = null;
			if (lastDelim < buffer.length()) {
				requestString = buffer.substring(lastDelim + 1).trim();
			}
		}

		// A last token that is not an HTTP version is put back into the path; the space this adds
		// makes the check below reject the line.
		if (!SSL && protocol != null && !protocol.toLowerCase().startsWith("http/")) {
			requestString += (" " + protocol);
			protocol = null;
		}

		if (SSL && protocol != null) {
			protocol = "HTTPS";
		}

		int requestErrorCode = 0;

		try {
			int len = line.length();
			// This checks the untrimmed line: under 2 chars, or no final '\n' after 64 pieces, is
			// an error.
			if (len < 2) {
				requestErrorCode = 400;
			} else if (line.charAt(len - 1) != '\n') {
				requestErrorCode = 414;
				protocol = "HTTP/1.0";
			}
		} catch (StringIndexOutOfBoundsException siobe) {
		}

		if (requestErrorCode == 0 && (requestString == null || requestString.indexOf(' ') > -1 || requestString.indexOf('/') != 0)) {
			requestErrorCode = 400;
		}

		if (requestErrorCode != 0) {
			return false;
		}

		int indexQ = requestString.indexOf("?");
		int rLen = requestString.length();
		// A '?' splits the path from the query string, which excludes the '?'.
		if (indexQ > -1 && indexQ < rLen) {
			requestURI = requestString.substring(0, indexQ);
			queryString = requestString.substring(indexQ + 1, requestString.length());
		} else {
			requestURI = requestString;
		}

		return true;
	}

	/**
	 * Reads header lines into headerBuf and passes each to parseHeaderLine; it stops at the first
	 * empty line and copies what came before it into header.
	 */
	private void parseHeader() throws IOException {
		while (true) {
			int start = off;
			while (true) {
				int len = headerBuf.length - off;

				if (len > 0) {
					while (off + index < headerBuf.length) {
						byte b = ' ';
						b = bufferWrapper.get();
						try {
							headerBuf[off + index++] = b;
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}

						if (headerBuf[off + index - 1] == '\n') {
							break;
						}
					}

					len = index;
					index = 0;

					if (len == -1) {
						throw new EOFException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3325));
					}
				}

				// off moves past the bytes just read for this line.
				off += len;

				if (len == 0) {
					break;
				}

				if (headerBuf[off - 1] == '\n') {
					break;
				}

				// The buffer filled without '\n', so it doubles and reading continues at the same
				// line.
				byte tmp[] = new byte[headerBuf.length * 2];
				System.arraycopy(headerBuf, 0, tmp, 0, headerBuf.length);
				headerBuf = tmp;
			}

			// Drops the LF and any CR, so the next line is written over them and header ends up
			// with no line endings.
			if (--off > start && headerBuf[off - 1] == '\r') {
				off--;
			}
			// An empty line, start equal to off after the strip, marks the end of the headers.
			if (off == start) {
				header = new byte[off];
				System.arraycopy(headerBuf, 0, header, 0, off);
				break;
			}

			parseHeaderLine(headerBuf, start, off - start);
		}
	}

	/**
	 * For "Host: x" (off 0, len 7): the scan stops after ':' at 5, the name is bytes 0 to 4,
	 * spaces are skipped to 'x' at 6, and the value takes 7 - (7 - 0 - 1) = 1 byte, giving "x".
	 */
	private void parseHeaderLine(byte b[], int off, int len) {
		int start = off;
		byte c;

		while (true) {
			c = b[off++];

			// A space before ':' also ends the name; the loop below then requires ':' next.
			if (c == ':' || c == ' ') {
				break;
			} else if (c == '\n') {
				if (logger.isLoggable(JeusMessage_WebContainer2._3326_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3326_LEVEL, JeusMessage_WebContainer2._3326);
				}
				return;
			}
		}

		String name = null;

		try {
			name = new String(b, start, off - start - 1, DEFAULT_HTTP_CHARSET);
		} catch (Exception e) {
			name = new String(b, start, off - start - 1);
		}

		while (c == ' ') {
			c = b[off++];
		}

		if (c != ':') {
			if (logger.isLoggable(JeusMessage_WebContainer2._3326_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3326_LEVEL, JeusMessage_WebContainer2._3326);
			}
			return;
		}

		// Leaves off one past the first value char, hence the off - 1 used below.
		while ((c = b[off++]) == ' ')
			;

		String value = null;
		try {
			value = new String(b, off - 1, len - (off - start - 1), DEFAULT_HTTP_CHARSET);
		} catch (Exception e) {
			value = new String(b, off - 1, len - (off - start - 1));
		}

		addHeader(name, value);
	}

	/**
	 * The value is stored in all three tables; repeats replace the last value in the first two and
	 * are appended to the Vector.
	 */
	protected final void addHeader(String name, String value) {
		String lowerCaseName = name.toLowerCase();
		Vector values = (Vector) headers3.get(lowerCaseName);
		if (values == null) {
			values = new Vector();
		}

		// This exact Accept-Language value is rewritten to have a space after the comma.
		if (lowerCaseName.equalsIgnoreCase("Accept-Language") && value.equalsIgnoreCase("en-us,ga-us")) {
			value = "en-us, ga-us";
		}

		values.addElement(value);

		headers.put(name, value);
		headers2.put(lowerCaseName, value);
		headers3.put(lowerCaseName, values);
	}

	/**
	 * The lookup is case-insensitive and returns the last value received.
	 */
	public String getHeader(String name) {
		return (String) headers2.get(name.toLowerCase());
	}

	@Override
	public void eventOccurred(NIOStreamHandler.SELECTION_KEY_EVENT event) {
		if (event.name().equals(NIO_KEY_CANCELLED) && streamHandler != null) {
			try {
				streamHandler.getSocket().getChannel().configureBlocking(true);
			} catch (Throwable t) {
			}
		}
		blockingEnabled = true;
		blockingMode = false;
		chunkedMode = false;
	}

	public boolean isBlockingEnabled() {
		return blockingEnabled;
	}

	public void setBlockingEnabled(boolean blockingEnabled) {
		this.blockingEnabled = blockingEnabled;
	}

	@Override
	public void close() {
		super.close();
		byteBuffer = null;
		header = null;
		message = null;
		readState = 1;
	}

	/**
	 * Passing false lets the next readMessage call begin a new request.
	 */
	public void setProcessing(boolean b) {
		processing = b;
	}
	
}
