package jeus.servlet.jsp.compiler.oldparser;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;

import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;

/**
 * <code>CustomTagParser</code> class makes the code which invokes custom
 * tag.
 */
final class CustomTagParser extends Parser {

	/**
	 * constants which represent certain value.
	 */
	private static final String CLOSE_1 = "/>";
	private static final String CLOSE_2 = "></";
	private static final String CLOSE = ">";


	/**
	 * variable for URN_JSPTAGDIR and parsers which are not permitted in nested part.
	 */
	public static final String URN_JSPTAGDIR = "urn:jsptagdir:";
	private static final Vector CUSTOMTAG_NOT_ACCEPT_SET = new Vector();

	/** logger */
	private static final JeusLogger logger 
			= (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");

	static {		
		// jsp:param is not accepted directly inside a custom tag body. This set is handed to the
		// body parser for every custom tag.
		CUSTOMTAG_NOT_ACCEPT_SET.add(new ParamParser());
	}

	/**
	 * Constructs a <tt>CustomTagParser</tt>.
	 */
	public CustomTagParser() {}

	/**
	 * Returns whether this parser accept the input of <tt>reader</tt>
	 * by making the code according as it.
	 *
	 * @param codeGen 	the generator which generates code.
	 * @param reader 	the reader of JSP input.
	 * @param parser 	the JSP Parser.
	 * @param xmlViewer the viewer of XML.
	 * @param parentParser the parent parser.
	 * @exception JspEngineException if an error occurs while initializing.
	 */	
	public boolean accept(CodeGenerator codeGen, JspReader reader,
                      	  JspParser parser, JspXmlViewer xmlViewer,
			  		  	  Parser parentParser)
			throws JspEngineException {
		
		// A null xmlViewer means the input is a JSP document in XML syntax. Only standard syntax
		// records tag ranges in the viewer.
		boolean isJspDocument = (xmlViewer == null) ? true : false;
		
		try {
			int ch = reader.peekChar();
			if (ch != '<')
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// This is the rewind target for every declined case and the position reported in parse
		// errors.
		Mark start = reader.mark();
		reader.nextChar();	
		String tag = reader.parseTagName();	

		int i = tag.indexOf(':');
		// A name with no prefix, a comment start, or a trailing colon (for example "c:") is not a
		// custom tag. The reader is rewound so other parsers can try.
		if (i == -1 || tag.startsWith("!--") || tag.length() == i + 1) {	
			reader.reset(start);
			return false;
		}
		// jsp:root may only be the document root, so meeting it here is a parse error.
		if (tag.startsWith("jsp:root")) {			
			throw new JspParseException(start,
										ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5580));
		}
		// Directives belong to another parser, so the reader is rewound and this parser declines.
		if (tag.startsWith("jsp:directive")) {
			reader.reset(start);
			return false;	
		}		
		
		Stack outStack = codeGen.getTagOutStack();
		Stack contentStack = codeGen.getTagContentStack();
		Hashtable tagVars = codeGen.getTagVarNumbers();	
		ScriptingVariableChecker svChecker = codeGen.getScriptingVariableChecker();

		try {
			String prefix = tag.substring(0, i);			
			String shortTagName = null;

			// i moves past the colon and becomes the start of the local name, for example "c:out"
			// gives "out".
			if (i++ < tag.length() - 1)
				shortTagName = tag.substring(i);
			if (shortTagName == null)			
				throw new JspParseException(start,
											ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5557));
			// In standard syntax, jsp: elements are never custom tags, so reaching here with that
			// prefix is an error.
			if (!isJspDocument && tag.startsWith("jsp:")) { // Standard Tag can`t be used in JSP In general
				throw new JspParseException(ErrorMsgManager.getLocalizedString(
															JeusMessage_WebContainer5._5362));
			}		

    	// Namespace declarations on this very element are registered before the prefix lookup
    	// below. A failure is ignored so that an unbound prefix is caught by the null check.
    	Hashtable attrs = reader.parseTagAttributes(false);
    	try {
        	// update namespace
        	codeGen.updateTagNameSpace(attrs, true);
    	} catch (JspEngineException e) {			
			// No match this tag name
		}			

		TagLibraryInfoImpl tli = codeGen.getTagLibraryInfo(prefix);

		// An unknown prefix means this is not a custom tag, so the text is left to other parsers.
		if( tli == null ) {
			reader.reset(start);
			return false;
		}

		String jspVersion = tli.getRequiredVersion();
		// If the TLD has no tag of this name, a tag file of that name is tried before failing.
		TagInfo ti = tli.getTag(shortTagName);
		if (ti == null) {
			/* 
			 * If a custom tag is prefixed with a tnld directive's prefix,
			 * the custom tag's name must be the same as certain tld tag name, <name>
			 * or certain tld tag file, <tag-name>
			 */
			TagFileInfoImpl tfi = tli.getTagFileInfoImpl(shortTagName, codeGen.getContentType());
			
			if (tfi == null) {
				throw new JspParseException(start,
											ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5558, tag));
			}
			ti = tfi.getTagInfo(tli);
		}
		if (ti == null) {
			throw new JspParseException(start,
										ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5558, tag));
		}
		String bc = ti.getBodyContent();
		reader.skipSpaces();

		Mark bodyStart = null;
		Mark bodyStop = null;
		// The empty-body path covers "/>" and also bodycontent "empty" written with an explicit
		// end tag. In the second case only jsp:attribute elements may appear between the two tags.
		if (reader.matches(CLOSE_1) || bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_EMPTY)) {
			parser.flushCharData();
			Hashtable jspAttributes = null;
			if (reader.matches(CLOSE_1)) {
				reader.advance(CLOSE_1.length());
			} else {
				if (!reader.matches(CLOSE)) {
					throw new JspParseException(start,
												ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5559, tag));
				}
				reader.advance(CLOSE.length());
				reader.skipSpaces();
				jspAttributes = checkJspAttribute(ti, reader, xmlViewer, parser, codeGen, attrs, prefix);
				reader.skipSpaces();
				// For example, tag "c:out" requires exactly "</c:out>", with no space inside the
				// end tag.
				String tagEnd = "</" + tag + CLOSE;
				if (!reader.matches(tagEnd)) {
					throw new JspParseException(start,
												ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5559, tag));
				}
				reader.advance(tagEnd.length());
			}

			Mark stop = reader.mark();
			
			TagBeginGenerator bgen = null;

			// For incrementing the temporary variable for populating custom tag in Jsp class......
			codeGen.currentCustomTag = Checker.increase(codeGen.currentCustomTag);

			bgen = new TagBeginGenerator(codeGen, jspVersion, prefix, shortTagName, attrs, tli, ti,
										 null, null,outStack, contentStack, tagVars, isJspDocument, svChecker, codeGen.isELIgnored);					
				
			// check bodycontent values			
			if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_TAG_DEPENDENT)) {				
			} else if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_JSP)) {
			} else if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_SCRIPTLESS)) {
			}
			
			if (jspAttributes != null) {
				bgen.addAttributes(jspAttributes);
			}
			codeGen.addGenerator(bgen, "ServiceMethodPhase");

			parser.flushCharData();
			TagEndGenerator egen = new TagEndGenerator(codeGen, jspVersion, prefix, shortTagName,
									attrs, tli, ti, null, null, outStack, contentStack, tagVars, svChecker,
									parser.isTagFile(), bgen);
			codeGen.addGenerator(egen, "ServiceMethodPhase");
			codeGen.currentCustomTag = Checker.decrease(codeGen.currentCustomTag);

			// store TagLibStartStop structure
			if (!isJspDocument) {				
				// The viewer records the whole element, from the start tag through the end tag.
				xmlViewer.addCustomTag(reader, start, stop);
			}
		} else if (reader.matches(CLOSE_2 + tag + CLOSE)) // For a start tag directly followed by its end tag.
	        {
			// This path handles "<p:t></p:t>" with nothing between the tags. Any character in
			// between, even a space, sends the tag to the body path below.
			String tagEnd = CLOSE_2 + tag + CLOSE;
			reader.advance(tagEnd.length());
			Mark stop = reader.mark();

			parser.flushCharData();

			codeGen.currentCustomTag = Checker.increase(codeGen.currentCustomTag);

			TagBeginGenerator bgen = new TagBeginGenerator(codeGen, jspVersion, prefix, shortTagName, attrs, tli, ti,
										 null, null, outStack, contentStack, tagVars, isJspDocument, svChecker, codeGen.isELIgnored);
		
			// check bodycontent values			
			if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_TAG_DEPENDENT)) {				
			} else if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_JSP)) {
			} else if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_SCRIPTLESS)) {
			}
										
			codeGen.addGenerator(bgen, "ServiceMethodPhase");

			parser.flushCharData();
			TagEndGenerator egen = new TagEndGenerator(codeGen, jspVersion, prefix, shortTagName,
										 attrs, tli, ti, null, null, outStack, contentStack, tagVars, svChecker,
										 parser.isTagFile(), bgen);
			codeGen.addGenerator(egen, "ServiceMethodPhase");
			codeGen.currentCustomTag = Checker.decrease(codeGen.currentCustomTag);

			if (!isJspDocument) {				
				xmlViewer.addCustomTag(reader, start, stop);
			}

		} else if (reader.matches(CLOSE)) {	
			reader.advance(CLOSE.length());
			bodyStart = reader.mark();
			
			// Only the start tag is recorded here. The end tag is added through addCustomTagEnd
			// once the body has been parsed.
			if (!isJspDocument) { // store TagLibStartStop strcuture
				xmlViewer.addCustomTag(reader, start, bodyStart);
			}
			parser.flushCharData();	
			
			codeGen.currentCustomTag = Checker.increase(codeGen.currentCustomTag);

			TagBeginGenerator bgen = new TagBeginGenerator(codeGen, jspVersion, prefix, shortTagName, attrs, tli, ti, 
										null, null,	outStack, contentStack, tagVars, isJspDocument, svChecker, codeGen.isELIgnored);					

			// check bodycontent values			
			if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_TAG_DEPENDENT)) {				
			} else if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_JSP)) {
			} else if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_SCRIPTLESS)) {
			} else {
				// bodycontent "empty" never reaches this point, so any value other than
				// tagdependent, JSP or scriptless is rejected.
				throw new JspParseException(
					start,
					ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5560, 
							                           new String[]{tag, bc}));
			}

			// Scripting-variable depth is raised for exactly the span of the body and lowered
			// after the body parser returns.
			svChecker.increaseDepth();

			// collect the jsp:attribute elements
			Hashtable jspAttributes = checkJspAttribute(ti, reader, xmlViewer, parser, codeGen, attrs, prefix);

			// putAll lets jsp:attribute values replace same-named start-tag attributes. Whether
			// any jsp:attribute was found is also passed to the body parser.
			bgen.addAttributes(jspAttributes);

			codeGen.addGenerator(bgen, "ServiceMethodPhase");
			Vector bodyParserSet = null;

			// Tagdependent bodies get a restricted parser set: only TextParser in a JSP document
			// and an empty set in standard syntax. Other body content passes null.
			if (bc.equalsIgnoreCase(TagInfo.BODY_CONTENT_TAG_DEPENDENT)) {
				// change TextParser
				if (isJspDocument) {
					bodyParserSet = new Vector();
					bodyParserSet.add(new TextParser());
				} else { 
					bodyParserSet = new Vector();
				}
			} else {
				bodyParserSet = null;
			}

			 // nested CustomTag part
			JspbodyParser.parse(this, xmlViewer, reader, parser, codeGen, bgen, tag, 
								bodyParserSet, CUSTOMTAG_NOT_ACCEPT_SET,	jspAttributes.size() > 0);

			svChecker.decreaseDepth();

			// end Taglib strcuture
			String tagEnd = "</" + tag + CLOSE;
			reader.mark();
			if (!isJspDocument) {				
				xmlViewer.addCustomTagEnd(tagEnd);
			}						
			
			TagEndGenerator egen = new TagEndGenerator(codeGen, jspVersion, prefix, shortTagName, attrs, tli, ti,
											 null, null, outStack, contentStack, tagVars, svChecker, parser.isTagFile(), bgen);							 		
			codeGen.addGenerator(egen, "ServiceMethodPhase");											 											 											 
			codeGen.currentCustomTag = Checker.decrease(codeGen.currentCustomTag);

		} else {
			throw new JspParseException(
				start,
				ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5561, tag));
		}					
	} catch (JspParseException jpe) {
		// In J2EE-compatible mode parse errors propagate. Otherwise the reader is rewound, the
		// error is logged, and false lets other parsers treat the text as something else.
		if (WebProperties.J2EE_COMPATIBLE.value.booleanValue()) {
			throw jpe;
		}
		reader.reset(start);
		if (logger.isLoggable(JeusMessage_WebContainer5_4._5685_LEVEL)) {
			logger.log(JeusMessage_WebContainer5_4._5685_LEVEL, JeusMessage_WebContainer5_4._5685, tag, jpe);
		}
		return false;
	}
	return true;
}

	/**
	 * Checks attributes of JSP and returns them
	 * @param ti the tag info related to JSP.
	 * @param reader the reader of JSP input.
	 * @param xmlViewer the viewer of XML.
	 * @param parser the JspParser.
	 * @param codeGen the generator which generates code.
	 * @param attrs the hashtable for attributes.
	 * @param prefix the prefix of jsp.
	 * @exception JspEngineException if an error occurs while processing.
	 */	
	private Hashtable checkJspAttribute(TagInfo ti, JspReader reader, JspXmlViewer xmlViewer,
										JspParser parser, CodeGenerator codeGen,
										Hashtable attrs, String prefix)
		throws JspEngineException {

		CustomTagJspAttributeInfo rtmap = new CustomTagJspAttributeInfo(ti);
		Hashtable jspAttributes = new Hashtable();
		Attribute jspAttribute = null;

		// This collects consecutive jsp:attribute elements until the parser returns null. A
		// repeated name keeps the last one.
		while ((jspAttribute = JspattributeParser.parse(xmlViewer, reader, parser, codeGen, this, rtmap)) != null) {
			jspAttributes.put(jspAttribute.attributeName, jspAttribute);
		}

		Enumeration attrKeys = attrs.keys();
		while (attrKeys.hasMoreElements()) {
			String key = (String) attrKeys.nextElement();
			// The same attribute may not be given both in the start tag and as a jsp:attribute.
			if (jspAttributes.containsKey(key)) {
				throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(
															JeusMessage_WebContainer5._5365, key));
			}
		}

		// This runs after the duplicate check and renames prefixed keys in place, for example
		// "c:value" becomes "value" when the prefix is "c".
		checkJspAttributePrefix(jspAttributes, prefix);

		return jspAttributes;
	}

	/**
	 * The class which implements JspattributeParser.JspAttributeInfo interface.
	 */
	private class CustomTagJspAttributeInfo implements JspattributeParser.JspAttributeInfo {
		/**
		 * variables which depict attributes.
		 */
		private boolean supportDynamicAttribute;
		private HashMap rtattrs;
		private HashMap fragattrs;

		/**
		 * Constructs a <tt>CustomTagJspAttributeInfo</tt>.
		 * @param ti the tag info.
		 */		
		private CustomTagJspAttributeInfo(TagInfo ti) {
			supportDynamicAttribute = ti.hasDynamicAttributes();
			rtattrs = new HashMap();
			fragattrs = new HashMap();

			TagAttributeInfo[] tagAttributes = ti.getAttributes();
			if (tagAttributes != null && tagAttributes.length > 0) {
				for (int i = 0; i < tagAttributes.length; i++) {					
					if (tagAttributes[i].canBeRequestTime()) {
						rtattrs.put(tagAttributes[i].getName(), new Boolean(true));
					}

					if (tagAttributes[i].isFragment()) {
						fragattrs.put(tagAttributes[i].getName(), new Boolean(true));
					}
				}
			}
		}

		/**
		 * Returns whether an attribute whose name is <tt>attrname</tt> can be request time.
		 * @param attrname indicating the name of attribute.
		 * @return boolean whether an attribute that has <tt>attrname</tt> can be request time.
		 */	
		public boolean isRTExprAttribute(String attrname) {
			// A tag with dynamic attributes accepts request-time values under any name.
			return rtattrs.get(attrname) != null || supportDynamicAttribute;
		}

		/**
		 * Returns whether an attribute whose name is <tt>attrname</tt> can use script.
		 * @param attrname indicating the name of attribute.
		 * @return boolean whether an attribute that has <tt>attrname</tt> can use script.
		 */	
		public boolean isEnableScript(String attrname) {
			// Fragment attributes may not contain scripting.
			return fragattrs.get(attrname) == null;
		}

		/**
		 * Returns whether an attribute whose name is <tt>attrname</tt> is a
		 * <tt>jspFragment</tt>.
		 * @param attrname indicating the name of attribute.
		 * @return boolean whether an attribute that has <tt>attrname</tt> is a <tt>jspFragment</tt>.
		 */	
		public boolean isJspFragment(String attrname) {
			return fragattrs.get(attrname) != null;
		}
	}

	/**
	 * Check prefix for attributes.
	 * @param attr the hashtable for attributes.
	 * @param prefix the prefix of jsp.
	 * @exception JspParseException if an error occurs while processing.
	 */	
	private void checkJspAttributePrefix(Hashtable attr, String prefix)
		throws JspParseException {

		Enumeration keys = attr.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Object value = attr.get(key);
			// Names without a colon are left unchanged. A prefixed name must use the tag's own
			// prefix, compared case-insensitively.
			int i = key.indexOf(':');
			if (i >= 0) {
				String _prefix = key.substring(0, i);
				if (!prefix.equalsIgnoreCase(_prefix)) {
					throw new JspParseException(
						ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5367, key));
				}

				String _shortTagName = null;
				i++;
				if (i < key.length() - 1) {
					_shortTagName = key.substring(i);
				}

				if (_shortTagName == null) {
					throw new JspParseException(
						ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5368, prefix));
				}

				attr.remove(key);
				attr.put(_shortTagName, value);
			}
		}
	}

	/**
	 * Gets name space URI by <tt>prefix</tt>, <tt>attrs</tt>
	 * @param reader the reader of JSP input.
	 * @param prefix the prefix of jsp.
	 * @param codeGen the generator which generates code.
	 * @param attrs the hashtable for attributes.
	 * @exception JspEngineException if an error occurs while processing.
	 */	
	private TagLibraryInfoImpl getNSUri(JspReader reader, String prefix,
								CodeGenerator codeGen, Hashtable attrs)
		throws JspEngineException {

		if (attrs == null)
			return null;

		String _nameSpaceValue = (String) attrs.get("xmlns:" + prefix);

		if (_nameSpaceValue == null) {
			return null;
		}

		// Exactly one surrounding double quote is stripped from each end, so "\"uri\"" becomes
		// "uri".
		if (_nameSpaceValue.startsWith("\"")) {
			_nameSpaceValue = _nameSpaceValue.substring(1);
		}

		if (_nameSpaceValue.endsWith("\"")) {
			_nameSpaceValue = _nameSpaceValue.substring(0, _nameSpaceValue.length() - 1);
		}

		// urn:jsptagdir namespaces name tag directories, not tag libraries, so no library is
		// registered for them.
		if (_nameSpaceValue.indexOf(URN_JSPTAGDIR) >= 0) {
			return null;
		}

		codeGen.handleTagLibraryInfo(prefix, _nameSpaceValue, _nameSpaceValue, null);
		TagLibraryInfoImpl tl = codeGen.getTagLibraryInfo(prefix);

		return tl;		
	}

	/**
	 * Gets the tag directory of the urn:jsptagdir namespace bound to prefix in attrs
	 * @param reader the reader of JSP input.
	 * @param prefix the prefix of jsp.
	 * @param attrs the hashtable for attributes.
	 * @exception JspEngineException if an error occurs while processing.
	 */	
	private String getUrnJsptagdir(JspReader reader, String prefix,
										Hashtable attrs)
		throws JspEngineException {

		if (attrs == null)
			return null;

		String _nameSpaceValue = (String) attrs.get("xmlns:" + prefix);

		if (_nameSpaceValue != null && _nameSpaceValue.startsWith(URN_JSPTAGDIR)) {
			// For example "urn:jsptagdir:/WEB-INF/tags" yields "/WEB-INF/tags". An empty remainder
			// yields null.
			String _tagDir = _nameSpaceValue.substring(URN_JSPTAGDIR.length());

			if (_tagDir == null || _tagDir.equalsIgnoreCase("")) {
				return null;
			}
			return _tagDir;
		} else {
			return null;
		}
	}

	/**
	 * Generates the code for the beginning of a custom tag.
	 */
    public class TagBeginGenerator extends TagGenerator {

		/**
		 * Parent for a custom tag(checker.parent)
		 */
		Checker braceChecker; 
		Checker customTagChecker; 	
		String jspVersion;

		/**
		 * prefix indicate a prefix of tag, ie, <jsp:include/
		 * shorName indicate a tag name, ie, <jsp:include/
		 */
		String prefix;
		String shortTagName;

		private Hashtable attrs;
		private Hashtable attrsIgnoreCase;

		TagLibraryInfoImpl tli;

		TagInfo ti;
		TagAttributeInfo[] attributes;
		private String baseVarName;
		private String thVarName;
		private String evalVarName;
		TagCache tc;

		TagData tagData;

		boolean isJspDocument;

		private String elIgnore;
	   /** 
	    * interfaces implemented by the tag handler class
	    */
		private boolean implementsSimpleTag;
		private boolean implementsBodyTag;
		private boolean implementsIterationTag;
		private boolean implementsTryCatchFinally;

		private VariableInfo[] vi;
		private TagVariableInfo[] tvi;

		private CodeGenerator codeGen;

		/**
		 * Adds jsp attributes to current attributes.
		 * @param _attrs the JSP attributes.
		 */	
		public void addAttributes(Hashtable _attrs) {
			// can be override(jspattributes overrule attributes)
			attrs.putAll(_attrs);
		}

		/**
		 * Constructs a <tt>TagBeginGenerator</tt>.
		 * @param codeGen the generator which generates code.
		 * @param jspVersion the version of JSP.
		 * @param prefix the prefix value.
		 * @param shortTagName the shortened name of tag.
		 * @param attrs the hashtable for attributes.
		 * @param tli TagLibraryInfoImpl the information of tag.
		 * @param ti TagInfo the information of tag.
		 * @param start the start position of JSP Tag.
		 * @param stop the end position of JSP Tag.
		 * @param outStack the current out stack of JSP.
		 * @param contentStack the current content stack of JSP.
		 * @param vars the map of name and number of variable.
		 * @param isJspDocument indicate whether it is JSP document.
		 * @param svChecker check scripting variable.
		 * @param elIgnore check expression language.
		 */
		public TagBeginGenerator(CodeGenerator codeGen, String jspVersion, String prefix, String shortTagName,
								 Hashtable attrs, TagLibraryInfoImpl tli, TagInfo ti, Mark start, Mark stop,
								 Stack outStack, Stack contentStack, Hashtable vars, boolean isJspDocument,
								 ScriptingVariableChecker svChecker, String elIgnore) {
			super(outStack, contentStack, vars, svChecker);

			this.codeGen = codeGen;

			// handling nested tag values
			this.braceChecker = codeGen.currentBrace;	
			this.customTagChecker = codeGen.currentCustomTag;	
			
			this.jspVersion	= jspVersion;				
			this.start = start;			
			this.stop = stop;			
			
			this.prefix = prefix;			
			this.shortTagName = shortTagName;			
			this.attrs = attrs;			
			this.tli = tli;					
			this.ti = ti;					
			this.attributes = ti.getAttributes();		
			
			baseVarName = getTagVarName(prefix, shortTagName);			
			// The handler and doStartTag result variable names share one base, so the end
			// generator can look both up by name.
			thVarName = "_jspx_th_" + baseVarName;			
			evalVarName = "_jspx_eval_" + baseVarName;
			this.isJspDocument = isJspDocument;			
			this.elIgnore = elIgnore;
									
			// set CaseSensitivity HashTable
			attrsIgnoreCase = new Hashtable();
			// This lower-cased copy is a snapshot taken at construction. Attributes added later
			// through addAttributes appear only in attrs.
			Enumeration attrNames = attrs.keys();
			while (attrNames.hasMoreElements()) {
				String key = (String) attrNames.nextElement();
				attrsIgnoreCase.put(key.toLowerCase(), attrs.get(key));									
			}											
		}

		private void checkTagClass() {
			Class tagHandlerClass = tli.getTagCache(shortTagName).getTagHandlerClass();			
			implementsSimpleTag = SimpleTag.class.isAssignableFrom(tagHandlerClass);			
			implementsBodyTag = BodyTag.class.isAssignableFrom(tc.getTagHandlerClass());			
			implementsIterationTag = IterationTag.class.isAssignableFrom(tc.getTagHandlerClass());
			implementsTryCatchFinally = TryCatchFinally.class.isAssignableFrom(tc.getTagHandlerClass());
			vi = ti.getVariableInfo(tagData);
			tvi = ti.getTagVariableInfos();
		}

		/**
		 * Returns the name of variable for tag handler.
		 * @return the name of variable for tag handler.
		 */
		public String getTagHandlerVariableName() {
			return thVarName;
		}

		/**
		 * Returns the name of variable holding the result of doStartTag.
		 * @return the name of variable holding the result of doStartTag.
		 */ 
		public String getTagEvalVariableName() {
			return evalVarName;
		}

		/**
		 * Returns whether this tag is simple tag.
		 * @return boolean whether this tag is simple tag.
		 */
		public boolean isImplementSimpleTag() {
			return implementsSimpleTag;
		}

		/**
		 * Returns whether it is able to split tag method.
		 * @return boolean whether it is able to split tag method.
		 */
		boolean isTagMethodSplittable() {
			// The "_fn" method receives only the page context and the parent tag. A tag therefore
			// stays inline if it declares scripting variables, has a request-time expression
			// attribute, or contains expressions or scriptlets, checked recursively through nested
			// custom tags.
			if ((vi != null && vi.length > 0) || (tvi != null && tvi.length > 0) ||
				this.hasRuntimeExpressionAttribute()) {
				return false;
			}
			Enumeration childElements = children.elements();
			while (childElements.hasMoreElements()) {
				Generator gen = (Generator)childElements.nextElement();
				if (gen instanceof TagBeginGenerator) {
					if (!((TagBeginGenerator)gen).isTagMethodSplittable()) {
						return false;
					}
				} else if (gen instanceof ExpressionParser.ExpressionGenerator) {
					return false;
				} else if (gen instanceof ScriptletParser.ScriptletGenerator) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Checks if there is an attribute can be request time.
		 * @return whether an attribute can be request time.
		 */
		private boolean hasRuntimeExpressionAttribute() {
			for (int i = 0; i < attributes.length; i ++) {				
				String attrValue = null;
				Object attrValueObj = attrs.get(attributes[i].getName());
				if (attrValueObj instanceof String) {					
					attrValue = (String)attrValueObj;
					if(attributes[i].canBeRequestTime() && attrValue != null && 
					   JspUtil.isExpression(attrValue, isJspDocument)) {						
						return true;
					}
				}
			}
			return false;
		}

		/** 
		 * This method is abstract method of Generator class.
		 * @param engine JspEngine jsp engine
		 * @throws JspEngineException execption of JSP Engine
		 */
		public void init(JspEngine engine) throws JspEngineException {
			// Validation runs before the handler class is loaded, so missing or invalid attributes
			// are reported first.
			validate();			
			
			// Handler classes are cached per library and short name, so later uses of the same tag
			// reuse the loaded class.
			tc = tli.getTagCache(shortTagName);
			if (tc == null) {
				tc = new TagCache(shortTagName);        
				Class clz = null;
				try {
					// The class is loaded through the thread context class loader, and a load
					// failure is wrapped together with the tag and class names.
					clz = Thread.currentThread().getContextClassLoader().loadClass(ti.getTagClassName());
				} catch (Exception ex) {
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(
													JeusMessage_WebContainer5_4._5562,
													new String[]{shortTagName, ti.getTagClassName()}), ex);
				}
				tc.setTagHandlerClass(clz);					
				tli.putTagCache(shortTagName, tc);
			}						
			
			// This must run after the cache is filled, because checkTagClass reads the handler
			// class from it.
			checkTagClass();
		}				

		private void validate() throws JspEngineException {
			// 1.check some value of TagInfo			
			if (!ti.hasDynamicAttributes()) {				
				for (int i = 0; i < attributes.length; i++) {
					// A required attribute counts as present if found under its exact name or, in
					// the construction-time snapshot, under its lower-cased name.
					if (attributes[i].isRequired() && attrs.get(attributes[i].getName()) == null 
										&& attrsIgnoreCase.get(attributes[i].getName().toLowerCase()) == null) {												
						throw new JspEngineException(
							ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5563,
									new String[]{shortTagName, attributes[i].getName()}));
					}
				}

				// If not comply a Tag Library Requirements of domain ... by AttributeSpecification Table				
				if (WebProperties.J2EE_COMPATIBLE.value.booleanValue() == true) {
					// In J2EE-compatible mode, undeclared attributes are rejected unless their
					// name starts with "xmlns". This check only applies to tags without dynamic
					// attributes.
					Enumeration e = attrs.keys();
					while (e.hasMoreElements()) {
						String attr = (String) e.nextElement();
						boolean found = false;
						for (int i = 0; i < attributes.length; i++) {
							if (attr.equals(attributes[i].getName())) {
								found = true;
							}
						}
						if (!attr.startsWith("xmlns") && !found) {
							throw new JspEngineException(ErrorMsgManager
									.getLocalizedString(JeusMessage_WebContainer5_4._5564, 
														new String[]{shortTagName, attr}));
						}
					}
				}								
			}
			
			// Write validate functionality of plug-in by TagData
			tagData = makeTagData();
			
			ValidationMessage[] msg = ti.validate(tagData);
			
			// Only the first validation message is reported.
			if (msg != null && msg.length > 0) {
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(
														JeusMessage_WebContainer5_4._5565,
														new Object[]{shortTagName, msg[0].getMessage()}));
			}
		}

		private TagData makeTagData() {			
			// The clone keeps attrs intact. Declared names are removed from the copy so that
			// whatever remains is undeclared.
			Hashtable attrs0 = (Hashtable) attrs.clone();

			Hashtable nattrs = new Hashtable();
			for (int i = 0; i < attributes.length; i++) {
				Object value = attrs0.get(attributes[i].getName());
				if (value != null) {
					// confirmed value of tag as a attr
					attrs0.remove(attributes[i].getName());

					if (value instanceof String) {
						nattrs.put(attributes[i].getName(), value);
					} else if (value instanceof StringAttribute) {
						nattrs.put(attributes[i].getName(),	((StringAttribute) value).getAttributeValue());
					} else {
						// Values that are neither literal strings nor StringAttribute, such as
						// jsp:attribute bodies, are known only at request time.
						nattrs.put(attributes[i].getName(), TagData.REQUEST_TIME_VALUE);
					}
				}
        	}
			// remaining undeclared attributes are treated as request-time values
			Enumeration remainingNames = attrs0.keys();
			while (remainingNames.hasMoreElements()) {
				String name = (String) remainingNames.nextElement();
				nattrs.put(name, TagData.REQUEST_TIME_VALUE);
        	}
			
			return new TagData(nattrs);
		}
		
	
		/** 
		 * Generates the context and parent setters and the attribute setter calls.
		 */		
		private final void generateSetters(ServletWriter writer, String parentVarName,
										   boolean parentImplementsSimpleTag)
			throws JspEngineException {

			// Simple tags receive a JspContext through setJspContext, while classic tags receive a
			// PageContext through setPageContext.
			if (implementsSimpleTag) {
				// For simpleTag Object, setJspContext(PageCotnext) called...
				writer.println(thVarName + ".setJspContext(" + "pageContext" + ");");

				if (parentVarName != null) {
					if (parentImplementsSimpleTag) {
						writer.println(thVarName + ".setParent(" + parentVarName + ");");
					} else {
						writer.println(thVarName + ".setParent((javax.servlet.jsp.tagext.Tag)"
																	+ parentVarName + ");");
					}
				}
			} else {				
				writer.println(thVarName + ".setPageContext("	+ 	"pageContext" + ");");				

				// For classic Tag Object				
				if (parent != null) {
					// A classic Tag's setParent takes a Tag, so a SimpleTag parent is wrapped in a
					// TagAdapter.
					if (parentImplementsSimpleTag) {
						writer.println(thVarName 
									   + ".setParent("  
									   + "new javax.servlet.jsp.tagext.TagAdapter("
									   + 	"(javax.servlet.jsp.tagext.SimpleTag)"
									   + 	parentVarName
									   + "));");
					} else {
						writer.println(thVarName + ".setParent(("
													+ "javax.servlet.jsp.tagext.Tag)" + parentVarName
													+ ");");
					}
				}
			}			

			// Declared attributes are removed from this copy as they are handled. What remains
			// afterwards is treated as dynamic.
			Hashtable attrs2 = (Hashtable) attrs.clone();
			// evaluate custom tags and out the value with existing variable which has the same name as jsp attribute
			// and evaluate again and update corresponding setter method.
					
			if (attributes.length == 0)	{
				// This docuement has no attribute
			} else {
				boolean expressionFlag = false;
				boolean jspattrsFlag	= false;
				for (int i = 0; i < attributes.length; i++) {
					expressionFlag = false;
					Object attrValue = null;

					// Make it hashtable which excluded attribute
					// already has defined.
					attrValue = attrs2.remove(attributes[i].getName());

					// A value that is neither an Attribute nor a String is still removed from
					// attrs2, but no setter call is emitted for it.
					if (attrValue != null) {

						if (attrValue instanceof Attribute) {
							jspattrsFlag = true;
						} else if (attrValue instanceof String) {
							// Continue the loop...
						} else {
							continue;
						}

						if (JspAttribute.class.isAssignableFrom(attrValue.getClass())) {
							String attrName	= attributes[i].getName();

							// If the cache finds no setter for an attribute, no call is emitted
							// for it.
							Method m = tc.getSetterMethod(attrName);
							if (m != null) {
								Class[] c = m.getParameterTypes();

								JspAttribute jspAttribute	= (JspAttribute) attrValue;

								jspAttribute.generate(writer, codeGen, isJspDocument, prefix,
													  c[0], tc.getPropertyEditorClass(jspAttribute.attributeName),
													  CodeGenerator.getPageContextName(parent), thVarName);

								// Fragment attributes pass the generated fragment variable
								// directly. Other values are coerced to the setter's first
								// parameter type.
								if (jspAttribute.jspFragment) {
									writer.println(thVarName + "." + m.getName() + "("
													   + jspAttribute.variableName + ");");
								} else {
									// output value.
									String valueStr = "("
													  + c[0].getCanonicalName()
													  + ")"
													  + "jeus.servlet.jsp.JspRuntimeLibrary.coerce("
													  + jspAttribute.variableName
													  + ", " + c[0].getName() + ".class" + ")";
									writer.println(thVarName + "." + m.getName() + "( " + valueStr + ");");
								}
							}

						} else if (attrValue instanceof StringAttribute) {
							String attrName	= attributes[i].getName();
							StringAttribute stringAttribute	= (StringAttribute) attrValue;

							Method m = tc.getSetterMethod(attrName);
							if (m != null) {
								Class[] c = m.getParameterTypes();
								writer.println(thVarName + "." + m.getName() 
												  + "(" + stringAttribute.generate(writer, codeGen, isJspDocument,
																				   prefix, c[0],	tc.getPropertyEditorClass(stringAttribute.attributeName),
					 									    CodeGenerator.getPageContextName(parent), thVarName) + ");");
							}
						} else {
							String attrName	= attributes[i].getName();
							String attrValueString = (String) attrValue;

							Method m = tc.getSetterMethod(attrName);
							if (m != null) {
								Class[] c = m.getParameterTypes();
								StringAttribute stringAttribute	=
									new StringAttribute(attrName, attrValueString,
														codeGen.getJspAttributeVariable(), false,
														attributes[i].isFragment(), attributes[i].canBeRequestTime());

								writer.println(thVarName + "." + m.getName() 
												   + "(" + stringAttribute.generate(writer, codeGen, isJspDocument, prefix,
																					c[0],  tc.getPropertyEditorClass(stringAttribute.attributeName),
										 				CodeGenerator.getPageContextName(parent), thVarName) + ");");
							}
						}

					}
				}
			}//else

			// attributes not declared by the tag (dynamic attributes)
			if (attrs2.size() == 0) {
				return;
			}
			
			// With dynamic attributes, leftovers go to setDynamicAttribute with a null namespace
			// URI. Otherwise a setter of that name is tried.
			boolean supportDynamicAttribute	= ti.hasDynamicAttributes(); // extends DynamicAttributes
			Enumeration remainingAttrNames	= attrs2.keys();
			while (remainingAttrNames.hasMoreElements()) {
				String attrName	= (String) remainingAttrNames.nextElement();
				Object value		= attrs2.get(attrName);

				if (value instanceof JspAttribute) {
					JspAttribute jspAttribute	= (JspAttribute) value;

					jspAttribute.generate(writer, codeGen, isJspDocument, prefix,
										  null, tc.getPropertyEditorClass(jspAttribute.attributeName),
										  CodeGenerator.getPageContextName(parent), thVarName);

					if (supportDynamicAttribute) {
						writer.println(thVarName + ".setDynamicAttribute(null, \"" + attrName
												 		+ "\", " + jspAttribute.variableName + ");");
					} else {						
						Method m = tc.getSetterMethod(attrName);
						if (m != null) {
							Class[] c = m.getParameterTypes();

							if (jspAttribute.jspFragment) {
								writer.println(thVarName + "." + m.getName() + "(" +
															jspAttribute.variableName + ");");
							} else {
								String valueStr = "("
												  + c[0].getCanonicalName()
												  + ")"
												  + "jeus.servlet.jsp.JspRuntimeLibrary.coerce("
												  + jspAttribute.variableName
												  + ", " + c[0].getName() + ".class" +  ")";

								writer.println(thVarName + "." + m.getName() + "( " + valueStr + ");");
							}
						}
					}
				} else if (value instanceof StringAttribute) {
					StringAttribute stringAttribute	= (StringAttribute) value;

					if (supportDynamicAttribute) {
						writer.println(thVarName + ".setDynamicAttribute(null, \"" + attrName + "\", "
												+ stringAttribute.generate(writer, codeGen, isJspDocument, prefix,
																		   String.class,
																		   tc.getPropertyEditorClass(stringAttribute.attributeName),
														CodeGenerator.getPageContextName(parent), thVarName) + ");");
					} else {
						Method m = tc.getSetterMethod(attrName);
						if (m != null) {
							Class[] c = m.getParameterTypes();
							writer.println(thVarName + "." + m.getName() + "(" 
											+ stringAttribute.generate(writer, codeGen, isJspDocument, prefix,
																	   c[0], tc.getPropertyEditorClass(stringAttribute.attributeName),
										 CodeGenerator.getPageContextName(parent), thVarName) + ");");
						}
					}
				} else {					
					String attrValue = (String) value;

					if (supportDynamicAttribute) {
						StringAttribute stringAttribute	=
							new StringAttribute(attrName, attrValue,
												codeGen.getJspAttributeVariable(), false, false, true);

						writer.println(thVarName + ".setDynamicAttribute(null, \"" + attrName + "\", "
										+ stringAttribute.generate(writer, codeGen, isJspDocument, prefix,
																   String.class,
																   tc.getPropertyEditorClass(stringAttribute.attributeName),
														CodeGenerator.getPageContextName(parent), thVarName) + ");");
					} else {
						// A null value emits nothing when the tag has no dynamic attributes.
						if (attrValue != null) {
							Method m = tc.getSetterMethod(attrName);
							if (m != null) {
								Class[] c = m.getParameterTypes();
								StringAttribute stringAttribute	=
									new StringAttribute(attrName, attrValue,
														codeGen.getJspAttributeVariable(), false, false, true);
								writer.println(thVarName + "." + m.getName() + "("
												   + stringAttribute.generate(writer, codeGen, isJspDocument, prefix,
																			  c[0], tc.getPropertyEditorClass(stringAttribute.attributeName),
													CodeGenerator.getPageContextName(parent), thVarName) + ");");
							}
						}
					}

				}
        	}
		}

		/** 
		 * Generates the start of the tag inside the service method.
		 * @param writer ServletWriter object for genertor
		 * @param phase a phase which code generation process is involved 
		 * @throws JspEngineException execption of JSP Engine
		 */		
		private void generateServiceMethodPhase(ServletWriter writer, String phase)
			throws JspEngineException {

			/***
			 * Start the tag
			 */

			generateTagCreation(writer, false);
			// If it's classic/Tag interface is implementation...
			if (!implementsSimpleTag) {
				// This outer try is closed by the end generator's "finally { release(); }".
				writer.println("try {");
				writer.pushIndent();

				if (implementsTryCatchFinally) {
					writer.println("try {");
					writer.pushIndent();
				}

				writer.println("int " + evalVarName + " = " + thVarName + ".doStartTag();");
				declareVariables(writer, vi, tvi, false, true, 1, braceChecker, customTagChecker);

				// For empty tag that has no tagbody
				// may not generate startTag() or endTag() in the _jspService()
				WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
				// This condition must equal the one in TagEndGenerator, which closes the "if" and
				// "do" blocks opened here. A mismatch leaves the generated Java unbalanced.
				if (this.hasChildren() || props.EVALUATE_BODY.value) { // || javax.servlet.jsp->Body tag working.
					String tagOutput = getOutName();
					// The body is evaluated only when doStartTag did not return SKIP_BODY.
					writer.println("if (" + evalVarName	+ " != Tag.SKIP_BODY) {");
					writer.pushIndent();

					if (implementsBodyTag) {
						writer.println("try {");
						writer.pushIndent();
						// With EVAL_BODY_INCLUDE no BodyContent is pushed. The end generator pops
						// under the same condition.
						writer.println("if (" + evalVarName + " != Tag.EVAL_BODY_INCLUDE) {");
						writer.pushIndent();

						if (tagOutput.equals("out")) {
							writer.println("out = pageContext.pushBody();");
							writer.println(thVarName + ".setBodyContent((BodyContent) out);");
						} else {
							writer.println(tagOutput + " = ((javax.servlet.jsp.PageContext)jspContext).pushBody();");
							writer.println(thVarName + ".setBodyContent((BodyContent) " + tagOutput + ");");
						}
						writer.println(thVarName + ".doInitBody();");
						writer.popIndent();
						writer.println("}");
					}

					// This loop is closed by the end generator: with "while (false)" for plain
					// tags, and with a doAfterBody check for iteration and body tags.
					writer.println("do {");
					writer.pushIndent();
				}

				declareVariables(writer, vi, tvi, true, true, 0, braceChecker, customTagChecker);
				declareVariables(writer, vi, tvi, false, true, 1, braceChecker, customTagChecker);

				if (this.hasChildren()) {
					for (int i = 0; i < children.size(); i++) {
						Generator gen = (Generator) children.get(i);
						gen.generateCode(writer, phase);
					}
				}
			} else {
				
				// A simple tag's body becomes a separate fragment class named after the handler
				// variable plus "_body_frag". That class is generated in
				// SplittedServiceMethodPhase and passed to setJspBody before doTag.
				if (this.children.size() > 0) {
					String fragClassName = thVarName + "_body_frag";
					FragmentClassGenerator fgen = new FragmentClassGenerator(
										fragClassName, this);										
					codeGen.addGenerator(fgen, "SplittedServiceMethodPhase");
					String contentName = CodeGenerator.getPageContextName(this.parent);
					writer.println(thVarName + ".setJspBody(new "
						+ fragClassName + "(" 
						+ (contentName) + ", " + thVarName
						+ "));");
				}
				// Simple tags get no try, finally or release. The end generator emits only
				// variable declarations for them.
				writer.println(thVarName + ".doTag();");
			}
		}

    private void generateTagCreation(ServletWriter writer, boolean splitted) throws JspEngineException {
        String parentVariableName = null;
        boolean parentImplementsSimpleTag = false;
        
        TagBeginGenerator parentTagGenerator = getParentTag();
        if (parentTagGenerator != null) {
            parentImplementsSimpleTag = parentTagGenerator.isImplementSimpleTag();
            // Inside a split "_fn" method the parent handler's local variable is out of scope. The
            // parent arrives as the _jspx_parentTag parameter instead.
            if (splitted) {
                parentVariableName = "_jspx_parentTag";
            } else {
                parentVariableName = parentTagGenerator.getTagHandlerVariableName();
            }
        }
        
		writer.println("// ----  " + prefix + ":" + shortTagName + " ---- //");
		writer.println(ti.getTagClassName() + " " + thVarName + " = new " + ti.getTagClassName() + "();");

		// added body of tag
		generateSetters(writer, parentVariableName, parentImplementsSimpleTag);

		// A tag may declare variables through VariableInfo or through TagVariableInfo, but not
		// both at once.
		if (tvi != null && tvi.length > 0 && vi != null && vi.length > 0) {
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(
										JeusMessage_WebContainer5_4._5567, new String[]{prefix, shortTagName}));
		}
        
		declareVariables(writer, vi, tvi, true, false, 1, braceChecker, customTagChecker);
    }
    
    private void generateMethodInvoke(ServletWriter writer) {
        // The call form depends on the enclosing method. Inside _jspService, which returns void, a
        // true result becomes "return;". Inside a fragment, page context and parent come from the
        // fragment's getPageContext() and getParentTag(), and the method is also void. Inside
        // another "_fn" method, "return true;" passes SKIP_PAGE on to its own caller.
        boolean inJspServiceMethod = customTagChecker.parent != null && (customTagChecker.parent.inJspServiceMethod || customTagChecker.parent.parent == null);
        String contentName = CodeGenerator.getPageContextName(parent);
        boolean inFragmentInvoke = parent != null && parent instanceof FragmentClassGenerator; 
        writer.println("// ----  " + prefix + ":" + shortTagName + " ---- invoke //");
        declareVariables(writer, vi, tvi, true, false, 1, braceChecker, customTagChecker);
        TagBeginGenerator parentTagGenerator = getParentTag();
        String parentName = parentTagGenerator == null ? "null" : parentTagGenerator.getTagHandlerVariableName(); 
        if (inJspServiceMethod) {
            writer.println("if (" + thVarName + "_fn(" + contentName + ", " + parentName + ")) return;");              
        }else if (inFragmentInvoke) {
            writer.println("if (" + thVarName + "_fn(getPageContext(), getParentTag())) return;");
        } else {
            writer.println("if (" + thVarName + "_fn(" + contentName + ", " + parentName + ")) return true;");
        }
    }
    
    private void generateTagMethod(ServletWriter writer, String phase) throws JspEngineException {
        // Nested tags read this flag through their checker's parent in generateMethodInvoke.
        // Clearing it makes their calls emit "return true;", because they now sit inside a boolean
        // "_fn" method rather than _jspService.
        customTagChecker.inJspServiceMethod = false;
        // This method is left open. TagEndGenerator.generateTagMethod closes the try blocks and
        // the do loop, appends "return false;" and the closing brace. Both halves must push and
        // pop matching indents and blocks.
        writer.println("private boolean " + thVarName + "_fn(javax.servlet.jsp.PageContext pageContext, javax.servlet.jsp.tagext.JspTag " + "_jspx_parentTag" + ") throws Throwable {");
        writer.pushIndent();
        
        codeGen.generateSplittedTagFunctionHeader();   
        generateTagCreation(writer, true);
                    
            writer.println("try {");
            writer.pushIndent();

            if (implementsTryCatchFinally) {
                writer.println("try {");
                writer.pushIndent();
            }

            writer.println("int " + evalVarName + " = " + thVarName + ".doStartTag();");
            declareVariables(writer, vi, tvi, false, true, 1, braceChecker, customTagChecker);

            // For empty tag that has no tagbody
            // may not generate startTag() or endTag() in the _jspService()
            WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
            if (children.size() > 0 || props.EVALUATE_BODY.value) { // || javax.servlet.jsp->Body tag working.
                String tagOutput = getOutName();
                writer.println("if (" + evalVarName	+ " != Tag.SKIP_BODY) {");
                writer.pushIndent();

                if (implementsBodyTag) {
                    writer.println("try {");
                    writer.pushIndent();
                    writer.println("if (" + evalVarName + " != Tag.EVAL_BODY_INCLUDE) {");
                    writer.pushIndent();

                    if (tagOutput.equals("out")) {
                        writer.println("out = pageContext.pushBody();");
                        writer.println(thVarName + ".setBodyContent((BodyContent) out);");
                    } else {
                        writer.println(tagOutput + " = ((javax.servlet.jsp.PageContext)jspContext).pushBody();");
                        writer.println(thVarName + ".setBodyContent((BodyContent) " + tagOutput + ");");
                    }
                    writer.println(thVarName + ".doInitBody();");
                    writer.popIndent();
                    writer.println("}");
                }

                writer.println("do {");
                writer.pushIndent();
            }
        
        declareVariables(writer, vi, tvi, true, true, 0, braceChecker, customTagChecker);
        declareVariables(writer, vi, tvi, false, true, 1, braceChecker, customTagChecker);

        if (children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                Generator gen = (Generator) children.get(i);
                gen.generateCode(writer, phase);
            }
        }
    }
    
    private void generateFragmentMethod(ServletWriter writer) throws JspEngineException {
        customTagChecker.inJspServiceMethod = false;
        // This method is complete by itself. SKIP_PAGE from a simple tag arrives as a thrown
        // exception through "throws Throwable", so the method always returns false.
        writer.println("private boolean " + thVarName + "_fn(javax.servlet.jsp.PageContext pageContext, javax.servlet.jsp.tagext.JspTag " + "_jspx_parentTag" + ") throws Throwable {");
        writer.pushIndent();
        
        if (codeGen instanceof JspCodeGenerator) {
            ((JspCodeGenerator)codeGen).generateSplittedTagFunctionHeader();
        }   
        generateTagCreation(writer, true);
                    
        
        
        if (this.children.size() > 0) {
            String fragClassName = thVarName + "_body_frag";
            FragmentClassGenerator fgen = new FragmentClassGenerator(fragClassName, this);                                        
            codeGen.addGenerator(fgen, "SplittedServiceMethodPhase");
            String contentName = CodeGenerator.getPageContextName(this.parent);
            writer.println(thVarName + ".setJspBody(new "
                    + fragClassName + "(" 
                    + (contentName) + ", " + thVarName
                    + "));");
        }
        writer.println(thVarName + ".doTag();");
        writer.println("return false;");
        
        writer.popIndent();
        writer.println("}");
        writer.println();
    }
    
    /** 
         * This method is abstract method of Generator class
         * @param writer ServletWriter object for genertor
         * @param phase a phase which code generation process is involved 
         * @return whether terminate other generator or not
         * @throws JspEngineException execption of JSP Engine
         */
        public boolean generate(ServletWriter writer, String phase)
            throws JspEngineException {
            // A splittable tag is emitted twice. In ServiceMethodPhase only a call to its "_fn"
            // method goes out, and the generator re-registers itself for
            // SplittedServiceMethodPhase, where the method body itself is written. Tags that are
            // not splittable are written inline during ServiceMethodPhase alone.
            if (this.isTagMethodSplittable()) {
                if (phase.equals("ServiceMethodPhase")) {
                    generateMethodInvoke(writer);
                    codeGen.addGenerator(this, "SplittedServiceMethodPhase", false);
                } else if (phase.equals("SplittedServiceMethodPhase")) {
                    if (implementsSimpleTag) {
                        generateFragmentMethod(writer);
                    } else {
                        generateTagMethod(writer, "ServiceMethodPhase");
                    }
                }                
            } else {
                if (phase.equals("ServiceMethodPhase")) {
                    generateServiceMethodPhase(writer, phase);
                }
            }            
            return true;
        }
		
	} //end of TagBeginGenerator

	/**
	 * Generates the code for the end of a custom tag.
	 */	
   public class TagEndGenerator extends TagGenerator {
		 
		Checker braceChecker; 
	Checker customTagChecker; 	
		String jspVersion; 
		String prefix;	
		String shortTagName; 
		TagLibraryInfoImpl tli; 
		TagInfo ti; 
		Hashtable attrs; 
		private boolean tagFile;

		/** 
		 * interfaces implemented by the tag handler class
		 */
		private boolean implementsSimpleTag;
		private boolean implementsBodyTag;
		private boolean implementsIterationTag;
		private boolean implementsTryCatchFinally;

		private VariableInfo[] vi;
		private TagVariableInfo[] tvi;
		private TagBeginGenerator beginGenerator;
		private CodeGenerator codeGen;

		/**
		 * Constructs a <tt>TagEndGenerator</tt>.
		 * @param codeGen the generator which generates code.
		 * @param jspVersion the version of JSP.
		 * @param prefix the prefix value.
		 * @param shortTagName the shortened name of tag.
		 * @param attrs the hashtable for attributes.
		 * @param tli TagLibraryInfoImpl the information of tag.
		 * @param ti TagInfo the information of tag.
		 * @param start the start position of JSP Tag.
		 * @param stop the end position of JSP Tag.
		 * @param outStack the current out stack of JSP.
		 * @param contentStack the current content stack of JSP.
		 * @param vars the map of name and number of variable.
		 * @param svChecker check scripting variable.
		 * @param tagFile the tag file.
		 * @param gen TagBeginGenerator related with this class.
		 */
		public TagEndGenerator(CodeGenerator codeGen, String jspVersion, String prefix, String shortTagName,
							 Hashtable attrs, TagLibraryInfoImpl tli, TagInfo ti, Mark start, Mark stop,
							 Stack outStack, Stack contentStack, Hashtable vars,
							 ScriptingVariableChecker svChecker, boolean tagFile,
							 TagBeginGenerator gen) {
			super(outStack, contentStack, vars, svChecker);

			this.codeGen = codeGen;

			// handling nested tag value
			this.braceChecker = codeGen.currentBrace;	
			this.customTagChecker = codeGen.currentCustomTag;				
			this.jspVersion	= jspVersion;				
			this.start = start;			
			this.stop = stop;			
			this.prefix = prefix;			
			this.shortTagName = shortTagName;			
			this.tli = tli;			
			this.ti = ti;			
			this.attrs = attrs;			
			this.tagFile = tagFile;
			this.beginGenerator = gen;						

			checkTagClass();
		}

		private void checkTagClass() {
			// TagData here is built from the raw attributes, not through makeTagData.
			vi = ti.getVariableInfo(new TagData(attrs));			
			tvi = ti.getTagVariableInfos();			
			Class tagHandlerClass = tli.getTagCache(shortTagName).getTagHandlerClass();			
			implementsBodyTag = BodyTag.class.isAssignableFrom(tagHandlerClass);			
			implementsIterationTag = IterationTag.class.isAssignableFrom(tagHandlerClass);
			implementsTryCatchFinally = TryCatchFinally.class.isAssignableFrom(tagHandlerClass);
			implementsSimpleTag = SimpleTag.class.isAssignableFrom(tagHandlerClass);
		}
		
		boolean isTagMethodSplittable() {
			return beginGenerator.isTagMethodSplittable();
		}

		/** 
		 * This method is abstract method of Generator class
		 * @param writer ServletWriter object for genertor
		 * @param phase a phase which code generation process is involved 
		 * @return whether terminate other generator or not
		 * @throws JspEngineException execption of JSP Engine
		 */		
		public boolean generate(ServletWriter writer, String phase)
			throws JspEngineException {
            if (isTagMethodSplittable()) {
                if (phase.equals("ServiceMethodPhase")) {
                    generateMethodInvoke(writer);
                    codeGen.addGenerator(this, "SplittedServiceMethodPhase");
                } else if (phase.equals("SplittedServiceMethodPhase") && !implementsSimpleTag) {
                    generateTagMethod(writer);
                }
            } else {
                if (phase.equals("ServiceMethodPhase")) {
                    generateServiceMethodPhase(writer);
                }
            }
            return true;                     
		}
        
        private void generateServiceMethodPhase(ServletWriter writer) {
            String thVarName = beginGenerator.getTagHandlerVariableName();
            String evalVarName = beginGenerator.getTagEvalVariableName();
            if (!implementsSimpleTag) {
                WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
                // This must mirror the begin generator's condition that opened the "if" and "do"
                // blocks.
                if (beginGenerator.hasChildren() || props.EVALUATE_BODY.value) {
                    writer.popIndent();

                    if (!implementsBodyTag && !implementsIterationTag) {
                        writer.println("} while (false);");
                    } else {
                        // BodyTag.EVAL_BODY_AGAIN is the IterationTag constant, so this also
                        // covers iteration tags that are not body tags.
                        writer.println("} while (" + thVarName + ".doAfterBody() == BodyTag.EVAL_BODY_AGAIN);");
                    }

                    declareVariables(writer, vi, tvi, false, true, 1, braceChecker, customTagChecker);
                    if (implementsBodyTag) {
                        writer.popIndent();
                        writer.println("} finally {");
                        writer.pushIndent();
                        writer.println("if (" + evalVarName + " != Tag.EVAL_BODY_INCLUDE)");
                        writer.pushIndent();

                        String tagOutput = getOutName();
                        if (tagOutput.equals("out")) {
                            writer.println("out = pageContext.popBody();");

                        } else {
                            writer.println(tagOutput + " = jspContext.popBody();");
                        }

                        writer.popIndent();
                        writer.popIndent();
                        writer.println("}");
                    }

                    writer.popIndent();
                    writer.println("}");
                }

                // When doEndTag returns SKIP_PAGE, a plain return ends _jspService.
                writer.println("if (" + thVarName + ".doEndTag() == Tag.SKIP_PAGE)");
                writer.pushIndent();

                if (tagFile) {
                    // Inside a tag file a plain return would only leave the tag file's own method.
                    // SKIP_PAGE is therefore signalled with SkipPageException instead.
                    writer.println("throw new SkipPageException();");
                } else {
                    writer.println("return;");
                }

                writer.popIndent();				
                writer.popIndent();

                if (implementsTryCatchFinally) {
                    writer.println("} catch (Throwable t) {");
                    writer.pushIndent();
                    writer.println(thVarName + ".doCatch(t);");
                    writer.popIndent();
                    writer.println("} finally {");
                    writer.pushIndent();
                    writer.println(thVarName + ".doFinally();");
                    writer.popIndent();
                    writer.println("}");
                    // This pop undoes the indent of the inner try opened for TryCatchFinally
                    // handlers.
                    writer.popIndent();
                }

                writer.println("} finally {");
                writer.pushIndent();

                // release is called on every exit path of the tag.
                writer.println(thVarName + ".release();");

                writer.popIndent();
                writer.println("}");
            }
            declareVariables(writer, vi, tvi, false, true, 1, braceChecker, customTagChecker);
            declareVariables(writer, vi, tvi, true, true, 2, braceChecker, customTagChecker);
        }
        
        private void generateMethodInvoke(ServletWriter writer) {
            // In split mode the method itself holds the tag code, and only the variable
            // declarations follow the call.
            declareVariables(writer, vi, tvi, false, true, 1, braceChecker, customTagChecker);
            declareVariables(writer, vi, tvi, true, true, 2, braceChecker, customTagChecker);
        }
        
        private void generateTagMethod(ServletWriter writer) {
            String thVarName = beginGenerator.getTagHandlerVariableName();
            String evalVarName = beginGenerator.getTagEvalVariableName();            
            
                WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
                if (beginGenerator.hasChildren() || props.EVALUATE_BODY.value) {
                    writer.popIndent();

                    if (!implementsBodyTag && !implementsIterationTag) {
                        writer.println("} while (false);");
                    } else {
                        writer.println("} while (" + thVarName + ".doAfterBody() == BodyTag.EVAL_BODY_AGAIN);");
                    }

                    declareVariables(writer, vi, tvi, false, true, 1, braceChecker, customTagChecker);
                    if (implementsBodyTag) {
                        writer.popIndent();
                        writer.println("} finally {");
                        writer.pushIndent();
                        writer.println("if (" + evalVarName + " != Tag.EVAL_BODY_INCLUDE)");
                        writer.pushIndent();

                        String tagOutput = getOutName();
                        if (tagOutput.equals("out")) {
                            writer.println("out = pageContext.popBody();");

                        } else {
                            writer.println(tagOutput + " = jspContext.popBody();");
                        }

                        writer.popIndent();
                        writer.popIndent();
                        writer.println("}");
                    }

                    writer.popIndent();
                    writer.println("}");
                }

                writer.println("if (" + thVarName + ".doEndTag() == Tag.SKIP_PAGE)");
                writer.pushIndent();

                if (tagFile) {
                    writer.println("throw new SkipPageException();");
                } else {
                    // Returning true makes the caller's "if (..._fn(...)) return" stop the page.
                    // The normal path falls through to "return false;" further down.
                    writer.println("return true;");
                }
                                
                writer.popIndent();				
                writer.popIndent();

                if (implementsTryCatchFinally) {
                    writer.println("} catch (Throwable t) {");
                    writer.pushIndent();
                    writer.println(thVarName + ".doCatch(t);");
                    writer.popIndent();
                    writer.println("} finally {");
                    writer.pushIndent();
                    writer.println(thVarName + ".doFinally();");
                    writer.popIndent();
                    writer.println("}");
                    writer.popIndent();
                }

                writer.println("} finally {");
                writer.pushIndent();

                writer.println(thVarName + ".release();");

                writer.popIndent();
                writer.println("}");
                // A normal completion returns false, so the caller continues after the call.
                writer.println("return false;");
                writer.popIndent();
                writer.println("}");
        }
		
	} // end of TagEndGenerator

}
