/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): the socket of a connection that
 * the unified transport server accepted. It stands on the connection's JeusSocketChannel, so the bytes read while
 * the protocol was recognised, and TLS, are dealt with below it. */
package jeus.transport.unification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/**
 * A connection accepted by a {@link UnifiedTransportServer}. It is a {@link Socket} whose addresses and options are
 * those of the accepted socket, whose streams block (up to SO_TIMEOUT) over the non-blocking channel and carry plain
 * bytes also on TLS connections, and whose input stream first gives the bytes read but not consumed (by protocol
 * recognition or by a stream handler that stopped reading).
 *
 * <p>{@link #getSocket()} is the accepted socket itself, or an {@link javax.net.ssl.SSLSocket} view of the TLS
 * connection (its session, for the request's SSL attributes). {@link #getStreamHandler()} is the stream handler the
 * transport server made for the connection; once the connection is handed to a listener it only writes (blocking
 * mode emulation).
 */
public class UnifiedTransportSocket extends Socket {
    private final Socket socket;
    private final JeusSocketChannel jeusSocketChannel;
    private NIOStreamHandler streamHandler;
    private InputStream inputStream;
    private OutputStream outputStream;

    public UnifiedTransportSocket(Socket socket, JeusSocketChannel jeusSocketChannel, NIOStreamHandler streamHandler) {
        this.socket = socket;
        this.jeusSocketChannel = jeusSocketChannel;
        this.streamHandler = streamHandler;
    }

    void setStreamHandler(NIOStreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    /** The accepted socket, or the SSLSocket view of a TLS connection. */
    public Socket getSocket() {
        return socket;
    }

    public JeusSocketChannel getJeusSocketChannel() {
        return jeusSocketChannel;
    }

    public NIOStreamHandler getStreamHandler() {
        return streamHandler;
    }

    public boolean isSecure() {
        return jeusSocketChannel.isSecure();
    }

    private Socket real() {
        return jeusSocketChannel.getSocketChannel().socket();
    }

    @Override
    public SocketChannel getChannel() {
        return jeusSocketChannel.getSocketChannel();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // The JDK's Socket also throws here when the socket is not connected or its input is shut
        // down. This checks only whether it is closed.
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (inputStream == null) {
            inputStream = jeusSocketChannel.newInputStream();
        }
        return inputStream;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        // The JDK's Socket also throws when the socket is not connected or its output is shut
        // down. Only a closed socket is refused here.
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (outputStream == null) {
            outputStream = jeusSocketChannel.newOutputStream();
        }
        return outputStream;
    }

    /**
     * Closes the connection and the stream handler of the transport server.
     */
    @Override
    public void close() throws IOException {
        NIOStreamHandler handler = streamHandler;
        if (handler != null) {
            handler.close(null);
        }
        jeusSocketChannel.close();
    }

    @Override
    public boolean isClosed() {
        return jeusSocketChannel.isClosed();
    }

    @Override
    public boolean isConnected() {
        return real().isConnected();
    }

    @Override
    public boolean isBound() {
        return real().isBound();
    }

    @Override
    public InetAddress getInetAddress() {
        return real().getInetAddress();
    }

    @Override
    public int getPort() {
        return real().getPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return real().getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return real().getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return real().getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return real().getLocalSocketAddress();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        real().setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return real().getSoTimeout();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        real().setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return real().getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        real().setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return real().getSoLinger();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        real().setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return real().getKeepAlive();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        real().setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return real().getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        real().setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return real().getReceiveBufferSize();
    }

    @Override
    public void shutdownInput() throws IOException {
        real().shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        real().shutdownOutput();
    }

    @Override
    public boolean isInputShutdown() {
        return real().isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return real().isOutputShutdown();
    }

    @Override
    public String toString() {
        return "UnifiedTransportSocket[" + getRemoteSocketAddress() + " -> " + getLocalSocketAddress()
                + (isSecure() ? ", TLS" : "") + "]";
    }
}
