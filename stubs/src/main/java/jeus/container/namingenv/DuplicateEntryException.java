/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): two definitions of one environment
 * entry name that disagree. */
package jeus.container.namingenv;

public class DuplicateEntryException extends Exception {
    public DuplicateEntryException(String message) {
        super(message);
    }
}
