/* Stand-in for the JEUS server's library service (jeus.service.library): a library a module refers to that the server
 * does not have. */
package jeus.service.library;

public class LibraryNotFoundException extends Exception {
    public LibraryNotFoundException(String message) {
        super(message);
    }
}
