/* Stand-in for the JEUS security service (jeus.security.util): writes an MD5 digest as lower-case
 * hexadecimal text (HTTP digest authentication). */
package jeus.security.util;

import org.apache.tomcat.util.buf.HexUtils;

public class MD5Encoder {

    public String encode(byte[] binaryData) {
        return HexUtils.toHexString(binaryData);
    }
}
