/*
 * Lets a caller switch output writing off and ask whether it is off.
 */
package jeus.servlet.jsp;

public interface WriterController {
	void setDisableWriting(boolean disable);
	boolean isDisableWriting();
}
