/*
 * Fixed sizes, packet markers and one-byte packet-type codes for AJP13 framing, which the input
 * stream, output adaptor and output stream implement to use unqualified.
 */
package jeus.servlet.engine.io;

/**
 * AJP version 13 protocol constants.
 * AJP version 13프로토콜 상수들을 정의한 Interface 이다.
 */
public interface Ajp13Constants {
    public static final int MAX_BUF_SIZE = 8192;
    /**
     * Two-byte magic marker followed by a two-byte payload length.
     */
    public static final int HEADER_SIZE = 4;
    /**
     * HEADER_SIZE plus the type byte and the two-byte chunk length that precede body data.
     */
    public static final int HEADER_AND_LENGTH_SIZE = 7;

    public static final int MAX_READ_SIZE = 8186;
    public static final int MAX_SEND_SIZE = 8184;

    public static final int RX_MAGIC = 0x1234;
    public static final int TX_MAGIC = 0x4142;

    public static final byte JK_AJP13_FORWARD_REQUEST = 2;
    public static final byte JK_AJP13_SEND_BODY_CHUNK = 3;
    public static final byte JK_AJP13_SEND_HEADERS = 4;
    public static final byte JK_AJP13_END_RESPONSE = 5;
    public static final byte JK_AJP13_GET_BODY_CHUNK = 6;
    public static final byte JK_AJP13_SHUTDOWN = 7;
    public static final byte JK_AJP13_CPONG = 9;
    public static final byte JK_AJP13_CPING = 10;
}
