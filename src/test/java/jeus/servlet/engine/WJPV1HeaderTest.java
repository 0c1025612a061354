/*
 * Builds 96-byte WJP 1 headers by hand, with the magic at offset 0 and the type at offset 16, and
 * parses them with WJPV1Header. The tests then check the joined length, the message kind, the
 * shutdown reason, the pong made from a ping, and the rejection of a wrong magic.
 */
package jeus.servlet.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

/** The WJP 1 message header: 96 bytes of big-endian ints, magic 9999. */
public class WJPV1HeaderTest {

    private static ByteBuffer header(int type) {
        ByteBuffer header = ByteBuffer.allocate(96);
        // Every other byte stays zero, so each test sets only the fields it checks.
        header.putInt(0, 9999).putInt(16, type);
        return header;
    }

    @Test
    public void longLengthsJoinAHighAndAnUnsignedLowWord() throws Exception {
        ByteBuffer header = header(301);
        // The low word at 32 has its top bit set and the high word at 36 is 1. Read unsigned, they
        // join as 0x100000000 + 0x80000000 = 0x180000000 rather than turning negative.
        header.putInt(32, 0x80000000).putInt(36, 1);   // content length
        header.putInt(84, 0x80000010).putInt(48, 1);   // message size
        WJPV1Header wjp = new WJPV1Header();
        wjp.parseHeader(header.array(), true);
        assertEquals(0x180000000L, wjp.getContentLength());
        assertFalse(wjp.isSystemMessage());

        header.putInt(32, 1000);
        // With false, the high word is ignored even though it still holds 1, and only the low word
        // 1000 is read.
        wjp.parseHeader(header.array(), false);
        assertEquals(1000, wjp.getContentLength());
    }

    @Test
    public void webtoBShutdownCarriesItsReasonInTheServiceFlags() throws Exception {
        ByteBuffer header = header(108);
        header.putInt(88, 0x0101);
        WJPV1Header wjp = new WJPV1Header();
        wjp.parseHeader(header.array(), false);
        assertTrue(wjp.isSystemMessage());
        assertTrue(wjp.isWebtoBShutdown());
        assertEquals(1, wjp.getShutdownReason());
    }

    @Test
    public void pingIsAnsweredWithItsHeaderAsAPong() throws Exception {
        ByteBuffer header = header(203);
        header.putInt(4, 77);
        WJPV1Header wjp = new WJPV1Header();
        wjp.parseHeader(header.array(), false);
        assertTrue(wjp.isPing());
        // The pong keeps the ping's 77 at offset 4 and carries type 1203 where the ping had 203.
        ByteBuffer pong = ByteBuffer.wrap(wjp.makePongMessage(header.array(), false));
        assertEquals(1203, pong.getInt(16));
        assertEquals(77, pong.getInt(4));
    }

    @Test
    public void rejectsABadMagicNumber() {
        ByteBuffer header = header(301);
        // Only the magic differs from an otherwise valid header.
        header.putInt(0, 5678);
        try {
            new WJPV1Header().parseHeader(header.array(), false);
            fail();
        } catch (IOException expected) {
        }
    }
}
