/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): recognition of AJP 1.3. */
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;

/**
 * AJP 1.3: packets from the web server start with the magic bytes 0x12 0x34.
 */
public final class AJP13 implements NetworkProtocol {
    private static final AJP13 instance = new AJP13();

    private AJP13() {
    }

    public static AJP13 getInstance() {
        return instance;
    }

    public String getName() {
        return "AJP13";
    }

    public boolean isExclusive() {
        return false;
    }

    public Result recognize(Buffer buf) {
        return MagicBytes.recognize(buf, (byte) 0x12, (byte) 0x34);
    }

    @Override
    public String toString() {
        return getName();
    }
}
