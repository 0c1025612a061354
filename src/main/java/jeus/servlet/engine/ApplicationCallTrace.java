package jeus.servlet.engine;

/**
 * Checked exception; creating one records the stack trace at that point.
 */
public class ApplicationCallTrace extends Exception {

	/**
	 * Creates an instance of <tt>ApplicationCallTrace</tt> with no any
	 * specific error message.
	 */
    public ApplicationCallTrace() {
        super();
    }

	/**
	 * Creates an instance of <tt>ApplicationCallTrace</tt> with the specific
	 * error message.
	 * 
	 * @param s
	 *            error message to be specified
	 */
    public ApplicationCallTrace(String s) {
        super(s);
    }
}
