/*
 * Abstract holder for one parsed JSP attribute. Its name, variable name, trim flag and fragment
 * flag are fixed at construction, and each subclass writes its own code through generate.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * A class to represent attributes in a JSP element.
 *  
 */
public abstract class Attribute {

	public final String attributeName;

	public final boolean trim;
	public final boolean jspFragment;
	public final String variableName;
	
	protected Attribute(String attr,String varname, boolean trim, boolean fragment) {
		this.attributeName = attr;
		this.trim = trim;
		this.jspFragment = fragment;
		this.variableName = varname;
	}

	public abstract String generate(ServletWriter out,CodeGenerator gen,boolean isThread, String arr_num,Class arr_type,Class type,String PageContextName, String className) throws JspEngineException;
}
