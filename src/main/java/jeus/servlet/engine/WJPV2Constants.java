/*
 * Holds the constants of WJP version 2, which replaces version 1's 96-byte block with a 12-byte
 * header. The constants cover that header's field offsets and the message type codes. They also
 * list the attribute ids and value-type tags used inside registration, request, response and
 * control messages.
 */
package jeus.servlet.engine;

public interface WJPV2Constants {

    /**
     * Offsets 2, 3, 4 and 8 below put the version, info, a four-byte length and four reserved
     * bytes in this space, ending at byte 11.
     */
    public static final int HEADER_SIZE = 12;

    /**
     * 5678 fits in the two bytes before HEADER_OFFSET_VERSION.
     */
    public static final int MAGIC_NUMBER = 5678;

    public static final byte VERSION = 2;

    // MESSAGE HEADER
    public static final int HEADER_OFFSET_VERSION = 2;
    public static final int HEADER_OFFSET_INFO = 3;
    public static final int HEADER_OFFSET_MESSAGE_LEN = 4;
    public static final int HEADER_OFFSET_RESERVED = 8;

    // CONTROL MESSAGE HEADER
    public static final int HEADER_OFFSET_CONTROL_MESSAGE_TYPE = 4;
    public static final int HEADER_OFFSET_CONTROL_MESSAGE_RESERVED = 5;
    public static final int HEADER_OFFSET_MESSAGE_LEN_FOR_CONTROL_MESSAGE = 6;

    /**
     * These four masks cover the low nibble, enough for every message type code below, the largest
     * being 15 (0x0F).
     */
    public static final int MESSAGE_TYPE_MASK1 = 0x01;
    public static final int MESSAGE_TYPE_MASK2 = 0x02;
    public static final int MESSAGE_TYPE_MASK3 = 0x04;
    public static final int MESSAGE_TYPE_MASK4 = 0x08;

    /**
     * These high bits are disjoint from the four type-mask bits, so they can be combined in one
     * byte with a type code.
     */
    public static final int LAST_BIT_MASK = 0x80;
    public static final int NEED_CLIENT_CLOSE = 0x40;

    public static final byte MESSAGE_TYPE_CONTROL = 0;
    public static final byte MESSAGE_TYPE_REGISTRATION = 1;
    public static final byte MESSAGE_TYPE_PING = 2;
    public static final byte MESSAGE_TYPE_PONG = 3;
    public static final byte MESSAGE_TYPE_HTTP_REQUEST = 4;
    public static final byte MESSAGE_TYPE_HTTP_REQUEST_BODY = 5;
    public static final byte MESSAGE_TYPE_HTTP_RESPONSE = 8;
    public static final byte MESSAGE_TYPE_HTTP_RESPONSE_BODY = 9;
    public static final byte MESSAGE_TYPE_SIMPLE_DATA = 15;

    /**
     * Byte widths of the fixed-size value types. Each matches the TYPE_ tag of the same name.
     * String values have no width entry here.
     */
    public static final int LEN_TYPE_BYTE = 1;
    public static final int LEN_TYPE_USHORT = 2;
    public static final int LEN_TYPE_INT = 4;
    public static final int LEN_TYPE_LONG = 8;
    public static final int LEN_TYPE_BOOLEAN = 1;

    /**
     * Type tags paired with the widths above. For example, TYPE_INT (3) pairs with LEN_TYPE_INT, 4
     * bytes.
     */
    public static final byte TYPE_STRING = 0;
    public static final byte TYPE_BYTE = 1;
    public static final byte TYPE_USHORT = 2;
    public static final byte TYPE_INT = 3;
    public static final byte TYPE_LONG = 4;
    public static final byte TYPE_BOOLEAN = 5;
    public static final byte TYPE_STRING_STRING = 6;

    /**
     * Registration attribute ids. Zero is reserved for an undetermined attribute.
     */
    public static final byte REGISTRATION_ATTR_NON_DETERMINED = 0; //unknown
    public static final byte REGISTRATION_ATTR_CONNECTION_ID = 1;
    public static final byte REGISTRATION_ATTR_SERVER_GROUP_NAME = 2;
    public static final byte REGISTRATION_ATTR_SERVER_NAME = 3;
    public static final byte REGISTRATION_ATTR_ROUTING_ID = 4;
    public static final byte REGISTRATION_ATTR_SVRI = 5;
    public static final byte REGISTRATION_ATTR_ERROR = 6;
    public static final byte REGISTRATION_ATTR_ROUTING_NAME = 7;
    public static final byte REGISTRATION_ATTR_THREAD_COUNT = 8;
    public static final byte REGISTRATION_ATTR_SESSION_COUNT_FLAG = 9;

    /**
     * Zero marks a message that is not a control message. The JEUS shutdown (4) and suspend (7)
     * types each have a reply and an error-reply type after them. Resume (10) has none.
     */
    public static final byte CONTROL_MESSAGE_TYPE_NOT_CONTROL_MESSAGE = 0;
    public static final byte CONTROL_MESSAGE_TYPE_WEBTOB_SHUTDOWN = 1;
    public static final byte CONTROL_MESSAGE_TYPE_CLIENT_CLOSED = 2;
    public static final byte CONTROL_MESSAGE_TYPE_CLIENT_RESET = 3;
    public static final byte CONTROL_MESSAGE_TYPE_JEUS_SHUTDOWN = 4;
    public static final byte CONTROL_MESSAGE_TYPE_REPLY_TO_JEUS_SHUTDOWN = 5;
    public static final byte CONTROL_MESSAGE_TYPE_EREPLY_TO_JEUS_SHUTDOWN = 6;
    public static final byte CONTROL_MESSAGE_TYPE_SUSPEND = 7;
    public static final byte CONTROL_MESSAGE_TYPE_REPLY_TO_SUSPEND = 8;
    public static final byte CONTROL_MESSAGE_TYPE_EREPLY_TO_SUSPEND = 9;
    public static final byte CONTROL_MESSAGE_TYPE_RESUME = 10;

    /**
     * Request attribute ids, numbered from 1 with 0 as undetermined, like the other attribute
     * groups.
     */
    public static final byte REQUEST_ATTRIBUTE_NON_DETERMINED = 0;
    public static final byte REQUEST_ATTRIBUTE_ID_CLIENT_ID = 1;
    public static final byte REQUEST_ATTRIBUTE_ID_SEQUENCE_NUMBER = 2;
    public static final byte REQUEST_ATTRIBUTE_ID_REMOTE_IP = 3;
    public static final byte REQUEST_ATTRIBUTE_ID_REMOTE_PORT = 4;
    public static final byte REQUEST_ATTRIBUTE_ID_REMOTE_HOST_NAME = 5;
    public static final byte REQUEST_ATTRIBUTE_ID_SERVER_NAME = 6;
    public static final byte REQUEST_ATTRIBUTE_ID_SERVER_PORT = 7;
    public static final byte REQUEST_ATTRIBUTE_ID_SCHEME = 8;
    public static final byte REQUEST_ATTRIBUTE_ID_AUTH_TYPE = 9;
    public static final byte REQUEST_ATTRIBUTE_ID_REMOTE_USER = 10;
    public static final byte REQUEST_ATTRIBUTE_ID_CONTENT_LENGTH = 11;
    public static final byte REQUEST_ATTRIBUTE_ID_QUERY_STRING = 12;
    public static final byte REQUEST_ATTRIBUTE_ID_USE_DYNAMIC_CONTENT_CACHE = 13;

    /**
     * Response attribute ids. This numbering is separate from the request ids, so 4 is the content
     * length here but the remote port in a request.
     */
    public static final byte RESPONSE_ATTRIBUTE_ID_NON_DETERMINED = 0;
    public static final byte RESPONSE_ATTRIBUTE_ID_CLIENT_ID = 1;
    public static final byte RESPONSE_ATTRIBUTE_ID_SEQUENCE_NUMBER = 2;
    public static final byte RESPONSE_ATTRIBUTE_ID_STATUS_CODE = 3;
    public static final byte RESPONSE_ATTRIBUTE_ID_CONTENT_LENGTH = 4;
    public static final byte RESPONSE_ATTRIBUTE_ID_IS_STATIC_RESOURCE = 5;
    public static final byte RESPONSE_ATTRIBUTE_ID_IS_DYNAMIC_CONTENT_CACHEABLE = 6;
    public static final byte RESPONSE_ATTRIBUTE_ID_IS_UPGRADED = 7;
    public static final byte RESPONSE_ATTRIBUTE_ID_HEADER_LENGTH = 8;
    public static final byte RESPONSE_ATTRIBUTE_ID_IS_HTTP2 = 9;
    public static final byte RESPONSE_ATTRIBUTE_ID_SESSION_COUNT = 10;

    /**
     * The status block carries one entry, and its only type, 1, is the session count.
     */
    public static final int LEN_TYPE_JEUS_STATUS = 2;
    public static final int NUMBER_OF_JEUS_STATUS_INFO = 1;
    public static final int JEUS_STATUS_TYPE_SESSION_COUNT = 1;
}
