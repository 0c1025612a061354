/*
 * Builds 12-byte WJP 2 headers by hand (a 2-byte magic, a version byte, an info byte and a 4-byte
 * length) and parses them with WJPV2Header. The tests check the type and last flag, the kinds of
 * control message, the pong made from a ping, and the rejection of a wrong magic or version.
 */
package jeus.servlet.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

/** The WJP 2 message header: magic 5678, version 2, info (type in the low 4 bits, last 0x80), length or control. */
public class WJPV2HeaderTest {

    private static byte[] header(int info, int length) {
        // putShort, put, put and putInt fill eight bytes, and the remaining four of the twelve
        // stay zero.
        return ByteBuffer.allocate(12).putShort((short) 5678).put((byte) 2).put((byte) info).putInt(length).array();
    }

    private static WJPV2Header parse(byte[] header) throws IOException {
        WJPV2Header wjp = new WJPV2Header();
        wjp.parseHeader(header, true);
        return wjp;
    }

    @Test
    public void infoGivesTheTypeAndTheLastFlag() throws Exception {
        // Info 0x84 splits into type 4 from the low four bits and the last flag from 0x80.
        WJPV2Header request = parse(header(0x84, 300));
        assertEquals(4, request.getMessageType());
        assertTrue(request.isLast());
        assertEquals(300, request.getMessageLength());
        assertFalse(request.isSystemMessage());

        WJPV2Header body = parse(header(0x05, 20));
        assertEquals(5, body.getMessageType());
        assertFalse(body.isLast());
    }

    @Test
    public void controlMessagesTellTheirKind() throws Exception {
        // Type 0 with the last flag marks a control message. Byte 4, the top byte of the length
        // field, gives its kind, and byte 8 gives the shutdown reason; both are 1 here.
        byte[] shutdown = header(0x80, 0);
        shutdown[4] = 1;
        shutdown[8] = 1;
        WJPV2Header wjp = parse(shutdown);
        assertTrue(wjp.isSystemMessage());
        assertTrue(wjp.isWebtoBShutdown());
        assertEquals(1, wjp.getShutdownReason());

        byte[] unregistered = header(0x80, 0);
        // Kind 6 in byte 4 makes the same control header read as an unregistration reply.
        unregistered[4] = 6;
        assertTrue(parse(unregistered).isUnregisterReply());
        assertTrue(parse(header(0x82, 0)).isPing());
    }

    @Test
    public void pongIsATwelveByteMessageOfTypeThree() throws Exception {
        byte[] ping = header(0x82, 0);
        // The pong has info 3 with no last flag and all other bytes zero, exactly a fresh
        // header(3, 0).
        assertArrayEquals(header(3, 0), parse(ping).makePongMessage(ping, false));
    }

    @Test
    public void rejectsABadMagicOrVersion() {
        byte[] badMagic = header(0x84, 0);
        // Byte 1 is the low byte of the magic 5678.
        badMagic[1] = 0;
        byte[] badVersion = header(0x84, 0);
        badVersion[2] = 1;
        for (byte[] header : new byte[][] { badMagic, badVersion }) {
            try {
                parse(header);
                fail();
            } catch (IOException expected) {
            }
        }
    }
}
