/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): recognition of CWDP, the protocol
 * in which web servers register with JEUS for auto scaling. */
package jeus.transport.unification.protocol;

/**
 * CWDP: messages start with the magic code 7, 20.
 */
public final class CWDP extends MagicBytes {
    private static final CWDP instance = new CWDP();

    private CWDP() {
        super("CWDP", (byte) 7, (byte) 20);
    }

    public static CWDP getInstance() {
        return instance;
    }
}
