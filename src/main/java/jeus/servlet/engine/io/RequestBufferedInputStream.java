/*
 * Buffers a request's input so its body can be read as a plain InputStream, either from a chain of
 * in-memory byte arrays or, for large bodies, from a temporary file. The first array is the
 * wrapped ExtendedBufferedInputStream's own buffer, and arrays appended by addBodyBuffer follow
 * it. Reading consumes the head array from startBufferOffset, drops it once it is empty and moves
 * on to the next. When only one array is left and the RequestHeader asks for it, reads fall
 * through to the wrapped stream. Once prepareFileBuffer has opened a body file, reads come only
 * from that file.
 */
package jeus.servlet.engine.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;

public class RequestBufferedInputStream extends InputStream implements ServletNIOInputStream {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");
	/**
	 * Read from system properties: the size of body arrays (default 8192) and the body length
	 * above which prepareFileBuffer spills to a file (default 1048576).
	 */
	public final static int		DEFAULT_BUFFER_SIZE = Integer.getInteger("jeus.servlet.defaultReadBufferSize",8192);
	public final static int		MAX_MEMORY_BUFFER_THRESHOLD = Integer.getInteger("jeus.servlet.bodyFileSavingThreshold",1024*1024);
	public final static boolean	ALLOW_WORKER_THREAD_TO_READ_LARGE_BODY_FROM_SOCKET =
					Boolean.getBoolean("jeus.servlet.allowWorkerThreadToReadLargeBodyFromSocket");

	private final int bufferSize;
	private final List<byte[]> buffers;
	private final ExtendedBufferedInputStream extendedBufferedInputStream;
	private final File bodySavingDirectory;
	
	/**
	 * Index of the next byte to read in the head array of buffers.
	 */
	private int startBufferOffset;
	/**
	 * Count of valid bytes in the last array, which is also the read limit of the head array once
	 * only one array remains.
	 */
	private int lastBufferLimit;

	private File requestBodyFile;
	private ExtendedBufferedInputStream requestBodyFileInputStream;
	private FileOutputStream requestBodyFileOutputStream;

	private volatile RequestHeader requestHeader;
	
	// offsets to use for the next request on the same connection
	private int nextStartOffset;
	private int nextLimit;
	
	public RequestBufferedInputStream(ExtendedBufferedInputStream extendedBufferedInputStream, File bodySavingDirectory) {
		this(DEFAULT_BUFFER_SIZE,extendedBufferedInputStream,bodySavingDirectory);
	}
	
	public RequestBufferedInputStream(int bufferSize, ExtendedBufferedInputStream extendedBufferedInputStream,
			File bodySavingDirectory) {
		buffers=new LinkedList<>();
		this.bufferSize=bufferSize;
		this.extendedBufferedInputStream=extendedBufferedInputStream;
		this.bodySavingDirectory=bodySavingDirectory;
		
		// The wrapped stream's buffer becomes the head array, so bytes already in it are served
		// before any body array.
		buffers.add(extendedBufferedInputStream.getBufferRef());

		requestHeader = new RequestHeader();
	}
	
	/**
	 * Reads a single byte through {@link #read(byte[], int, int)}.
	 */
	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int rc = read(b, 0, 1);
		// Masking to 0 to 255 keeps byte 0xFF from being mistaken for -1, while end of stream
		// passes through unchanged.
		return (rc > 0) ? b[0] & 0xFF : rc;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(requestBodyFileInputStream!=null) {
			return requestBodyFileInputStream.read(b, off, len);
		}

		// Copies at most what is left of the head array, so one call never spans two arrays and
		// may return fewer than len bytes.
		int currentBufferOffset=startBufferOffset;
		int currentBufferLength=getCurrentBufferLimit();
		int dataLenInBuffer=currentBufferLength-currentBufferOffset;
		if(dataLenInBuffer==0) {
			// if there is only one buffer, the buffer should be the one used to read request header
			if(buffers.size()==1) {
				if(requestHeader.needExtendedInputStreamForRead()) {
					return extendedBufferedInputStream.read(b, off, len);
				} else {
					return -1;
				}
			} else {
				// When the head array is exhausted and more arrays follow, it is dropped and the
				// next array is read from offset 0. If that array is the last and still empty, the
				// call reports end of stream.
				currentBufferLength=removeBuffer(); 
				currentBufferOffset=0;
				dataLenInBuffer=currentBufferLength-currentBufferOffset;
				if(dataLenInBuffer==0) {
					return -1;
				}
			}
		}
		byte[] currentBuffer=buffers.get(0);
		
		// For example, with bufferSize 8192, startBufferOffset 8000, two arrays and len 500,
		// copyLen is 192 and the next call moves on to the second array.
		int copyLen=dataLenInBuffer<len?dataLenInBuffer:len;
		
		System.arraycopy(currentBuffer, currentBufferOffset, b, off, copyLen);
		currentBufferOffset+=copyLen;

		// after reading from a buffer, update startBufferOffset
		startBufferOffset=currentBufferOffset;
		return copyLen; 
	}
	
	/**
	 * It's necessary to override because {@link InputStream#available()} isn't related to <code>read()</code> and <code>read(byte[], int, int)</code> method
	 * 
	 */
	@Override
	public int available() throws IOException {
		if(requestBodyFileInputStream!=null) {
			return requestBodyFileInputStream.available();
		}

		int currentBufferOffset=startBufferOffset;
		int currentBufferLength=getCurrentBufferLimit();
		
		// Chooses its source the same way read does, and also drops an exhausted head array, so
		// calling available() can change buffers and startBufferOffset.
		if(currentBufferLength==currentBufferOffset) {
			if(buffers.size()==1) {
				if(requestHeader.needExtendedInputStreamForRead()) {
					return extendedBufferedInputStream.available();
				} else {
					return 0;
				}
			} else {
				currentBufferLength=removeBuffer(); 
				currentBufferOffset=0;
			}
		}
		
		return currentBufferLength-currentBufferOffset;
	}
	
	private int removeBuffer() {
		buffers.remove(0);
		// since the next element will be used, startBufferOffset should be 0.
		startBufferOffset=0;
		return getCurrentBufferLimit();
		
	}
	
	/**
	 * lastBufferLimit is the limit of the last array, so this range covers exactly the unread data
	 * only while a single array is held.
	 */
	public ByteBuffer getHeaderBufferAsByteBuffer() {
		byte[] bytes = buffers.get(0);
		int startBufferOffset = this.startBufferOffset;
		int length = lastBufferLimit - startBufferOffset;
		return ByteBuffer.wrap(bytes, startBufferOffset, length);
	}
	
	/**
	 * Position lastBufferLimit and limit at the array's end, so the buffer covers the free space
	 * left in the last array.
	 */
	public ByteBuffer getBodyBufferAsByteBuffer() {
		byte[] bytes = buffers.get(buffers.size()-1);
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.position(lastBufferLimit);
		return byteBuffer;
	}
	
	/*
	 * If only one buffer remains, it is filled up to lastBufferLimit;
	 * otherwise the current buffer is full (bufferSize).
	 */
	private int getCurrentBufferLimit() {
		int bufferListSize=buffers.size();
		return bufferListSize==1?lastBufferLimit:bufferSize;
	}

	public int getStartBufferOffset() {
		return startBufferOffset;
	}

	public void setStartBufferOffset(int offset) {
		this.startBufferOffset = offset;
	}

	public int getLastBufferLimit() {
		return lastBufferLimit;
	}

	public void setLastBufferLimit(int limit) {
		this.lastBufferLimit = limit;
	}
	
	public void setNextRequestOffset(int nextStartOffset,int nextLimit) {
		this.nextStartOffset=nextStartOffset;
		this.nextLimit=nextLimit;
	}

	public void prepareForNextRequest() {
		if (!deleteBodyFile()) {
			if(requestHeader.needExtendedInputStreamForRead()) {
				// The wrapped stream's pos and count are used only when no body file existed and
				// the header read through that stream. If pos is below count, the leftover bytes
				// are kept and reading resumes at pos. If pos equals count, the stream is cleared.
				int pos = extendedBufferedInputStream.getPosition();
				int count = extendedBufferedInputStream.getCount();
				// if everything was consumed, just clear the pos and cnt variables
				if (pos == count) {
					extendedBufferedInputStream.clear();
				} else {
					startBufferOffset = pos;
					lastBufferLimit = count;
				}
			} else {
				startBufferOffset=nextStartOffset;
				lastBufferLimit=nextLimit;			
			}
		} else {
			startBufferOffset=nextStartOffset;
			lastBufferLimit=nextLimit;
		}

		extendedBufferedInputStream.rewindBackingInputStream();
		// A new RequestHeader means later needExtendedInputStreamForRead checks apply to the next
		// request.
		requestHeader=new RequestHeader();
	}

	@Override
	public void close() {
		deleteBodyFile();
	}
	
	/**
	 * Returns true only if a body file existed. The field is cleared first, so a second call
	 * returns false. Close failures are ignored, and a failed delete is only logged.
	 */
	private boolean deleteBodyFile() {
		File requestBodyFile = this.requestBodyFile;
		if (requestBodyFile != null) {
			this.requestBodyFile = null;
			ExtendedBufferedInputStream requestBodyFileInputStream = this.requestBodyFileInputStream;
			try {
				requestBodyFileInputStream.close();
			} catch (IOException ignored) {
			} finally {
				this.requestBodyFileInputStream = null;
			}
			FileOutputStream requestBodyFileOutputStream = this.requestBodyFileOutputStream;
			try {
				requestBodyFileOutputStream.close();
			} catch (IOException ignored) {
			} finally {
				this.requestBodyFileOutputStream = null;
			}


			if (!requestBodyFile.delete() && logger.isLoggable(JeusMessage_WebContainer0._1654_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1654_LEVEL, JeusMessage_WebContainer0._1654,
						requestHeader.hashCode(), requestBodyFile);
			}
			return true;
		}
		return false;
	}

	public RequestHeader getRequestHeader() {
		return requestHeader;
	}

	// fileio
	public boolean prepareFileBuffer(long contentLengthLong) throws IOException {
		if(requestBodyFile!=null) {
			return true;
		}
		
		// The comparison is strict, so with the default threshold a length of 1048576 stays in
		// memory and 1048577 gets a temp file named from the header hash code and the length. A
		// return of false leaves the stream in memory mode.
		if(contentLengthLong>MAX_MEMORY_BUFFER_THRESHOLD) {
			int hashCode = requestHeader.hashCode();
			final String prefix = new StringBuilder(32).append(hashCode)
					.append("_").append(String.valueOf(contentLengthLong))
					.append("-").toString();
			File tempFile = File.createTempFile(prefix, ".tmp", bodySavingDirectory);
			requestBodyFile = tempFile;
			requestBodyFileOutputStream = new FileOutputStream(tempFile);
			// From here read and available use only this file, so every body byte has to reach it
			// through saveBodyToFile.
			requestBodyFileInputStream = new ExtendedBufferedInputStream(new FileInputStream(tempFile));
			if (logger.isLoggable(JeusMessage_WebContainer0._1623_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1623_LEVEL, JeusMessage_WebContainer0._1623,
						hashCode, tempFile);
			}

			return true;
		}
		
		return false;
	}
	
	public byte[] addBodyBuffer() {
		// The new array becomes the last one and is empty, so lastBufferLimit restarts at 0.
		byte[] buf = new byte[bufferSize];
		buffers.add(buf);
		lastBufferLimit = 0;

		if (logger.isLoggable(JeusMessage_WebContainer0._1625_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1625_LEVEL, JeusMessage_WebContainer0._1625,
					requestHeader.hashCode(), buffers.size());
		}

		return buf;
	}


	public byte[] saveBodyToFile(int off, int len) throws IOException {
		if (logger.isLoggable(JeusMessage_WebContainer0._1624_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1624_LEVEL, JeusMessage_WebContainer0._1624,
					requestHeader.hashCode(), off, len);
		}

		// Writes from the head array, initially the wrapped stream's buffer, and returns that same
		// array.
		byte[] b = buffers.get(0);
		try {
			requestBodyFileOutputStream.write(b, off, len);
		} catch (IOException e) {
			// The failure is logged, with its stack trace only at FINE, and then rethrown.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, JeusMessage_WebContainer0._1626,
						requestBodyFile, e.toString(), e);
			} else if (logger.isLoggable(JeusMessage_WebContainer0._1626_LEVEL)){
				logger.log(JeusMessage_WebContainer0._1626_LEVEL, JeusMessage_WebContainer0._1626,
						requestBodyFile, e.toString());
			}
			throw e;
		}

		return b;
	}
	
	// just for erasing body contents for reducing memory usage
	public void clearPostData() {
		// Acts only in memory mode with more than two arrays: every array except the last is
		// dropped, and the last becomes the head array. With one or two arrays nothing changes.
		if(requestBodyFile==null) {
			List<byte[]> buffers=this.buffers;
			if(buffers.size()>2) {
				byte[] lastBuffer = buffers.get(buffers.size()-1);
				buffers.clear();
				buffers.add(lastBuffer);
			}
		}
	}
	
	public int getSizeOfBuffers() {
		return buffers.size();
	}
	
	@Override
	public void changeBackingInputStream(InputStream inputStream) {
		extendedBufferedInputStream.changeBackingInputStream(inputStream);
	}

	@Override
	public byte[] getBufferRef() {
		return extendedBufferedInputStream.getBufferRef();
	}

	@Override
	public ServletNIOByteBuffer getRemainingData() {
		int remaining;
		try {
			// This available() call may drop an exhausted head array. A null result means no data
			// is left or the check failed.
			remaining = available();
		} catch (IOException e) {
			return null;
		}
		if(remaining==0) {
			return null;
		}
		// In this case the data still sits in the wrapped stream, so that stream's own view is
		// returned.
		if(requestHeader.needExtendedInputStreamForRead()) {
			return extendedBufferedInputStream.getRemainingData();
		} else {
			return new RequestBufferedByteBuffer(this);
		}
	}

}
