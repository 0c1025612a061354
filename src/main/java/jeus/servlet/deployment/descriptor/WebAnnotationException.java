/*
 * DescriptorException subtype whose constructors all pass their arguments straight to the matching
 * superclass constructor, so callers can catch it separately.
 */
package jeus.servlet.deployment.descriptor;

public class WebAnnotationException extends DescriptorException {
	
	public WebAnnotationException(String msg) {
		super(msg);
	}
	
	public WebAnnotationException(int id, String[] args) {
		super(id, args);
	}

	public WebAnnotationException(int id, String arg) {
		super(id, arg);
	}
	
	public WebAnnotationException(int id) {
		super(id);
	}
	
	public WebAnnotationException(String message, Exception e) {
		super(message, e);
	}

}
