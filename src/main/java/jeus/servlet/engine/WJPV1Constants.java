package jeus.servlet.engine;

/*
WEBTOB Communication Protocol
*/

public interface WJPV1Constants {
    /***** WJP Header Definition *******/
    /*
    Header Check Value
    TPWJPMSGH Structure
    Length    4 byte
    */
    int HEADER_SIZE = 96;
    int MAGIC_NUMBER = 9999;

    /* HEADER OFFSET */
    int SEQNO_OFFSET = 4;                //Sequence Number
    int CONTYPE_OFFSET = 8;            //Connection Type(0: Line, Pipe, 1: Dynamic)
    int TYPE_OFFSET = 16;                //Message Type
    int RCODE_OFFSET = 20;            //Reply Code
    int CLIID_OFFSET = 24;            //Client ID
    int ETC_OFFSET = 28;                //ETC Flag
    int CONTENT_LENGTH_OFFSET = 32;            //Body Length
    /**
     * The long content length takes 8 bytes, from 36 up to 44 where XIDSEQNO starts. The 4-byte
     * field at 32 comes before it.
     */
    int CONTENT_LENGTH_LONG_OFFSET = 36;
    int XIDSEQNO_OFFSET = 44;            //Transaction ID
    int MSIZE_LONG_OFFSET = 48;
    int SUBTYPE_OFFSET = 52;                // Message Subtype
    /**
     * The 16-byte node name runs from 68 to 84, where MSIZE_OFFSET begins. SVCICD at 92 plus 4
     * bytes ends exactly at HEADER_SIZE, 96.
     */
    int NODENAME_OFFSET = 68;            // Node Name (local host name) - 16 byte
    int MSIZE_OFFSET = 84;            // Maximum Queue Size for dynamic mode
    int SVCIFLAG_OFFSET = 88;            // Bit Flags for SVCI system
    int SVCICD_OFFSET = 92;            // SVCI-CD value  (future)

    /* MESSAGE TYPE */
    int TM_HTTP_REG = 101;    // Registration request from WEBtoB
    /**
     * Reply codes are the request code plus 1000, and error replies are plus 2000. For example 101
     * gets 1101, 105 gets 1105 or 2105, and 124 gets 1124.
     */
    int TM_HTTP_REG_REPLY = 1101;    // Registration reply from JEUS
    int TM_HTTP_REPLY = 1301;    // HTTP reply and WJPH field from JEUS
    int TM_HTTP_EREPLY = 2301;    // Error reply from JEUS
    int TM_HTTP_REPLY_CONT = 5301;    // Middle message fragment
    int TM_HTTP_REPLY_END = 5302;    //Error reply at the end of several messages
    int TM_TPROC_UNREG = 105;    //Unregister request from WEBtoB
    int TM_TPROC_UNREG_REPLY = 1105;    //Complete unregister reply from JEUS
    int TM_TPROC_UNREG_EREPLY = 2105;    //Error unregister reply from JEUS
    int TM_DOWN_REQUEST = 108;    //WEBtoB down message from JEUS
    int TM_PING_REQUEST = 203;    // PING request
    int TM_PING_REPLY = 1203;    // PING reply from WEBtoB

    int TM_CLIENT_CLOSED = 140;
    int TM_SUSPEND_REQUEST = 124;
    int TM_SUSPEND_REPLY = 1124;
    int TM_RESUME_REQUEST = 125;

    /**
     * These are bit masks, each on its own bit except PIPE_CON_TYPE, which combines the Pipe and
     * SVCI bits. SERVLET_SIDE_QUEUEING uses the same bit as SVCI.
     */
    int PIPE_CON_TYPE = 0x00000003; // Pipe(0x0001), SVCI(0x0002)
    int SERVLET_SIDE_QUEUEING = 0x00000002;
    int DISCONNECT_REQUEST = 0x00040000;
    int QSIZE_REQUEST = 0x00000004;
    int SPR_SUSPEND_RESUME_REQ = 0x00200000;
    int SUPPORT_LONG_TYPE_LENGTH_BODY = 0x00800000;
    int SPR_SESSION_BALANCING_SUPPORT = 0x02000000;
}
