/*
 * Stand-in for the WebtoB web server (TmaxSoft), the web server in front of JEUS that JEUS's WebtoB connector
 * (jeus.servlet.connection.WebtoBConnector) connects to. It speaks WebtoB's side of WJP, the WebtoB-JEUS protocol,
 * versions 1 and 2, as the engine defines it (jeus.servlet.engine.WJPV1Header, WJPV2Header, WJPV1Registration,
 * WJPV2Registration, WebtoBConnectionManager, WebtoBServletRequest and jeus.servlet.engine.io.WebtoBOutputStream):
 *  - each HTH (HTTP handler process) of WebtoB listens on port + hthId; JEUS connects to it once per thread of its
 *    pool and registers each connection; the reply carries the connection id and the service index (svri);
 *  - an HTTP request goes to JEUS as a WJP request message over an idle registered connection, and the WJP
 *    response messages JEUS sends back are put together into the HTTP response;
 *  - JEUS's control messages are answered: its unregistration (shutdown) request, suspend and resume;
 *  - as a WebtoB of the cloud, it can register its WJP port with JEUS over CWDP (jeus.servlet.connection.unified.cwdp):
 *    JEUS then tells a webtob-connector that takes its addresses from the cloud to connect to it.
 * Used by the tests and by hand: main() puts a small HTTP front end before it.
 * Not done (WebtoB features the stand-in does not need): domain (pipe) sockets, TLS, pings of idle connections,
 * request bodies split over several WJP messages, the dynamic content cache.
 */
package tmax.webtob;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.connection.unified.cwdp.CWDPMessage;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.WJPV1Constants;
import jeus.servlet.engine.WJPV2Constants;
import jeus.servlet.engine.WJPV2Header;
import jeus.util.cnet.NetUtil;

import static jeus.util.cnet.NetUtil.readInt;
import static jeus.util.cnet.NetUtil.readUShort;
import static jeus.util.cnet.NetUtil.writeShort;

/**
 * A WebtoB stand-in: listens for JEUS's WJP connections, registers them and forwards HTTP requests over them.
 */
public final class WebtoBPeer implements Closeable {

    /* WJP: the engine's WJPV1Constants (version 1: a 96-byte header of big-endian ints) and WJPV2Constants
     * (version 2: a 12-byte header, then typed attributes), with these two that it has no name for */

    /** WJP 1: an HTTP request to JEUS; JEUS answers with TM_HTTP_REPLY (1301) = request type + 1000. */
    static final int V1_HTTP_REQUEST = 301;
    /** WJP 2: the message type in the info byte of a header. */
    static final int V2_TYPE_MASK = 0x0F;

    /** How long forward() waits for an idle connection and then for the response. */
    private static final long TIMEOUT_MILLIS = 30000;

    private final int port;
    private final int hthCount;
    private final int wjpVersion;
    private final ServerSocket[] listeners;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final BlockingDeque<Connection> idleConnections = new LinkedBlockingDeque<Connection>();
    private final AtomicInteger svriGenerator = new AtomicInteger(1);
    private final AtomicInteger clientIdGenerator = new AtomicInteger(1);
    private final AtomicInteger sequenceGenerator = new AtomicInteger(1);
    private volatile boolean closed;
    private volatile Socket cwdpSocket;
    private volatile int cwdpWebServerCount;

    /**
     * @param port       the port of HTH 0; HTH n listens on port + n (0: any free port, with one HTH only)
     * @param hthCount   the number of HTH processes (the connector's hth-count)
     * @param wjpVersion 1 or 2 (the connector's wjp-version)
     */
    public WebtoBPeer(int port, int hthCount, int wjpVersion) {
        if (wjpVersion != 1 && wjpVersion != 2) {
            throw new IllegalArgumentException("WJP version must be 1 or 2: " + wjpVersion);
        }
        if (hthCount < 1 || (port == 0 && hthCount != 1)) {
            throw new IllegalArgumentException("bad HTH count " + hthCount + " for port " + port);
        }
        this.port = port;
        this.hthCount = hthCount;
        this.wjpVersion = wjpVersion;
        this.listeners = new ServerSocket[hthCount];
    }

    /** Binds the HTH ports and starts accepting JEUS's connections. */
    public void start() throws IOException {
        try {
            for (int i = 0; i < hthCount; i++) {
                ServerSocket serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port == 0 ? 0 : port + i));
                listeners[i] = serverSocket;
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        for (int i = 0; i < hthCount; i++) {
            final int hthId = i;
            startThread("WebtoBPeer-hth" + i + "-acceptor", new Runnable() {
                public void run() {
                    accept(hthId);
                }
            });
        }
    }

    /** The port of HTH 0 (the connector's network-address port). */
    public int getPort() {
        return listeners[0] != null ? listeners[0].getLocalPort() : port;
    }

    /** The number of registered connections. */
    public int getConnectionCount() {
        int count = 0;
        for (Connection connection : connections) {
            if (connection.registered) {
                count++;
            }
        }
        return count;
    }

    /** Waits until at least count connections are registered. */
    public boolean awaitConnections(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (getConnectionCount() < count) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Sends the request to JEUS over an idle registered connection and returns JEUS's response.
     */
    public Response forward(Request request) throws IOException {
        Connection connection;
        try {
            connection = idleConnections.poll(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted while waiting for a WJP connection");
        }
        if (connection == null) {
            throw new IOException("no registered WJP connection from JEUS within " + TIMEOUT_MILLIS + " ms");
        }
        Exchange exchange = new Exchange(request.method);
        connection.exchange = exchange;
        try {
            connection.sendRequest(request);
            Response response = exchange.await(TIMEOUT_MILLIS);
            connection.exchange = null;
            connection.offerIfIdle();
            return response;
        } catch (IOException e) {
            connection.close();
            throw e;
        }
    }

    /** Sends a GET request for the URI (path and query) with a Host header. */
    public Response get(String uri) throws IOException {
        Request request = new Request("GET", uri);
        request.addHeader("Host", "localhost");
        return forward(request);
    }

    /**
     * Registers this WebtoB's WJP port with JEUS over CWDP (as a WebtoB of the cloud does): connects to the JEUS
     * server's base listener and sends the registration; a thread then reads what JEUS sends (the number of web
     * servers of the group, pings, which it answers) until {@link #unregisterCwdp()} or close().
     */
    public void registerCwdp(String jeusHost, int jeusPort, String groupId) throws IOException {
        final Socket socket = new Socket(jeusHost, jeusPort);
        cwdpSocket = socket;
        writeCwdp(new CWDPMessage.Register(getPort(), groupId));
        startThread("WebtoBPeer-cwdp", new Runnable() {
            public void run() {
                readCwdp(socket);
            }
        });
    }

    /** Sends the CWDP unregistration (the WebtoB leaves its group). */
    public void unregisterCwdp() throws IOException {
        writeCwdp(new CWDPMessage.Unregister());
    }

    /** Waits until JEUS has told over CWDP that the group has count web servers. */
    public boolean awaitCwdpWebServerCount(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (cwdpWebServerCount != count) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private synchronized void writeCwdp(CWDPMessage message) throws IOException {
        OutputStream out = cwdpSocket.getOutputStream();
        out.write(message.getMessageByte());
        out.flush();
    }

    private void readCwdp(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[CWDPMessage.MESSAGE_SIZE];
            while (!closed) {
                in.readFully(header);
                if (header[0] != CWDPMessage.MAGIC_CODE[0] || header[1] != CWDPMessage.MAGIC_CODE[1]) {
                    throw new IOException("bad CWDP magic code " + header[0] + " " + header[1]);
                }
                in.readFully(new byte[header[4] & 0xFF]);
                if (header[2] == CWDPMessage.OPCODE_SCALE_WEB) {
                    cwdpWebServerCount = header[3] & 0xFF;
                } else if (header[2] == CWDPMessage.OPCODE_PING) {
                    writeCwdp(new CWDPMessage.Pong());
                } else if (header[2] != CWDPMessage.OPCODE_SCALE_JEUS) {
                    log("unexpected CWDP message " + header[2]);
                }
            }
        } catch (IOException e) {
            if (!closed && !(e instanceof EOFException)) {
                log("CWDP connection: " + e);
            }
        }
    }

    /** Stops listening and closes all connections. */
    public void close() {
        closed = true;
        Socket cwdp = cwdpSocket;
        if (cwdp != null) {
            try {
                cwdp.close();
            } catch (IOException ignore) {
            }
        }
        for (ServerSocket serverSocket : listeners) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ignore) {
                }
            }
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    private void accept(int hthId) {
        ServerSocket serverSocket = listeners[hthId];
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Connection connection = new Connection(socket, hthId);
                connections.add(connection);
                startThread("WebtoBPeer-hth" + hthId + "-" + socket.getPort(), connection);
            } catch (IOException e) {
                if (!closed) {
                    log("accept on HTH " + hthId + " failed: " + e);
                }
                return;
            }
        }
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    static void log(String message) {
        System.err.println("[WebtoBPeer] " + message);
    }

    /**
     * One connection from JEUS: registers it, then reads what JEUS sends on it.
     */
    private final class Connection implements Runnable {
        final Socket socket;
        final int hthId;
        DataInputStream in;
        OutputStream out;
        int connectionId;
        int svri;
        boolean longTypeLength;
        volatile boolean registered;
        volatile boolean suspended;
        volatile boolean unregistered;
        volatile Exchange exchange;

        Connection(Socket socket, int hthId) {
            this.socket = socket;
            this.hthId = hthId;
        }

        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                if (wjpVersion == 1) {
                    registerV1();
                } else {
                    registerV2();
                }
                registered = true;
                offerIfIdle();
                while (!closed) {
                    if (wjpVersion == 1) {
                        readMessageV1();
                    } else {
                        readMessageV2();
                    }
                }
            } catch (IOException e) {
                Exchange current = exchange;
                if (current != null) {
                    current.fail(e);
                }
            } finally {
                close();
            }
        }

        void offerIfIdle() {
            if (registered && !suspended && !unregistered && exchange == null && !socket.isClosed()
                    && !idleConnections.contains(this)) {
                idleConnections.offer(this);
            }
        }

        void close() {
            idleConnections.remove(this);
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            Exchange current = exchange;
            if (current != null) {
                current.fail(new EOFException("the WJP connection closed"));
            }
        }

        synchronized void write(byte[]... parts) throws IOException {
            for (byte[] part : parts) {
                out.write(part);
            }
            out.flush();
        }

        /* ---------------------------- WJP version 1 ---------------------------- */

        private void registerV1() throws IOException {
            byte[] header = new byte[WJPV1Constants.HEADER_SIZE];
            in.readFully(header);
            checkV1Magic(header);
            int type = readInt(header, WJPV1Constants.TYPE_OFFSET);
            if (type != WJPV1Constants.TM_HTTP_REG) {
                throw new IOException("expected a WJP 1 registration (" + WJPV1Constants.TM_HTTP_REG + "), got "
                        + type);
            }
            // the session routing information follows the header
            int routingLength = readInt(header, WJPV1Constants.MSIZE_OFFSET);
            if (routingLength < 0) {
                throw new IOException("bad WJP 1 registration length " + routingLength);
            }
            in.readFully(new byte[routingLength]);
            connectionId = readInt(header, WJPV1Constants.ETC_OFFSET);
            int requestedFlags = readInt(header, WJPV1Constants.SVCIFLAG_OFFSET);
            // the capabilities this stand-in grants when JEUS asks for them
            int grantedFlags = requestedFlags
                    & (WJPV1Constants.SPR_SUSPEND_RESUME_REQ | WJPV1Constants.SUPPORT_LONG_TYPE_LENGTH_BODY);
            longTypeLength = (grantedFlags & WJPV1Constants.SUPPORT_LONG_TYPE_LENGTH_BODY) != 0;
            svri = nextSvri(readInt(header, WJPV1Constants.RCODE_OFFSET));

            byte[] reply = newV1Header(WJPV1Constants.TM_HTTP_REG_REPLY);
            NetUtil.writeInt(reply, WJPV1Constants.RCODE_OFFSET, svri);
            NetUtil.writeInt(reply, WJPV1Constants.CLIID_OFFSET, clientIdGenerator.getAndIncrement());
            NetUtil.writeInt(reply, WJPV1Constants.ETC_OFFSET, connectionId);
            NetUtil.writeInt(reply, WJPV1Constants.MSIZE_OFFSET, 0);
            NetUtil.writeInt(reply, WJPV1Constants.SVCIFLAG_OFFSET, grantedFlags);
            // the server process index: this stand-in's index of the connection (JEUS echoes it when suspending)
            NetUtil.writeInt(reply, WJPV1Constants.SVCICD_OFFSET, svri);
            write(reply);
        }

        private void sendRequestV1(Request request) throws IOException {
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            writeV1Field(fields, 'M', request.method);
            writeV1Field(fields, 'R', request.uri);
            writeV1Field(fields, 'P', request.protocol);
            writeV1Field(fields, 'S', request.serverName);
            writeV1Field(fields, 'E', "REMOTE_ADDR\t" + request.remoteAddr);
            writeV1Field(fields, 'E', "REMOTE_HOST\t" + request.remoteAddr);
            writeV1Field(fields, 'E', "REMOTE_PORT\t" + request.remotePort);
            writeV1Field(fields, 'E', "SERVER_PORT\t" + request.serverPort);
            writeV1Field(fields, 'E', "REQUEST_SCHEME\t" + request.scheme);
            for (String[] header : request.headers) {
                writeV1Field(fields, 'H', header[0] + "\t" + header[1]);
            }
            fields.write(latin1("0000"));
            byte[] httpHeaders = fields.toByteArray();
            long contentLength = request.body.length;
            long bodySize = httpHeaders.length + contentLength;
            if (!longTypeLength && bodySize > Integer.MAX_VALUE) {
                throw new IOException("request too large for WJP 1 without long lengths: " + bodySize);
            }

            byte[] header = newV1Header(V1_HTTP_REQUEST);
            NetUtil.writeInt(header, WJPV1Constants.SEQNO_OFFSET, sequenceGenerator.getAndIncrement());
            NetUtil.writeInt(header, WJPV1Constants.CLIID_OFFSET, clientIdGenerator.getAndIncrement());
            NetUtil.writeInt(header, WJPV1Constants.CONTENT_LENGTH_OFFSET, (int) contentLength);
            NetUtil.writeInt(header, WJPV1Constants.MSIZE_OFFSET, (int) bodySize);
            if (longTypeLength) {
                NetUtil.writeInt(header, WJPV1Constants.CONTENT_LENGTH_LONG_OFFSET, (int) (contentLength >>> 32));
                NetUtil.writeInt(header, WJPV1Constants.MSIZE_LONG_OFFSET, (int) (bodySize >>> 32));
            }
            write(header, httpHeaders, request.body);
        }

        private void readMessageV1() throws IOException {
            byte[] header = new byte[WJPV1Constants.HEADER_SIZE];
            in.readFully(header);
            checkV1Magic(header);
            int type = readInt(header, WJPV1Constants.TYPE_OFFSET);
            switch (type) {
                case WJPV1Constants.TM_HTTP_REPLY:
                case WJPV1Constants.TM_HTTP_EREPLY:
                case WJPV1Constants.TM_HTTP_REPLY_CONT:
                case WJPV1Constants.TM_HTTP_REPLY_END: {
                    int size = readInt(header, WJPV1Constants.MSIZE_OFFSET);
                    byte[] message = readBytes(size);
                    Exchange current = exchange;
                    if (current == null) {
                        log("WJP 1 response message (" + type + ") without a request on " + this);
                        return;
                    }
                    if (current.status < 0) {
                        current.status = readInt(header, WJPV1Constants.RCODE_OFFSET);
                    }
                    current.append(message, 0, message.length);
                    if (type == WJPV1Constants.TM_HTTP_REPLY_END || type == WJPV1Constants.TM_HTTP_EREPLY
                            || (type == WJPV1Constants.TM_HTTP_REPLY && current.isHttpComplete(true))) {
                        current.complete();
                    }
                    return;
                }
                case WJPV1Constants.TM_TPROC_UNREG: {
                    // JEUS unregisters this connection (its thread ends)
                    unregistered = true;
                    idleConnections.remove(this);
                    write(newV1Header(WJPV1Constants.TM_TPROC_UNREG_REPLY));
                    return;
                }
                case WJPV1Constants.TM_SUSPEND_REQUEST: {
                    suspended = true;
                    idleConnections.remove(this);
                    write(newV1Header(WJPV1Constants.TM_SUSPEND_REPLY));
                    return;
                }
                case WJPV1Constants.TM_RESUME_REQUEST: {
                    suspended = false;
                    offerIfIdle();
                    return;
                }
                default: {
                    int size = readInt(header, WJPV1Constants.MSIZE_OFFSET);
                    readBytes(Math.max(size, 0));
                    log("unexpected WJP 1 message type " + type + " on " + this);
                }
            }
        }

        /* ---------------------------- WJP version 2 ---------------------------- */

        private void registerV2() throws IOException {
            byte[] header = new byte[WJPV2Constants.HEADER_SIZE];
            in.readFully(header);
            checkV2Header(header);
            int type = header[3] & V2_TYPE_MASK;
            if (type != WJPV2Constants.MESSAGE_TYPE_REGISTRATION) {
                throw new IOException("expected a WJP 2 registration, got message type " + type);
            }
            byte[] body = readBytes(readInt(header, 4));
            int requestedSvri = 0;
            int attributeCount = readUShort(body, 0);
            int offset = 2;
            for (int i = 0; i < attributeCount; i++) {
                int id = body[offset++];
                int attributeType = body[offset++];
                if (id == WJPV2Constants.REGISTRATION_ATTR_CONNECTION_ID
                        && attributeType == WJPV2Constants.TYPE_USHORT) {
                    connectionId = readUShort(body, offset);
                } else if (id == WJPV2Constants.REGISTRATION_ATTR_SVRI && attributeType == WJPV2Constants.TYPE_INT) {
                    requestedSvri = readInt(body, offset);
                }
                offset = skipV2Value(body, offset, attributeType);
            }
            svri = nextSvri(requestedSvri);

            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            writeUShort(reply, 2);
            reply.write(WJPV2Constants.REGISTRATION_ATTR_CONNECTION_ID);
            reply.write(WJPV2Constants.TYPE_USHORT);
            writeUShort(reply, connectionId);
            reply.write(WJPV2Constants.REGISTRATION_ATTR_SVRI);
            reply.write(WJPV2Constants.TYPE_INT);
            writeInt(reply, svri);
            byte[] replyBody = reply.toByteArray();
            write(newV2Header(WJPV2Constants.MESSAGE_TYPE_REGISTRATION, replyBody.length), replyBody);
        }

        private void sendRequestV2(Request request) throws IOException {
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            int methodCode = indexOf(WJPV2Header.METHOD_ARRAY, request.method);
            headers.write(methodCode);
            if (methodCode == 0) {
                writeV2String(headers, request.method);
            }
            int protocolCode = indexOf(HttpServletRequestImpl.PROTOCOL_ARRAY, request.protocol);
            headers.write(protocolCode);
            if (protocolCode == 0) {
                writeV2String(headers, request.protocol);
            }
            String path = request.uri;
            String query = null;
            int question = path.indexOf('?');
            if (question >= 0) {
                query = path.substring(question + 1);
                path = path.substring(0, question);
            }
            writeV2String(headers, path);

            ByteArrayOutputStream attributes = new ByteArrayOutputStream();
            int attributeCount = 0;
            attributeCount += writeV2IntAttribute(attributes, WJPV2Constants.REQUEST_ATTRIBUTE_ID_CLIENT_ID,
                    clientIdGenerator.getAndIncrement());
            attributeCount += writeV2IntAttribute(attributes, WJPV2Constants.REQUEST_ATTRIBUTE_ID_SEQUENCE_NUMBER,
                    sequenceGenerator.getAndIncrement());
            attributeCount += writeV2StringAttribute(attributes, WJPV2Constants.REQUEST_ATTRIBUTE_ID_REMOTE_IP,
                    request.remoteAddr);
            attributeCount += writeV2IntAttribute(attributes, WJPV2Constants.REQUEST_ATTRIBUTE_ID_REMOTE_PORT,
                    request.remotePort);
            attributeCount += writeV2StringAttribute(attributes, WJPV2Constants.REQUEST_ATTRIBUTE_ID_SERVER_NAME,
                    request.serverName);
            attributeCount += writeV2IntAttribute(attributes, WJPV2Constants.REQUEST_ATTRIBUTE_ID_SERVER_PORT,
                    request.serverPort);
            attributeCount += writeV2StringAttribute(attributes, WJPV2Constants.REQUEST_ATTRIBUTE_ID_SCHEME,
                    request.scheme);
            if (request.body.length > 0 || header(request.headers, "Content-Length") != null) {
                attributes.write(WJPV2Constants.REQUEST_ATTRIBUTE_ID_CONTENT_LENGTH);
                attributes.write(WJPV2Constants.TYPE_LONG);
                writeLong(attributes, request.body.length);
                attributeCount++;
            }
            if (query != null) {
                attributeCount += writeV2StringAttribute(attributes, WJPV2Constants.REQUEST_ATTRIBUTE_ID_QUERY_STRING,
                        query);
            }
            writeUShort(headers, attributeCount);
            headers.write(attributes.toByteArray());

            writeUShort(headers, request.headers.size());
            for (String[] header : request.headers) {
                int nameCode = indexOf(WJPV2Header.HTTP_HEADER_ARRAY, header[0].toLowerCase(Locale.ENGLISH));
                headers.write(nameCode);
                if (nameCode == 0) {
                    writeV2String(headers, header[0]);
                }
                writeV2String(headers, header[1]);
            }

            byte[] requestHeaders = headers.toByteArray();
            byte[] headerLength = new byte[4];
            NetUtil.writeInt(headerLength, 0, requestHeaders.length);
            long messageLength = 4L + requestHeaders.length + request.body.length;
            if (messageLength > Integer.MAX_VALUE) {
                throw new IOException("request too large for one WJP 2 message: " + messageLength);
            }
            byte[] header = newV2Header(WJPV2Constants.MESSAGE_TYPE_HTTP_REQUEST | WJPV2Constants.LAST_BIT_MASK,
                    (int) messageLength);
            write(header, headerLength, requestHeaders, request.body);
        }

        private void readMessageV2() throws IOException {
            byte[] header = new byte[WJPV2Constants.HEADER_SIZE];
            in.readFully(header);
            checkV2Header(header);
            int info = header[3] & 0xFF;
            int type = info & V2_TYPE_MASK;
            boolean last = (info & WJPV2Constants.LAST_BIT_MASK) != 0;
            if (type == WJPV2Constants.MESSAGE_TYPE_CONTROL) {
                int controlType = header[4];
                readBytes(readUShort(header, 6));
                switch (controlType) {
                    case WJPV2Constants.CONTROL_MESSAGE_TYPE_JEUS_SHUTDOWN:
                        unregistered = true;
                        idleConnections.remove(this);
                        write(newV2ControlHeader(WJPV2Constants.CONTROL_MESSAGE_TYPE_REPLY_TO_JEUS_SHUTDOWN));
                        return;
                    case WJPV2Constants.CONTROL_MESSAGE_TYPE_SUSPEND:
                        suspended = true;
                        idleConnections.remove(this);
                        write(newV2ControlHeader(WJPV2Constants.CONTROL_MESSAGE_TYPE_REPLY_TO_SUSPEND));
                        return;
                    case WJPV2Constants.CONTROL_MESSAGE_TYPE_RESUME:
                        suspended = false;
                        offerIfIdle();
                        return;
                    default:
                        log("unexpected WJP 2 control message " + controlType + " on " + this);
                        return;
                }
            }
            byte[] body = readBytes(readInt(header, 4));
            if (type != WJPV2Constants.MESSAGE_TYPE_HTTP_RESPONSE
                    && type != WJPV2Constants.MESSAGE_TYPE_HTTP_RESPONSE_BODY) {
                log("unexpected WJP 2 message type " + type + " on " + this);
                return;
            }
            Exchange current = exchange;
            if (current == null) {
                log("WJP 2 response message without a request on " + this);
                return;
            }
            int offset = 0;
            if (type == WJPV2Constants.MESSAGE_TYPE_HTTP_RESPONSE) {
                // response attributes: their length, then their count and the attributes
                int attributesLength = readUShort(body, 0);
                int end = 2 + attributesLength;
                int attributeCount = readUShort(body, 2);
                int attributeOffset = 4;
                for (int i = 0; i < attributeCount && attributeOffset < end; i++) {
                    int id = body[attributeOffset++];
                    int attributeType = body[attributeOffset++];
                    if (id == WJPV2Constants.RESPONSE_ATTRIBUTE_ID_STATUS_CODE
                            && attributeType == WJPV2Constants.TYPE_USHORT) {
                        current.status = readUShort(body, attributeOffset);
                    } else if (id == WJPV2Constants.RESPONSE_ATTRIBUTE_ID_HEADER_LENGTH
                            && attributeType == WJPV2Constants.TYPE_INT) {
                        current.httpHeaderLength = readInt(body, attributeOffset);
                    }
                    attributeOffset = skipV2Value(body, attributeOffset, attributeType);
                }
                offset = end;
            }
            current.append(body, offset, body.length - offset);
            if (last) {
                current.complete();
            }
        }

        /* ------------------------------------------------------------------------ */

        void sendRequest(Request request) throws IOException {
            if (wjpVersion == 1) {
                sendRequestV1(request);
            } else {
                sendRequestV2(request);
            }
        }

        private byte[] readBytes(int length) throws IOException {
            if (length < 0) {
                throw new IOException("bad WJP message length " + length);
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return bytes;
        }

        @Override
        public String toString() {
            return "HTH " + hthId + " connection " + connectionId + " (" + socket.getRemoteSocketAddress() + ")";
        }
    }

    private int nextSvri(int requested) {
        // a reconnecting JEUS thread asks again for the service index it had
        return requested > 0 ? requested : svriGenerator.getAndIncrement();
    }

    /**
     * The response to one forwarded request, put together from JEUS's WJP response messages.
     */
    private static final class Exchange {
        final String method;
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        final CountDownLatch done = new CountDownLatch(1);
        volatile int status = -1;
        volatile int httpHeaderLength = -1;
        volatile IOException failure;

        Exchange(String method) {
            this.method = method;
        }

        synchronized void append(byte[] bytes, int offset, int length) {
            raw.write(bytes, offset, length);
        }

        void complete() {
            done.countDown();
        }

        void fail(IOException e) {
            if (done.getCount() > 0) {
                failure = e;
                done.countDown();
            }
        }

        /**
         * Whether the bytes so far hold a whole HTTP response by its own framing; without framing (no length, not
         * chunked), whatever came is taken as whole when messageEnds.
         */
        synchronized boolean isHttpComplete(boolean messageEnds) {
            byte[] bytes = raw.toByteArray();
            int headerEnd = HttpMessage.headerEnd(bytes, 0);
            if (headerEnd < 0) {
                return false;
            }
            HttpMessage head = HttpMessage.parseHead(bytes, headerEnd);
            int code = head.status;
            if ("HEAD".equalsIgnoreCase(method) || (code >= 100 && code < 200) || code == 204 || code == 304) {
                return true;
            }
            String transferEncoding = header(head.headers, "Transfer-Encoding");
            if (transferEncoding != null && transferEncoding.toLowerCase(Locale.ENGLISH).contains("chunked")) {
                return HttpMessage.dechunk(bytes, headerEnd) != null;
            }
            String contentLength = header(head.headers, "Content-Length");
            if (contentLength != null) {
                return bytes.length - headerEnd >= Long.parseLong(contentLength.trim());
            }
            return messageEnds;
        }

        Response await(long timeoutMillis) throws IOException {
            try {
                if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    throw new IOException("no complete WJP response from JEUS within " + timeoutMillis + " ms");
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted while waiting for the WJP response");
            }
            if (failure != null) {
                throw failure;
            }
            byte[] bytes;
            synchronized (this) {
                bytes = raw.toByteArray();
            }
            return Response.parse(bytes, status, httpHeaderLength, method);
        }
    }

    /* ------------------------------- requests and responses ------------------------------- */

    /**
     * An HTTP request to forward to JEUS, as WebtoB received it from a client.
     */
    public static final class Request {
        final String method;
        final String uri;
        String protocol = "HTTP/1.1";
        final List<String[]> headers = new ArrayList<String[]>();
        byte[] body = new byte[0];
        /**
         * get() keeps these fixed client and server values in every request it builds. Only
         * serveHttp replaces them with the addresses and ports of the real HTTP connection,
         * whereas a web server in front of an application server passes on those of each actual
         * client.
         */
        String remoteAddr = "127.0.0.1";
        int remotePort = 50000;
        String serverName = "localhost";
        int serverPort = 80;
        String scheme = "http";

        /**
         * @param method the HTTP method
         * @param uri    the request URI with its query string
         */
        public Request(String method, String uri) {
            this.method = method;
            this.uri = uri;
        }

        public Request protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Request addHeader(String name, String value) {
            headers.add(new String[] { name, value });
            return this;
        }

        public Request client(String remoteAddr, int remotePort) {
            this.remoteAddr = remoteAddr;
            this.remotePort = remotePort;
            return this;
        }

        public Request server(String scheme, String serverName, int serverPort) {
            this.scheme = scheme;
            this.serverName = serverName;
            this.serverPort = serverPort;
            return this;
        }
    }

    /**
     * JEUS's HTTP response: status, headers and the body (chunked transfer coding removed).
     */
    public static final class Response {
        private final int status;
        private final String reason;
        private final List<String[]> headers;
        private final byte[] body;

        Response(int status, String reason, List<String[]> headers, byte[] body) {
            this.status = status;
            this.reason = reason;
            this.headers = Collections.unmodifiableList(headers);
            this.body = body;
        }

        static Response parse(byte[] bytes, int attributeStatus, int httpHeaderLength, String method)
                throws IOException {
            int headerEnd = HttpMessage.headerEnd(bytes, 0);
            boolean hasHead = headerEnd > 0 && startsWith(bytes, "HTTP/")
                    && (httpHeaderLength < 0 || httpHeaderLength == headerEnd);
            if (!hasHead) {
                // no status line and headers (HTTP/0.9): the bytes are the body
                return new Response(attributeStatus > 0 ? attributeStatus : 200, "", new ArrayList<String[]>(),
                        bytes);
            }
            HttpMessage head = HttpMessage.parseHead(bytes, headerEnd);
            byte[] body;
            String transferEncoding = header(head.headers, "Transfer-Encoding");
            if ("HEAD".equalsIgnoreCase(method)) {
                body = new byte[0];
            } else if (transferEncoding != null
                    && transferEncoding.toLowerCase(Locale.ENGLISH).contains("chunked")) {
                body = HttpMessage.dechunk(bytes, headerEnd);
                if (body == null) {
                    throw new IOException("incomplete chunked response body from JEUS");
                }
            } else {
                int length = bytes.length - headerEnd;
                String contentLength = header(head.headers, "Content-Length");
                if (contentLength != null) {
                    length = (int) Math.min(length, Long.parseLong(contentLength.trim()));
                }
                body = new byte[length];
                System.arraycopy(bytes, headerEnd, body, 0, length);
            }
            return new Response(head.status, head.reason, head.headers, body);
        }

        public int getStatus() {
            return status;
        }

        public String getHeader(String name) {
            return header(headers, name);
        }

        public String getBodyAsString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return status + " " + reason + " (" + body.length + " bytes)";
        }
    }

    /** The head of an HTTP message: status line and headers. */
    private static final class HttpMessage {
        int status;
        String reason = "";
        final List<String[]> headers = new ArrayList<String[]>();

        /** The offset just after the blank line that ends the head, or -1. */
        static int headerEnd(byte[] bytes, int from) {
            for (int i = from; i + 3 < bytes.length; i++) {
                if (bytes[i] == '\r' && bytes[i + 1] == '\n' && bytes[i + 2] == '\r' && bytes[i + 3] == '\n') {
                    return i + 4;
                }
            }
            return -1;
        }

        static HttpMessage parseHead(byte[] bytes, int headerEnd) {
            HttpMessage message = new HttpMessage();
            String[] lines = new String(bytes, 0, headerEnd, StandardCharsets.ISO_8859_1).split("\r\n");
            String[] statusLine = lines[0].split(" ", 3);
            if (statusLine.length > 1) {
                try {
                    message.status = Integer.parseInt(statusLine[1].trim());
                } catch (NumberFormatException ignore) {
                }
            }
            if (statusLine.length > 2) {
                message.reason = statusLine[2];
            }
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    message.headers.add(new String[] { lines[i].substring(0, colon).trim(),
                            lines[i].substring(colon + 1).trim() });
                }
            }
            return message;
        }

        /** Removes the chunked transfer coding; null while the last chunk has not come (or the coding is bad). */
        static byte[] dechunk(byte[] bytes, int offset) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int position = offset;
            while (true) {
                int lineEnd = lineEnd(bytes, position);
                if (lineEnd < 0) {
                    return null;
                }
                String sizeLine = new String(bytes, position, lineEnd - position, StandardCharsets.ISO_8859_1);
                int semicolon = sizeLine.indexOf(';');
                if (semicolon >= 0) {
                    sizeLine = sizeLine.substring(0, semicolon);
                }
                int size;
                try {
                    size = Integer.parseInt(sizeLine.trim(), 16);
                } catch (NumberFormatException e) {
                    return null;
                }
                position = lineEnd + 2;
                if (size == 0) {
                    // trailers up to the blank line
                    while (true) {
                        int trailerEnd = lineEnd(bytes, position);
                        if (trailerEnd < 0) {
                            return null;
                        }
                        if (trailerEnd == position) {
                            return body.toByteArray();
                        }
                        position = trailerEnd + 2;
                    }
                }
                if (position + size + 2 > bytes.length) {
                    return null;
                }
                body.write(bytes, position, size);
                position += size + 2;
            }
        }

        private static int lineEnd(byte[] bytes, int from) {
            for (int i = from; i + 1 < bytes.length; i++) {
                if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                    return i;
                }
            }
            return -1;
        }
    }

    /* ------------------------------- encoding helpers ------------------------------- */

    private static byte[] newV1Header(int type) {
        byte[] header = new byte[WJPV1Constants.HEADER_SIZE];
        NetUtil.writeInt(header, 0, WJPV1Constants.MAGIC_NUMBER);
        NetUtil.writeInt(header, WJPV1Constants.TYPE_OFFSET, type);
        return header;
    }

    private static void checkV1Magic(byte[] header) throws IOException {
        int magic = readInt(header, 0);
        if (magic != WJPV1Constants.MAGIC_NUMBER) {
            throw new IOException("bad WJP 1 magic number " + magic);
        }
    }

    private static void writeV1Field(ByteArrayOutputStream out, char id, String value) throws IOException {
        byte[] bytes = latin1(value);
        if (bytes.length > 9999) {
            throw new IOException("WJP 1 field too long (" + bytes.length + " bytes): " + id);
        }
        out.write(latin1(String.format("%04d", bytes.length)));
        out.write(id);
        out.write(bytes);
    }

    private static byte[] newV2Header(int info, int messageLength) {
        byte[] header = new byte[WJPV2Constants.HEADER_SIZE];
        writeShort(header, 0, WJPV2Constants.MAGIC_NUMBER);
        header[2] = WJPV2Constants.VERSION;
        header[3] = (byte) info;
        NetUtil.writeInt(header, 4, messageLength);
        return header;
    }

    private static byte[] newV2ControlHeader(int controlType) {
        byte[] header = new byte[WJPV2Constants.HEADER_SIZE];
        writeShort(header, 0, WJPV2Constants.MAGIC_NUMBER);
        header[2] = WJPV2Constants.VERSION;
        header[3] = WJPV2Constants.MESSAGE_TYPE_CONTROL;
        header[4] = (byte) controlType;
        return header;
    }

    private static void checkV2Header(byte[] header) throws IOException {
        int magic = readUShort(header, 0);
        if (magic != WJPV2Constants.MAGIC_NUMBER) {
            throw new IOException("bad WJP 2 magic number " + magic);
        }
        if (header[2] != WJPV2Constants.VERSION) {
            throw new IOException("bad WJP version " + header[2]);
        }
    }

    private static int writeV2IntAttribute(ByteArrayOutputStream out, int id, int value) {
        out.write(id);
        out.write(WJPV2Constants.TYPE_INT);
        writeInt(out, value);
        return 1;
    }

    private static int writeV2StringAttribute(ByteArrayOutputStream out, int id, String value) throws IOException {
        out.write(id);
        out.write(WJPV2Constants.TYPE_STRING);
        writeV2String(out, value);
        return 1;
    }

    private static void writeV2String(ByteArrayOutputStream out, String value) throws IOException {
        byte[] bytes = latin1(value);
        if (bytes.length > 0xFFFF) {
            throw new IOException("WJP 2 string too long: " + bytes.length + " bytes");
        }
        writeUShort(out, bytes.length);
        out.write(bytes);
    }

    /** The offset after an attribute value of the type. */
    private static int skipV2Value(byte[] bytes, int offset, int type) throws IOException {
        switch (type) {
            case WJPV2Constants.TYPE_STRING:
                return offset + 2 + readUShort(bytes, offset);
            case WJPV2Constants.TYPE_BYTE:
            case WJPV2Constants.TYPE_BOOLEAN:
                return offset + 1;
            case WJPV2Constants.TYPE_USHORT:
                return offset + 2;
            case WJPV2Constants.TYPE_INT:
                return offset + 4;
            case WJPV2Constants.TYPE_LONG:
                return offset + 8;
            case WJPV2Constants.TYPE_STRING_STRING: {
                int next = offset + 2 + readUShort(bytes, offset);
                return next + 2 + readUShort(bytes, next);
            }
            default:
                throw new IOException("unknown WJP 2 attribute type " + type);
        }
    }

    /** The value of the first header of that name (in any case), or null. */
    static String header(List<String[]> headers, String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    private static boolean startsWith(byte[] bytes, String prefix) {
        if (bytes.length < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (bytes[i] != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    static byte[] latin1(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void writeUShort(ByteArrayOutputStream out, int value) {
        out.write(value >>> 8);
        out.write(value);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static void writeLong(ByteArrayOutputStream out, long value) {
        writeInt(out, (int) (value >>> 32));
        writeInt(out, (int) value);
    }

    /* ------------------------------- by hand: an HTTP front end ------------------------------- */

    /**
     * Runs the stand-in with a small HTTP front end: each HTTP request (HTTP/1.x, body by Content-Length) on the HTTP
     * port goes to JEUS over WJP, and JEUS's response comes back (connection closed after each).
     * Arguments: the WJP port (the connector's network-address port), the HTTP port, and optionally the HTH count
     * (default 1), the WJP version (default 2), and the JEUS server's base listener (host:port) and the CWDP group
     * id to register with over CWDP.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java tmax.webtob.WebtoBPeer <wjp-port> <http-port> [hth-count] [wjp-version]"
                    + " [<jeus-host>:<jeus-base-port> <cwdp-group-id>]");
            System.exit(2);
        }
        int wjpPort = Integer.parseInt(args[0]);
        int httpPort = Integer.parseInt(args[1]);
        int hthCount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        int wjpVersion = args.length > 3 ? Integer.parseInt(args[3]) : 2;
        final WebtoBPeer peer = new WebtoBPeer(wjpPort, hthCount, wjpVersion);
        peer.start();
        log("waiting for JEUS on WJP port " + peer.getPort() + " (HTH count " + hthCount + ", WJP " + wjpVersion
                + "), HTTP on port " + httpPort);
        if (args.length > 5) {
            int colon = args[4].lastIndexOf(':');
            peer.registerCwdp(args[4].substring(0, colon), Integer.parseInt(args[4].substring(colon + 1)), args[5]);
            log("registered over CWDP with JEUS at " + args[4] + " in group " + args[5]);
        }
        final ServerSocket http = new ServerSocket(httpPort);
        while (true) {
            final Socket client = http.accept();
            startThread("WebtoBPeer-http-" + client.getPort(), new Runnable() {
                public void run() {
                    serveHttp(peer, client);
                }
            });
        }
    }

    private static void serveHttp(WebtoBPeer peer, Socket client) {
        try {
            InputStream in = client.getInputStream();
            String requestLine = readLine(in);
            // An empty first line makes the front end close the connection without a reply,
            // whereas an HTTP/1.1 server is expected to skip at least one empty line that comes
            // before the request line.
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] parts = requestLine.split(" ");
            // A request line of one word is still forwarded, with the URI taken as "/", whereas an
            // HTTP server answers an invalid request line with 400 Bad Request.
            Request request = new Request(parts[0], parts.length > 1 ? parts[1] : "/");
            if (parts.length > 2) {
                request.protocol(parts[2]);
            }
            request.client(client.getInetAddress().getHostAddress(), client.getPort());
            request.server("http", "localhost", client.getLocalPort());
            long contentLength = 0;
            String line;
            // Each header line is taken on its own: a folded continuation line has no colon and is
            // dropped, whereas an HTTP/1.1 server must either answer 400 Bad Request or join that
            // line to the header before it.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    request.addHeader(name, value);
                    if (name.equalsIgnoreCase("Content-Length")) {
                        contentLength = Long.parseLong(value);
                    } else if (name.equalsIgnoreCase("Host")) {
                        int portColon = value.lastIndexOf(':');
                        request.serverName = portColon > 0 ? value.substring(0, portColon) : value;
                    }
                }
            }
            // Only a Content-Length body is read. A request sent with Transfer-Encoding: chunked,
            // which an HTTP/1.1 server must accept, goes to JEUS with an empty body while its
            // Transfer-Encoding header is still forwarded. Its chunk bytes stay unread until the
            // socket is closed.
            if (contentLength > 0) {
                byte[] body = new byte[(int) contentLength];
                new DataInputStream(in).readFully(body);
                request.body = body;
            }

            Response response;
            try {
                response = peer.forward(request);
            } catch (IOException e) {
                log("forwarding " + requestLine + " failed: " + e);
                writeHttp(client.getOutputStream(), 502, "Bad Gateway", new ArrayList<String[]>(),
                        latin1("JEUS did not answer: " + e + "\n"));
                return;
            }
            writeHttp(client.getOutputStream(), response.status, response.reason, response.headers, response.body);
        } catch (IOException e) {
            log("HTTP client " + client.getRemoteSocketAddress() + ": " + e);
        } finally {
            try {
                client.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static void writeHttp(OutputStream out, int status, String reason, List<String[]> headers, byte[] body)
            throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        for (String[] header : headers) {
            String name = header[0];
            if (!name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")
                    && !name.equalsIgnoreCase("Connection")) {
                head.append(name).append(": ").append(header[1]).append("\r\n");
            }
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(latin1(head.toString()));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length;
                if (length > 0 && bytes[length - 1] == '\r') {
                    length--;
                }
                return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
            }
            line.write(c);
        }
        return line.size() > 0 ? new String(line.toByteArray(), StandardCharsets.ISO_8859_1) : null;
    }
}
