/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): recognition of AJP 1.3. */
package jeus.transport.unification.protocol;

/**
 * AJP 1.3: packets from the web server start with the magic bytes 0x12 0x34.
 */
public final class AJP13 extends MagicBytes {
    private static final AJP13 instance = new AJP13();

    private AJP13() {
        super("AJP13", (byte) 0x12, (byte) 0x34);
    }

    public static AJP13 getInstance() {
        return instance;
    }
}
