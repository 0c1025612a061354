/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): recognition of CWDP, the protocol
 * in which web servers register with JEUS for auto scaling. */
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;

/**
 * CWDP: messages start with the magic code 7, 20.
 */
public final class CWDP implements NetworkProtocol {
    private static final CWDP instance = new CWDP();

    private CWDP() {
    }

    public static CWDP getInstance() {
        return instance;
    }

    public String getName() {
        return "CWDP";
    }

    public boolean isExclusive() {
        return false;
    }

    public Result recognize(Buffer buf) {
        return MagicBytes.recognize(buf, (byte) 7, (byte) 20);
    }

    @Override
    public String toString() {
        return getName();
    }
}
