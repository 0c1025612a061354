/* Stand-in for the JEUS server's NIO framework (jeus.io): the packets of an object written with custom serialization. */
package jeus.io.handler;

import java.nio.ByteBuffer;

/**
 * The packets that make up one written object, in order.
 */
public interface PacketIterator {
    boolean hasNext();

    ByteBuffer next();
}
