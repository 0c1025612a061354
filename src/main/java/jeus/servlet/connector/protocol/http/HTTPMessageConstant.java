/*
 * Declares integer codes grouped as header values (1 to 3), body values (4 to 6) and a return
 * value (7), plus a file-name prefix and suffix string.
 */
package jeus.servlet.connector.protocol.http;

public interface HTTPMessageConstant {

    public static final int GUARANTEE_HEADER = 1;
    public static final int PUT_HEADER = 2;
    public static final int GET_HEADER = 3;

    public static final int GUARANTEE_BODY = 4;
    public static final int PUT_BODY = 5;
    public static final int GET_BODY = 6;

    public static final int RETURN_MESSAGE = 7;

    public static final String HTTP_FILE_PREFIX = "httpservletmsg";
    public static final String HTTP_FILE_SUFFIX = ".tmp";
}
