/*
 * Version 3 header layout: a 96-byte header with 15-character names and subtypes. A single shared
 * instance is returned by getInstnace.
 */
package jeus.servlet.engine.io;

public class TmaxHeaderVer3 implements TmaxHeader {

    private final static TmaxHeaderVer3 header = new TmaxHeaderVer3();

    public static TmaxHeader getInstnace() {
        return header;
    }

    public int TMAX_NAME_LENGTH() {
        return 15;
    }

    public int TMAX_SUBTYPE_LENGTH() {
        return 15;
    }

    /**
     * The offsets end exactly at this size: SVCICD_OFFSET 92 plus a 4-byte field gives 96.
     */
    public int TMAX_HEADER_SIZE() {
        return 96;
    }

    public int MAGIC_NUMBER() {
        return 9999;
    }


    public int SEQNO_OFFSET() {
        return 4;
    }

    public int TYPE_OFFSET() {
        return 8;
    }

    public int ASIZE_OFFSET() {
        return 12;
    }

    public int MSGTYPE_OFFSET() {
        return 16;
    }

    public int RCODE_OFFSET() {
        return 20;
    }

    public int CLID_OFFSET() {
        return 24;
    }

    public int ETC_OFFSET() {
        return 28;
    }

    public int ETC2_OFFSET() {
        return 32;
    }

    public int TXCLII_OFFSET() {
        return 36;
    }

    public int XID_NCLHNO_OFFSET() {
        return 40;
    }

    public int XID_SEQNO_OFFSET() {
        return 44;
    }

    public int XID_BQUALNO_OFFSET() {
        return 48;
    }

    /**
     * The subtype runs from 52 to 68 and the service name from 68 to 84, giving 16 bytes each for
     * a length of 15.
     */
    public int SUBTYPE_OFFSET() {
        return 52;
    }

    public int SVCINAME_OFFSET() {
        return 68;
    }

    public int SVCILEN_OFFSET() {
        return 84;
    }

    public int SVCIFLAGS_OFFSET() {
        return 88;
    }

    public int SVCICD_OFFSET() {
        return 92;
    }
}
