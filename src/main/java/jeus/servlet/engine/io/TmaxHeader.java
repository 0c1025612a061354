/*
 * Defines the Tmax message type codes and the Tmax header layout. Each version class supplies its
 * own field sizes and byte offsets through these methods, so callers can work with any header
 * version through this interface.
 */
package jeus.servlet.engine.io;

public interface TmaxHeader {
	/**
	 * A reply code is the request code plus REPLY_START, and an error reply adds EREPLY_START. For
	 * example, TM_PING 203 gives 1203 and 2203, and TM_TPDOWN_REQ 48 gives 1048 and 2048.
	 */
	static final int REPLY_START = 1000;
    static final int EREPLY_START = 2000;
	/* Tmax TM Header ================================== */
    static final int TM_TPROC_REG      = 101;
    static final int TM_TPROC_REG_REPLY =  1101;
    static final int TM_TPROC_REG_EREPLY =  2101;
    static final int TM_TPROC_UNREG     = 105;
    static final int TM_TPROC_UNREG_REPLY  = 1105;
    static final int TM_TPROC_UNREG_EREPLY = 2105;
    static final int TM_DOWN_REQ  = 108;
    static final int TM_DOWN_REQ_REPLY  = 1108;
    static final int TM_DOWN_REQ_EREPLY = 2108;
    static final int TM_CLH_REG_NOTIFY = 109;
    static final int TM_CLH_REG_NOTIFY_REPLY = 1109;
    static final int TM_CLH_REG_NOTIFY_EREPLY = 2109;
    static final int TM_PING      = 203;
    static final int TM_PING_REPLY = 1203;
    static final int TM_PING_EREPLY = 2203;
    static final int TP_NO_REPLY  = 4;
    static final int TM_TPDOWN_REQ = 48;
    static final int TM_TPDOWN_REQ_REPLY = 1048;
    static final int TM_TPDOWN_REQ_EREPLY = 2048;

    /**
     * The magic number sits at offset 0 and takes 4 bytes in every implementation, because this
     * constant is fixed here rather than supplied per version.
     */
    static final int MAGIC_OFFSET = 0; // 4

    int TMAX_NAME_LENGTH();

    int TMAX_SUBTYPE_LENGTH();

    int TMAX_HEADER_SIZE();

    int MAGIC_NUMBER();

    int SEQNO_OFFSET();

    int TYPE_OFFSET();

    int ASIZE_OFFSET();

    int MSGTYPE_OFFSET();

    int RCODE_OFFSET();

    int CLID_OFFSET();

    int ETC_OFFSET();

    int ETC2_OFFSET();

    int TXCLII_OFFSET();

    int XID_NCLHNO_OFFSET();

    int XID_SEQNO_OFFSET();

    int XID_BQUALNO_OFFSET();

    int SUBTYPE_OFFSET();

    int SVCINAME_OFFSET();

    int SVCILEN_OFFSET();

    int SVCIFLAGS_OFFSET();

    int SVCICD_OFFSET();
}
