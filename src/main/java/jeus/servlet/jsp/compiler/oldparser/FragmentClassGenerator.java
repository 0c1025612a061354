package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * Generator of a JspFragment class, an inner class of the generated class: the body of a simple tag, or a
 * jsp:attribute (or attribute value) given to a fragment attribute.
 *
 * <p>Generated in the splitted service method phase. The fragment is created with the JSP context and the tag
 * handler its code runs in; its invoke method writes to the given writer, or to the current out of the JSP
 * context. The code of the body sees the implicit objects of a page (pageContext, out, request, response,
 * session, application, config), and the handler of the tag whose body it is under the name of that handler's
 * variable.</p>
 */
public class FragmentClassGenerator extends Generator {

	private final String className;

	/** The java expression of the value written by the fragment of an attribute value, or null */
	private String value;

	/** The tag whose body the fragment is, or null */
	private CustomTagParser.TagBeginGenerator tagGenerator;

	/**
	 * Fragment of a jsp:attribute: the body of the attribute is the children of this generator.
	 */
	public FragmentClassGenerator(JspAttribute attribute, String className) {
		this.className = className;
	}

	/**
	 * Fragment of an attribute value.
	 *
	 * @param value the java expression of the value
	 */
	public FragmentClassGenerator(String className, String value) {
		this.className = className;
		this.value = value;
	}

	/**
	 * Fragment of the body of a simple tag: the generators of the body of the tag become the children of the
	 * fragment.
	 */
	public FragmentClassGenerator(String className, CustomTagParser.TagBeginGenerator tagGenerator) {
		this.className = className;
		this.tagGenerator = tagGenerator;

		// the body runs in the fragment, whose enclosing tag is the tag
		for (int i = 0; i < tagGenerator.children.size(); i++) {
			// The tag's body generators are added here, so the fragment generates the body in
			// place of the tag.
			addChild((Generator) tagGenerator.children.get(i));
		}
		// Set after the children are added.
		this.parent = tagGenerator;
	}

	public boolean generate(ServletWriter out, String phase) throws JspEngineException {
		out.println();
		// An inner class, so the body code can use members of the generated class.
		out.println("private class " + className + " extends javax.servlet.jsp.tagext.JspFragment {");
		out.pushIndent();

		out.println("private final javax.servlet.jsp.JspContext _jspx_jspContext;");
		out.println("private final javax.servlet.jsp.tagext.JspTag _jspx_parentTag;");
		if (tagGenerator != null) {
			// the body refers to the handler of its tag by the name of its variable
			out.println("private final javax.servlet.jsp.tagext.JspTag " + tagGenerator.getTagHandlerVariableName()
					+ ";");
		}
		out.println();

		out.println("public " + className
				+ "(javax.servlet.jsp.JspContext jspContext, javax.servlet.jsp.tagext.JspTag parentTag) {");
		out.pushIndent();
		out.println("this._jspx_jspContext = jspContext;");
		out.println("this._jspx_parentTag = parentTag;");
		if (tagGenerator != null) {
			out.println("this." + tagGenerator.getTagHandlerVariableName() + " = parentTag;");
		}
		out.popIndent();
		out.println("}");
		out.println();

		out.println("public javax.servlet.jsp.JspContext getJspContext() {");
		out.pushIndent();
		out.println("return _jspx_jspContext;");
		out.popIndent();
		out.println("}");
		out.println();

		out.println("public javax.servlet.jsp.PageContext getPageContext() {");
		out.pushIndent();
		// invoke relies on this cast, so the fragment only works with a JspContext that is a
		// PageContext.
		out.println("return (javax.servlet.jsp.PageContext) _jspx_jspContext;");
		out.popIndent();
		out.println("}");
		out.println();

		out.println("public javax.servlet.jsp.tagext.JspTag getParentTag() {");
		out.pushIndent();
		out.println("return _jspx_parentTag;");
		out.popIndent();
		out.println("}");
		out.println();

		out.println("public void invoke(java.io.Writer _jspx_writer) throws javax.servlet.jsp.JspException, java.io.IOException {");
		out.pushIndent();
		out.println("javax.servlet.jsp.PageContext pageContext = getPageContext();");
		out.println("javax.servlet.jsp.JspWriter out = pageContext.getOut();");
		out.println("if (_jspx_writer != null) {");
		out.pushIndent();
		// With a writer given, output is redirected for the duration of invoke; with null it goes
		// to the context's current out.
		out.println("out = pageContext.pushBody(_jspx_writer);");
		out.popIndent();
		out.println("}");
		out.println("javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) pageContext.getRequest();");
		out.println("javax.servlet.http.HttpServletResponse response = (javax.servlet.http.HttpServletResponse) pageContext.getResponse();");
		out.println("javax.servlet.http.HttpSession session = pageContext.getSession();");
		out.println("javax.servlet.ServletContext application = pageContext.getServletContext();");
		out.println("javax.servlet.ServletConfig config = pageContext.getServletConfig();");
		out.println("try {");
		out.pushIndent();

		// An attribute-value fragment prints only its value; any children are not generated.
		if (value != null) {
			out.println("out.print(" + value + ");");
		} else {
			// The children are generated in the service method phase whatever phase was asked for.
			for (int i = 0; i < children.size(); i++) {
				((Generator) children.get(i)).generateCode(out, CodeGenerator.SERVICE_METHOD_PHASE);
			}
		}

		out.popIndent();
		out.println("} catch (Throwable _jspx_e) {");
		out.pushIndent();
		// invoke declares only JspException and IOException. Those, runtime exceptions and errors
		// are rethrown as they are; any other checked exception is wrapped.
		out.println("if (_jspx_e instanceof javax.servlet.jsp.JspException) throw (javax.servlet.jsp.JspException) _jspx_e;");
		out.println("if (_jspx_e instanceof java.io.IOException) throw (java.io.IOException) _jspx_e;");
		out.println("if (_jspx_e instanceof RuntimeException) throw (RuntimeException) _jspx_e;");
		out.println("if (_jspx_e instanceof Error) throw (Error) _jspx_e;");
		out.println("throw new javax.servlet.jsp.JspException(_jspx_e);");
		out.popIndent();
		out.println("} finally {");
		out.pushIndent();
		// The body pushed for the writer is popped even when the body throws, so the context's out
		// is restored.
		out.println("if (_jspx_writer != null) {");
		out.pushIndent();
		out.println("pageContext.popBody();");
		out.popIndent();
		out.println("}");
		out.popIndent();
		out.println("}");

		out.popIndent();
		out.println("}");

		out.popIndent();
		out.println("}");
		out.println();
		return true;
	}
}
