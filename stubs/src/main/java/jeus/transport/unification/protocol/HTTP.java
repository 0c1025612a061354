/* Stand-in for the JEUS server's unified transport (jeus.transport.unification): recognition of HTTP/1.x (and of
 * the HTTP/2 connection preface, "PRI * HTTP/2.0", which starts like an HTTP/1 request line). */
package jeus.transport.unification.protocol;

import jeus.io.buffer.Buffer;

/**
 * HTTP: a request starts with a method (upper-case letters, '-' or '_') followed by a space.
 */
public final class HTTP implements NetworkProtocol {
    private static final HTTP instance = new HTTP();
    private static final int MAX_METHOD_LENGTH = 24;

    private HTTP() {
    }

    public static HTTP getInstance() {
        return instance;
    }

    public boolean isExclusive() {
        return false;
    }

    public Result recognize(Buffer buf) {
        int start = buf.position();
        int end = buf.limit();
        for (int i = start; i < end; i++) {
            byte b = buf.get(i);
            if (b == ' ') {
                return i > start ? Result.OK : Result.NOT_RECOGNIZED;
            }
            if (!((b >= 'A' && b <= 'Z') || b == '-' || b == '_') || i - start >= MAX_METHOD_LENGTH) {
                return Result.NOT_RECOGNIZED;
            }
        }
        return Result.NEED_MORE_DATA;
    }

    @Override
    public String toString() {
        return "HTTP";
    }
}
