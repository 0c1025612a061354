/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): recognition by leading bytes. */
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;

/**
 * A protocol whose connections start with fixed bytes; it does not take connections exclusively.
 */
abstract class MagicBytes implements NetworkProtocol {
    private final String name;
    private final byte[] magic;

    MagicBytes(String name, byte... magic) {
        this.name = name;
        this.magic = magic;
    }

    public boolean isExclusive() {
        return false;
    }

    public Result recognize(Buffer buf) {
        int start = buf.position();
        int available = buf.limit() - start;
        for (int i = 0; i < magic.length; i++) {
            if (i >= available) {
                return Result.NEED_MORE_DATA;
            }
            if (buf.get(start + i) != magic[i]) {
                return Result.NOT_RECOGNIZED;
            }
        }
        return Result.OK;
    }

    @Override
    public String toString() {
        return name;
    }
}
