/*
 * Holds the parts of an HTTP response status line (protocol, numeric code and reason phrase) and
 * renders them in the RFC 2616 form given below. A static table maps the standard codes to default
 * phrases. The instance accessor falls back to that table when no phrase has been set, and
 * toString joins the three parts with single spaces and a trailing CRLF.
 */
package jeus.servlet.engine;

import java.util.HashMap;

/*
 *	According to RFC2616 HTTP/1.1,
 *
 *	Response        = Status-Line               ; Section 6.1
 *	                          *(( general-header        ; Section 4.5
 *	                           | response-header        ; Section 6.2
 *	                           | entity-header ) CRLF)  ; Section 7.1
 *	                          CRLF
 *	                          [ message-body ]          ; Section 7.2
 *	Status-Line     = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
 *
 */

public class StatusLine {
    /**
     * Shared by every instance and filled once in the static block; codes absent from it, such as
     * 306 or 418, look up to null.
     */
    private static HashMap<Integer, String> statusMessageMap =
            new HashMap<Integer, String>();

    static {
        // Map status code to status message

        statusMessageMap.put(100, "Continue");
        statusMessageMap.put(101, "Switching Protocols");
        statusMessageMap.put(200, "OK");
        statusMessageMap.put(201, "Created");
        statusMessageMap.put(202, "Accepted");
        statusMessageMap.put(203, "Non-Authoritative Information");
        statusMessageMap.put(204, "No Content");
        statusMessageMap.put(205, "Reset Content");
        statusMessageMap.put(206, "Partial Content");
        statusMessageMap.put(300, "Multiple Choices");
        statusMessageMap.put(301, "Moved Permanently");
        statusMessageMap.put(302, "Found");
        statusMessageMap.put(303, "See Other");
        statusMessageMap.put(304, "Not Modified");
        statusMessageMap.put(305, "Use Proxy");
        statusMessageMap.put(307, "Temporary Redirect");
        statusMessageMap.put(400, "Bad Request");
        statusMessageMap.put(401, "Unauthorized");
        statusMessageMap.put(402, "Payment Required");
        statusMessageMap.put(403, "Forbidden");
        statusMessageMap.put(404, "Not Found");
        statusMessageMap.put(405, "Method Not Allowed");
        statusMessageMap.put(406, "Not Acceptable");
        statusMessageMap.put(407, "Proxy Authentication Required");
        statusMessageMap.put(408, "Request Timeout");
        statusMessageMap.put(409, "Conflict");
        statusMessageMap.put(410, "Gone");
        statusMessageMap.put(411, "Length Required");
        statusMessageMap.put(412, "Precondition Failed");
        statusMessageMap.put(413, "Request Entity Too Large");
        statusMessageMap.put(414, "Request-URI Too Long");
        statusMessageMap.put(415, "Unsupported Media Type");
        statusMessageMap.put(416, "Requested Range Not Satisfiable");
        statusMessageMap.put(417, "Expectation Failed");
        statusMessageMap.put(500, "Internal Server Error");
        statusMessageMap.put(501, "Not Implemented");
        statusMessageMap.put(502, "Bad Gateway");
        statusMessageMap.put(503, "Service Unavailable");
        statusMessageMap.put(504, "Gateway Timeout");
        statusMessageMap.put(505, "HTTP Version Not Supported");
    }

    /**
     * Kept as a plain int, so any number is accepted, not only the codes in the table.
     */
    private int status;
    private String statusMessage;
    private String protocol;

    /**
     * The phrase starts as null so that statusMessage() resolves it from the table the first time
     * it is asked for.
     */
    public StatusLine(int status, String protocol) {
        this.status = status;
        this.protocol = protocol;
        this.statusMessage = null;
    }

    public void status(int status) {
        this.status = status;
    }

    public int status() {
        return status;
    }

    /**
     * An explicit phrase set here takes precedence over the table; passing null makes the next
     * read fall back to the table again.
     */
    public void statusMessage(String str) {
        statusMessage = str;
    }

    /**
     * Lazily fills the field from the table, so status 404 with no phrase set yields "Not Found"
     * and keeps it in the field for later calls.
     */
    public String statusMessage() {
        if (statusMessage == null) {
            statusMessage = statusMessageMap.get(status);
        }

        return statusMessage;
    }

    public void protocol(String p) {
        protocol = p;
    }

    public String protocol() {
        return protocol;
    }

    /**
     * Looks up the table only, ignoring any phrase stored on an instance.
     */
    public static String statusMessage(int status) {
        return statusMessageMap.get(status);
    }

    /**
     * For example, new StatusLine(404, "HTTP/1.1") renders as "HTTP/1.1 404 Not Found\r\n"; an
     * unmapped code with no phrase set gives the text null in the reason position.
     */
    public String toString() {
        return protocol() + " " + status() + " " + statusMessage() + "\r\n";
    }
}
