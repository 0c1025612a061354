/*
 * Holds a parse-error text together with the raw fixed-size message bytes, and getMessage appends
 * those bytes to the text as space-separated hex.
 */
package jeus.servlet.connection.unified.cwdp;

public class CWDPMessageException extends Exception {
    private String message;
    private byte[] messageByte;

    public CWDPMessageException(String message, byte[] messageByte) {
        this.message = message;
        this.messageByte = messageByte;
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        // Each byte is printed with width 2, padded with a space rather than a zero, so 0x05 shows
        // as " 5"; a negative byte such as -1 shows as "ff".
        sb.append(String.format("%2x", messageByte[0]));
        for (int i=1;i<messageByte.length;i++) {
            sb.append(" ").append(String.format("%2x", messageByte[i]));
        }

        return message + "[ " + sb.toString() + " ]";
    }
}
