/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): the SSLSocket face of a TLS
 * connection whose TLS is done by an SSLEngine over a non-blocking channel. */
package jeus.transport.unification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import jeus.io.impl.nio.JeusSocketChannel;

/**
 * An {@link SSLSocket} that shows a TLS connection of the unified transport server: the session, cipher suites and
 * protocols come from its {@link SSLEngine}; addresses and options from the accepted socket; the streams carry plain
 * bytes. The handshake is driven by reading the connection, so {@link #startHandshake()} cannot start a new one
 * (renegotiation): it throws once the first handshake is done and finishes the first one otherwise.
 */
public class UnifiedTransportSSLSocket extends SSLSocket {
    private final JeusSocketChannel channel;
    private final SSLEngine engine;

    /**
     * Socket methods not overridden below, such as the buffer sizes, reuse-address or
     * shutdownOutput, act on the unconnected Socket made by the no-argument SSLSocket constructor,
     * not on the accepted channel's socket.
     */
    public UnifiedTransportSSLSocket(JeusSocketChannel channel) {
        this.channel = channel;
        this.engine = channel.getSSLEngine();
    }

    private java.net.Socket real() {
        return channel.getSocketChannel().socket();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return engine.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return engine.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return engine.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        engine.setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        return engine.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return engine.getHandshakeSession();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return engine.getSSLParameters();
    }

    @Override
    public String getApplicationProtocol() {
        return channel.getApplicationProtocol();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Handshake listeners are refused with UnsupportedOperationException here, whereas the
        // JDK's SSLSocket keeps them and calls each with a HandshakeCompletedEvent once a
        // handshake completes.
        throw new UnsupportedOperationException("handshake listeners are not kept for NIO TLS connections");
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        throw new UnsupportedOperationException("handshake listeners are not kept for NIO TLS connections");
    }

    @Override
    public void startHandshake() throws IOException {
        if (channel.isHandshakeDone()) {
            // The JDK's own SSLSocket would renegotiate here under TLS 1.2 and send a key update
            // under TLS 1.3 instead of throwing.
            throw new SSLException("renegotiation is not available on an NIO TLS connection");
        }
        // the first handshake finishes as the connection is read
        channel.writeFully(new java.nio.ByteBuffer[0], real().getSoTimeout());
    }

    @Override
    public void setUseClientMode(boolean mode) {
        engine.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return engine.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        engine.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return engine.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        engine.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return engine.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        engine.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return engine.getEnableSessionCreation();
    }

    @Override
    public SocketChannel getChannel() {
        return channel.getSocketChannel();
    }

    @Override
    public InputStream getInputStream() {
        return channel.newInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return channel.newOutputStream();
    }

    @Override
    public void close() {
        channel.close();
    }

    @Override
    public boolean isClosed() {
        return channel.isClosed();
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
    public void setKeepAlive(boolean on) throws SocketException {
        real().setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return real().getKeepAlive();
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
    public String toString() {
        return "UnifiedTransportSSLSocket[" + getRemoteSocketAddress() + ", " + engine.getSession().getProtocol()
                + ", " + engine.getSession().getCipherSuite() + "]";
    }
}
