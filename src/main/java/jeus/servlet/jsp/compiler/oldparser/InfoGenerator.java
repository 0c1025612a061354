package jeus.servlet.jsp.compiler.oldparser;

/**
 * Generator of getServletInfo() for the info attribute of the page directive.
 */
public class InfoGenerator extends Generator {

	private final String info;

	public InfoGenerator(String info, Mark start, Mark stop) {
		this.start = start;
		this.stop = stop;
		this.info = info;
	}

	public boolean generate(ServletWriter out, String phase) {
		// This writes a method of the servlet class, so the generator has to be added to a phase
		// emitted at class level.
		out.println("public String getServletInfo() {");
		out.pushIndent();
		// The info text becomes a java string literal in the generated method.
		out.println("return " + ServletWriter.quoteString(info) + ";");
		out.popIndent();
		out.println("}");
		out.println();
		return true;
	}
}
