/* Stand-in for the JEUS server's NIO framework (jeus.io): the packets of an object written with custom serialization. */
package jeus.io.handler;

/**
 * The packets that make up one object written with custom serialization. The engine's content writers use none (they
 * answer null), so the framework never walks one.
 */
public interface PacketIterator {
}
