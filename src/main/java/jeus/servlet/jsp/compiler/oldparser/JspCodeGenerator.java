/*
 * Turns the parsed directives of one JSP page into the Java source of a servlet class. The parser
 * calls beginPageProcessing first and then handleDirective for each directive. The page-directive
 * handlers record values in fields here, in inherited fields such as genSessionVariable and
 * servletContentType, and in the engine context. endPageProcessing then settles the response
 * charset and writes the header, the service-method phase and the footer through the shared
 * writer, so every directive must be handled before it runs. Under J2EE_COMPATIBLE, a repeated
 * page attribute must agree with its first value; otherwise some later values replace the first
 * and others are ignored.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.Context;
import jeus.servlet.jsp.JspDefaultConstants;
import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.WebProperties;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

public class JspCodeGenerator extends CodeGenerator {

    /**
     * Equals the method name that generateJeusSpecificMethod writes literally into the generated
     * class, so a change to one needs the same change to the other.
     */
    public static final String GET_JSP_SOURCE_FILES_METHOD_NAME = "__jeusGetIncludedJspFiles";

    public static final String GET_JSP2_SOURCE_FILES_METHOD_NAME = "getDependants";

    /**
     * Engine context of the page being compiled. It supplies the URI, reader and writer to the
     * constructor and the package and class names to generateHeader, and it holds the isErrorPage
     * flag that isErrorPageHandler sets and generateHeader reads.
     */
    private JspEngineContext ctxt;

    /**
     * Servlet super-class for JSP pages.
     */
    private String jspServletBase = "jeus.servlet.jsp.HttpJspBase";

    /**
     * Method name for service method.
     */
    private String serviceMethodName = "_jspService";

    /**
     * Initial buffer size value
     */
    private int bufferSize = 8192;

    /**
     * Superclass named by the extends attribute. While it is empty, generateHeader extends
     * jspServletBase instead; a name without a dot is also added to the imports.
     */
    private String extendsClass = "";

    /**
     * Vector of str
     * implements interface instance
     */
    private Vector interfaces = new Vector();

    /**
     * Value of errorPage or errpage, written quoted as the error-page argument of the generated
     * getPageContext call.
     */
    private String error = "";

    /**
     * Text of the first info attribute; later info values are only compared against it and never
     * replace it.
     */
    private String info = "";

    /**
     * Set from isThreadSafe with the inverted sense: isThreadSafe="false" makes it true, which
     * adds SingleThreadModel to the implements clause.
     */
    private boolean singleThreaded = false;

    /**
     * Passed to getPageContext. If it is false while bufferSize is 0, handlePageDirective rejects
     * the page after all of its attributes are handled.
     */
    private boolean autoFlush = true;

    /**
     * Each ...Dir flag records that its attribute has already been seen. Because they are fields,
     * they span every page directive of the page, so an attribute in a second page directive is
     * checked against, or applied over, the first one's value.
     */
    private boolean extendsDir = false;

    private boolean sessionDir = false;

    private boolean bufferDir = false;

    private boolean threadsafeDir = false;

    private boolean errorpageDir = false;

    private boolean iserrorpageDir = false;

    private boolean infoDir = false;

    private boolean autoFlushDir = false;

    private boolean contentTypeDir = false;

    /**
     * Stores the encoding as jspPropertyEncoding, which checkCharset uses when neither a forced
     * encoding, a charset in the content type, nor the JSP-document rule supplies one.
     */
    public JspCodeGenerator(JspEngine engine, JspEngineContext ctxt, String encoding) {
        super(engine, ctxt.getReloader().getJspURI(), ctxt.getReader(), ctxt.getWriter());
        this.ctxt = ctxt;
        this.jspPropertyEncoding = encoding;
    }

    /**
     * Seeds the import list before any page directive adds its own imports; generateHeader later
     * drops any repeats between the two.
     */
    public void beginPageProcessing() {
        for (int i = 0; i < JspDefaultConstants.STANDARD_IMPORTS.length; i++) {
            this.imports.addElement(JspDefaultConstants.STANDARD_IMPORTS[i]);
        }
    }

    /*
     * endPageProcessing -- Called after parsing all jsp theFile
     */
    public void endPageProcessing() throws JspEngineException {
        // Must run before generateHeader, because the header writes servletContentType into the
        // generated response.setContentType call.
        this.servletContentType = checkCharset(this.servletContentType);

        // The header leaves the class body, _jspService and its try block open. The
        // ServiceMethodPhase generators write the page body inside that try, and generateFooter
        // closes all three.
        generateHeader();
        writer.println();
        generateAll("ServiceMethodPhase");
        writer.println();
        generateFooter();
    }

    /**
     * Builds "type;charset=X" with X taken in priority order: forced response encoding, charset in
     * the given content type, UTF-8 for JSP documents, jspPropertyEncoding, servletPageEncoding,
     * container default, and finally ISO-8859-1 when J2EE_COMPATIBLE. If every source yields null,
     * the content type is returned unchanged.
     */
    private String checkCharset(String contentType) {
        // A null content type returns at once, before the container manager is looked up.
        if (contentType == null)
            return contentType;

        WebContainerManager webContainerMngr = ((Context) ctxt.getServletContext()).getVirtualHost().getContainerManager();

        String defaultenc = webContainerMngr.getDefaultResponseEncoding();
        String forcedenc = webContainerMngr.getForcedResponseEncoding();

        // Only the exact string "text/html" is rewritten for a JSP document; "text/html;charset=X"
        // keeps its type.
        if (reader.isJspDocument() && contentType.equals("text/html")) {
            contentType = "text/xml";
        }

        String type = null;
        String charset = null;
        // Example: "text/html; charset=EUC-KR" gives type "text/html" and charset "EUC-KR",
        // because the text after "charset=" is trimmed.
        int semi = contentType.indexOf(";");
        if (semi < 0) {
            type = contentType;
            charset = null;
        } else {
            type = contentType.substring(0, semi);
            String afterSemi = contentType.substring(semi + 1);
            int charsetLocation = afterSemi.indexOf("charset=");
            if (charsetLocation < 0) {
                charset = null;
            } else {
                String afterCharset = afterSemi.substring(charsetLocation + "charset=".length());
                charset = afterCharset.trim();
            }
        }

        // A forced encoding overrides even a charset written explicitly in the content type.
        if (forcedenc != null) {
            charset = forcedenc;
        } else if (charset == null || charset.equals("")) {
            if (reader.isJspDocument()) {
            	// XML-based JSP Document default encoding is UTF-8.
                charset = "UTF-8";
            } else if (this.jspPropertyEncoding != null) {
            	// JSP Configuration Property
                charset = this.jspPropertyEncoding;
            } else if (this.servletPageEncoding != null) {
            	// page directive attribute
                charset = this.servletPageEncoding;
            } else {
                charset = defaultenc;
                if (charset == null && WebProperties.J2EE_COMPATIBLE.value){
                    charset = "ISO-8859-1";
                }
            }
        }

        if (charset == null) {
            return contentType;
        } else {
            // The result has no space after the semicolon; for example, a JSP document with
            // "text/xml" and no forced encoding yields "text/xml;charset=UTF-8".
            return type + ";" + "charset=" + charset;
        }
    }

    // CHECKSTYLE:OFF
    private void generateHeader() throws JspEngineException {
        String servletPackageName = ctxt.getServletPackageName();
        String servletClassName = ctxt.getServletClassName();

        // The package statement is written only for a non-null, non-empty package name.
        if (!"".equals(servletPackageName) && servletPackageName != null) {
            this.writer.println("package " + servletPackageName + ";");
            this.writer.println();
        }

        if (!(this.extendsClass.equals("")) && (this.extendsClass.indexOf(".") == -1)) {
            this.imports.addElement(this.extendsClass);
        }

        Enumeration interfaceNames = this.interfaces.elements();
        while (interfaceNames.hasMoreElements()) {
            String inf = (String) interfaceNames.nextElement();
            if (!(inf.equals("")) && (inf.indexOf(".") == -1)) {
                this.imports.addElement(inf);
            }
        }

        // output the imports
        Enumeration importItems = this.imports.elements();
        // The table keyed by import string skips repeats while keeping the order of first
        // occurrence, so an import given both by the standard list and by the page is printed
        // once.
        Hashtable dup = new Hashtable();

        while (importItems.hasMoreElements()) {
            String imp = (String) importItems.nextElement();
            if ((dup.get(imp)) == null) {
                dup.put(imp, new Boolean(true));
                this.writer.println("import " + imp + ";");
            }
        }
        this.writer.println();
        this.writer.println();

        this.writer.print("public class " + servletClassName + " extends ");
        /**
         * If extendsDir is false(page Directive does not have extends attribute).
         * jspServletBase should be output for extends clause.
         * */
        this.writer.print((this.extendsClass.equals("")) ? (this.jspServletBase) : (this.extendsClass));

        // Added after the import pass, so it appears in the implements clause without being
        // imported; as interfaces is a field, the entry stays in the list afterwards.
        if (this.singleThreaded) {
            this.interfaces.addElement("SingleThreadModel");
        }

        // For both implements SingleThreadModel and implements interface.
        if (this.interfaces.size() != 0) {
            this.writer.println();
            this.writer.print("     implements ");
            // A fresh table for the interface names, so implements="A, A" produces a single A.
            dup = new Hashtable();
            interfaceNames = this.interfaces.elements();

            boolean first = true;
            while (interfaceNames.hasMoreElements()) {
                String inf = (String) interfaceNames.nextElement();
                if ((dup.get(inf)) == null) {
                    dup.put(inf, new Boolean(true));
                    if (first) {
                        first = false;
                        this.writer.print(" " + inf);
                    } else {
                        this.writer.print(", " + inf);
                    }
                }
            }
            this.writer.println();
        }
        this.writer.println(" {");

        this.writer.pushIndent();
        this.writer.println();

        /*Generate additional method, which provides jsp theFile list related to including itself*/
        generateJeusSpecificMethod();

        // class declarations
        generateAll("ClassDeclarationPhase");
        this.writer.println();

        // _jspService method
        this.writer.println("public void " + serviceMethodName + "(" + "HttpServletRequest request, "
            + "HttpServletResponse  response)");
        this.writer.println("    throws ServletException, IOException {");
        this.writer.pushIndent();
        this.writer.println();

        // The implicit objects are declared before the try so that the generated catch and finally
        // blocks can refer to them.
        this.writer.println("JspFactory\t_jspxFactory = null;");
        this.writer.println("PageContext\tpageContext = null;");
        // The session variable is declared only when genSessionVariable is set, the same flag
        // passed to getPageContext below.
        if (genSessionVariable) {
            this.writer.println("HttpSession\tsession = null;");
        }

        //If a given jsp is errorpage, declare Throwable exception
        if (this.ctxt.isErrorPage()) {
            // On an error page, the exception object is read from the request attribute.
            this.writer.println("Throwable\texception = "
                + "(Throwable) request.getAttribute(\"javax.servlet.jsp.jspException\");");
        }

        this.writer.println("ServletContext\tapplication = null;");
        this.writer.println("ServletConfig\tconfig = null;");
        this.writer.println("JspWriter\tout = null;");
        this.writer.println("Object\t\tpage = this;");

        this.writer.println("String\t\t_value = null;");
        this.writer.println();
        this.writer.println("try {");
        this.writer.pushIndent();

        this.writer.println("_jspxFactory = JspFactory.getDefaultFactory();");

        // bufferSize is in bytes, so the default page passes 8192 and buffer="none" passes 0.
        this.writer.println("pageContext = _jspxFactory.getPageContext(this, request, response, "
            + this.writer.quoteString(error) + ", " + genSessionVariable + ", " + bufferSize + ", " + autoFlush + ");");
        if (genSessionVariable) {
            this.writer.println("session = pageContext.getSession();");
        }
        this.writer.println("application = pageContext.getServletContext();");
        this.writer.println("config = pageContext.getServletConfig();");
        this.writer.println("out = pageContext.getOut();");
        this.writer.println();
        this.writer.println("response.setContentType(" + this.writer.quoteString(this.servletContentType) + ");");
    }

    // CHECKSTYLE:ON
    private void generateJeusSpecificMethod() {

        // Entries from index 1 on are listed in the generated method; index 0 is always left out.
        Vector sourceFiles = this.reader.getSourceFiles();

        writer.println("public final String[] __jeusGetIncludedJspFiles() {");
        writer.pushIndent();

        // With zero or one entry, the generated method returns null instead of an array.
        if (sourceFiles == null || sourceFiles.size() <= 1) {
            writer.println("return null;");
        } else {
            writer.println("return new String[] {");
            writer.pushIndent();

            String src;
            int i = 0;
            /*When exactly one jsp file is included*/
            if (sourceFiles.size() == 2) {
                src = (String) sourceFiles.elementAt(1);
                src = src.replace(File.separatorChar, '/');
                writer.println("\"" + src + "\"");
                /*When more than one jsp file is included*/
            } else {
                src = null;
                // Example with four entries: indices 1 and 2 are printed with a comma, the loop
                // exits with i equal to 3, and index 3 is printed last without one. The platform
                // separator is replaced by '/' in each path.
                for (i = 1; i < sourceFiles.size() - 1; i++) {
                    src = (String) sourceFiles.elementAt(i);
                    src = src.replace(File.separatorChar, '/');
                    writer.println("\"" + src + "\",");
                }
                src = (String) sourceFiles.elementAt(i);
                src = src.replace(File.separatorChar, '/');
                writer.println("\"" + src + "\""); // last does not have comma at end.
            }

            writer.popIndent();
            writer.println("};");
        } //end of else
        writer.popIndent();
        writer.println("}");
    }

    // CHECKSTYLE:OFF
    private void generateFooter() throws JspEngineException {
        // Indentation trace: the header pushed three levels (class, method, try). Here the pop to
        // level 2 writes the catch, the nested blocks push and pop back to it, and the last pop
        // returns to level 1 to close _jspService.
        this.writer.popIndent();
        this.writer.println("} catch (Throwable t) {");
        this.writer.pushIndent();
        this.writer.println("if (!(t instanceof SkipPageException)) {");
        this.writer.pushIndent();
        this.writer.println("if (out.getBufferSize() != 0) {");
        this.writer.pushIndent();
        this.writer.println("try {");
        this.writer.pushIndent();
        this.writer.println("out.clear();");
        this.writer.popIndent();
        this.writer.println("} catch (Exception _exc) { }");
        this.writer.popIndent();
        this.writer.println("}");
        // Unless t is a SkipPageException, a buffered out is cleared first, with any failure of
        // clear ignored, and then t goes to handlePageException.
        this.writer.println("pageContext.handlePageException(t);");
        this.writer.popIndent();
        this.writer.println("}");
        this.writer.popIndent();
        this.writer.println("} finally {");
        this.writer.pushIndent();
        // The generated finally releases the page context on every exit from the service method.
        this.writer.println("_jspxFactory.releasePageContext(pageContext);");
        this.writer.popIndent();
        this.writer.println("}");
        this.writer.popIndent();
        this.writer.println("}");

        // Written at class level, after _jspService is closed.
        generateSplittedFunctions();
        generateStaticFields();

        // Declare /output static strings.
        generateAll("TemplateStringDeclarationPhase");
        // This final pop matches the header's first push and closes the class.
        this.writer.popIndent();
        this.writer.println("}");
    }

    // CHECKSTYLE:ON
    public void handleDirective(String directive, Mark start, Mark stop, Hashtable attrs) throws JspEngineException {
        // Each directive name is compared on its own, and names other than page, taglib and
        // include fall through with no effect.
        if (directive.equals("page")) {
            handlePageDirective(start, stop, attrs);
        }
        if (directive.equals("taglib")) {
            handleTaglibDirective(start, stop, attrs);
        }
        if (directive.equals("include")) {
            handleIncludeDirective(start, stop, attrs);
        }
    }

    // CHECKSTYLE:OFF
    private void handlePageDirective(Mark start, Mark stop, Hashtable attrs) throws JspEngineException {
        this.parser.flushCharData();

        // attrs maps each attribute name to a Vector of its values. Names are matched ignoring
        // case, and unknown attributes are skipped. Hashtable enumeration order is unspecified, so
        // the handlers do not run in source order.
        for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
            String attr = (String) e.nextElement();
            if (attr.equalsIgnoreCase("language")) {
                Vector value = (Vector) attrs.get(attr);
                languageHandler(value);
            } else if (attr.equalsIgnoreCase("extends")) {
                Vector value = (Vector) attrs.get(attr);
                extendsHandler(value);
            } else if (attr.equalsIgnoreCase("import")) {
                Vector value = (Vector) attrs.get(attr);
                importHandler(value);
            } else if (attr.equalsIgnoreCase("implements")) {
                Vector value = (Vector) attrs.get(attr);
                implementsHandler(value);
            } else if (attr.equalsIgnoreCase("session")) {
                Vector value = (Vector) attrs.get(attr);
                sessionHandler(value);
            } else if (attr.equalsIgnoreCase("buffer")) {
                Vector value = (Vector) attrs.get(attr);
                bufferHandler(value);
            } else if (attr.equalsIgnoreCase("autoFlush")) {
                Vector value = (Vector) attrs.get(attr);
                autoFlushHandler(value);
            } else if (attr.equalsIgnoreCase("isThreadSafe")) {
                Vector value = (Vector) attrs.get(attr);
                isThreadSafeHandler(value);
            } else if (attr.equalsIgnoreCase("info")) {
                Vector value = (Vector) attrs.get(attr);
                infoHandler(value, start, stop);
            } else if (attr.equalsIgnoreCase("errorPage")) {
                Vector value = (Vector) attrs.get(attr);
                errorPageHandler(value);
            } else if (attr.equalsIgnoreCase("errpage")) {
                Vector value = (Vector) attrs.get(attr);
                errorPageHandler(value);
            } else if (attr.equalsIgnoreCase("contentType")) {
                Vector value = (Vector) attrs.get(attr);
                contentTypeHandler(value);
            } else if (attr.equalsIgnoreCase("pageEncoding")) {
                Vector value = (Vector) attrs.get(attr);
                attrs.get("contentType");
                pageEncodingHandler(value);
            } else if (attr.equalsIgnoreCase("isErrorPage")) {
                Vector value = (Vector) attrs.get(attr);
                isErrorPageHandler(value);
            } else if (attr.equalsIgnoreCase("isELIgnored")) {
                Vector value = (Vector) attrs.get(attr);
                isELIgnoredHandler(value);
            } else {
                continue;
            }
        }

        // Checked after all attributes, so the values of this and earlier page directives are
        // combined: buffer="none" with autoFlush="false" throws.
        if (this.bufferSize == 0 && !this.autoFlush) {
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5527));
        }
    }

    // CHECKSTYLE:ON
    private boolean hasCharset(Vector vector) {
        Enumeration items = vector.elements();
        while (items.hasMoreElements()) {
            String item = (String) items.nextElement();
            if (item != null && item.indexOf("charset=") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null entries are skipped. The first value sets extendsClass; under J2EE_COMPATIBLE a
     * different later value throws, and otherwise later values are ignored, so the first one
     * stays.
     */
    private void extendsHandler(Vector extendsClasses) throws JspEngineException {

        if (extendsClasses == null) {
            return;
        }

        Enumeration items = extendsClasses.elements();
        while (items.hasMoreElements()) {
            String value = (String) items.nextElement();
            if (value == null) {
                continue;
            }

            if (!extendsDir) {
                extendsDir = true;
                this.extendsClass = value;
            } else {
                if (WebProperties.J2EE_COMPATIBLE.value) {
                    if (!value.equals(extendsClass)) {
                        throw new JspEngineException(JeusMessageBundles.getMessage(JeusMessage_WebContainer5_4._5723));
                    } else {
                        // a repeated extends attribute must have the same value.
                        extendsClass = value;
                    }
                }
            }
        }
    }

    private void implementsHandler(Vector implementsClasses) {
        if (implementsClasses == null) {
            return;
        }

        int size = implementsClasses.size();
        for (int i = 0; i < size; i++) {
            // Splits each value on spaces, commas, semicolons, tabs and line breaks and drops the
            // word "implements". For example, "implements Foo, Bar" adds Foo and Bar. Repeats are
            // not removed here; generateHeader removes them.
            StringTokenizer tokenizer = new StringTokenizer((String) implementsClasses.get(i), " ,;\n\t\r");
            while (tokenizer.hasMoreTokens()) {
                String implementsStr = tokenizer.nextToken();
                if (!(implementsStr.equals("implements"))) {
                    this.interfaces.addElement(implementsStr);
                }
            }
        }
    }

    private void sessionHandler(Vector sessions) throws JspEngineException {
        if (sessions == null) {
            return;
        }

        Enumeration items = sessions.elements();
        while (items.hasMoreElements()) {
            String session = (String) items.nextElement();
            boolean cur = false;

            // Only "true" or "false", in any case, is accepted; any other value throws with the
            // value in the message.
            if (session.equalsIgnoreCase("true")) {
                cur = true;
            } else if (session.equalsIgnoreCase("false")) {
                cur = false;
            } else {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5536,
                    session));
            }

            if (!sessionDir) {
                sessionDir = true;
                genSessionVariable = cur;
            } else {
                if (WebProperties.J2EE_COMPATIBLE.value) {
                    if (this.genSessionVariable != cur) {
                        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5382));
                    } else {
                        continue;
                    }
                } else {
                    // Outside compatible mode the last session value wins.
                    genSessionVariable = cur;
                }
            }
        }
    }

    private void bufferHandler(Vector buffers) throws JspEngineException {
        if (buffers == null) {
            return;
        }

        Enumeration items = buffers.elements();
        while (items.hasMoreElements()) {
            String buffer = (String) items.nextElement();
            int cur = -1;

            // "none" means no buffer (0 bytes), and a matching later "none" passes the
            // compatibility check.
            if (buffer.equalsIgnoreCase("none")) {
                cur = 0;
            } else {
                Integer parsed = null;
                try {
                    // Everything before the first "k" is parsed as a whole number of kilobytes, so
                    // "8kb" gives 8 and then 8192, and a unit-less "16" is still multiplied,
                    // giving 16384. Text such as "abc" throws instead.
                    int ind = buffer.indexOf("k");
                    String num = null;

                    if (ind == -1) {
                        num = buffer;
                    } else {
                        num = buffer.substring(0, ind); // remove "kb"
                    }
                    parsed = new Integer(num);
                } catch (NumberFormatException e) {
                    throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5538,
                        buffer));
                }
                cur = parsed.intValue() * 1024;
            }

            // The first buffer value is taken; later values must match it under J2EE_COMPATIBLE
            // and otherwise replace it.
            if (!bufferDir) {
                bufferDir = true;
                this.bufferSize = cur;
            } else {
                if (WebProperties.J2EE_COMPATIBLE.value) {
                    if (cur != bufferSize) {
                        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5383));
                    } else {
                        continue;
                    }
                } else {
                    this.bufferSize = cur;
                }
            }
        }
    }

    private void autoFlushHandler(Vector autoflushs) throws JspEngineException {
        if (autoflushs == null) {
            return;
        }

        Enumeration items = autoflushs.elements();
        while (items.hasMoreElements()) {
            String value = (String) items.nextElement();
            boolean cur = false;

            // As with session, only "true" or "false", in any case, is accepted for autoFlush.
            if (value.equalsIgnoreCase("true")) {
                cur = true;
            } else if (value.equalsIgnoreCase("false")) {
                cur = false;
            } else {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5542,
                    value));
            }

            if (!autoFlushDir) {
                autoFlushDir = true;
                this.autoFlush = cur;
            } else {
                if (WebProperties.J2EE_COMPATIBLE.value) {
                    if (cur != autoFlush) {
                        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5384));
                    } else {
                        continue;
                    }
                } else {
                    this.autoFlush = cur;
                }
            }
        }
    }

    private void isThreadSafeHandler(Vector threadsafes) throws JspEngineException {
        if (threadsafes == null) {
            return;
        }

        Enumeration items = threadsafes.elements();
        while (items.hasMoreElements()) {
            String threadsafe = (String) items.nextElement();
            if (threadsafe == null) {
                continue;
            }
            boolean cur = false;

            // The sense is inverted: a thread-safe page is not single-threaded, so "true" stores
            // false in singleThreaded.
            if (threadsafe.equalsIgnoreCase("true")) {
                cur = false;
            } else if (threadsafe.equalsIgnoreCase("false")) {
                cur = true;
            } else {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5545,
                    threadsafe));
            }

            if (!threadsafeDir) {
                threadsafeDir = true;
                this.singleThreaded = cur;
            } else {
                if (WebProperties.J2EE_COMPATIBLE.value) {
                    if (cur != singleThreaded) {
                        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5385));
                    } else {
                        continue;
                    }
                } else {
                    this.singleThreaded = cur;
                }
            }
        }
    }

    private void infoHandler(Vector infos, Mark start, Mark stop) throws JspEngineException {
        if (infos == null) {
            return;
        }

        Enumeration items = infos.elements();
        while (items.hasMoreElements()) {
            String value = (String) items.nextElement();
            if (value == null) {
                continue;
            }

            // Only the first info value registers an InfoGenerator for the ClassDeclarationPhase.
            // An equal repeat is skipped, a different one throws under J2EE_COMPATIBLE, and
            // otherwise it is ignored.
            if (!infoDir) {
                infoDir = true;
                info = value;
                Generator gen = new InfoGenerator(info, start, stop);
                addGenerator(gen, "ClassDeclarationPhase");
            } else {
                if (WebProperties.J2EE_COMPATIBLE.value) {
                    if (!value.equals(info)) {
                        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5386));
                    } else {
                        continue;
                    }
                }
            }
        }
    }

    private void errorPageHandler(Vector errorpages) throws JspEngineException {
        if (errorpages == null) {
            return;
        }

        Enumeration items = errorpages.elements();
        while (items.hasMoreElements()) {
            String value = (String) items.nextElement();
            if (value == null) {
                continue;
            }
            // The first non-null value sets error; later ones must equal it under J2EE_COMPATIBLE
            // and otherwise replace it.
            if (!errorpageDir) {
                errorpageDir = true;
                error = value;
            } else {
                if (WebProperties.J2EE_COMPATIBLE.value) {
                    if (!value.equals(error)) {
                        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5548));
                    } else {
                        continue;
                    }
                } else {
                    this.error = value;
                }
            }
        }
    }

    private void contentTypeHandler(Vector contentTypes) throws JspEngineException {
        // can't check the validation of MIME type.
        if (contentTypes == null) {
            return;
        }

        // On a repeated contentType outside compatible mode, the method returns at once, so the
        // first content type stays. Under J2EE_COMPATIBLE the new first element must equal the
        // current one, ignoring case, or the method throws.
        if (this.contentTypeDir) { //page Directive has been already gone..
            if (WebProperties.J2EE_COMPATIBLE.value) {
                //For maximum validation of the content type
                boolean _keepGoing = false;
                if (contentTypes != null && contentTypes.size() > 0) {
                    String _contentTypeNew = (String) contentTypes.elementAt(0);
                    if (servletContentType != null && _contentTypeNew != null) {
                        if (servletContentType.equalsIgnoreCase(_contentTypeNew)) {
                            _keepGoing = true;
                        }
                    }
                }
                if (!_keepGoing) {
                    throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5549));
                }
            } else {
                return;
            }
        }
        //contentTypes should contain only one element
        if (contentTypes.size() > 1 && WebProperties.J2EE_COMPATIBLE.value) {
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5549));
        }
        this.contentTypeDir = true;

        // Only the first value is used; a null first value throws, and an empty Vector is not
        // guarded against here.
        String contentType = (String) contentTypes.elementAt(0);
        if (contentType == null) {
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5550));
        } else {
            this.servletContentType = contentType;
        }
    }

    /**
     * The flag is kept in the engine context rather than in a field, and generateHeader reads it
     * back from there to decide whether to declare the exception variable.
     */
    private void isErrorPageHandler(Vector iserrorpages) throws JspEngineException {
        if (iserrorpages == null) {
            return;
        }

        Enumeration items = iserrorpages.elements();
        while (items.hasMoreElements()) {
            String iserrorpage = (String) items.nextElement();
            if (iserrorpage == null) {
                continue;
            }
            boolean cur = false;

            if (iserrorpage.equalsIgnoreCase("true")) {
                cur = true;
            } else if (iserrorpage.equalsIgnoreCase("false")) {
                cur = false;
            } else {
                throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5553,
                    iserrorpage));
            }

            // The first value is stored; a later one must match it under J2EE_COMPATIBLE and
            // otherwise overwrites it.
            if (!iserrorpageDir) {
                iserrorpageDir = true;
                ctxt.setErrorPage(cur);
            } else {
                if (WebProperties.J2EE_COMPATIBLE.value) {
                    if (ctxt.isErrorPage() != cur) {
                        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5387));
                    } else {
                        continue;
                    }
                } else {
                    ctxt.setErrorPage(cur);
                }
            }
        }
    }

    /**
     * Returns the same context object passed to the constructor.
     */
    public JspEngineContext getCtxt() {
        return ctxt;
    }
}
