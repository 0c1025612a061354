/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): recognition by leading bytes. */
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;

final class MagicBytes {
    private MagicBytes() {
    }

    static NetworkProtocol.Result recognize(Buffer buf, byte... magic) {
        int start = buf.position();
        int available = buf.limit() - start;
        for (int i = 0; i < magic.length; i++) {
            if (i >= available) {
                return NetworkProtocol.Result.NEED_MORE_DATA;
            }
            if (buf.get(start + i) != magic[i]) {
                return NetworkProtocol.Result.NOT_RECOGNIZED;
            }
        }
        return NetworkProtocol.Result.OK;
    }
}
