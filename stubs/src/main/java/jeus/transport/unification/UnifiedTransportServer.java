/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): the server that owns the port of
 * one server listener, accepts connections, recognises the protocol of each from its first bytes, and hands it to
 * the listener registered for that protocol (HTTP, AJP13, CWDP, TCP), over TLS when the listener is secure. */
package jeus.transport.unification;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jeus.io.Selector;
import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.handler.StreamContentHandlerCreator;
import jeus.io.handler.StreamContentReader;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.handler.StreamContentWriter;
import jeus.io.handler.StreamHandler;
import jeus.io.handler.TimeoutAction;
import jeus.io.helper.IOComponentCreator;
import jeus.io.impl.nio.JeusSocketChannel;
import jeus.io.impl.nio.NIOSelector;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;
import jeus.transport.unification.protocol.NetworkProtocol;

/**
 * The port of one server listener, shared by the engine's listeners of several protocols.
 *
 * <p>Life cycle (the host starts one per server listener before the web engine starts):
 * <pre>
 *   UnifiedTransportConfig config = new UnifiedTransportConfig("BASE", null, 9736);
 *   UnifiedTransportServer server = new UnifiedTransportServer(config);
 *   server.start();        // binds, starts the acceptor and the selector; now found by name
 *   UnifiedTransportServer.getUnifiedTransportServer("BASE");   // what the engine's connectors look up
 *   ...
 *   server.stop();         // closes the port and the connections still being recognised
 * </pre>
 * A listener {@link #register(UnifiedTransportAcceptListener) registers} itself; each accepted connection is read by
 * a stream handler on this server's selector until the first bytes match the {@link NetworkProtocol} of a registered
 * listener (a listener whose protocol is exclusive gets every connection at once), and the listener's
 * {@link UnifiedTransportAcceptListener#onAccept onAccept} gets it as a {@link UnifiedServerTransport} whose socket
 * still gives the bytes read so far. With TLS on, the connection is a TLS connection from its first byte; ALPN offers
 * the names of the registered listeners ({@link UnifiedTransportAcceptListener#getNameForALPN()}) and "http/1.1".
 */
public class UnifiedTransportServer extends TransportServer {
    private static final Logger logger = Logger.getLogger("jeus.transport.unification");

    private static final ConcurrentHashMap<String, UnifiedTransportServer> servers =
            new ConcurrentHashMap<String, UnifiedTransportServer>();

    private final UnifiedTransportConfig config;
    private final CopyOnWriteArrayList<UnifiedTransportAcceptListener> listeners =
            new CopyOnWriteArrayList<UnifiedTransportAcceptListener>();

    private volatile boolean running;
    private volatile ServerSocketChannel serverChannel;
    private volatile NIOSelector selector;
    private volatile ExecutorService dispatcher;
    private volatile SSLContext sslContext;
    private Thread acceptor;

    public UnifiedTransportServer(UnifiedTransportConfig config) {
        this.config = config;
    }

    /**
     * The started server of the server listener with that name, or null.
     */
    public static UnifiedTransportServer getUnifiedTransportServer(String name) {
        return name == null ? null : servers.get(name);
    }

    public UnifiedTransportConfig getConfig() {
        return config;
    }

    @Override
    public String getName() {
        return config.getName();
    }

    /**
     * The port bound (the configured one, or the one chosen for port 0); -1 before start.
     */
    public int getLocalPort() {
        ServerSocketChannel channel = serverChannel;
        return channel == null ? -1 : channel.socket().getLocalPort();
    }

    /**
     * Binds the port and starts accepting; from then on {@link #getUnifiedTransportServer(String)} finds this server
     * by its name.
     */
    @Override
    public synchronized void start() throws TransportException {
        if (running) {
            return;
        }
        String name = config.getName();
        UnifiedTransportServer other = servers.putIfAbsent(name, this);
        if (other != null && other != this) {
            throw new TransportException("a unified transport server named " + name + " is already started");
        }
        try {
            if (config.isEnableSSL()) {
                sslContext = createSSLContext();
            }
            ServerSocketChannel channel = ServerSocketChannel.open();
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE);
            String address = config.getAddress();
            InetSocketAddress bindAddress = address == null || address.isEmpty() || "0.0.0.0".equals(address)
                    ? new InetSocketAddress(config.getPort()) : new InetSocketAddress(address, config.getPort());
            channel.bind(bindAddress, config.getBacklog());
            serverChannel = channel;
            config.setPort(channel.socket().getLocalPort());

            selector = new NIOSelector("UnifiedTransportServer-" + name, 1);
            dispatcher = Executors.newCachedThreadPool(daemonThreads("UnifiedTransportServer-" + name + "-dispatcher"));
            running = true;
            acceptor = daemonThreads("UnifiedTransportServer-" + name + "-acceptor").newThread(new Runnable() {
                public void run() {
                    acceptLoop();
                }
            });
            acceptor.start();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "unified transport server " + name + " listens on "
                        + channel.socket().getLocalSocketAddress() + (sslContext != null ? " (TLS)" : ""));
            }
        } catch (Exception e) {
            running = false;
            servers.remove(name, this);
            closeQuietly();
            throw new TransportException("unified transport server " + name + " failed to start on "
                    + config.getAddress() + ":" + config.getPort(), e);
        }
    }

    /**
     * Closes the port; the connections still being recognised are closed, the ones handed to listeners are theirs.
     */
    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        servers.remove(config.getName(), this);
        closeQuietly();
        // the port is released only when the acceptor's blocked accept has returned: wait for it
        Thread acceptorThread = acceptor;
        if (acceptorThread != null && acceptorThread != Thread.currentThread()) {
            try {
                acceptorThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "unified transport server " + config.getName() + " stopped");
        }
    }

    private void closeQuietly() {
        ServerSocketChannel channel = serverChannel;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        NIOSelector s = selector;
        if (s != null) {
            s.destroySelector();
        }
        ExecutorService d = dispatcher;
        if (d != null) {
            d.shutdown();
        }
    }

    public void register(UnifiedTransportAcceptListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(UnifiedTransportAcceptListener listener) {
        listeners.remove(listener);
    }

    /**
     * The selector of this server (protocol recognition, and the stream handlers that listeners register to it).
     */
    public Selector getSelector() {
        return selector;
    }

    /**
     * A creator of selectors and stream handlers for a listener of this server; its stream handlers start with this
     * server's read timeout.
     */
    public IOComponentCreator createIOComponentCreator(String name) {
        return new IOComponentCreator(name, config.getReadTimeout());
    }

    @Override
    public String toString() {
        return "UnifiedTransportServer[" + config + "]";
    }

    /* ------------------------------------------------------------------ accepting */

    private void acceptLoop() {
        ServerSocketChannel channel = serverChannel;
        while (running) {
            SocketChannel socketChannel;
            try {
                socketChannel = channel.accept();
            } catch (ClosedChannelException e) {
                break;
            } catch (IOException e) {
                if (running) {
                    logger.log(Level.WARNING, this + ": accept failed", e);
                    try {
                        Thread.sleep(100);      // e.g. too many open files: let it breathe
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
                continue;
            }
            try {
                accepted(socketChannel);
            } catch (Throwable t) {
                logger.log(Level.WARNING, this + ": a connection could not be set up", t);
                try {
                    socketChannel.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
    }

    private void accepted(SocketChannel socketChannel) throws IOException {
        socketChannel.configureBlocking(false);
        socketChannel.socket().setTcpNoDelay(true);

        SSLEngine engine = null;
        SSLContext context = sslContext;
        if (context != null) {
            InetSocketAddress remote = (InetSocketAddress) socketChannel.getRemoteAddress();
            engine = context.createSSLEngine(remote.getHostString(), remote.getPort());
            engine.setUseClientMode(false);
            if (config.isNeedClientAuth()) {
                engine.setNeedClientAuth(true);
            } else if (config.isWantClientAuth()) {
                engine.setWantClientAuth(true);
            }
            engine.setHandshakeApplicationProtocolSelector(new BiFunction<SSLEngine, List<String>, String>() {
                public String apply(SSLEngine sslEngine, List<String> offered) {
                    return selectApplicationProtocol(offered);
                }
            });
            engine.beginHandshake();
        }
        JeusSocketChannel channel = new JeusSocketChannel(socketChannel, engine);
        Socket view = engine != null ? new UnifiedTransportSSLSocket(channel) : socketChannel.socket();
        UnifiedTransportSocket socket = new UnifiedTransportSocket(view, channel, null);
        UnifiedServerTransport transport = new UnifiedServerTransport(this, socket);
        ProtocolRecognizer recognizer = new ProtocolRecognizer(transport);
        NIOStreamHandler handler = new NIOStreamHandler(socket, channel, recognizer, recognizer, null);
        socket.setStreamHandler(handler);

        for (UnifiedTransportAcceptListener listener : listeners) {
            NetworkProtocol protocol = listener.getProtocol();
            if (protocol != null && protocol.isExclusive()) {
                handOver(listener, transport);
                return;
            }
        }
        handler.setTimeout(config.getReadTimeout());
        handler.registerTo(selector);
    }

    /** ALPN: the listeners' names first (for example "h2"), then "http/1.1"; "" when nothing fits */
    private String selectApplicationProtocol(List<String> offered) {
        for (UnifiedTransportAcceptListener listener : listeners) {
            String name = listener.getNameForALPN();
            if (name != null && offered.contains(name)) {
                return name;
            }
        }
        return offered.contains("http/1.1") ? "http/1.1" : "";
    }

    private void handOver(final UnifiedTransportAcceptListener listener, final UnifiedServerTransport transport) {
        NIOStreamHandler handler = transport.getSocket().getStreamHandler();
        handler.setTimeout(0);
        handler.unregister();       // what was read goes back to the connection
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, transport + " goes to " + listener + " (" + listener.getProtocol() + ")");
        }
        if (listener.needDirectDispatch()) {
            dispatch(listener, transport);
        } else {
            dispatcher.execute(new Runnable() {
                public void run() {
                    dispatch(listener, transport);
                }
            });
        }
    }

    private void dispatch(UnifiedTransportAcceptListener listener, UnifiedServerTransport transport) {
        try {
            listener.onAccept(this, transport);
        } catch (Throwable t) {
            logger.log(Level.WARNING, listener + " failed to take " + transport, t);
            try {
                transport.stop();
            } catch (TransportException ignored) {
                // closing anyway
            }
        }
    }

    /* ------------------------------------------------------------------ TLS */

    private SSLContext createSSLContext() throws Exception {
        KeyStore keyStore = loadKeyStore(config.getKeyStorePath(), config.getKeyStoreType(),
                config.getKeyStorePassword());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        String keyPassword = config.getKeyStorePassword();
        kmf.init(keyStore, keyPassword == null ? null : keyPassword.toCharArray());

        TrustManager[] trustManagers = null;
        if (config.getTrustStorePath() != null) {
            KeyStore trustStore = loadKeyStore(config.getTrustStorePath(), config.getTrustStoreType(),
                    config.getTrustStorePassword());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), trustManagers, null);
        return context;
    }

    private static KeyStore loadKeyStore(String path, String type, String password) throws Exception {
        if (path == null) {
            throw new IOException("no key store is configured for the TLS listener");
        }
        KeyStore keyStore = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
        InputStream in = new FileInputStream(path);
        try {
            keyStore.load(in, password == null ? null : password.toCharArray());
        } finally {
            in.close();
        }
        return keyStore;
    }

    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            private int count;

            public synchronized Thread newThread(Runnable r) {
                Thread thread = new Thread(r, count++ == 0 ? name : name + "-" + count);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /* ------------------------------------------------------------------ protocol recognition */

    /**
     * Reads the first bytes of one connection on the server's selector and asks the registered listeners'
     * protocols which one it is.
     */
    private final class ProtocolRecognizer implements StreamContentReader, StreamContentReceiver,
            StreamContentHandlerCreator {
        private static final int MAX_RECOGNITION_BYTES = 8192;

        private final UnifiedServerTransport transport;

        ProtocolRecognizer(UnifiedServerTransport transport) {
            this.transport = transport;
        }

        public boolean hasOwnBuffer() {
            return false;
        }

        public Object parseMessage(Buffer readBuffer) throws TransportException {
            boolean needMore = false;
            for (UnifiedTransportAcceptListener listener : listeners) {
                NetworkProtocol protocol = listener.getProtocol();
                if (protocol == null) {
                    continue;
                }
                ByteBuffer received = readBuffer.getByteBuffer().duplicate();
                received.flip();
                NetworkProtocol.Result result = protocol.recognize(Buffer.wrap(received));
                if (result == NetworkProtocol.Result.OK) {
                    return ParseResult.doneAndBusy(listener);
                }
                if (result == NetworkProtocol.Result.NEED_MORE_DATA) {
                    needMore = true;
                }
            }
            if (needMore && readBuffer.position() < MAX_RECOGNITION_BYTES) {
                return null;
            }
            throw new TransportException("no listener of " + getName() + " recognises the protocol of "
                    + transport.getSocket());
        }

        public void close() {
        }

        public void receiveContent(Object listener, StreamHandler streamHandler, byte[] header) {
            handOver((UnifiedTransportAcceptListener) listener, transport);
        }

        public void receiveException(Exception exception, StreamHandler streamHandler) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, transport + " closed before it was handed to a listener", exception);
            }
        }

        public boolean requireSequentialProcess() {
            return true;
        }

        public StreamContentReader createContentReader(StreamHandler streamHandler, int initialRegisterOp) {
            return this;
        }

        /** none: the handler writes byte arrays as they are */
        public StreamContentWriter createContentWriter(StreamHandler streamHandler, int initialRegisterOp) {
            return null;
        }

        /** none: a connection that does not show its protocol in time is closed */
        public TimeoutAction createTimeoutAction() {
            return null;
        }

        public ByteBuffer createByteBuffer(int size) {
            return ByteBuffer.allocate(size);
        }

        public Buffer createBuffer(int size) {
            return Buffer.allocate(size);
        }
    }
}
