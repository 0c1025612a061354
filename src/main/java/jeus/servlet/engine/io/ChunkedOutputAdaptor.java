/*
 * Buffers a servlet response body and sends it with HTTP/1.1 chunked transfer encoding, or with a
 * plain Content-Length when the first flush is also the last. httpBody holds the web server
 * header, then a fixed-width chunk size slot, then body bytes up to bufferCount. setChunkField
 * writes right-aligned hex digits into the slot and appends CRLF or the last chunk, and
 * internalFlush sends from the first digit onward. The HTTP header is serialized once, on the
 * first flush, and committed stays true from then on unless a write fails.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.HexaDump;
import jeus.util.message.JeusMessageBundles;

public class ChunkedOutputAdaptor extends ProtocolOutputAdaptor {
	/**
	 * Pad byte that fills the chunk size slot ahead of its digits; also the number of bytes
	 * prepareChunkBuffer holds back at the end of the buffer.
	 */
	private static final int ALPHA = 32;

	// XXX what if bufferCount is smaller than this value?
	protected static final byte[] LAST_CHUNK = { (byte) '0', 0xD, 0xA, 0xD, 0xA };

	protected static final byte[] CRLF = { 0xD, 0xA };

	/**
	 * Default slot of four pad bytes and CRLF, wide enough for chunk sizes up to 0xFFFF;
	 * resizeChunkField replaces it when a different digit count is needed.
	 */
	protected byte[] chunkSizeField = { ALPHA, ALPHA, ALPHA, ALPHA, 0xD , 0xA};

	/**
	 * Index in the slot where the hex digits begin, so the pad bytes before it are not sent; a
	 * 6-byte slot and a 26-byte chunk ("1a") give 6 - 2 - 2 = 2.
	 */
	protected int chunkSizeStartOffset;

	/**
	 * Body data stops here, so the CRLF and last-chunk bytes that setChunkField appends after the
	 * body still fit in the buffer.
	 */
	protected int realBufferSize;

	protected ChunkedOutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream, byte[] httpBody, byte[] httpHeader) {
		super(out, webServerOutputStream, httpBody, httpHeader, 2, false);

		prepareChunkBuffer();
	}

	private void prepareChunkBuffer() {
		bufferCount = webServerHeaderSize + resizeChunkField(bufferSize, false);

		realBufferSize = bufferSize - ALPHA;
		realMaxBufferLength = realBufferSize - bufferCount;
	}

	/**
	 * Sizes the slot for the hex form of size plus bigByteArrayWriteFactor, plus two CRLF bytes,
	 * and reallocates only when that width changes; a sum of 8192 gives "2000" and keeps the
	 * 6-byte slot, while 65536 gives "10000" and a 7-byte slot. A new slot gets the digits only
	 * when isRealLengthValue is set, otherwise pad bytes.
	 */
	final int resizeChunkField(int size, boolean isRealLengthValue) {
		String hexaDecimalCharacters = Integer.toHexString(size+bigByteArrayWriteFactor);

		int hexaDecimalCharactersLength = hexaDecimalCharacters.length();

		byte[] chunkSizeField = this.chunkSizeField;
		if (chunkSizeField.length != hexaDecimalCharactersLength + 2) {
			chunkSizeField = new byte[hexaDecimalCharactersLength + 2];

			if (isRealLengthValue) {
				for (int i = 0; i<hexaDecimalCharactersLength; i++) {
					chunkSizeField[i] = (byte)hexaDecimalCharacters.charAt(i);
				}
			} else {
				// clear character-based byte value to filled blank.
				Arrays.fill(chunkSizeField, (byte)ALPHA);
			}

			chunkSizeField[hexaDecimalCharactersLength] = (byte) 0xD;
			chunkSizeField[hexaDecimalCharactersLength+1] = (byte) 0xA;

			this.chunkSizeField = chunkSizeField;
		}

		chunkSizeStartOffset = 0;

		return chunkSizeField.length;
	}

	public void setBodyBuffer(byte[] bodyBuffer) {
		super.setBodyBuffer(bodyBuffer);

		prepareChunkBuffer();
	}

	boolean isEmpty() {
		return !committed &&
			bufferCount <= webServerHeaderSize + chunkSizeField.length &&
			headerCount <= webServerHeaderSize ;
	}

	/**
	 * Flushes once if fewer than preparedBufferSize free bytes remain, and throws IOException when
	 * even an emptied buffer is too small; otherwise returns the free space.
	 */
	protected int prepareBuffer(int preparedBufferSize, long estimatedContentLength) throws IOException {
		int possibleSize = getFreeSpaceSize();

		if (possibleSize < preparedBufferSize) {
			flush(true, false);
		}

		possibleSize = getFreeSpaceSize();
		if( possibleSize < preparedBufferSize ) {
			throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3100,
						new Object[] { Integer.valueOf(preparedBufferSize),
						Integer.valueOf(possibleSize) }));
		}

		return possibleSize;
	}

	protected int getFreeSpaceSize() {
		return realBufferSize - bufferCount;
	}

	/**
	 * With last set, the whole body is already buffered, so Content-Length is the buffered byte
	 * count (0 for a no-content status); otherwise the response switches to chunked encoding.
	 */
	protected void prepareHeader(boolean last) throws IOException {
		if (headerCount > webServerHeaderSize) {
			return;
		}

		ResponseInfo responseInfo = webServerOutputStream.getResponseInfo();
		if (last) {
			long realContentLength = bufferCount - webServerHeaderSize - chunkSizeField.length;

			if (realContentLength >= 0) {
				if (webServerOutputStream.hasNoContentStatus()) {
					responseInfo.addContentLength(0L);
				} else {
					responseInfo.addContentLength(realContentLength);
				}
			}
		} else {
			// a chunked body has no Content-Length (e.g. one declared before compression)
			responseInfo.removeContentLength();
			responseInfo.addTransferEncodingChunked();
		}

		if (webServerOutputStream.isCompressionStream) {
			responseInfo.addContentEncodingHeader("gzip");
		}

		serializeHeader(responseInfo);

		if (logger.isLoggable(JeusMessage_WebContainer2._3272_LEVEL)) {
			// The logged text skips the web server header and any response attributes that
			// wjpHeader puts ahead of the HTTP header.
			int httpHeaderWriteCount = headerCount - webServerHeaderSize;
			int httpHeaderOffset = webServerHeaderSize;

			if (wjpHeader != null) {
				int responseAttrLen = wjpHeader.getResponseAttributesLen();
				httpHeaderWriteCount -= responseAttrLen;
				httpHeaderOffset += responseAttrLen;
			}

			logger.log(JeusMessage_WebContainer2._3272_LEVEL, JeusMessage_WebContainer2._3272, String.valueOf(headerCount), new String(httpHeader, httpHeaderOffset, httpHeaderWriteCount));
		}
	}

	public boolean internalFlush(boolean isProcessorFlushRequest, boolean endOfWrite) throws IOException {
		return internalFlush(isProcessorFlushRequest, endOfWrite, null, 0, 0);
	}

	/**
	 * Returns true when bytes were written, and then resets the buffer to an empty chunk.
	 * additionalData goes out after the buffered bytes in the same chunk: its length is counted
	 * into the chunk size, and writeAdditionalData adds the closing CRLF and, on endOfWrite, the
	 * last chunk.
	 */
	public boolean internalFlush(boolean isProcessorFlushRequest, boolean endOfWrite, byte[] additionalData, int additionalDataOffset, int additionalDataLen) throws IOException {
		boolean status = false;

		int serializeLength = getContentLengthOfHttpBody();

		if (additionalData != null) {
			serializeLength += additionalDataLen;
		}

		// An empty buffer is still flushed at end of response or on a processor request, so the
		// headers or the last chunk still go out.
		if (endOfWrite || isProcessorFlushRequest || (serializeLength > 0)) {
			boolean isDebugLevelLoggable = (logger.isLoggable(JeusMessage_WebContainer2._3738_LEVEL));

			StringBuilder dumpString = isDebugLevelLoggable ? new StringBuilder() : null;
			OutputStream resightedOut = out;

			try {
				if (!committed) {
					prepareHeader(endOfWrite);

					byte[] headerByteBuffer = httpHeader;
					int headerLength = headerCount;
					int totalLength;

					// A first flush that is also the last uses Content-Length, so the body is sent
					// without chunk framing.
					if (endOfWrite) {
						totalLength = headerLength + serializeLength;
					} else {
						totalLength = headerLength + setChunkField(endOfWrite, serializeLength, additionalData != null);
					}

					if (additionalData != null) {
						totalLength += CRLF.length;
						if (endOfWrite) {
							totalLength += LAST_CHUNK.length;
						} else {
							totalLength += additionalDataLen;
						}
					}

					webServerOutputStream.setWebServerHeader(endOfWrite, totalLength, 0, headerByteBuffer);

					// A small response is gathered into one buffer so that header and body leave
					// in a single write.
					if (totalLength <= HEADER_BODY_SERIALIZATION_THRESHOLD) {
						resightedOut = getHeaderBodySerializationBuffer(resightedOut);
					}

					resightedOut.write(headerByteBuffer, 0, headerLength);
					if (dumpString != null) {
						dumpString.append(HexaDump.dump(headerByteBuffer,0,headerLength));
					}

					if (serializeLength > 0 || (additionalData == null && endOfWrite)) {
						if (endOfWrite) {
							// Starts past the slot, so neither pad bytes nor digits go into an
							// unchunked body.
							resightedOut.write(httpBody, webServerHeaderSize + chunkSizeField.length, serializeLength);

							// this is for debugging or logging
							if (dumpString != null) {
								dumpString.append("\n").append(HexaDump.dump(httpBody,webServerHeaderSize,serializeLength));
							}
						} else {
							// Runs from the first hex digit to the end of the appended CRLF.
							int realBufferLength = bufferCount - (webServerHeaderSize + chunkSizeStartOffset);

							resightedOut.write(httpBody, webServerHeaderSize + chunkSizeStartOffset, realBufferLength);

							// this is for debugging or logging
							if (dumpString != null) {
								dumpString.append("\n").append(HexaDump.dump(httpBody,webServerHeaderSize + chunkSizeStartOffset,realBufferLength));
							}
						}
					}

					if (additionalData != null) {
						writeAdditionalData(resightedOut, endOfWrite, additionalData, additionalDataOffset, additionalDataLen, dumpString);
					}

					if (dumpString != null) {
						logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738,
								webServerOutputStream.getRequest().getRequestURI(), dumpString.toString(),
								new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)) );
					} else if (isDebugLevelLoggable) {
						logger.log(JeusMessage_WebContainer2._3740_LEVEL,
								JeusMessage_WebContainer2._3740,
								webServerOutputStream.getRequest().getRequestURI(), false, endOfWrite,
								new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
					}

					resightedOut.flush();

					status = true;
					committed = true;
				} else {
					int totalLength = setChunkField(endOfWrite, serializeLength, additionalData != null);

					if (additionalData != null) {
						// the length of CRLF and the length of the additional data.
						totalLength += additionalDataLen + CRLF.length;
						if (endOfWrite) {
							// the length of the last chunk
							totalLength += LAST_CHUNK.length;
						}
					}

					// Here the web server header sits at the front of httpBody, so its size is
					// added to the length.
					webServerOutputStream.setWebServerHeader(endOfWrite, totalLength + webServerHeaderSize, 0, httpBody);

					if (totalLength > 0) {
						// Two writes skip the pad bytes between the web server header and the
						// digits; with offset 2, bytes H and H+1 are not sent.
						if (chunkSizeStartOffset > 0) {
							resightedOut.write(httpBody, 0, webServerHeaderSize);
							int webServerHeaderEnd = webServerHeaderSize + chunkSizeStartOffset;
							resightedOut.write(httpBody, webServerHeaderEnd, bufferCount - webServerHeaderEnd);

							if (dumpString != null) {
								dumpString.append(HexaDump.dump(httpBody,0,webServerHeaderSize)).append("\n").append(HexaDump.dump(httpBody,webServerHeaderEnd, bufferCount- webServerHeaderEnd));
							}
						} else {
							resightedOut.write(httpBody, 0, bufferCount);

							if (dumpString != null) {
								dumpString.append(HexaDump.dump(httpBody,0,bufferCount));
							}
						}

						if (additionalData != null) {
							writeAdditionalData(endOfWrite, additionalData, additionalDataOffset, additionalDataLen, dumpString);
						}

						if (dumpString != null) {
							logger.log(JeusMessage_WebContainer2._3738_LEVEL, JeusMessage_WebContainer2._3738,
									webServerOutputStream.getRequest().getRequestURI(), dumpString.toString(),
									new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)) );
						} else if (isDebugLevelLoggable) {
							logger.log(
									JeusMessage_WebContainer2._3740_LEVEL,
									JeusMessage_WebContainer2._3740,
									webServerOutputStream.getRequest().getRequestURI(), true, endOfWrite,
									new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
						}

						resightedOut.flush();

						status = true;
					}
				}

				if (status) {
					initializeBufferCount();
				}

			} catch( IOException ex ) {
				if (isDebugLevelLoggable) {
					logger.log(
							JeusMessage_WebContainer2._3746_LEVEL,
							JeusMessage_WebContainer2._3746,
							webServerOutputStream.getRequest().getRequestURI(), committed, endOfWrite,
							resightedOut, ex );
				}

				// Cleared first because resetContent throws IllegalStateException while committed;
				// the buffered body and serialized header are discarded before rethrowing.
				committed = false;

				reset();

				throw ex;
			}
		}

		return status;
	}

	final int getContentLengthOfHttpBody() {
		return bufferCount - webServerHeaderSize - chunkSizeField.length;
	}

	protected void initializeBufferCount() {
		bufferCount = webServerHeaderSize + chunkSizeField.length;
	}

	private void writeAdditionalData(boolean endOfWrite, byte[] additionalData, int additionalDataOffset, int additionalDataLen, StringBuilder debugString) throws IOException {
		writeAdditionalData(out, endOfWrite, additionalData, additionalDataOffset, additionalDataLen, debugString);
	}

	/**
	 * Sends the data, then the CRLF that closes the chunk, then the last chunk when endOfWrite is
	 * set, dumping each part to debugString when it is not null.
	 */
	private void writeAdditionalData(OutputStream resightedOut, boolean endOfWrite, byte[] additionalData, int additionalDataOffset, int additionalDataLen, StringBuilder debugString) throws IOException {

		resightedOut.write(additionalData, additionalDataOffset, additionalDataLen);

		if (debugString != null) {
			debugString.append("\n").append(HexaDump.dump(additionalData, additionalDataOffset, additionalDataLen));
		}

		resightedOut.write(CRLF);

		if( debugString != null ) {
			debugString.append("\n").append(HexaDump.dump(CRLF));
		}

		if (endOfWrite) {
			resightedOut.write(LAST_CHUNK);
			if( debugString != null ) {
				debugString.append("\n").append(HexaDump.dump(LAST_CHUNK));
			}
		}
	}

	/**
	 * Writes the chunk size field (and the closing CRLF / last chunk) into the body buffer
	 * and returns the number of body bytes to be written.
	 */
	protected final int setChunkField(boolean lastArrival, int bodyContentLength, boolean additionalDataExist) {
		// Trace with H header bytes, a 6-byte slot and 26 body bytes (bufferCount H+32): "1a"
		// lands at H+4, the offset is 2, the CRLF brings bufferCount to H+34, len is 34, and the
		// result is 32 ("1a", CRLF, 26 bytes, CRLF).
		int len = 0;

		if (bodyContentLength > 0) {
			// Restoring the slot first overwrites leftover digits of a longer earlier chunk size.
			System.arraycopy(chunkSizeField, 0, httpBody, webServerHeaderSize, chunkSizeField.length);

			byte[] chunkField = Integer.toHexString(bodyContentLength).getBytes();

			chunkSizeStartOffset = chunkSizeField.length - 2 - chunkField.length;
			System.arraycopy(chunkField, 0, httpBody, webServerHeaderSize + chunkSizeStartOffset, chunkField.length);

			// With additional data, writeAdditionalData writes this CRLF after that data instead.
			if (!additionalDataExist) {
				System.arraycopy(CRLF, 0, httpBody, bufferCount, CRLF.length);

				bufferCount += CRLF.length;
			}
			len = bufferCount - webServerHeaderSize;

		}

		if (lastArrival && !additionalDataExist) {
			if ( len > 0 ) {
				System.arraycopy(LAST_CHUNK, 0, httpBody, bufferCount, LAST_CHUNK.length);

				bufferCount += LAST_CHUNK.length;

				len = bufferCount - webServerHeaderSize;
			} else { // if there are no previous chunks
				// With nothing buffered, the last chunk alone becomes the payload: five bytes at
				// offset 0.
				System.arraycopy(LAST_CHUNK, 0, httpBody, webServerHeaderSize, LAST_CHUNK.length);

				bufferCount = LAST_CHUNK.length + webServerHeaderSize;
				len = LAST_CHUNK.length;
				chunkSizeStartOffset = 0;
			}
		}

		return len - chunkSizeStartOffset;
	}


	protected void reset() throws IllegalStateException {
		resetContent();
		headerCount = webServerHeaderSize;
	}

	protected void resetContent() throws IllegalStateException {
		if (committed) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3452));
		}

		// preserve webServerHeader
		bufferCount = webServerHeaderSize + chunkSizeField.length;

		chunkSizeStartOffset = 0;

		contentCount = 0;
	}


}
