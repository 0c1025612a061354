/*
 * Integer codes 1 to 7 naming TMAX message kinds: guarantee, put and get forms of header and body,
 * plus a return message.
 */
package jeus.servlet.connector.protocol.tmax;

public interface TMAXMessageConstant {
	// message type....
    static final int GUARANTEE_HEADER = 1;
    static final int PUT_HEADER = 2;
    static final int GET_HEADER = 3;
    static final int GUARANTEE_BODY = 4;
    static final int PUT_BODY = 5;
    static final int GET_BODY = 6;
	static final int RETURN_MESSAGE = 7;
}
