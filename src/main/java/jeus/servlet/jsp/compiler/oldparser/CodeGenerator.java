package jeus.servlet.jsp.compiler.oldparser;

import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.tagext.FunctionInfo;

import jeus.servlet.jsp.JspDefaultConstants;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.WebProperties;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * This is the main Servlet code generator.
 * It delegates the work to its subservient command Generators.
 * The command generators are organized in lists by phase and in child
 * lists of parent generators. The generators are emitted in-order.
 */

public abstract class CodeGenerator
{
	/*
	 * Generator roles -- phases
	 */
	public static final String SERVICE_METHOD_PHASE = "ServiceMethodPhase";

	public static final String CLASS_DECL_PHASE = "ClassDeclarationPhase";

	public static final String INIT_METHOD_PHASE = "InitMethodPhase";

	public static final String DESTROY_METHOD_PHASE = "DestroyMethodPhase";

	public static final String TEMPLATE_DECL_PHASE = "TemplateStringDeclarationPhase";

	public static final String SPLITTED_SERVICE_METHOD_PHASE = "SplittedServiceMethodPhase";

	public static final String TAG_METHOD_DECL_PHASE = "TagMethodDeclarationPhase";

	public static final String FRAGMENT_IMPL_DECL_PHASE = "JspFragmentImplDeclarationPhase";

	/**
	 * for jsp fragment service methods
	 */
	public static final String DEFAULT_TAG_CONTENT_NAME = "pageContext";

	public static final String TAG_FRAG_CONTENT_NAME = "(javax.servlet.jsp.PageContext)jspContext";

	public static final String PARENT_TAG_NAME = "_jspx_parentTag";

	protected final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");

	protected JspEngine jspEngine;

	protected TLDManager tldManager;

	protected String jspURI;

	protected JspReader reader;

	protected ServletWriter writer;

	protected JspParser parser;

	/*
	 * if pageencoding attribute in jsp is set
	 */
	protected String servletPageEncoding = null;

	/*
	 * if pageencoding attribute in xml prolog(<?xml ... ?>) is set
	 * 
	 * <?xml version="1.0" encoding="??" pageEncoding="??" ?>
	 */
	public String pageEncodingInXml = null;

	protected String servletContentType = "text/html";

	protected boolean xmlPrologGenerated = false;

	/**
	 * Compile encoding, determined from the 'javacompileencoding' value.
	 * <p/>
	 * This value has correct value only after call {@link #setEncoding(String, String)} method.
	 *
	 * @see #javaEncoding
	 */
	private String compileEncoding = null;

	/**
	 * Real applied java source encoding.
	 * <p/>
	 * This value has correct value only after call {@link #setEncoding(String, String)} method.
	 */
	private String javaEncoding = null;

	/*
	 * if pageencoding attribute in jsp-property-group of web.xml is set
	 */
	protected String jspPropertyEncoding = null;
	protected Vector imports = new Vector();

	/**
	 * Is session used in this page? (as determined by declarations) Used for
	 * automatic creation of a session if one is not present.
	 */
	protected boolean genSessionVariable = true;

	/**
	 * BeanCache
	 */
	private BeanCache beanInfo;

	/**
	 * Custom Tag Libraries in Page
	 */
	private Hashtable libraries;

	/**
	 * Generator lists keyed by phase
	 */
	protected Hashtable genStore = new Hashtable();

	/**
	 * If language directive is present
	 */
	protected boolean languageDir = false;

	/**
	 * if pageEncoding directive is present
	 */
	protected boolean pageEncodingDir = false;

	/**
	 * tagFile Stack for custom tag's note: this must belong to codegenarator,
	 * because, helper will create instances of scripthandler implementors by
	 * the number of jsp tags which may be used within the same page
	 */
	private Stack tagOutStack = new Stack();

	/**
	 * tagFile Stack for tagfiles note: this must belong to codegenarator,
	 * because, helper will create instances of scripthandler implementors by
	 * the number of jsp tags which may be used within the same page
	 */
	private Stack tagContentStack = new Stack();

	/**
	 * tagFile Var Numbers Hashtable for tag files note: this must belong to
	 * codegenarator, because, tagHandelr will create instances of scripthandler
	 * implementors by the number of jsp tags which may be used within the same
	 * page
	 */
	private Hashtable tagVarNumbers = new Hashtable();

	/**
	 * ScriptingVariableChecker for tagfile's note: this must belong to
	 * codegenarator, because, helper will create instances of scripthandler
	 * implementors by the number of jsp tags which may be used within the same
	 * page
	 */
	private ScriptingVariableChecker scriptingVariableChecker = new ScriptingVariableChecker();

	private Stack rootElementNames = new Stack();

	public String isELIgnored = "false";

	private Integer functionVarNumber = new Integer(0);

	private Hashtable functionStaticNames = new Hashtable();

	private ArrayList elStaticFunctionMap = new ArrayList();

	private boolean existRoot = false;

	private String language;

	/** Custom nameSpace for Xml document */
	private String nameSpace;

	/** true if xml document has something special */
	private boolean specialXmlDocument;

	Checker currentBrace = new Checker();

	Checker currentCustomTag = new Checker();

	private int numberOfCharData = 0;

	private int numberOfJspAttribute = 0;

	// for ClassName of jaspFragment
	private int numberOfJspFragment = 0;

	/** parent generators which receive service method phase generators as children */
	private Stack parentGeneratorStack = new Stack();

	protected CodeGenerator(JspEngine jspEngine, String jspURI, JspReader reader, ServletWriter writer) {

		this.jspEngine = jspEngine;
		tldManager = jspEngine.getTLDManager();
		this.jspURI = jspURI;
		this.reader = reader;
		this.writer = writer;
		beanInfo = new BeanCache();
		libraries = new Hashtable();
		genStore.put(CLASS_DECL_PHASE, new Vector());
		genStore.put(SERVICE_METHOD_PHASE, new Vector());
		genStore.put(SPLITTED_SERVICE_METHOD_PHASE, new Vector());
		genStore.put(TEMPLATE_DECL_PHASE, new Vector());
	}

	public String getJspURI() {

		return jspURI;
	} // getJspURI()

	public void setWriter(ServletWriter writer) {

		this.writer = writer;
	}

	Stack peekTagOutStack() {

		return tagOutStack;
	} // peekTagOutStack()

	Stack getTagOutStack() {

		if (tagOutStack.size() == 0) {
			tagOutStack.push("out");
		}
		return tagOutStack;
	} // getTagOutStack()

	Stack getTagContentStack() {

		if (tagContentStack.size() == 0) {
			tagContentStack.push( CodeGenerator.DEFAULT_TAG_CONTENT_NAME);
		}
		return tagContentStack;
	}

	Hashtable getTagVarNumbers() {

		return tagVarNumbers;
	} // getTagVarNumbers()

	ScriptingVariableChecker getScriptingVariableChecker() {

		return scriptingVariableChecker;
	} // getScriptingVariableChecker()

	public String getPageEncoding() {

		return servletPageEncoding;
	} // getPageEncoding()

	public boolean isPageEncodingAccepted() {

		return isPageEncodingAccepted(servletPageEncoding);
	} // isPageEncodingAccepted()

	public boolean isPageEncodingAccepted(String _suggestedEncoding) {

		if ((_suggestedEncoding != null) && (pageEncodingInXml != null)
				&& (!_suggestedEncoding.equalsIgnoreCase(pageEncodingInXml))) {
			return false;
		} // if()
		return true;
	} // isPageEncodingAccepted()

	final void setJspParser(JspParser parser) {

		this.parser = parser;
	}

	/**
	 * Cache for the java.lang.Class instances associated with
	 * <jsp:useBean>processing. Used for type checking and other semantics used
	 * when calling bean methods.
	 */
	public BeanCache getBeanCache() {

		return beanInfo;
	} // getBeanCache()

	/**
	 * A map from tag prefixes to TagLibraryInfo objects.
	 */
	public TagLibraryInfoImpl getTagLibraryInfo(String prefix) {

		if (prefix == null)
			return null;
		return (TagLibraryInfoImpl) libraries.get(prefix);
	}

	/**
	 * Whether the session variable is used in this page.
	 */
	public boolean getGenSessionVariable() {

		return genSessionVariable;
	}

	/**
	 * push generator
	 * 
	 * @param gen
	 *            generator which is pushed
	 */
	public void pushParentGeneratorStack(Generator gen) {

		parentGeneratorStack.push(gen);
	} // pushParentGeneratorStack()

	/**
	 * remove last Parent Generator
	 */
	public void popParentGeneratorStack() {

		parentGeneratorStack.pop();
	} // popParentGeneratorStack()

	/**
	 * Add Generator gen to a generator list specified by phase
	 * 
	 * @param gen
	 *            Generator
	 * @param phase
	 *            Phase of generator addition
	 * @throws JspEngineException
	 *             if init (containing generated java code for code generation)
	 *             failed.
	 */
	public void addGenerator(Generator gen, String phase) throws JspEngineException {

		addGenerator(gen, phase, true);
	}

	/**
	 * Add generator gen to a list specified by phase
	 * 
	 * @throws JspEngineException
	 *             if init (containing generated java code for code generation)
	 *             failed.
	 */
	public void addGenerator(Generator gen, String phase, boolean doInit) throws JspEngineException {

		if (doInit) {
			gen.init(jspEngine);
		}

		if (parentGeneratorStack.empty() || !phase.equals(SERVICE_METHOD_PHASE)) {
			Vector generators = (Vector) genStore.get(phase);
			generators.addElement(gen);
		} else {
			Generator parent = (Generator) parentGeneratorStack.peek();
			parent.addChild(gen);
		}

	} // addGenerator()

	protected void generateAll(String phase) throws JspEngineException {

		Vector generators = (Vector) genStore.get(phase);
		for (int i = 0; i < generators.size(); i++) {
			Generator gen = (Generator) generators.elementAt(i);
			gen.generateCode(writer, phase);
		}
	} // generateAll()

	/**
	 * Add a aGenerator instance to a generator List[i].
	 * 
	 * @param gen
	 *            generator as the element of the generator List
	 * @param phase
	 *            used to specifying the generator List
	 * @param pos
	 *            position within the specific generator List
	 * @throws JspEngineException
	 *             if init (containing generated java code for code generation)
	 *             failed.
	 */
	public void addGenerator(Generator gen, String phase, int pos) throws JspEngineException {

		gen.init(jspEngine);
		Vector generators = (Vector) genStore.get(phase);
		if (pos < 0) {
			generators.addElement(gen);
		} else {
			generators.add(pos, gen);
		} // if ... else...
	}

	/**
	 * Called internally
	 */
	public void beginPageProcessing() throws JspEngineException {

		for (int i = 0; i < JspDefaultConstants.STANDARD_IMPORTS.length; i++) {
			imports.addElement(JspDefaultConstants.STANDARD_IMPORTS[i]);
		}
	} // beginPageProcessing()

	/**
	 * Called by the parser to notify the code generator that the end of a page
	 * has been reached
	 */
	public abstract void endPageProcessing() throws JspEngineException;

	/**
	 * Called by the parser to handle directives
	 */
	public abstract void handleDirective(String name, Mark position, Mark startAttr,
			Hashtable directiveContent) throws JspEngineException;

	/**
	 * Called by the parser to handle include directives
	 */
	protected void handleIncludeDirective(Mark position, Mark startAttr, Hashtable attrs)
			throws JspEngineException {

		parser.flushCharData();
		Vector files = (Vector) attrs.get("file");
		Vector encodings = (Vector) attrs.get("encoding");

		if (files == null)
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5529));

		String file = (String) files.elementAt(0);
		if (file == null)
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5529));

		try {
			if (!reader.isTemp)
				reader.pushFile(file, true, getCompileEncoding());

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5530, file));
		} // try ... catch ...

	} // handleIncludeDirective()

	/**
	 * Handles the taglib directive: reads the uri, prefix and tagdir
	 * attributes, maps the uri through the jsp configuration and injects the
	 * tag library information under the given prefix.
	 */
	protected void handleTaglibDirective(Mark position, Mark startAttr, Hashtable attrs)
			throws JspEngineException {

		parser.flushCharData();

		String prefix, uri, tagdir;
		Vector uris = (Vector) attrs.get("uri");
		Vector prefixes = (Vector) attrs.get("prefix");
		Vector tagdirs = (Vector) attrs.get("tagdir");

		uri = (uris == null) ? null : (String) uris.elementAt(0);
		String uriorg = uri;

		if(uri != null) {
			String _location = jspEngine.getJspConfig().getLocation(uri);
			if(_location != null) {
				uriorg = uri;
				uri = _location;
			} // if()
		} // if()

		prefix = (prefixes == null) ? null : (String) prefixes.elementAt(0);
		tagdir = (tagdirs == null) ? null : (String) tagdirs.elementAt(0);
		handleTagLibraryInfo(prefix, uriorg, uri, tagdir);
	} // handleTaglibDirective

	/**
	 * This handles injects new tag information. The tag information is
	 * associated with a logical name (prefix) in a naming scope which is local
	 * to a file.
	 * 
	 * @param prefix
	 *            The logical name used as a prefix to identify the tag
	 * @param uriorg
	 *            Orignal TLD uri
	 * @param uri
	 *            TLD's uri
	 * @param tagdir
	 *            TagDir for tag files
	 */
	public void handleTagLibraryInfo(String prefix, String uriorg, String uri, String tagdir) throws JspEngineException {

		if (uri == null) {
			if (tagdir != null) { // tagdir
				addTagDirInfo(prefix, tagdir);
			} else { // neither tagdir nor uri
				throw new JspEngineException(JeusMessageBundles.getMessage(
                    JeusMessage_WebContainer5_4._5721, new Object[] { prefix }));
			}
		} else {
			// More processing is needed => let specialized method deal with it
			addTagLibraryInfo(prefix, uriorg, uri);
		} // if ... else...
	} // handleTagLibraryInfo()

	/**
	 * Add a TagLibraryInfoImpl into libraries which has been set by
	 * 'taglib'-directive in JSP file.
	 */
	private void addTagDirInfo(String prefix, String tagdir) throws JspEngineException {

		if (!tagdir.startsWith("/WEB-INF/tags")) {
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5359, tagdir));
		}

		try {
			// ignore redeclaration
			TagLibraryInfoImpl tl = null;
			if (libraries.get(prefix) == null) {
				// TagLibraryInfoImpl 이 생성 되지 않았을때
				TLDInfo info = tldManager.getTagFiles(tagdir);
				if (info == null) {
					throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5651,
							new String[] { tagdir, prefix }));
				}

				tl = new TagLibraryInfoImpl(info, null, prefix);
				libraries.put(prefix, tl);
				FunctionInfo[] finfos = tl.getFunctions();

				for (int i = 0; i < finfos.length; i++) {
					putFunctionStaticNames(prefix, finfos[i].getName().trim());
				} // for(...)
			}
		} catch (Exception ex) {
			if (ex instanceof JspEngineException) {
				/*
				 * remain as previous because JspEngineException may have plenty
				 * of information for the exception.
				 */
				throw (JspEngineException) ex;
			}

			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5528,
					new String[] { tagdir, prefix, ex.getMessage() }), ex);
		}
	} // addTagDirInfo()

	/**
	 * Deal with jsp:root elements through handleXmlRoot. add support for xmlns
	 * attribute: 2 uses cases for <jsp:root> tag -
	 * either prefix is "jsp" - or prefix is different 'jsp' eg, to import
	 * custom tags <jsp:root xmlns:prefix=URN>
	 * 
	 * @param attrs
	 *            The attributes of the jsp root element
	 */
	public void handleXmlRoot(Hashtable attrs) throws JspEngineException {

		parser.flushCharData();
		updateTagNameSpace(attrs, false);
	} // handleXmlRoot()

	/**
	 * Check whether attributes have namespace information or not. if have then
	 * load tld
	 * 
	 * @param attrs
	 *            Attributes set
	 */
	public void updateTagNameSpace(Hashtable attrs, boolean customTag) throws JspEngineException {

		if (attrs == null)
			return;

		Enumeration keys = attrs.keys();
		while (keys.hasMoreElements()) {
			String ns = (String) keys.nextElement();
			if (!ns.startsWith("xmlns:")) {
				// non namespace value
				continue;
			}

			String prefix = ns.substring("xmlns:".length());
			if ((prefix == null) || (prefix.length() == 0) || prefix.equals("jsp")) {
				// jsp prefix is pre-defined as "http://java.sun.com/JSP/Page"
				continue;
			}

			String _nameSpaceValue = (String) attrs.get(ns);
			if (_nameSpaceValue == null) {
				continue;
			}

			// strip surrounding quotes
			if (_nameSpaceValue.startsWith("\"")) {
				_nameSpaceValue = _nameSpaceValue.substring(1);
			}
			if (_nameSpaceValue.endsWith("\"")) {
				_nameSpaceValue = _nameSpaceValue.substring(0, _nameSpaceValue.length() - 1);
			}

			if (_nameSpaceValue.indexOf("urn:jsptagdir:") >= 0) {
				// for tag files
				String _tagDir = _nameSpaceValue.substring("urn:jsptagdir:".length());
				if ((_tagDir != null) && !_tagDir.equalsIgnoreCase("")) {
					handleTagLibraryInfo(prefix, null, null, _tagDir);
				}
			} else {
				// it assumed that tagLibrary tag has uri attribute
				if (customTag == false) {
					handleTagLibraryInfo(prefix, _nameSpaceValue, _nameSpaceValue, null);
				}
			}
		}
	}

	/**
	 * Deal with taglibs <code>libraries</code>
	 * 
	 * @param uri
	 *            value of the TLD URI
	 * @param prefix
	 *            prefix value in the taglib directive
	 */
	private void addTagLibraryInfo(String prefix, String uriorg, String uri) throws JspEngineException {

		try {
			// ignore redeclaration
			TagLibraryInfoImpl tl = null;
			if (libraries.get(prefix) == null) {
				// TagLibraryInfoImpl 이 생성 되지 않았을때
				TLDInfo info = tldManager.getTLDInfo(uri, jspURI);
				tl = new TagLibraryInfoImpl(info, uriorg, prefix);
				
				libraries.put(prefix, tl);
				FunctionInfo[] finfos = tl.getFunctions();


				for (int i = 0; i < finfos.length; i++) {
					putFunctionStaticNames(prefix, finfos[i].getName().trim());
				} // for(...)
			}
		} catch (Exception ex) {
			if (ex instanceof JspEngineException) {
				// remain as previous because JspEngineException may have plenty
				// of information for the exception.
				throw (JspEngineException) ex;
			}
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5528,
					new String[] { uri, prefix, ex.getMessage() }), ex);
		}

	} // addTagLibraryInfo()

	/**
	 * Configuration/Import information
	 */
	public String checkBeanImport(String beanClassName) {

		if ((beanClassName != null) && (beanClassName.indexOf(".") < 0)) {
			boolean ok = false;
			try {
				jspEngine.getContext().getContextLoader().loadClass(beanClassName);
				ok = true;
			} catch (ClassNotFoundException fnfe) {
			}

			if (ok)
				imports.addElement(beanClassName);
			else {
				int sz = imports.size();
				if (sz > 0) {
					for (int i = sz - 1; i >= 0; i--) {
						String im = (String) imports.get(i);
						int pos = im.lastIndexOf(beanClassName);
						if (pos >= 0 && pos + beanClassName.length() == im.length())
							return im;
					}
				}
			}
		}

		return null;
	} // checkBeanImport()

	/**
	 * Handle page language directive
	 */
	protected void languageHandler(Vector vec) throws JspEngineException {

		String v;

		if (vec == null) {
			return;
		}

		Enumeration e = vec.elements();
		while (e.hasMoreElements()) {
			v = (String) e.nextElement();
			if (v == null) {
				continue;
			}

			if (!v.equalsIgnoreCase("java") && WebProperties.J2EE_COMPATIBLE.value.booleanValue()) {
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5532, v));
			}

			if (!languageDir) {
				languageDir = true;
				language = v;
				continue;
			}

			if (WebProperties.J2EE_COMPATIBLE.value.booleanValue() && !language.equals(v)) {
				throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5360));
			}
		}

	} // languageHandler()

	/**
	 * Handle page import directive
	 */
	protected void importHandler(Vector vec) {

		if (vec == null) {
			return;
		}

		int sz = vec.size();
		for (int i = 0; i < sz; i++) {

			String v = (String) vec.elementAt(i);
			if (v == null) {
				continue;
			}

			if (v.indexOf("//") < 0) {
				StringTokenizer tokenizer = new StringTokenizer(v, " ,;\n\t\r");
				while (tokenizer.hasMoreTokens()) {
					String im = tokenizer.nextToken();
					if (im.equals("import")) {
						continue;
					}
					imports.addElement(im);
				}
			} else {
				// line comments are skipped up to the end of the line
				String delim = " ,;\n\t\r";
				StringTokenizer tokenizer = new StringTokenizer(v, delim, true);
				while (tokenizer.hasMoreTokens()) {
					String im = tokenizer.nextToken();
					if (im.length() == 1 && delim.indexOf(im) >= 0) {
						continue;
					}

					if (im.indexOf("//") >= 0) {
						while (tokenizer.hasMoreTokens()) {
							im = tokenizer.nextToken();
							if (im.length() == 1 && im.charAt(0) == '\n') {
								break;
							}
						}
					} else {
						if (im.equals("import")) {
							continue;
						}
						imports.addElement(im);
					}
				}
			}
		}

	} // importHandler()

	/**
	 * Handle page PageEncoding directive
	 */
	protected void pageEncodingHandler(Vector vec) throws JspEngineException {

		if (vec == null) {
			return;
		}

		if (pageEncodingDir) {
			if (!WebProperties.J2EE_COMPATIBLE.value.booleanValue()) {
				return;
			}

			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5554));
		}

		if (vec.size() > 1 && WebProperties.J2EE_COMPATIBLE.value.booleanValue()) {
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5554));
		}

		pageEncodingDir = true;

		String v = (String) vec.elementAt(0);
		if (v == null) {
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5555));
		}

		servletPageEncoding = v;
	} // pageEncodingHandler()

	/**
	 * Handle page isELIgnored directive
	 */
	protected void isELIgnoredHandler(Vector vec) throws JspEngineException {

		if (vec == null) {
			return;
		}

		if (vec.size() > 1 && WebProperties.J2EE_COMPATIBLE.value.booleanValue()) {
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5682));
		}

		String v = (String) vec.elementAt(0);
		if (v == null) {
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5683));
		} else if (v.equalsIgnoreCase("true")) {
			isELIgnored = "true";
		} else if (v.equalsIgnoreCase("false")) {
			isELIgnored = "false";
		} else {
			throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5684, v));
		}
	} // isELIgnoredHandler()

	/**
	 * Called internally
	 */
	public void handleCharData(char[] chars, Stack outStack) throws JspEngineException {

		handleCharData((Mark) null, (Mark) null, chars, outStack);
	} // handleCharData()

	/**
	 * copy chars to _jspx_template variables & write string out
	 */
	public void handleCharData(char[] chars) throws JspEngineException {

		handleCharData((Mark) null, (Mark) null, chars);
	} // handleCharData()

	public void handleCharData(char[] chars, int pos) throws JspEngineException {

		Generator gen = new CharDataGenerator(chars, null, null);
		addGenerator(gen, SERVICE_METHOD_PHASE, pos);
	} // handleCharData()

	public void handleCharData(Mark start, Mark stop, char[] chars) throws JspEngineException {

		handleCharData(start, stop, chars, peekTagOutStack());
	} // handleCharData()

	private void handleCharData(Mark start, Mark stop, char[] chars, Stack tagOutStack)
			throws JspEngineException {

		final int ONE_WRITE_LIMIT = 4096;
		int limit = chars.length;

		if (limit > ONE_WRITE_LIMIT) {
			int blocks = limit / ONE_WRITE_LIMIT;
			for (int i = 0; i < blocks; i++) {
				Generator gen = new VariableCharDataGenerator(getCharDataVariable(), chars, start, stop,
						(i + 1) * ONE_WRITE_LIMIT, i * ONE_WRITE_LIMIT, tagOutStack);
				addGenerator(gen, TEMPLATE_DECL_PHASE);
				addGenerator(gen, SERVICE_METHOD_PHASE);
			}
			Generator gen = new VariableCharDataGenerator(getCharDataVariable(), chars, start, stop, limit,
					blocks * ONE_WRITE_LIMIT, tagOutStack);
			addGenerator(gen, TEMPLATE_DECL_PHASE);
			addGenerator(gen, SERVICE_METHOD_PHASE);
		} else {
			Generator gen = new VariableCharDataGenerator(getCharDataVariable(), chars, start, stop, limit, 0,
					tagOutStack);
			addGenerator(gen, TEMPLATE_DECL_PHASE);
			addGenerator(gen, SERVICE_METHOD_PHASE);
		}
	} // handleCharData()

	/**
	 * for xml with no namespace. return root element Name
	 */
	String getRootElementName() {

		if (rootElementNames.size() == 0) {
			return null;
		} else {
			return (String) rootElementNames.peek();
		}
	} // getRootElementName()

	/**
	 * for xml with no namespace. pushes the root element name and writes its
	 * start tag as template text
	 */
	public void setRootNoNameSpace(boolean _rootNoNameSpace, String _rootElementName)
			throws JspEngineException {

		rootElementNames.push(_rootElementName);
		reader.skipSpaces();

		CharArrayWriter _caw = new CharArrayWriter();
		try {
			_caw.write("<" + _rootElementName + ">");
		} catch (IOException e) {
			e.printStackTrace();
		} // try ... catch ...

		handleCharData(_caw.toCharArray());
	} // setRootNoNameSpace()

	/**
	 * for setting custom nameSpace defined by xmlns:nsName
	 */
	public void setNameSpace(String _nameSpace) {

		nameSpace = _nameSpace;
	} // setNameSpace()

	/**
	 * for getting custom nameSpace defined by xmlns:nsName
	 */
	public String getNameSpace() {

		return nameSpace;
	} // getNameSpace()

	public void resetRootNoNameSpace() throws JspEngineException {

		nameSpace = null;
		if (rootElementNames.size() == 0) {
			return;
		} // if()

		String rootElementName = (String) rootElementNames.pop();
		CharArrayWriter _caw = new CharArrayWriter();

		try {
			_caw.write("</" + rootElementName + ">");
		} catch (IOException e) {
			e.printStackTrace();
		} // try ... catch ...
		handleCharData(_caw.toCharArray());
	}

	/**
	 * parsing el-expression and returns static function name for set function
	 * mapper to evaluator.
	 * 
	 * @param defaultNamespace
	 *            default namespace of the functions
	 * @param expression
	 *            el-expression
	 * @param includeELOPEN
	 *            whether the expression includes the EL open token
	 * @return name of the static function mapper, or null if no function is used
	 * @throws JspParseException
	 *             if a function is not declared
	 */
	public String findFunctionStaticNames(String defaultNamespace, String expression,
			boolean includeELOPEN) throws JspParseException {

		HashMap fns = ELFunctionParser.parseFunction(defaultNamespace, expression, includeELOPEN);
		if (fns == null || fns.size() <= 0) {
			return null;
		}

		// find already created elStaticFunction
		int size = elStaticFunctionMap.size();
		for (int i = 0; i < size; i++) {
			FunctionMap map = (FunctionMap) elStaticFunctionMap.get(i);
			if (map.matchMap(fns)) {
				return map.mapName;
			}
		}

		// check function names
		Iterator it = fns.keySet().iterator();
		while (it.hasNext()) {
			String fn = (String) it.next();
			if (functionStaticNames.get(fn) == null) {
				throw new JspParseException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5_4._5720,
						new Object[] { fn }));
			}
		}

		// create new function mapper
		FunctionMap map = new FunctionMap(fns);
		if (logger.isLoggable(JeusMessage_WebContainer5_4._5676_LEVEL)) {
			logger.log(JeusMessage_WebContainer5_4._5676_LEVEL, JeusMessage_WebContainer5_4._5676,
					map.mapName);
		}
		elStaticFunctionMap.add(map);

		return map.mapName;
	}

	/**
	 * Contains the name of functions, and the name of variable for function
	 * mapper.
	 */
	private class FunctionMap {
		private String mapName;

		private HashMap funcList;

		public FunctionMap(HashMap flist) {

			this.mapName = "_jspx_fnmap_" + getFunctionNumber();
			this.funcList = flist;
		}

		public boolean matchMap(HashMap flist) {

			if (flist.size() != funcList.size()) {
				return false;
			}

			Iterator it = flist.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (funcList.get(key) == null) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Function name which will put into static field so that prevent duplicated
	 * order.
	 * 
	 * @param prefix
	 *            is the prefix of function.
	 * @param shortTagName
	 *            is the short tag name of function.
	 */
	public void putFunctionStaticNames(String prefix, String shortTagName) {

		String tag = prefix + ":" + shortTagName;
		if (functionStaticNames.get(tag) == null) {
			functionStaticNames.put(tag, tag);
		} else {
			/*
			 * If duplicated, anyway, so warned it. not excepted
			 */
			if (logger.isLoggable(JeusMessage_WebContainer5_4._5674_LEVEL)) {
				logger.log(JeusMessage_WebContainer5_4._5674_LEVEL, JeusMessage_WebContainer5_4._5674, tag);
			}
		} // if ... else ...
	} // putFunctionStaticNames()

	/**
	 * 
	 * The number used to create static function variables. This number is
	 * unique while translation of a Jsp Page is maintained.
	 * 
	 * @return The number.
	 */
	public String getFunctionNumber() {

		synchronized (functionVarNumber) {
			int i = functionVarNumber.intValue();
			functionVarNumber = new Integer(i + 1);
			return Integer.toString(i);
		}
	} // getFunctionNumber()

	public void generateStaticFields() throws JspParseException {

		int functionSize = this.elStaticFunctionMap.size();
		if (functionSize == 0) {
			return;
		}

		// create static fields
		Iterator it = this.elStaticFunctionMap.iterator();
		while (it.hasNext()) {
			FunctionMap map = (FunctionMap) it.next();
			writer.println("private static jeus.servlet.jsp.el.FunctionMapperImpl " + map.mapName + ";");
		}
		writer.println("");
		writer.println("static {");
		writer.pushIndent();

		// create mapping functions
		it = this.elStaticFunctionMap.iterator();
		while (it.hasNext()) {
			FunctionMap map = (FunctionMap) it.next();
			writer.println(map.mapName + " = jeus.servlet.jsp.el.FunctionMapperImpl.getInstance();");

			Iterator it2 = map.funcList.keySet().iterator();
			while (it2.hasNext()) {
				String key = (String) it2.next();
				ELFunctionParser.Function fn = (ELFunctionParser.Function) map.funcList.get(key);
				TagLibraryInfoImpl tli = (TagLibraryInfoImpl) libraries.get(fn.prefix);
				FunctionInfo fi = tli.getFunction(fn.functionName);
				String methodValue = makeMethodValue(fi.getFunctionSignature());
				String paramValue = makeParamValue(fi.getFunctionSignature());

				writer.println(map.mapName + ".mapFunction(\"" + fn.getFullName() + "\", "
						+ fi.getFunctionClass() + ".class, \"" + methodValue + "\", new Class[] {" + paramValue
						+ "});");
			}
			writer.println();
		}

		writer.popIndent();
		writer.println("}");
		writer.println("");
	} // generateStaticFields()

	protected void generateSplittedFunctions() throws JspEngineException {

		Vector generators = (Vector) genStore.get(SPLITTED_SERVICE_METHOD_PHASE);

		if (generators == null || generators.size() == 0)
			return;
		else {
			for (int i = 0; i < generators.size(); i++) {
				Generator gen = (Generator) generators.elementAt(i);
				gen.generateCode(writer, SPLITTED_SERVICE_METHOD_PHASE);
			}
		} // if...else...
	}

	public static String getPageContextName(Generator parentGen) {

		return DEFAULT_TAG_CONTENT_NAME;
	}

	public String getCharDataVariable() {

		return new String("_jspx_template" + numberOfCharData++);
	} // getCharDataVariable()

	public String getJspAttributeVariable() {

		return "_jspx_jspattr" + numberOfJspAttribute++;
	} // getJspAttributeVariable()

	public String getJspFragmentClassName() {

		return "_jspx_fragment" + numberOfJspFragment++;
	} // getJspFragmentClassName()

	public void generateSplittedTagFunctionHeader() {

		// generate declaration part
		writer.println("JspWriter\tout = pageContext.getOut();");
		writer.println("HttpSession session = pageContext.getSession();");
		writer.println("ServletContext application = pageContext.getServletContext();");
		writer.println("HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();");
		writer.println();
	} // generateSplittedTagFunctionHeader()

	protected String makeMethodValue(String param) throws JspParseException {

		StringTokenizer stk = new StringTokenizer(param, " (");
		if (stk.hasMoreTokens()) {
			stk.nextToken();
		}

		if (stk.hasMoreTokens()) {
			return stk.nextToken().trim();
		} else {
			throw new JspParseException(
					ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5361));
		}
	}

	protected String makeParamValue(String param) {

		param = param.substring(param.indexOf('('));

		StringBuffer sbf = new StringBuffer();
		StringTokenizer stk = new StringTokenizer(param, ", \t()");
		while (stk.hasMoreTokens()) {
			String token = stk.nextToken().trim();
			sbf.append(token + ".class");
			if (stk.hasMoreTokens()) {
				sbf.append(", ");
			}
		}

		return sbf.toString();
	}

	public void setExistRoot(boolean b) {

		existRoot = b;
	}

	public boolean getExistRoot() {

		return existRoot;
	}

	public String getContentType() {

		return servletContentType;
	}

	public void setContentType(String _servletContentType) {

		servletContentType = _servletContentType;
	}

	public boolean isSpecialXmlDocument() {

		return specialXmlDocument;
	}

	public void setSpecialXmlDocument(boolean _specialXmlDocument) {

		specialXmlDocument = _specialXmlDocument;
	}

	public boolean isXmlPrologGenerated() {

		return xmlPrologGenerated;
	}

	public void setXmlPrologGenerated(boolean b) {

		xmlPrologGenerated = b;
	}

	public abstract JspEngineContext getCtxt();

	public String getCompileEncoding() {

		return compileEncoding;
	} // getCompileEncoding()

	public String getJavaEncoding() {

		return javaEncoding;
	} // getJavaEncoding()

	/**
	 * Page Encoding Set
	 * <p/>
	 * This method should be called after 'parsing' thread because it should
	 * have received all informations from jsp file.
	 * <p/>
	 * This method set encoding informations into {@link #compileEncoding} and
	 * {@link #javaEncoding}.
	 * <p/>
	 * If pageEncoding directive is not specified by user, defaultPageEncoding
	 * will be used as page encoding.
	 * <p/>
	 * (1) compile:UsePageEncoding, page:null
	 * => use default page encoding
	 * <p/>
	 * (2) compile:UsePageEncoding, page:+ =>
	 * we assume that this page uses specified encoding to read(=decoding) =>
	 * java encoding = decoding encoding
	 * <p/>
	 * (3) compile:*(!=UsePage), page:null => java encoding = compile encoding,
	 * page encoding = default page encoding
	 * <p/>
	 * (4) compile:*(!=UsePage), page:+ => we assume that this
	 * page uses specified encoding to read(=decoding) => java encoding
	 * = compile encoding
	 * 
	 * @param resultPageEncoding
	 *            page encoding found while parsing
	 * @param resultResponseEncoding
	 *            response encoding found while parsing
	 */
	public void setEncoding(String resultPageEncoding, String resultResponseEncoding) {

		JspEngineContext ctxt = getCtxt();
		String compileEncoding = ctxt.getCompileEncoding();
		if ((compileEncoding == null) || compileEncoding.equals("")) {
			compileEncoding = "UsePageEncoding";
		} // if()

		// if no pageEncoding are provided, defaultPageEncoding should be
		// applied.
		String pageEncoding = null;
		String responseEncoding = null;
		String forcedPageEncoding = ctxt.getForcedPageEncoding();
		String defaultPageEncoding = ctxt.getDefaultPageEncoding();

		if (forcedPageEncoding != null) {
			pageEncoding = forcedPageEncoding;
			responseEncoding = forcedPageEncoding;
		} else {
			pageEncoding = resultPageEncoding;
			responseEncoding = resultResponseEncoding;
		}
		if (responseEncoding == null) {
			responseEncoding = "ISO-8859-1";
		}

		String javaEncoding = null;
		if (compileEncoding.equalsIgnoreCase("UTF8") || compileEncoding.equalsIgnoreCase("UTF-8")) {
			compileEncoding = "UTF-8";
			javaEncoding = "UTF-8";
			if (pageEncoding == null) {
				pageEncoding = defaultPageEncoding;
			} // if()

		} else if (compileEncoding.equalsIgnoreCase("UsePageEncoding")) {

			if (pageEncoding == null) {
				javaEncoding = defaultPageEncoding;
				pageEncoding = defaultPageEncoding;
				compileEncoding = defaultPageEncoding;
			} else {
				compileEncoding = pageEncoding;
				javaEncoding = pageEncoding;
			} // if...else...

		} else {
			if (pageEncoding == null) {
				javaEncoding = compileEncoding;
				pageEncoding = defaultPageEncoding;
			} else {
				javaEncoding = compileEncoding;
			} // if ... else..
		} // if...else...

		String[] result = new String[3];
		result[0] = pageEncoding;

		this.javaEncoding = javaEncoding;
		this.compileEncoding = compileEncoding;
		this.javaEncoding = pageEncoding;

		if (logger.isLoggable(JeusMessage_WebContainer5._5320_LEVEL)) {
			logger.log(JeusMessage_WebContainer5._5320_LEVEL, JeusMessage_WebContainer5._5320, new String[] {
					ctxt.getJspFile(), pageEncoding, javaEncoding, compileEncoding });
		} // if()
	} // setEncoding()

} // CodeGenerator
