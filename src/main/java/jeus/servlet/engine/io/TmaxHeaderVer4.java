package jeus.servlet.engine.io;

/**
 * Version 4 header layout: a 136-byte header whose service name field grows to 31 characters.
 * Fields after the name shift back to match, and extra fields are added at the end.
 */
public class TmaxHeaderVer4 implements TmaxHeader {

    private final static TmaxHeaderVer4 header = new TmaxHeaderVer4();

    public static TmaxHeader getInstnace() {
        return header;
    }

	public int TMAX_NAME_LENGTH() {
		return 31;
	}

	public int TMAX_SUBTYPE_LENGTH() {
		return 15;
	}

	public int TMAX_HEADER_SIZE() {
		// RSVD3_OFFSET 132 plus 4 bytes gives 136.
		return 136;
	}

	public int MAGIC_NUMBER() {
		return 0x90352082;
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

	public int SUBTYPE_OFFSET() {
		return 52;
	}

	/**
	 * The name runs from 68 to 100, which is 32 bytes for a length of 31. This is why the later
	 * offsets are 16 higher than in version 3.
	 */
	public int SVCINAME_OFFSET() {
		return 68;
	}

	public int SVCILEN_OFFSET() {
		return 100;
	}

	public int SVCIFLAGS_OFFSET() {
		return 104;
	}

	public int SVCICD_OFFSET() {
		return 108;
	}

	/**
	 * These offsets exist only on this class, not on TmaxHeader, so code must hold a
	 * TmaxHeaderVer4 reference to read them.
	 */
	public int THRI_OFFSET() {
		return 112;
	}

	public int RSVD_OFFSET() {
		return 116;
	}

	public int CLID2_OFFSET() {
		return 120;
	}

	public int RSVD1_OFFSET() {
		return 124;
	}

	public int RSVD2_OFFSET() {
		return 128;
	}

	public int RSVD3_OFFSET() {
		return 132;
	}
}
