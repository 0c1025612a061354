/*
 * Generates the Java source of a SimpleTagSupport handler class for one tag file, and collects the
 * tag's metadata while its directives are parsed. Calls to handleDirective fill the attribute map,
 * the variable list, the alias map and the tag-level fields; endPageProcessing then writes the
 * whole class from that state, so every directive must be handled before it runs. generateHeader
 * opens the class and leaves doTag open inside a try block, the phase output from generateAll
 * lands inside it, and generateFooter closes the catch, finally, doTag and class in that order.
 * After the source is written, the metadata is packed into a TagInfoData for the class handler,
 * and a variable whose name-given equals an attribute name is rejected.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jeus.servlet.jsp.JspDefaultConstants;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.util.ErrorMsgManager;

/**
 * Code Generator for tag files
 *
 */
public class TagFileCodeGenerator extends CodeGenerator {
	/**
	 * Attribute name to TagAttributeInfo; a repeated name is rejected. HashMap iteration order,
	 * not declaration order, decides the order of the generated fields, accessors and the
	 * TagAttributeInfo array.
	 */
	private HashMap  tagAttributes = new HashMap();
	/**
	 * TagVariableInfo objects in the order their variable directives were handled.
	 */
	private ArrayList tagVariables = new ArrayList();
	/**
	 * Alias to the very TagVariableInfo instance it was declared with; nameInTag finds an alias by
	 * comparing instances, not by equality.
	 */
	private HashMap  tagVarAliases = new HashMap();
	private TagFileClassHandler tagFileClassHandler;
	/**
	 * Kept as "scriptless" unless a body-content attribute is given; bodyContentHandler accepts
	 * only scriptless, empty or tagdependent.
	 */
	private String bodyContent = "scriptless";
	private String displayName = null;
	private boolean dynamicAttributes = false;
	/**
	 * Key under which the generated setDynamicAttribute stores its Map in the wrapped context; a
	 * non-null value also switches dynamicAttributes on.
	 */
	private String dynamicAttributesName = null;
	private String smallIcon = null;
	private String largeIcon = null;
	private String description = null;
	private String example = null;
            
	public TagFileCodeGenerator(JspEngine jspEngine, JspReader reader, ServletWriter writer, TagFileClassHandler tagFileClassHandler) {
		super(jspEngine, null, reader, writer );
		this.tagFileClassHandler = tagFileClassHandler;
	}

	public ArrayList getTagVariables() { return tagVariables; }
	
	/**
	 * Copies the attributes into an array in map iteration order and the variables in list order,
	 * then hands a new TagInfoData, named after the tag file and the handler's fully qualified
	 * class, to the class handler.
	 */
	private void setTagInfoData() {
		TagAttributeInfo[] tai = new TagAttributeInfo[tagAttributes.size()];

		// Get attributes of the tag file
		Iterator it = tagAttributes.values().iterator();
		int i = 0;
		while(it.hasNext()) {
			TagAttributeInfo info = (TagAttributeInfo) it.next();
			tai[i++] = info;
		}
		
		TagVariableInfo[] tvi = new TagVariableInfo[tagVariables.size()];
		for(i=0; i<tvi.length; i++) 
			tvi[i] = (TagVariableInfo) tagVariables.get(i);
		
		tagFileClassHandler.setTagInfoData(new TagInfoData(
			tagFileClassHandler.getTagFileInfo().getName(),
			tagFileClassHandler.getFQNClassName(),
			bodyContent,
			description,
			null,
			tai,
			displayName,
			smallIcon,
			largeIcon,
			tvi,
                        dynamicAttributes,
			example));
	}

	public JspEngineContext getCtxt() {
		return null;
	}

	/**
	 * Only fills the inherited imports vector; duplicates that an import attribute may add later
	 * are dropped when generateHeader writes them.
	 */
	public void beginPageProcessing() throws JspEngineException {
		// Add standard imports
		for (int i=0; i<JspDefaultConstants.STANDARD_IMPORTS.length; i++) {
			imports.addElement(JspDefaultConstants.STANDARD_IMPORTS[i]);
		}
	}

	/**
	 * The order matters: the header leaves class, doTag and try open, the ServiceMethodPhase code
	 * must land inside that try, and the footer closes those blocks; reordering would emit
	 * unbalanced source.
	 */
	public void endPageProcessing() throws JspEngineException {
		generateHeader();
		writer.println();

		// Generate helper methods
		generateAll("ServiceMethodPhase");
		writer.println();
	
		// Generate footer and other stuffs
		generateFooter();

		// Get the metadata from parsed data
		setTagInfoData();
            
		// Check the name duplication between name-given and attribute
		checkNameDuplication();
	}
	
	/**
	 * Only name-given is compared; a variable using name-from-attribute has a null name-given, and
	 * attribute keys are never null because handleAttributeDirective requires a name.
	 */
	private void checkNameDuplication() throws JspEngineException {
		Iterator it = tagVariables.iterator();
		while(it.hasNext()) {
			TagVariableInfo vi = (TagVariableInfo) it.next();
			String viName = vi.getNameGiven();
			Object dup = tagAttributes.get(viName);
			if (dup != null)
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5216, viName));
		}
	}

	// file header, which is a package declaration, import directives,
	// class declaration
	private void generateHeader() throws JspEngineException {
		// generate package/import statements
		String pkgname = tagFileClassHandler.getHandlerPackageName();
		String clsname = tagFileClassHandler.getHandlerClassName();
		writer.println("package " + pkgname +";");
		writer.println();

		// The Hashtable records imports already written, so each is emitted once, at its first
		// position in the vector.
		Enumeration e = imports.elements();
		Hashtable dup = new Hashtable();
		while (e.hasMoreElements()) {
			String imp = (String)e.nextElement();
			if (dup.get(imp) == null) {
				dup.put(imp, new Boolean(true));
				writer.println("import " + imp + ";");
			} 
		}

		writer.println();
		writer.println();

		// The implements clause appears only when the tag directive named a dynamic-attributes
		// key.
		writer.println("public class " + clsname );
		writer.println("    extends javax.servlet.jsp.tagext.SimpleTagSupport");
		if (dynamicAttributes)
			writer.println("    implements javax.servlet.jsp.tagext.DynamicAttributes");
		writer.println("{");
		writer.pushIndent();
		
		writer.println();

		// Class-level members come first: attribute fields and accessors, the optional
		// setDynamicAttribute, then ClassDeclarationPhase output.
		generateAttributes();
		if (dynamicAttributes)
			generateSetDynamic();
		generateAll("ClassDeclarationPhase");

		writer.println();

		// setJspContext and doTag
		writer.println("protected JspContext jspContext;");
		// The generated setJspContext hands the caller's context to super and keeps a
		// JspContextWrapper around it in the field; getJspContext then returns the wrapper while
		// super.getJspContext() still returns the caller's context, which is why _jspParentContext
		// uses super.
		writer.println("public void setJspContext(JspContext ctx) {");
		writer.pushIndent();
		writer.println("super.setJspContext(ctx);");
		writer.println("this.jspContext = new jeus.servlet.jsp.JspContextWrapper(ctx);");
		writer.popIndent();
		writer.println("}");
		writer.println("public JspContext getJspContext() {");
		writer.pushIndent();
		writer.println("return this.jspContext;");
		writer.popIndent();
		writer.println("}");

		writer.println();
		writer.println("public void doTag() throws JspException, IOException {");
		writer.pushIndent();
		
		// For the T-Variables
		writer.println("java.lang.Object jspValue;");

		// JspContext
		writer.println("JspContext jspContext = getJspContext();");
		writer.println("PageContext pageContext = (PageContext)getJspContext();");

		writer.println("PageContext _jspParentContext = " + "(PageContext)super.getJspContext();");

		// Get default variables like request, response, application, ...
		writer.println("HttpServletRequest request = null;");
		writer.println("HttpServletResponse response = null;");
		writer.println("HttpSession session = null;");
		writer.println("ServletContext application = null;");
		writer.println("ServletConfig config = null;");
		writer.println("javax.servlet.jsp.JspWriter out = null;");
		writer.println("java.io.Writer _jspSout = null;");
        
		// Locate the variables to the local stack
		writer.println();
		// This try and its pushed indent stay open; generateFooter pops the indent and writes the
		// matching catch and finally.
		writer.println("try {");
		writer.pushIndent();

		writer.println("request = (HttpServletRequest)_jspParentContext.getRequest();");
		writer.println("response = (HttpServletResponse)_jspParentContext.getResponse();");
		writer.println("session = _jspParentContext.getSession();");
		writer.println("application = _jspParentContext.getServletContext();");
		writer.println("config = _jspParentContext.getServletConfig();");
		// out comes from the wrapper, while request, response, session, application and config
		// come from the caller's context.
		writer.println("out = jspContext.getOut();");

		// set variables into the pagecontext
		Iterator it = tagAttributes.values().iterator();
		
		// Each attribute with a non-null value is copied into the wrapper context under its own
		// name; for an attribute named color this emits if (getColor() != null)
		// jspContext.setAttribute("color", getColor());.
		while(it.hasNext()) {
			TagAttributeInfo info = (TagAttributeInfo)it.next();
			String name = info.getName();
			char[] n = name.toCharArray();
			n[0] = Character.toUpperCase(n[0]);
			String name2 = new String(n);
			writer.println("if (get" + name2 + "() != null) ");
			writer.pushIndent();
			writer.println("jspContext.setAttribute(\""+ name+ "\", get" + name2 + "());");
			writer.popIndent();
		}
	}
    	
	/**
	 * For each attribute emits a private field of its declared type plus a bean-style setter and
	 * getter; an attribute named size of type java.lang.Integer gives setSize(java.lang.Integer
	 * size) and getSize().
	 */
	private void generateAttributes() {
		writer.println();
		writer.println("// attributes");
        	
		Iterator it = tagAttributes.values().iterator();
		while(it.hasNext()) {
			TagAttributeInfo info = (TagAttributeInfo) it.next();
			writer.println("private "+ info.getTypeName() + " " + info.getName() + ";");
		}

		it = tagAttributes.values().iterator();
		writer.println();
		writer.println("// setters and getters for attributes");
		while(it.hasNext()) {
			TagAttributeInfo info = (TagAttributeInfo) it.next();
			String type = info.getTypeName();
			String name = info.getName();
			// Upper-cases only the first character to build the accessor suffix, so size becomes
			// Size and myValue becomes MyValue.
			char[] n = name.toCharArray();
			n[0] = Character.toUpperCase(n[0]);
			String name2 = new String(n);

			writer.println("public void set" + name2 + "(" + type + " " + name + ") {");
			writer.pushIndent();
			writer.println("this." + name + " = " + name + ";");
			writer.popIndent();
			writer.println("}");
			writer.println();

			writer.println("public " + type + " get" + name2 + "() {");
			writer.pushIndent();
			writer.println("return " + name + ";");
			writer.popIndent();
			writer.println("}");
			writer.println();
		}
	}
    
	/**
	 * The generated method ignores attributes with a namespace URI and puts the others into a Map
	 * kept in the wrapper context under dynamicAttributesName, creating the Map on first use. It
	 * reads the jspContext field, so setJspContext must have been called before any dynamic
	 * attribute is set.
	 */
	private void generateSetDynamic(){
		writer.println("public void setDynamicAttribute(String uri, String localName, Object value) throws JspException {");
		writer.pushIndent();
		writer.println("if (uri != null) return;");
		writer.println("Map map = (Map)jspContext.getAttribute(\""+ dynamicAttributesName+ "\");");
		writer.println("if (map == null) {");
		writer.pushIndent();
		writer.println("map = new java.util.HashMap();");
		writer.println("jspContext.setAttribute(\""+ dynamicAttributesName+ "\", map);");
		writer.popIndent();
		writer.println("}");
		writer.println("map.put(localName, value);");
		writer.popIndent();
		writer.println("}");
	}

	private void generateFooter() throws JspEngineException{
		// Pops the indent pushed for the try body; the generated catch rethrows JspException and
		// IllegalStateException unchanged and wraps any other Throwable in a JspException.
		writer.popIndent();
		writer.println("} catch (Throwable t) {");
		writer.pushIndent();
		writer.println("if (t instanceof JspException)");
		writer.pushIndent();
		writer.println("throw (JspException)t;");
		writer.popIndent();
		writer.println("else if (t instanceof IllegalStateException)");
		writer.pushIndent();
		writer.println("throw (IllegalStateException)t;");
		writer.popIndent();
		writer.println("else");
		writer.pushIndent();
		writer.println("throw new JspException(t);");
		writer.popIndent();
	    
		writer.println("} finally {");
		writer.pushIndent();
	    
		// set variables set into the pagecontext
		Iterator it = tagVariables.iterator();
		while(it.hasNext()) {
			TagVariableInfo info = (TagVariableInfo)it.next();
			// Only AT_BEGIN and AT_END variables are copied back to the caller; NESTED ones are
			// skipped.
			if (info.getScope() != VariableInfo.AT_BEGIN && 
				info.getScope() != VariableInfo.AT_END)
				continue;
			String name = nameInTag(info);
			String outName = nameInCaller(info);
		    
			// A non-null value read from the wrapper under its in-tag name is set in the caller's
			// context, otherwise the caller's page-scope entry is removed. With
			// name-from-attribute var and alias v, the code reads "v" and writes under
			// String.valueOf(var), the generated field holding the attribute value.
			writer.println("if ((jspValue = jspContext.getAttribute(\""+ name + "\")) != null) {");
			writer.pushIndent();
			writer.println("_jspParentContext.setAttribute("+ outName +", jspValue);");
			writer.popIndent();
			writer.println("} else {");
			writer.pushIndent();
			writer.println("_jspParentContext.removeAttribute(" + outName + ", PageContext.PAGE_SCOPE);");
			writer.popIndent();
			writer.println("}");
		}
	    
		// Closes the finally block and then doTag; the class stays open so split methods and
		// TemplateStringDeclarationPhase output become its members before the last brace.
		writer.popIndent();
		writer.println("}"); // End finally
	    
		writer.popIndent();
		writer.println("}"); // End doTag
        	
		// Splitted methods
		generateSplittedFunctions();

		// template strings
		generateAll("TemplateStringDeclarationPhase");
		
		writer.popIndent();
		writer.println("}"); // End class
	}

	/************************************************************************
	 * Handling Directives
	 ***********************************************************************/
	public void  handleDirective(String directive, Mark start, Mark stop, Hashtable attrs)
		throws JspEngineException
	{	
		// Separate checks with no else: a directive name matching none of these, such as the
		// "page" TagFileDirectiveParser substitutes for an unknown name, is ignored without an
		// error.
		if (directive.equals("tag")) handleTagDirective(start, stop, attrs);
		if (directive.equals("taglib")) handleTaglibDirective(start, stop, attrs);
		if (directive.equals("include")) handleIncludeDirective(start, stop, attrs);
		if (directive.equals("attribute")) handleAttributeDirective(start, stop, attrs);
		if (directive.equals("variable")) handleVariableDirective(start, stop, attrs);
	}

	/**
	 * Keys are matched ignoring case and each value is the first element of its Vector;
	 * unrecognized keys are skipped, and keys are visited in Hashtable order.
	 */
	private void handleTagDirective(Mark start, Mark stop, Hashtable attrs) throws JspEngineException {
		Enumeration e = attrs.keys();
		while(e.hasMoreElements()) {
			String attr = (String)e.nextElement();
			if (attr.equalsIgnoreCase("display-name")) {
				Vector value = (Vector)attrs.get(attr);
				displayName = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("body-content")) {
				Vector value = (Vector)attrs.get(attr);
				bodyContentHandler(value);
			} else if (attr.equalsIgnoreCase("dynamic-attributes")) {
				Vector value = (Vector)attrs.get(attr);
				dynamicAttributesHandler(value);
			} else if (attr.equalsIgnoreCase("small-icon")) {
				Vector value = (Vector)attrs.get(attr);
				smallIcon = (String) value.get(0);
			} else if (attr.equalsIgnoreCase("large-icon")) {
				Vector value = (Vector)attrs.get(attr);
				largeIcon = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("description")) {
				Vector value = (Vector)attrs.get(attr);
				description = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("example")) {
				Vector value = (Vector)attrs.get(attr);
				example = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("language")) {
				Vector value = (Vector)attrs.get(attr);
				languageHandler(value);
			} else if (attr.equalsIgnoreCase("import")) {
				Vector value = (Vector)attrs.get(attr);
				importHandler(value);
			} else if (attr.equalsIgnoreCase("pageEncoding")) {
				Vector value = (Vector)attrs.get(attr);
				pageEncodingHandler(value);
			} else if (attr.equalsIgnoreCase("isELIgnored")) {
				Vector value = (Vector)attrs.get(attr);
				isELIgnoredHandler(value);
			}
		}
	}

	/**
	 * Defaults are not required, not a fragment, rtexprvalue true and type java.lang.String.
	 * Boolean.valueOf gives true only for "true" in any case, so any other text means false.
	 */
	private void handleAttributeDirective(Mark start, Mark stop, Hashtable attrs) throws JspEngineException {
		Enumeration e = attrs.keys();
		String name = null;
		boolean required = false;
		boolean fragment = false;
		boolean rtexprvalue = true;
		String type = "java.lang.String";

		while(e.hasMoreElements()) {
			String attr = (String)e.nextElement();
			if (attr.equalsIgnoreCase("name")) {
				Vector value = (Vector)attrs.get(attr);
				name = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("required")) {
				Vector value = (Vector)attrs.get(attr);
				required = Boolean.valueOf((String)value.get(0)).booleanValue();
			} else if (attr.equalsIgnoreCase("fragment")) {
				Vector value = (Vector)attrs.get(attr);
				fragment = Boolean.valueOf((String)value.get(0)).booleanValue();
			} else if (attr.equalsIgnoreCase("rtexprvalue")) {
				Vector value = (Vector)attrs.get(attr);
				rtexprvalue = Boolean.valueOf((String)value.get(0)).booleanValue();
			} else if (attr.equalsIgnoreCase("type")) {
				Vector value = (Vector)attrs.get(attr);
				type = (String)value.get(0);
			}
		}

		if (name == null)
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5217));

		// A fragment attribute always gets JspFragment as its type, whatever type was given.
		if (fragment)
			type = "javax.servlet.jsp.tagext.JspFragment";

		TagAttributeInfo info = new TagAttributeInfo(name, required, type, rtexprvalue, fragment);
		// put replaces the earlier definition before the exception is thrown, so the map keeps the
		// later one.
		Object old = tagAttributes.put(name, info);
		if (old != null)
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5218, name));
	}
        
	/** A tag variable's name in the tag file's own context: its name-given, else its alias. */
	String nameInTag(TagVariableInfo info) {
		if (info.getNameGiven() != null)
			return info.getNameGiven();
		// Linear scan of the aliases for the entry holding this exact instance; null if the
		// variable has no name-given and no alias.
		Iterator it = tagVarAliases.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			if (tagVarAliases.get(key) == info)
				return (String) key;
		}
		return null;
	}

	/**
	 * The Java expression naming a tag variable in the caller's context: its name-given, else the value of the
	 * attribute that its name-from-attribute names.
	 */
	static String nameInCaller(TagVariableInfo info) {
		// Returns source text, not a name: name-given total gives "\"total\"", while
		// name-from-attribute var gives String.valueOf(var), which reads the generated field of
		// that attribute at run time.
		if (info.getNameGiven() != null)
			return "\"" + info.getNameGiven() + "\"";
		return "String.valueOf(" + info.getNameFromAttribute() + ")";
	}

	private void dynamicAttributesHandler(Vector value) {
		// Can only switch dynamic attributes on; a null first element leaves the earlier state
		// unchanged.
		dynamicAttributesName = (String)value.get(0);
		if (dynamicAttributesName != null)
			dynamicAttributes = true;
	}

	private void bodyContentHandler(Vector value) throws JspEngineException {
		bodyContent = (String)value.get(0);
		// The empty branch accepts the three allowed values; any other value throws, after
		// bodyContent has already been overwritten.
		if (bodyContent.equals("scriptless") ||
			bodyContent.equals("empty") ||
			bodyContent.equals("tagdependent")) {
		}
		else
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5219, bodyContent));
	}


	/**
	 * Defaults are variable-class java.lang.String, declare true and NESTED scope; a scope other
	 * than exactly AT_BEGIN or AT_END becomes NESTED.
	 */
	private void handleVariableDirective(Mark start, Mark stop, Hashtable attrs) throws JspEngineException {
		Enumeration e = attrs.keys();
		String nameGiven = null;
		String nameFromAttribute = null;
		String alias = null;
		String variableClass = "java.lang.String";
		boolean declare = true;
		int scope = VariableInfo.NESTED;

		while(e.hasMoreElements()) {
			String attr = (String)e.nextElement();
			if (attr.equalsIgnoreCase("name-given")) {
				Vector value = (Vector)attrs.get(attr);
				nameGiven = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("name-from-attribute")) {
				Vector value = (Vector)attrs.get(attr);
				nameFromAttribute = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("alias")) {
				Vector value = (Vector)attrs.get(attr);
				alias = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("variable-class")) {
				Vector value = (Vector)attrs.get(attr);
				variableClass = (String)value.get(0);
			} else if (attr.equalsIgnoreCase("declare")) {
				Vector value = (Vector)attrs.get(attr);
				declare = Boolean.valueOf((String)value.get(0)).booleanValue();
			} else if (attr.equalsIgnoreCase("scope")) {
				Vector value = (Vector)attrs.get(attr);
				String v = (String)value.get(0);
				if (v.equals("AT_BEGIN"))
					scope = VariableInfo.AT_BEGIN;
				else if (v.equals("AT_END"))
					scope = VariableInfo.AT_END;
				else
					scope = VariableInfo.NESTED;
			}
		}

		// Check the syntax
		if (nameGiven == null && nameFromAttribute == null)
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5220));
		// Exactly one of name-given and name-from-attribute must be set, and an alias is allowed
		// only with name-from-attribute.
		if (nameGiven != null && nameFromAttribute != null)
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5220));
		if (alias != null && nameFromAttribute == null)
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5221));
		
		TagVariableInfo info = new TagVariableInfo(nameGiven, nameFromAttribute,
			variableClass, declare, scope); 
		tagVariables.add(info);
		
		// The alias maps to the same instance stored in tagVariables, which nameInTag depends on.
		if (alias != null)
			tagVarAliases.put(alias, info);
	}

	public TagFileClassHandler getTagFileClassHandler() { return tagFileClassHandler; }
}
