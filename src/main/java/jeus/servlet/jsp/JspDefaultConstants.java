package jeus.servlet.jsp;

/**
 * Constants of the generated JSP servlets.
 */
public final class JspDefaultConstants {
	/**
	 * The packages every generated JSP servlet imports (JSP specification: the implicit imports), and the classes the
	 * generated pages and tag handlers name unqualified.
	 */
	public static final String[] STANDARD_IMPORTS = {
		"javax.servlet.*",
		"javax.servlet.http.*",
		"javax.servlet.jsp.*",
		"javax.servlet.jsp.tagext.*",
		"java.io.IOException",
		"java.io.StringReader",
		"java.util.Map"
	};

	/**
	 * Holds constants only and is never instantiated.
	 */
	private JspDefaultConstants() {
	}
}
