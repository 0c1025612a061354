/*
 * Gives blocking reads over a non-blocking SocketChannel. read0 first drains what the channel has.
 * If nothing came, it registers OP_READ and waits on lock for up to SO_TIMEOUT until onRead,
 * onException or close wakes it, then drains again. Once an end of stream is seen, eof stays set
 * and later reads return -1.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import jeus.io.handler.StreamHandler;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.io.impl.nio.protocol.raw.NIORawInputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

/**
 * Emulates blocking reads on top of a non-blocking NIO stream handler.
 */
public class EmulatedBlockingInputStream extends NIORawInputStream {
	private static final int EOF = -1;

	private static final int SOCKET_TIMEOUT = -2;

	private final NIOStreamHandler nonBlockingModeStreamHandler;

	private final SocketChannel channel;

	private final Object lock = new Object();

	private boolean eof;

	/**
	 * Holds the byte passed to onRead, or EOF; SOCKET_TIMEOUT means nothing arrived, and a waiter
	 * that still sees it after waking reports a timeout.
	 */
	private int event = SOCKET_TIMEOUT;

	private boolean closed;

	private IOException cause;

	private boolean isIllegal;

	public EmulatedBlockingInputStream(StreamHandler streamHandler) {
		assert streamHandler instanceof NIOStreamHandler;
        this.nonBlockingModeStreamHandler = (NIOStreamHandler) streamHandler;
		this.channel = streamHandler.getSocket().getChannel();
	}

	/* 
	 * read -> IllegalStateException. 
	 */
	public void setToIllegalState() {
		this.isIllegal = true;
	}
	
	public void onRead(int b) {
		synchronized (lock) {
			this.event = b;
			try {
                // Dropping the interest keeps the selector quiet until read0 registers it again; a
                // failure here closes the stream.
                this.nonBlockingModeStreamHandler.removeEventOp(SelectionKey.OP_READ);
            } catch (IOException e) {
            	onException(e);
            }
			lock.notifyAll();
		}
	}

	public void onException(IOException e) {
		close0(e);
	}

	@Override
    public void close() throws IOException {
		close0(null);
	}

	private void close0(IOException e) {
		synchronized (lock) {
			this.cause = e;
			this.closed = true;
			lock.notifyAll();
		}
	}

	@Override
    public int read() throws IOException {

		if (isIllegal) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3047));			
		}
		
		if (eof) {
			return EOF;
		}

		final byte[] temp = new byte[1];
		final int n = read(temp, 0, 1);
		if (n <= 0) {
			return EOF;
		}

		return (int) (temp[0]) & 0xFF;
	}

	@Override
    public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
    public int read(byte[] b, int off, int length) throws IOException {
		if (isIllegal) {
			throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3047));			
		}

		if (eof) {
			return EOF;
		}

		// A zero length returns 0 at once; a negative length or offset, or a range past the array
		// end, throws.
		if (length <= 0 || off < 0 || off + length > b.length) {
			if (length == 0) {
				return 0;
			}
			throw new ArrayIndexOutOfBoundsException();
		}
		final int n = read0(b, off, length);
		if (n > 0) {
			return n;
		} else {
			// Zero or -1 from read0 means either closed, reported as SocketException carrying the
			// close cause, or end of stream.
			if (closed) {
				final SocketException x = new SocketException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3067));
				if (cause != null) {
					x.initCause(cause);
				}
				throw x;
			}

			this.eof = true;
			return EOF;
		}
	}

	private int read0(byte[] b, final int off, int length) throws IOException {
		final ByteBuffer chbuffer = ByteBuffer.wrap(b, off, Math.min(b.length - off, length));
		// read starts at 1 only to enter the loop, which stops on 0 or -1; -1 becomes the result
		// only when no byte was read.
		int read = 1;
		int p = 0;

		while (read > 0) {
			read = this.nonBlockingModeStreamHandler.readFromChannel(chbuffer);

			if (read > 0) {
				p += read;
			} else if (read == -1 && p == 0) {
				// EOF
				p = -1;
			}
		}

		// no more data. wait for the key to be ready
		if (p == 0 && chbuffer.hasRemaining()) {
			synchronized (lock) {
				this.event = SOCKET_TIMEOUT;
                this.nonBlockingModeStreamHandler.addEventOp(SelectionKey.OP_READ);

				final int timeout = this.channel.socket().getSoTimeout();
				try {
					// A timeout of 0 waits until notified. The checks after waking go in order:
					// stored exception, close, timeout, then the delivered byte.
					lock.wait(timeout);

					if (cause != null) {
						throw cause;
					}

					if (this.closed) {
						throw new ClosedChannelException();
					}

					if (event == SOCKET_TIMEOUT) {
						throw new SocketTimeoutException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3068, new Object[] { Integer.valueOf(timeout) }));
					}

					if (event != EOF) {
						chbuffer.put((byte) event);
						p++;
					} else {
						// EOF
						return EOF;
					}
				} catch (InterruptedException ignored) {
				} finally {
					// Reset so that a stale byte is never taken by the next wait.
					this.event = SOCKET_TIMEOUT;
				}
			}

			if (chbuffer.hasRemaining()) {
				read = 1;

				while (read > 0) {
					read = this.nonBlockingModeStreamHandler.readFromChannel(chbuffer);

					if (read > 0) {
						p += read;
					} else if (read == -1 && p == 0) {
						// EOF
						p = -1;
					}
				}
			}
		}

		return p;
	}

}
