package jeus.servlet.jsp.compiler.oldparser;

/**
 * A generator of template text whose leading and trailing white space can be removed
 * (the trim attribute of jsp:attribute).
 */
public interface TrimEnable {

	/** Removes the leading white space */
	void forwardTrim();

	/** Removes the trailing white space */
	void backwardTrim();
}
