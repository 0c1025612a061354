/*
 * Stand-in for the Tmax server (TmaxSoft's TP monitor) that JEUS's Tmax connector (jeus.servlet.connection.TmaxConnector)
 * connects to. It speaks Tmax's side of the protocol as the engine defines it (TmaxConnector, TmaxRequestProcessor,
 * TmaxServletRequestImpl and jeus.servlet.engine.io.TmaxUtil, TmaxHeaderVer3, TmaxHeaderVer4): Tmax headers of big-endian
 * ints, 96 bytes for Tmax 3.x (magic 9999) or 136 bytes for Tmax 4.0 (magic 0x90352082).
 *  - The TMM (Tmax manager) port: JEUS registers (TM_TPROC_REG 101); the reply (1101) carries the server process index
 *    (spri), the number of CLH (client handler) processes with the ports they listen on (as data), and how many
 *    connections (CPC) JEUS may open to each. When JEUS asks to go down (TM_TPDOWN_REQ 48) the TMM tells it to
 *    (TM_DOWN_REQ 108) and answers its unregistration (105) with 1105; so does each CLH on the idle connections of
 *    JEUS's request processors.
 *  - Each CLH port: every JEUS request processor thread registers one connection (101, answered with 1101). A service
 *    call is a Tmax header with the service name (SVCINAME), the context path (SUBTYPE) and the data length (SVCILEN),
 *    then the data; TmaxPeerDispatcherConfig reads these for the engine. The servlet (a jeus.servlet.tcp.TmaxServlet)
 *    writes its reply header into response.getTmaxHeader() (at least SVCILEN, the reply data length) and the data as
 *    the response body; the engine sends that header, then the body.
 * Used by the tests and by hand (main). Not done: the HTTP gateway mode, XA recovery, CLH-added notices, pings.
 */
package tmax;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxUtil;

import static jeus.util.cnet.NetUtil.readInt;
import static jeus.util.cnet.NetUtil.writeInt;

/**
 * A Tmax stand-in: a TMM port and CLH ports that JEUS's Tmax connector registers with, and service calls to JEUS.
 */
public final class TmaxPeer implements Closeable {

    /** Tmax 3.x header: 96 bytes, magic 9999 (TmaxHeaderVer3). */
    public static final String VERSION_3 = "3X";
    /** Tmax 4.0 header: 136 bytes, magic 0x90352082 (TmaxHeaderVer4). */
    public static final String VERSION_4 = "40";

    /** A service call from a CLH to JEUS (every type but ping 203 and down 108 is a request for the engine). */
    public static final int TM_SVC_CALL = 1;

    /** How long call() waits for a registered connection and then for the reply. */
    private static final long TIMEOUT_MILLIS = 30000;

    private final int tmmPort;
    private final int clhCount;
    private final int cpcCount;
    private final TmaxHeader tmaxHeader;

    private ServerSocket tmmListener;
    private final ServerSocket[] clhListeners;
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
    private final BlockingQueue<Cpc> idleCpcs = new LinkedBlockingQueue<Cpc>();
    private final AtomicInteger registeredCpcs = new AtomicInteger();
    private final AtomicInteger sequenceGenerator = new AtomicInteger(1);
    private final AtomicInteger spriGenerator = new AtomicInteger(1);
    private final AtomicInteger clidGenerator = new AtomicInteger(1);
    private volatile boolean closed;

    /**
     * @param tmmPort      the TMM port (the connector's port; 0: any free port)
     * @param clhCount     the number of CLH processes (each listens on a free port)
     * @param cpcCount     how many connections JEUS may open to each CLH
     * @param tmaxVersion  {@link #VERSION_3} or {@link #VERSION_4} (the connector's tmax-version)
     */
    public TmaxPeer(int tmmPort, int clhCount, int cpcCount, String tmaxVersion) {
        if (VERSION_4.equals(tmaxVersion)) {
            tmaxHeader = TmaxUtil.VER4_HEADER;
        } else if (VERSION_3.equalsIgnoreCase(tmaxVersion)) {
            tmaxHeader = TmaxUtil.VER3_HEADER;
        } else {
            throw new IllegalArgumentException("Tmax version must be 3X or 40: " + tmaxVersion);
        }
        if (clhCount < 1 || cpcCount < 1) {
            throw new IllegalArgumentException("CLH and CPC counts must be positive");
        }
        this.tmmPort = tmmPort;
        this.clhCount = clhCount;
        this.cpcCount = cpcCount;
        this.clhListeners = new ServerSocket[clhCount];
    }

    /** Binds the TMM port and the CLH ports and starts accepting JEUS's connections. */
    public void start() throws IOException {
        try {
            tmmListener = bind(tmmPort);
            for (int i = 0; i < clhCount; i++) {
                clhListeners[i] = bind(0);
            }
        } catch (IOException e) {
            close();
            throw e;
        }
        startThread("TmaxPeer-tmm-acceptor", new Runnable() {
            public void run() {
                acceptTmm();
            }
        });
        for (int i = 0; i < clhCount; i++) {
            final int clhId = i;
            startThread("TmaxPeer-clh" + i + "-acceptor", new Runnable() {
                public void run() {
                    acceptClh(clhId);
                }
            });
        }
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        return serverSocket;
    }

    /** The TMM port. */
    public int getPort() {
        return tmmListener != null ? tmmListener.getLocalPort() : tmmPort;
    }

    /** The port CLH clhId listens on. */
    public int getClhPort(int clhId) {
        return clhListeners[clhId].getLocalPort();
    }

    /** The number of registered connections (CPC) from JEUS's request processors. */
    public int getConnectionCount() {
        return registeredCpcs.get();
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
     * Calls a service of JEUS: sends the service request over a registered connection and returns the reply.
     *
     * @param contextPath the context path of the web module (at most 15 characters; "" for the root)
     * @param service     the service name: the servlet path without its leading "/"
     * @param data        the request data (the servlet reads it as the request body)
     */
    public Reply call(String contextPath, String service, byte[] data) throws IOException {
        Cpc cpc;
        try {
            cpc = idleCpcs.poll(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted while waiting for a Tmax connection");
        }
        if (cpc == null) {
            throw new IOException("no registered connection from JEUS within " + TIMEOUT_MILLIS + " ms");
        }
        try {
            byte[] header = TmaxUtil.makeHeader(tmaxHeader, TM_SVC_CALL);
            writeInt(header, tmaxHeader.SEQNO_OFFSET(), sequenceGenerator.getAndIncrement());
            writeInt(header, tmaxHeader.CLID_OFFSET(), cpc.clid);
            writeString(header, tmaxHeader.SUBTYPE_OFFSET(), contextPath, tmaxHeader.TMAX_SUBTYPE_LENGTH());
            writeString(header, tmaxHeader.SVCINAME_OFFSET(), service, tmaxHeader.TMAX_NAME_LENGTH());
            writeInt(header, tmaxHeader.SVCILEN_OFFSET(), data.length);
            cpc.socket.setSoTimeout((int) TIMEOUT_MILLIS);
            OutputStream out = cpc.socket.getOutputStream();
            out.write(header);
            out.write(data);
            out.flush();

            byte[] replyHeader = readHeader(cpc.in);
            int length = readInt(replyHeader, tmaxHeader.SVCILEN_OFFSET());
            if (length < 0) {
                throw new IOException("bad reply data length " + length);
            }
            byte[] replyData = new byte[length];
            cpc.in.readFully(replyData);
            idleCpcs.offer(cpc);
            return new Reply(readInt(replyHeader, tmaxHeader.MSGTYPE_OFFSET()), replyData);
        } catch (IOException e) {
            closeCpc(cpc);
            throw e;
        }
    }

    /** Stops listening and closes all connections. */
    public void close() {
        closed = true;
        closeQuietly(tmmListener);
        for (ServerSocket serverSocket : clhListeners) {
            closeQuietly(serverSocket);
        }
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
    }

    /* ---------------------------------- TMM ---------------------------------- */

    private void acceptTmm() {
        while (!closed) {
            final Socket socket;
            try {
                socket = tmmListener.accept();
            } catch (IOException e) {
                if (!closed) {
                    log("TMM accept failed: " + e);
                }
                return;
            }
            sockets.add(socket);
            startThread("TmaxPeer-tmm-" + socket.getPort(), new Runnable() {
                public void run() {
                    serveTmm(socket);
                }
            });
        }
    }

    private void serveTmm(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] request = readHeader(in);
            int msgtype = readInt(request, tmaxHeader.MSGTYPE_OFFSET());
            if (msgtype != TmaxHeader.TM_TPROC_REG) {
                throw new IOException("expected a server registration (" + TmaxHeader.TM_TPROC_REG + "), got "
                        + msgtype);
            }
            // the reply: spri, the CLH count and ports, the CPC count, the process type JEUS gave
            byte[] reply = TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_TPROC_REG_REPLY);
            writeInt(reply, tmaxHeader.TYPE_OFFSET(), readInt(request, tmaxHeader.TYPE_OFFSET()));
            writeInt(reply, tmaxHeader.SVCICD_OFFSET(), spriGenerator.getAndIncrement());
            writeInt(reply, tmaxHeader.RCODE_OFFSET(), clhCount);
            writeInt(reply, tmaxHeader.ETC_OFFSET(), cpcCount);
            writeInt(reply, tmaxHeader.CLID_OFFSET(), clidGenerator.getAndIncrement());
            writeInt(reply, tmaxHeader.ETC2_OFFSET(), 0);
            writeInt(reply, tmaxHeader.SVCILEN_OFFSET(), clhCount * 4);
            byte[] ports = new byte[clhCount * 4];
            for (int i = 0; i < clhCount; i++) {
                writeInt(ports, i * 4, getClhPort(i));
            }
            out.write(reply);
            out.write(ports);
            out.flush();

            while (!closed) {
                byte[] header = readHeader(in);
                int type = readInt(header, tmaxHeader.MSGTYPE_OFFSET());
                switch (type) {
                    case TmaxHeader.TM_TPDOWN_REQ:
                        // JEUS goes down: tell it to unregister, and its request processors on their CLH connections
                        out.write(TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_DOWN_REQ));
                        out.flush();
                        downCpcs();
                        break;
                    case TmaxHeader.TM_TPROC_UNREG:
                        out.write(TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_TPROC_UNREG_REPLY));
                        out.flush();
                        return;
                    default:
                        log("unexpected message type " + type + " on the TMM connection");
                }
            }
        } catch (IOException e) {
            if (!closed && !(e instanceof EOFException)) {
                log("TMM connection: " + e);
            }
        } finally {
            sockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /* ---------------------------------- CLH ---------------------------------- */

    /** A registered connection of one JEUS request processor (CPC) to a CLH. */
    private static final class Cpc {
        final Socket socket;
        final DataInputStream in;
        final int clid;

        Cpc(Socket socket, DataInputStream in, int clid) {
            this.socket = socket;
            this.in = in;
            this.clid = clid;
        }
    }

    private void acceptClh(int clhId) {
        while (!closed) {
            final Socket socket;
            try {
                socket = clhListeners[clhId].accept();
            } catch (IOException e) {
                if (!closed) {
                    log("CLH " + clhId + " accept failed: " + e);
                }
                return;
            }
            sockets.add(socket);
            startThread("TmaxPeer-clh" + clhId + "-" + socket.getPort(), new Runnable() {
                public void run() {
                    registerCpc(socket);
                }
            });
        }
    }

    private void registerCpc(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] request = readHeader(in);
            int msgtype = readInt(request, tmaxHeader.MSGTYPE_OFFSET());
            if (msgtype != TmaxHeader.TM_TPROC_REG) {
                throw new IOException("expected a connection registration (" + TmaxHeader.TM_TPROC_REG + "), got "
                        + msgtype);
            }
            byte[] reply = request.clone();
            writeInt(reply, tmaxHeader.MSGTYPE_OFFSET(), TmaxHeader.TM_TPROC_REG_REPLY);
            OutputStream out = socket.getOutputStream();
            out.write(reply);
            out.flush();
            registeredCpcs.incrementAndGet();
            idleCpcs.offer(new Cpc(socket, in, clidGenerator.getAndIncrement()));
        } catch (IOException e) {
            log("CLH registration failed: " + e);
            sockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /** Sends TM_DOWN_REQ on each idle connection and answers the request processor's unregistration. */
    private void downCpcs() {
        for (Cpc cpc = idleCpcs.poll(); cpc != null; cpc = idleCpcs.poll()) {
            try {
                cpc.socket.setSoTimeout((int) TIMEOUT_MILLIS);
                OutputStream out = cpc.socket.getOutputStream();
                out.write(TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_DOWN_REQ));
                out.flush();
                while (readInt(readHeader(cpc.in), tmaxHeader.MSGTYPE_OFFSET()) != TmaxHeader.TM_TPROC_UNREG) {
                    // skip until the unregistration
                }
                out.write(TmaxUtil.makeHeader(tmaxHeader, TmaxHeader.TM_TPROC_UNREG_REPLY));
                out.flush();
            } catch (IOException e) {
                log("CLH connection down: " + e);
            }
            closeCpc(cpc);
        }
    }

    private void closeCpc(Cpc cpc) {
        idleCpcs.remove(cpc);
        registeredCpcs.decrementAndGet();
        sockets.remove(cpc.socket);
        closeQuietly(cpc.socket);
    }

    /* --------------------------------- replies --------------------------------- */

    /** JEUS's reply to a service call: the message type of the reply header the servlet filled in, and the data. */
    public static final class Reply {
        private final int messageType;
        private final byte[] data;

        Reply(int messageType, byte[] data) {
            this.messageType = messageType;
            this.data = data;
        }

        public int getMessageType() {
            return messageType;
        }

        public String getDataAsString() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /* --------------------------------- helpers --------------------------------- */

    private byte[] readHeader(DataInputStream in) throws IOException {
        byte[] header = new byte[tmaxHeader.TMAX_HEADER_SIZE()];
        in.readFully(header);
        int magic = readInt(header, 0);
        if (magic != tmaxHeader.MAGIC_NUMBER()) {
            throw new IOException("bad Tmax magic number " + Integer.toHexString(magic));
        }
        return header;
    }

    private static void writeString(byte[] header, int offset, String value, int maxLength) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        if (bytes.length > maxLength) {
            throw new IOException("longer than " + maxLength + " bytes: " + value);
        }
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    static void log(String message) {
        System.err.println("[TmaxPeer] " + message);
    }

    /**
     * By hand: java tmax.TmaxPeer tmm-port clh-count cpc-count tmax-version, then call services by typing lines
     * "context-path service data" on standard input (context path "/" for the root); each reply is printed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java tmax.TmaxPeer <tmm-port> <clh-count> <cpc-count> <3X|40>");
            System.exit(2);
        }
        TmaxPeer peer = new TmaxPeer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), args[3]);
        peer.start();
        log("TMM on port " + peer.getPort() + "; type lines: <context-path> <service> <data>");
        java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(System.in,
                StandardCharsets.UTF_8));
        String line;
        while ((line = lines.readLine()) != null) {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length < 2) {
                continue;
            }
            String contextPath = "/".equals(parts[0]) ? "" : parts[0];
            byte[] data = (parts.length > 2 ? parts[2] : "").getBytes(StandardCharsets.UTF_8);
            try {
                Reply reply = peer.call(contextPath, parts[1], data);
                System.out.println("reply " + reply.getMessageType() + ": " + reply.getDataAsString());
            } catch (IOException e) {
                System.out.println("failed: " + e);
            }
        }
        peer.close();
    }
}
