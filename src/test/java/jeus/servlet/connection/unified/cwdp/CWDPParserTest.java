/*
 * Tests CWDPParser.parse on messages produced by CWDPMessage's own encoders. Input shorter than a
 * whole message yields null. A 200-character group id survives decoding. A ScaleJeus message
 * re-encodes to the same bytes. A bad magic byte or an unknown opcode throws CWDPMessageException.
 * One test reuses a single parser across two calls, which shows that the parser keeps state from a
 * continued message into the next message.
 */
package jeus.servlet.connection.unified.cwdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import jeus.io.buffer.Buffer;
import org.junit.Test;

/** CWDP framing: an 8-byte header (magic 7 20, opcode, data, payload length, flag), then the payload. */
public class CWDPParserTest {

    /**
     * Wraps the array in a Buffer so that each call parses exactly the given bytes.
     */
    private static CWDPMessage parse(CWDPParser parser, byte[] bytes) throws CWDPMessageException {
        return parser.parse(Buffer.wrap(bytes));
    }

    @Test
    public void waitsForTheWholeMessage() throws Exception {
        byte[] register = new CWDPMessage.Register(9900, "group1").getMessageByte();
        // Seven bytes is one short of the 8-byte header, and length minus one has the whole header
        // but a short payload; in both cases the parser returns null rather than throwing.
        assertNull(parse(new CWDPParser(), Arrays.copyOf(register, 7)));
        assertNull(parse(new CWDPParser(), Arrays.copyOf(register, register.length - 1)));
    }

    @Test
    public void decodesARegistrationWithALongGroupId() throws Exception {
        // The 200-character group id must come back whole, with the port, after decoding.
        char[] gid = new char[200];
        Arrays.fill(gid, 'g');
        CWDPMessage.Register register = (CWDPMessage.Register) parse(new CWDPParser(),
                new CWDPMessage.Register(9900, new String(gid)).getMessageByte());
        assertEquals(9900, register.getPort());
        assertEquals(new String(gid), register.getGid());
    }

    @Test
    public void scaleJeusKeepsItsPayloadAndContinuation() throws Exception {
        byte[] scaleJeus = new CWDPMessage.ScaleJeus(2, "domain1/server2".getBytes(), true).getMessageByte();
        // Re-encoding the decoded message byte for byte shows that both the payload and the
        // continuation flag, the true argument, were kept.
        assertArrayEquals(scaleJeus, parse(new CWDPParser(), scaleJeus).getMessageByte());
    }

    @Test
    public void aContinuedMessageMustBeFollowedByOneOfItsType() throws Exception {
        CWDPParser parser = new CWDPParser();
        // The first message has its continuation flag set, so the same parser must reject a
        // following Ping, which is of another type.
        parse(parser, new CWDPMessage.ScaleJeus(2, "domain1/server2".getBytes(), true).getMessageByte());
        assertRejected(parser, new CWDPMessage.Ping().getMessageByte());
    }

    @Test
    public void rejectsABadMagicCodeAndUnknownOpcodes() throws Exception {
        byte[] ping = new CWDPMessage.Ping().getMessageByte();
        byte[] badMagic = ping.clone();
        // Byte 1 is the second magic byte, so 21 replaces the expected 20; byte 2 is the opcode,
        // and 9 is treated as unknown.
        badMagic[1] = 21;
        assertRejected(new CWDPParser(), badMagic);
        byte[] unknown = ping.clone();
        unknown[2] = 9;
        assertRejected(new CWDPParser(), unknown);
    }

    /**
     * fail throws an AssertionError, not a CWDPMessageException, so an accepted message escapes
     * the empty catch and fails the test.
     */
    private static void assertRejected(CWDPParser parser, byte[] bytes) {
        try {
            parse(parser, bytes);
            fail("accepted " + Arrays.toString(bytes));
        } catch (CWDPMessageException expected) {
        }
    }
}
