/*
 * Runs one worker thread that opens its own socket to a Tmax CLH, registers with it, and then
 * serves request after request over that same connection. prepareProcessing opens and registers
 * the socket the first time it runs, and again whenever the socket has been dropped. It reuses a
 * live socket for the next request. afterCleanupRequest and request type 108 drop the socket, and
 * 108 also stops the thread. When XA is on, the owning manager also calls sendNotify and recover;
 * both write to the socket, which only registerCLH assigns. The manager's running flag, shared
 * through terminate, ends both the reconnect loop and the processing loop.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxOutputStream;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.engine.io.WebServerOutputStream;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.servlet.tcp.TmaxServletRequestImpl;
import jeus.servlet.tcp.TmaxServletResponse;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class TmaxRequestProcessor extends RequestProcessor {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool.tmax");

    /**
     * {@link TmaxThreadPoolManager} that owns this object
     */
    private final TmaxThreadPoolManager tmaxThreadPoolManager;

    /**
     * Tmax header included in request from web server
     */
    private final TmaxHeader tmaxHeader;

    /**
     * Dispatcher settings
     */
    private final TCPDispatcherConfig config;

    /**
     * Port number of CLH server
     */
    private final int myCLHPort;

    /**
     * CPC id number
     */
    private int cpcId;

    /**
     * {@link Socket} used by this request-processor thread
     */
    private Socket socket;

    /**
     * The manager must be a TmaxThreadPoolManager, or the cast below fails. No connection is
     * opened here; the socket is created lazily by prepareProcessing through reconnect.
     */
    public TmaxRequestProcessor(ThreadPoolManager manager, TCPDispatcherConfig config, int port) {
        super(manager);
        tmaxThreadPoolManager = (TmaxThreadPoolManager) manager;
        this.config = config;
        myCLHPort = port;

        // client information
        clientInfo = "Socket[" + ((TmaxThreadPoolManager) manager).getWebServerAddress() + ":" + port + "]";

        // initialize tmax header
        tmaxHeader = tmaxThreadPoolManager.getTmaxHeader();

        // need to await completion at asynchronous processing
        needAwaitAsyncCompletion = true;
    }

    @Override
    protected HttpServletRequestImpl createRequest(ThreadPoolManager threadPoolManager, RequestHeader requestHeader,
                                                   WebServerOutputStream outputStream) {
        // The request does not read from a stream given here; registerCLH later binds it to the
        // socket with setSocket.
        return new TmaxServletRequestImpl(threadPoolManager, config, requestHeader);
    }

    @Override
    protected HttpServletResponseImpl createResponse(WebContainerManager webContainerMngr,
                                                     WebServerOutputStream outputStream) {
        return new TmaxServletResponse(webContainerMngr, config, outputStream);
    }

    @Override
    protected WebServerOutputStream createOutputStream(OutputStream outputStream, int bufferSize) {
        // Every response written through this stream is framed with the pool's shared Tmax header,
        // and reads of posted data use the descriptor's post-data timeout.
        return new TmaxOutputStream(tmaxHeader, outputStream, connectionDescriptor.getPostdataReadTimeout());
    }

    /**
     * The manager sets this before the thread is executed. The value is sent in the ETC header
     * field by registerCLH and sendNotify, and restoreMininumThreads reads it to find CPC ids that
     * are not in use.
     */
    public void setCpCId(int id) {
        cpcId = id;
    }

    public int getCpCId() {
        return cpcId;
    }

    /**
     * Returning false makes the caller stop processing. On a fresh or dropped connection, it
     * returns without calling initializeRequestAndResponse(true, ...), because registerCLH has
     * already initialized the request and response and bound them to the new socket.
     */
    @Override
    protected boolean prepareProcessing() throws IOException {
        // when request processor thread starts, need to register CLH
        if (socket == null) {
            if (!reconnect()) {
                return false;
            }
            // Idle time is counted from the moment the connection is registered, not from when the
            // thread started.
            thread.setIdleStartedTime(System.currentTimeMillis());

            // terminate may have cleared running while reconnect was sleeping between attempts; in
            // that case the thread stops even though a socket was opened.
            if (!running) {
                return false;
            } else {
                return true;
            }
        }

        // This path is for a socket that is already registered: the next request on the same
        // connection gets a fresh request and response.
        initializeRequestAndResponse(true, socket);
        return true;
    }

    @Override
    protected void finalizeProcessing() {
        // has to reset the following flags
        // this thread may be reused to send the queued function after it processes a current request
        // we cannot reset these flag in 'prepareRequest' because they prevent from closing socket
        // by 'wrapUp' when 'prepareRequest' fails.
        executionCompleted = false;
        // If these flags stayed set, the next request on a reused thread would look already read
        // and executed to afterCleanupRequest.
        requestSuccessfullyRead = false;
    }

    @Override
    protected boolean checkIfRequestTypeNeedsToStop(int requestType) {
        // Type 108 closes and forgets the socket and clears running, so the thread ends instead of
        // reconnecting. A negative type also stops processing, but leaves the socket as it is.
        if (requestType == 108) {
            closeSocket(socket);
            socket = null;
            running = false;
            return true;
        }

        if (requestType < 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean handleThrowableByProtocol(Throwable throwable) {
        // The protocol handles the throwable itself only if the processor failed before it reached
        // EXECUTION_WRAPPER_FOUND; from that state on, this returns false.
        return webThreadStatistic.getRequestProcessorState().
                isPreviousThan(GeneralRequestProcessor.RequestProcessorState.EXECUTION_WRAPPER_FOUND);
    }

    @Override
    protected void afterCleanupRequest(Throwable throwable) {
        /* Even though the socket is not being closed or will not be closed, when an exception occurs, it must be closed. */
        if (!requestSuccessfullyRead || response.isCloseOnExit() || throwable != null) {
            // Nulling the socket makes the next prepareProcessing call reconnect and send a new
            // registration, instead of reusing a connection left in an unknown state.
            closeSocket(socket);
            socket = null;
        }
    }

    @Override
    public void threadExitCallback() {
        // Removing this processor from the manager's list frees its CPC id for
        // restoreMininumThreads and keeps destroy from terminating a thread that is already gone.
        tmaxThreadPoolManager.removeTmaxRequestProcessor(this);
    }

    /**
     * Copying the header of the incoming message to the response lets the reply carry that
     * message's header fields.
     */
    @Override
    protected void prepareRequest() {
        // sets the header information of the current message in order to response
        ((TmaxServletResponse) response)
                .setTmaxHeader(((TmaxServletRequestImpl) request).getHeader());
    }

    @Override
    protected void cleanupForAsynchronousProcessing() {
        // Only the flag is set; the socket stays open so the asynchronous work can complete on it.
        asyncProcessingStarted = true;
    }

    /**
     * register & connect CLH server
     *
     * @throws IOException if an I/O error occurs
     */
    private void registerCLH() throws IOException {
        // Registration steps: open the socket, build a header with message type 101, fill in type,
        // service id, CPC id and optional fields, send it, then require a 1101 reply before the
        // request and response are bound to the socket.
        socket = new Socket(((TmaxThreadPoolManager) poolManager).getWebServerAddress(), myCLHPort);

        // get I/O stream of Socket
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        byte[] header = TmaxUtil.makeHeader(tmaxHeader, 101);

        // set message type (TMS or not)
        if (((TmaxThreadPoolManager) poolManager).isTms()) {
            // TMS mode writes type 26 and Tmax mode writes 25, taken from the manager's isTms
            // flag.
            TmaxUtil.writeInt(header, 26, tmaxHeader.TYPE_OFFSET());
        } else {
            TmaxUtil.writeInt(header, 25, tmaxHeader.TYPE_OFFSET());
        }

        // service ID
        int spri = ((TmaxThreadPoolManager) poolManager).getSpri();
        TmaxUtil.writeInt(header, spri, tmaxHeader.SVCICD_OFFSET());

        // ETC (we use CPC ID for this)
        TmaxUtil.writeInt(header, cpcId, tmaxHeader.ETC_OFFSET());

        // flag XA support when an XA resource class is configured
        String xaResourceClass = poolManager.getConnectionDescriptor().getXAResourceClass();
        // The XA flag 0x01 is set only when the XA resource class is non-null and non-empty,
        // matching the check createPool uses to choose XA start-up.
        if (xaResourceClass != null && !xaResourceClass.equals("")) {
            TmaxUtil.writeInt(header, 0x01, tmaxHeader.SVCIFLAGS_OFFSET());
        }

        String svgname = ((TmaxThreadPoolManager) poolManager).getServerGroupName();
        if (svgname != null) {
            // The server group name goes into the SUBTYPE field only when one is configured;
            // otherwise that field keeps what makeHeader put there.
            TmaxUtil.writeString(tmaxHeader, header, svgname, tmaxHeader.SUBTYPE_OFFSET());
        }

        if (((TmaxThreadPoolManager) poolManager).isTms()) {
            int clid = ((TmaxThreadPoolManager) poolManager).getClid();
            // The CLID is written into the RCODE field only in TMS mode.
            TmaxUtil.writeInt(header, clid, tmaxHeader.RCODE_OFFSET());
        }

        // send the registration message to CLH
        out.write(header);
        // The header is flushed before recvHeader blocks, so the CLH gets the whole registration
        // before a reply is awaited.
        out.flush();

        // receive reply from the CLH server
        byte[] reply = TmaxUtil.recvHeader(tmaxHeader, in);

        // read the message type
        int msgtype = TmaxUtil.readInt(reply, tmaxHeader.MSGTYPE_OFFSET());
        // Any other reply type fails the registration. The socket is still open at this point, and
        // the catch in reconnect closes it.
        if (msgtype != 1101) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3920,
                    new Object[]{Integer.valueOf(msgtype)}));
        }

        // request initialization
        initializeRequestAndResponse(false, socket);

        // set socket for sending & receiving data
        request.setSocket(socket);
        // The request and response share this socket, so reads and writes for every later request
        // go over the registered connection.
        response.setSocket(socket);

        if (logger.isLoggable(JeusMessage_WebContainer2._3902_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3902_LEVEL, JeusMessage_WebContainer2._3902,
                    new String[]{threadId, String.valueOf(myCLHPort), String.valueOf(socket.getLocalPort())});
        }
    }

    /**
     * Connect to CLH server.
     * <p/>
     * if Connection fails, reconnect
     *
     * @return true if success
     */
    private boolean reconnect() {
        // Retries registerCLH until it succeeds. With no backup server the retries never run out.
        // With a backup server there are getReconnectCountForBackup attempts; for example, a count
        // of 3 allows three IOException failures, each followed by a sleep, and then returns
        // false.
        if (logger.isLoggable(JeusMessage_WebContainer2._3903_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3903_LEVEL, JeusMessage_WebContainer2._3903,
                    new String[]{threadId, clientInfo});
        }

        int count = poolManager.getConnectionDescriptor().getReconnectCountForBackup();
        ConnectionDescriptor backupServerDescriptor = poolManager.getConnectionDescriptor().getBackupServerDescriptor();
        boolean infinite = (backupServerDescriptor == null);

        // The loop also ends if reconnecting is cleared or running goes false between attempts.
        reconnecting = true;
        while (running && reconnecting && (infinite || count > 0)) {
            try {
                registerCLH();
                reconnecting = false;

                if (logger.isLoggable(JeusMessage_WebContainer2._3904_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3904_LEVEL, JeusMessage_WebContainer2._3904,
                            new String[]{threadId, clientInfo});
                }
                return true;
            } catch (Throwable th) {
                // The half-built connection is thrown away so the next attempt opens a new socket.
                // If every attempt fails, socket is left null.
                closeSocket(socket);
                socket = null;

                if (logger.isLoggable(JeusMessage_WebContainer2._3905_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3905_LEVEL, JeusMessage_WebContainer2._3905, new String[]{threadId,
                            clientInfo}, th);
                }

                if (th instanceof IOException) {
                    try {
                        // An interrupt during the sleep is swallowed, so it neither ends the loop
                        // nor skips the next attempt.
                        Thread.sleep(tmaxThreadPoolManager.getConnectionDescriptor().getReconnectInterval());
                    } catch (InterruptedException ex) {
                    }

                    if (!infinite) {
                        // Only finite (backup) mode uses up attempts; in infinite mode the loop
                        // runs until it succeeds, running goes false, or a non-IO failure occurs.
                        count--;
                    }
                } else {
                    // A failure that is not an IOException, such as a runtime error during
                    // initialization, ends reconnection at once without a retry.
                    return false;
                }
            }
        }
        // This point is reached when running or reconnecting is false, or when the backup attempt
        // count hits zero.
        return false;
    }

    /**
     * Send Notify message to CLH.
     *
     * @throws IOException if an I/O error occurs
     */
    public void sendNotify() throws IOException {
        // Needs a registered socket. It sends message type 177 with type 26 whatever isTms
        // returns, carrying the service id, CPC id and optional server group name. It does not
        // read any reply.
        OutputStream outputStream = socket.getOutputStream();

        // make Notify header
        byte[] header = TmaxUtil.makeHeader(tmaxHeader, 177);
        int spri = tmaxThreadPoolManager.getSpri();

        // set message type to TMS
        TmaxUtil.writeInt(header, 26, tmaxHeader.TYPE_OFFSET());

        // service ID
        TmaxUtil.writeInt(header, spri, tmaxHeader.SVCICD_OFFSET());

        // ETC (write CPC ID)
        TmaxUtil.writeInt(header, cpcId, tmaxHeader.ETC_OFFSET());

        // set server group name
        String serverGroupName = tmaxThreadPoolManager.getServerGroupName();
        if (serverGroupName != null) {
            TmaxUtil.writeString(tmaxHeader, header, serverGroupName, tmaxHeader.SUBTYPE_OFFSET());
        }

        // write to output stream
        outputStream.write(header);
        outputStream.flush();
    }

    /**
     * Perform server-failure recovery.
     *
     * @throws IOException if an I/O error occurs
     */
    public void recover(Vector xids) throws IOException {
        // Precondition: xids is non-empty, because element 0 is read. Each Xid needs a global
        // transaction id of at least 8 bytes and a branch qualifier of at least 4 bytes, or the
        // copies below throw. Steps: send header 173 plus one 20-byte entry per Xid, require a
        // 1173 reply, then commit or roll back each Xid the reply names.
        OutputStream outputStream = socket.getOutputStream();
        InputStream inputStream = socket.getInputStream();

        // set socket timeout to perform server-failure recovery
        int soTimeout = socket.getSoTimeout();

        try {
            // A 30-second read timeout keeps the wait for the reply from blocking forever. The old
            // timeout is saved first and put back at the end, and failures to set it are ignored.
            socket.setSoTimeout(30 * 1000);
        } catch (SocketException e) {
        }

        if (logger.isLoggable(JeusMessage_WebContainer2._3906_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3906_LEVEL, JeusMessage_WebContainer2._3906,
                    new String[]{threadId});
        }

        // make message header & data
        byte[] header = TmaxUtil.makeHeader(tmaxHeader, 173);
        int spri = tmaxThreadPoolManager.getSpri();

        // set message type to TMS
        TmaxUtil.writeInt(header, 26, tmaxHeader.TYPE_OFFSET());

        // get transaction id
        int txIdPrefix = TmaxUtil.readInt(((Xid) xids.elementAt(0)).getGlobalTransactionId(), 0);

        // The ETC field gets the first 4 bytes of the first Xid's global transaction id, read as
        // an int.
        TmaxUtil.writeInt(header, spri, tmaxHeader.SVCICD_OFFSET());
        TmaxUtil.writeInt(header, txIdPrefix, tmaxHeader.ETC_OFFSET());
        // RCODE carries the number of entries in the body so the receiver knows how many 20-byte
        // records follow.
        TmaxUtil.writeInt(header, xids.size(), tmaxHeader.RCODE_OFFSET());

        // Both length fields give the body size; for example, 3 Xids give 60 bytes.
        TmaxUtil.writeInt(header, (xids.size() * 20), tmaxHeader.ASIZE_OFFSET());
        TmaxUtil.writeInt(header, (xids.size() * 20), tmaxHeader.SVCILEN_OFFSET());

        // set server group name
        String serverGroupName = tmaxThreadPoolManager.getServerGroupName();
        if (serverGroupName != null) {
            TmaxUtil.writeString(tmaxHeader, header, serverGroupName, tmaxHeader.SUBTYPE_OFFSET());
        }

        byte[] data = new byte[xids.size() * 20];

        // each entry is 20 bytes: global transaction id (8 bytes) at offset 4,
        // branch qualifier (4 bytes) at offset 12
        for (int i = 0; i < xids.size(); i++) {
            byte[] txId = ((Xid) xids.elementAt(i)).getGlobalTransactionId();

            // The offsets follow the entry layout above; for i = 2 the global id fills bytes 44 to
            // 51 and the branch qualifier bytes 52 to 55, while bytes 40 to 43 and 56 to 59 stay
            // zero.
            System.arraycopy(txId, 0, data, (i * 20) + 4, 8);

            byte[] branchQualifier = ((Xid) xids.elementAt(i)).getBranchQualifier();

            System.arraycopy(branchQualifier, 0, data, (i * 20) + 12, 4);
        }

        // transmit message to TMS
        outputStream.write(header);
        outputStream.flush();

        // The header and the body are written and flushed one after the other on the same stream,
        // so the body follows the header directly.
        outputStream.write(data);
        outputStream.flush();

        // receive reply from TMS
        byte[] recvHeader = TmaxUtil.recvHeader(tmaxHeader, inputStream);

        // read message type
        int msgType = TmaxUtil.readInt(recvHeader, tmaxHeader.MSGTYPE_OFFSET());

        // Any other reply type aborts recovery before any XA call is made.
        if (msgType != 1173) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3921,
                    new Object[]{Integer.valueOf(msgType)}));
        }

        // read data
        int count = TmaxUtil.readInt(recvHeader, tmaxHeader.RCODE_OFFSET());

        try {
            // The reply's RCODE gives the number of 20-byte result records to read; it may differ
            // from the number of Xids sent.
            data = TmaxUtil.recvData(inputStream, 20 * count);
        } catch (IOException e) {
            throw e;
        }

        // When recvData returns null, no XA call is made and only the socket timeout is restored.
        if (data != null) {
            XAResource xaResource = tmaxThreadPoolManager.getConnector().getXar();
            Xid xid = null;
            byte[] gtxId = new byte[8];

            // Each result record holds an int result code at n*20 and the 8-byte global id at
            // n*20+4, the same layout as the entries that were sent.
            for (int n = 0; n < count; n++) {
                xid = null;

                // read commit results
                int type = TmaxUtil.readInt(data, n * 20);
                System.arraycopy(data, (n * 20) + 4, gtxId, 0, 8);

                // find xid
                for (int i = 0; i < xids.size(); i++) {
                    byte[] tmpId = ((Xid) xids.elementAt(i)).getGlobalTransactionId();
                    boolean sameFlag = true;

                    // Only the first 8 bytes of the global id are compared. The branch qualifier
                    // is ignored, and the first matching Xid is used.
                    for (int j = 0; j < 8; j++) {
                        if (tmpId[j] != gtxId[j]) {
                            sameFlag = false;
                            break;
                        }
                    }

                    if (!sameFlag) {
                        continue;
                    }

                    xid = (Xid) xids.elementAt(i);

                    // recover transaction
                    try {
                        // Codes -1 and 0 are only logged. Code 113 commits with onePhase false.
                        // Codes 114 and 115 both roll back. Any other code throws an IOException,
                        // which this catch does not handle, so recovery ends there.
                        switch (type) {
                            case -1:
                            case 0:
                                if (logger.isLoggable(JeusMessage_WebContainer2._3907_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3907_LEVEL, JeusMessage_WebContainer2._3907,
                                            new String[]{TmaxUtil.byteArrayToHexString(gtxId),
                                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3918)});
                                }
                                break;
                            case 113:
                                xaResource.commit(xid, false);
                                if (logger.isLoggable(JeusMessage_WebContainer2._3907_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3907_LEVEL, JeusMessage_WebContainer2._3907,
                                            new String[]{TmaxUtil.byteArrayToHexString(gtxId),
                                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3916)});
                                }
                                break;
                            case 114:
                                xaResource.rollback(xid);
                                if (logger.isLoggable(JeusMessage_WebContainer2._3907_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3907_LEVEL, JeusMessage_WebContainer2._3907,
                                            new String[]{TmaxUtil.byteArrayToHexString(gtxId),
                                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3917)});
                                }
                                break;
                            case 115:
                                xaResource.rollback(xid);
                                if (logger.isLoggable(JeusMessage_WebContainer2._3907_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3907_LEVEL, JeusMessage_WebContainer2._3907,
                                            new String[]{TmaxUtil.byteArrayToHexString(gtxId),
                                            JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3917)});
                                }
                                break;
                            default:
                                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3922,
                                        new Object[]{threadId, Integer.valueOf(type)}));
                        }
                    } catch (XAException e) {
                        // An XAException for one Xid is printed, and processing continues with the
                        // next result record.
                        e.printStackTrace();
                    }

                    break;
                }

                // A result whose global id matches no Xid in the list is logged in hex and
                // skipped.
                if (xid == null) {
                    if (logger.isLoggable(JeusMessage_WebContainer2._3909_LEVEL)) {
                        logger.log(JeusMessage_WebContainer2._3909_LEVEL, JeusMessage_WebContainer2._3909,
                                new String[]{threadId, TmaxUtil.byteArrayToHexString(gtxId)});
                    }
                }
            }
        }

        // recover socket timeout
        try {
            // This line is reached only if recovery got through every record without throwing.
            socket.setSoTimeout(soTimeout);
        } catch (SocketException e) {
        }
    }

    /**
     * Set 'running' flag to false
     */
    @Override
    public void terminate() {
        // terminate only clears the flag; a thread stops the next time reconnect or
        // prepareProcessing checks running.
        running = false;
    }

    /**
     * client information
     */
    @Override
    public String toString() {
        return clientInfo;
    }


}
