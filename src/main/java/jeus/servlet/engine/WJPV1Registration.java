/*
 * Builds and parses the fixed 96-byte binary messages of WJP version 1, the registration handshake
 * with WebtoB. makeRegistrationMessage writes the request and readRegstrationReply checks the
 * answer and wraps it in a WJPV1Reply. That reply is kept on the connection, and fillWebtobInfo
 * later copies its clid and spri, with the connection id and svri, into suspend and resume
 * requests. Those values sit at the same offsets (20, 24, 28, 92) in every message here, so the
 * layouts must stay in step.
 */
package jeus.servlet.engine;

import java.io.DataInputStream;
import java.io.IOException;

import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.cnet.NetUtil;
import jeus.util.message.JeusMessageBundles;

/**
 * WJP version 1 adapter
 *
 */
public class WJPV1Registration extends AbstractWJPRegistration implements WJPV1Constants {

    /**
     * Registers with a thread count of 0.
     */
    public WJPV1Registration(WebtoBConnectionDescriptor connectionDescriptor, String[] encodedSessionRoutingName,
                             String serverGroupName, String serverName) {
        this(connectionDescriptor, encodedSessionRoutingName, serverGroupName, serverName, 0);
    }

    public WJPV1Registration(WebtoBConnectionDescriptor connectionDescriptor, String[] encodedSessionRoutingName,
                             String serverGroupName, String serverName, int threadCount) {
        super(connectionDescriptor, encodedSessionRoutingName, serverGroupName, serverName);
        this.threadCount = threadCount;
    }

    /**
     * Builds two tab-separated records, each behind a four-digit decimal length and an E, then a
     * final 0000 that is left unfilled. For example, if element 1 is "ab", encodeId is 12 bytes,
     * so the first prefix becomes 0012 and the second record's prefix starts at index 5 + 12 = 17.
     */
    protected byte[] makeSessionRoutingEngineInfo(String[] encodedSessionRoutingName) {
        String encodeId = "JENGINEID\t" + encodedSessionRoutingName[1];
        String realId = "JENGINENAME\t" + encodedSessionRoutingName[0];
        byte[] encodeIdBytes = encodeId.getBytes();
        byte[] realIdBytes = realId.getBytes();
        String result = "0000E" + encodeId + "0000E" + realId + "0000";
        int encodeNameLength = encodeIdBytes.length;
        int realNameLength = realIdBytes.length;
        byte[] encodeLengthBytes = String.valueOf(encodeNameLength).getBytes();
        byte[] realLengthBytes = String.valueOf(realNameLength).getBytes();
        byte[] resultByte = result.getBytes();
        // Right-aligns the decimal length inside the four-character zero placeholder. This only
        // fits while the length has at most four digits.
        System.arraycopy(encodeLengthBytes, 0, resultByte, 4 - encodeLengthBytes.length, encodeLengthBytes.length);
        int realNameStart = 5 + encodeNameLength;
        System.arraycopy(realLengthBytes, 0, resultByte, realNameStart + 4 - realLengthBytes.length,
                realLengthBytes.length);
        return resultByte;
    }

    /**
     * The array is the 96-byte fixed header followed directly by routingId. Offset 84 carries
     * routingId's length so the receiver knows how much follows.
     */
    public byte[] makeRegistrationMessage(boolean isLittleEndian, int connectionId, int svri,
                                           boolean needConnectionType) {
        byte[] header = new byte[96 + routingId.length];
        // readRegstrationReply expects this same 9999 at offset 0 of the answer, and type 1101 in
        // reply to the 101 written at offset 16.
        NetUtil.writeInt(header, 0, 9999, isLittleEndian);
        NetUtil.writeInt(header, 16, 101, isLittleEndian);
        NetUtil.writeInt(header, 4, threadCount, isLittleEndian);
        NetUtil.writeInt(header, 28, connectionId, isLittleEndian);
        if (needConnectionType) {
            NetUtil.writeInt(header, 8, 3, isLittleEndian);
        }
        // capability flags announced to WebtoB
        int svciflags = 0;
        if (connectionDescriptor.getRequestPrefetch())
            svciflags |= 2;
        svciflags |= 4;
        svciflags |= 0x40000;
        svciflags |= 0x200000;
        svciflags |= 0x800000;
        svciflags |= 0x2000000;
        NetUtil.writeInt(header, 88, svciflags, isLittleEndian);
        NetUtil.writeInt(header, 20, svri, isLittleEndian);
        NetUtil.writeInt(header, 24, 0, isLittleEndian);
        NetUtil.writeInt(header, 92, 0, isLittleEndian);
        // The group name goes into the slot from 52 to 67. Its terminating zero stays inside that
        // slot only for names of up to 15 bytes.
        if (serverGroupName != null) {
            byte[] svrGroupNameBytes = serverGroupName;
            System.arraycopy(svrGroupNameBytes, 0, header, 52, svrGroupNameBytes.length);
            header[52 + svrGroupNameBytes.length] = 0;
        }
        // The server name slot runs from 68 up to the length field at 84.
        byte[] svrNameBytes = serverName;
        System.arraycopy(svrNameBytes, 0, header, 68, svrNameBytes.length);
        header[68 + svrNameBytes.length] = 0;
        System.arraycopy(routingId, 0, header, 96, routingId.length);
        NetUtil.writeInt(header, 84, routingId.length, isLittleEndian);
        return header;
    }

    /**
     * The caller's buffer must hold at least 96 bytes. readFully blocks until all of them arrive
     * or throws at end of stream.
     */
    public WJPRegistration.Reply readRegstrationReply(DataInputStream inputStream, byte[] header) throws IOException { 
        inputStream.readFully(header, 0, 96);
        int magic = NetUtil.readInt(header, 0);
        if (magic != 9999) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3361,
                    new Object[]{Integer.valueOf(magic)}));
        }
        int type = NetUtil.readInt(header, 16);
        if (type != 1101) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3370,
                    new Object[]{Integer.valueOf(type)}));
        }
        int msize = NetUtil.readInt(header, 84);
        // A version 1 registration reply must be header-only, so any body length above zero is
        // rejected.
        if (msize > 0) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3348,
                    new Object[]{Integer.valueOf(msize)}));
        }
        int svri = NetUtil.readInt(header, 20);
        int clid = NetUtil.readInt(header, 24);
        int spri = NetUtil.readInt(header, 92);
        int rflag = NetUtil.readInt(header, 88);
        return new WJPV1Reply(svri, clid, spri, rflag);
    }

    /**
     * This matches the fixed part of every message built here. Registration adds routingId after
     * it.
     */
    public int getHeaderSize() {
        return 96;
    }

    public byte[] makeShutdownRequest() {
        // Bytes 0 to 3 hold 0, 0, 39, 15, which is 39 × 256 + 15 = 9999, the same magic as in
        // registration. They are written big-endian by hand whatever byte order was used at
        // registration.
        byte[] header = new byte[96];
        int msglen = 0;
        header[0] = 0;
        header[1] = 0;
        header[2] = 39;
        header[3] = 15;
        // Message type 105 and a zero body length. Connection fields stay zero.
        header[16] = 0;
        header[17] = 0;
        header[18] = 0;
        header[19] = 105;
        header[84] = (byte) (msglen >> 24);
        header[85] = (byte) (msglen >> 16);
        header[86] = (byte) (msglen >> 8);
        header[87] = (byte) msglen;
        return header;
    }

    public byte[] makeSuspendRequest(WebtoBConnection connection) {
        byte[] header = new byte[96];
        int msglen = 0;
        header[0] = 0;
        header[1] = 0;
        header[2] = 39;
        header[3] = 15;
        header[16] = 0;
        header[17] = 0;
        header[18] = 0;
        // Type 124. fillWebtobInfo then adds the identity of the connection to suspend.
        header[19] = 124;
        header[84] = (byte) (msglen >> 24);
        header[85] = (byte) (msglen >> 16);
        header[86] = (byte) (msglen >> 8);
        header[87] = (byte) msglen;
        fillWebtobInfo(header, connection);
        return header;
    }

    public byte[] makeResumeRequest(WebtoBConnection connection) {
        byte[] header = new byte[96];
        int msglen = 0;
        header[0] = 0;
        header[1] = 0;
        header[2] = 39;
        header[3] = 15;
        header[16] = 0;
        header[17] = 0;
        header[18] = 0;
        // Type 125, otherwise the same layout as the suspend request.
        header[19] = 125;
        header[84] = (byte) (msglen >> 24);
        header[85] = (byte) (msglen >> 16);
        header[86] = (byte) (msglen >> 8);
        header[87] = (byte) msglen;
        fillWebtobInfo(header, connection);
        return header;
    }

    /**
     * With a null connection these fields stay zero. Otherwise the connection's reply must be a
     * WJPV1Reply, or the cast throws ClassCastException.
     */
    private void fillWebtobInfo(byte[] header, WebtoBConnection connection) {
        if (connection != null) {
            WJPV1Reply reply = (WJPV1Reply) connection.getReply();
            int value = connection.getConnectionId();
            header[28] = (byte) (value >> 24);
            header[29] = (byte) (value >> 16);
            header[30] = (byte) (value >> 8);
            header[31] = (byte) value;
            value = connection.getSvri();
            header[20] = (byte) (value >> 24);
            header[21] = (byte) (value >> 16);
            header[22] = (byte) (value >> 8);
            header[23] = (byte) value;
            value = reply.clid;
            header[24] = (byte) (value >> 24);
            header[25] = (byte) (value >> 16);
            header[26] = (byte) (value >> 8);
            header[27] = (byte) value;
            value = reply.spri;
            header[92] = (byte) (value >> 24);
            header[93] = (byte) (value >> 16);
            header[94] = (byte) (value >> 8);
            header[95] = (byte) value;
        }
    }

    /**
     * Keeps the registration answer's clid and spri for later suspend and resume requests. rflag
     * holds the feature bits WebtoB confirmed.
     */
    private class WJPV1Reply extends WJPRegistration.Reply {

        private int clid;
        private int spri;
        private int rflag;

        public WJPV1Reply(int svri, int clid, int spri, int rflag) {
            super(svri);
            this.clid = clid;
            this.spri = spri;
            this.rflag = rflag;
        }

        public boolean isSuspendSupported() {
            return (rflag & 0x200000) == 0x200000;
        }

        public boolean isLongTypeLengthSupported() {
            return (rflag & 0x800000) == 0x800000;
        }

        public boolean isQueueSizeRequestSupported() {
            return (rflag & 4) == 4;
        }
    }
}
