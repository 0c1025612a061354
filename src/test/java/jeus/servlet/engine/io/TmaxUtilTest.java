/*
 * Exercises TmaxUtil's header handling for Tmax versions 3 and 4.0 over in-memory streams. The
 * tests cover building headers with their magic and type, writing names cut to a fixed length,
 * reading headers back with a magic check, and the request and reply exchange of unregistration.
 */
package jeus.servlet.engine.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** Tmax headers of version 3 (96 bytes, magic 9999) and 4.0 (136 bytes, magic 0x90352082). */
public class TmaxUtilTest {

    @Test
    public void headersOfEachVersionCarryTheirMagicAndType() throws Exception {
        // Version 3 places type 101 at offset 16, while version 4.0 places its type at
        // MSGTYPE_OFFSET, read back through readInt.
        ByteBuffer v3 = ByteBuffer.wrap(TmaxUtil.makeHeader(TmaxUtil.VER3_HEADER, 101));
        assertEquals(96, v3.capacity());
        assertEquals(9999, v3.getInt(0));
        assertEquals(101, v3.getInt(16));
        ByteBuffer v4 = ByteBuffer.wrap(TmaxUtil.makeHeader(TmaxUtil.VER4_HEADER, 1101));
        assertEquals(136, v4.capacity());
        assertEquals(0x90352082, v4.getInt(0));
        assertEquals(1101, TmaxUtil.readInt(v4.array(), TmaxUtil.VER4_HEADER.MSGTYPE_OFFSET()));
    }

    @Test
    public void namesAreCutToTheNameLengthAndEndWithNul() {
        byte[] header = new byte[96];
        // Filling with '#' shows exactly which bytes writeString touched.
        Arrays.fill(header, (byte) '#');
        // The 19-character name is cut to its first 15 characters, and the NUL lands at 68 + 15 =
        // 83.
        TmaxUtil.writeString(TmaxUtil.VER3_HEADER, header, "a-server-name-of-21", 68);
        assertEquals("a-server-name-o", new String(header, 68, 15));
        assertEquals(0, header[68 + 15]);
        TmaxUtil.writeString(TmaxUtil.VER3_HEADER, header, "svg", 52);
        // A short name takes bytes 52 to 54 and ends with a NUL at 55, right after its three
        // characters.
        assertEquals(0, header[55]);
    }

    @Test
    public void receivedHeadersMustHaveTheMagicOfTheirVersion() throws Exception {
        byte[] v4 = TmaxUtil.makeHeader(TmaxUtil.VER4_HEADER, 1);
        assertArrayEquals(v4, TmaxUtil.recvHeader(TmaxUtil.VER4_HEADER, new ByteArrayInputStream(v4)));
        try {
            // The same 4.0 bytes read as a version 3 header fail, because their first word is not
            // 9999.
            TmaxUtil.recvHeader(TmaxUtil.VER3_HEADER, new ByteArrayInputStream(v4));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void unregistrationWaitsForItsReply() throws Exception {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        // Three reply headers are queued, of types 203, 1105 and 1.
        replies.write(TmaxUtil.makeHeader(TmaxUtil.VER3_HEADER, 203));
        replies.write(TmaxUtil.makeHeader(TmaxUtil.VER3_HEADER, 1105));
        replies.write(TmaxUtil.makeHeader(TmaxUtil.VER3_HEADER, 1));
        ByteArrayInputStream in = new ByteArrayInputStream(replies.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes one unregistration request and reads from the queued replies.
        TmaxUtil.unregisterConnection(TmaxUtil.VER3_HEADER, out, in, true, 25);
        ByteBuffer request = ByteBuffer.wrap(out.toByteArray());
        assertEquals(96, request.capacity());
        assertEquals(105, request.getInt(16));
        // The request carries type 105 at offset 16 and the passed 25 at offset 8.
        assertEquals(25, request.getInt(8));
        // With 96 bytes left, exactly two headers were read (203 and then 1105), and the third
        // stays unread.
        assertEquals(96, in.available());
    }
}
