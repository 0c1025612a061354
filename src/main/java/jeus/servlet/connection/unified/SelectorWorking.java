/*
 * Lets code set and read whether the selector is working on a socket.
 */
package jeus.servlet.connection.unified;

public interface SelectorWorking {
	void setSelectorWorking(boolean isWorking);
	boolean isSelectorWorking();
}
