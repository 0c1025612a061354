/*
 * Turns a tag library descriptor XML stream into plain fields, a TagInfoData array, a FunctionInfo
 * array and a list of tag-file entries, which getTagInfo and getTagFileInfo later hand out bound
 * to a TagLibraryInfoImpl. The stream constructors parse at once through parseTLD. When the
 * context's JASPER property is true, only listener elements are read and passed to the context's
 * ListenerManager. Otherwise parseFullTLD walks each child of the single taglib element and hands
 * tags, variables, attributes, functions, tag files and validators to helper methods. Another
 * constructor builds an empty library for a tag-file directory, and after clean the instance holds
 * no data and must not be used again.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import jeus.servlet.engine.Context;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Represents a Tag library descriptor (tld) file.
 *
 * <p>
 * This class simply represents whatever is in the file without understanding
 * the dependancies. This information must be resolved later.
 * </p>
 */
public final class TLDInfo {

    // Shorthand
    private static final JeusLogger logger = (JeusLogger) jeus.util.logging.JeusLogger.getLogger("jeus.servlet.jsp");

    /**
     * Text of the last info or description child of taglib; both element names write here, so
     * whichever comes later in the document wins.
     */
    private String info;
    /**
     * Set from jspversion or jsp-version, the later one winning; the tag-file directory
     * constructor fixes it to 2.0.
     */
    private String jspversion;
    /**
     * Read from shortname or short-name; for a tag-file directory it is derived from the path
     * instead, for example tags or a-b.
     */
    private String shortname;
    /**
     * One entry per tag element in document order, built by parseFullTLD; empty for a tag-file
     * directory and left null in Jasper mode or after clean.
     */
    private TagInfoData[] tagInfoData;
    /**
     * Read from tlibversion or tlib-version, the later one winning; 1.0 for a tag-file directory.
     */
    private String tlibversion;
    /**
     * Read from the uri element; it is also put into the error raised when the descriptor lacks a
     * single taglib element, and at that point it has not been read yet.
     */
    private String uri;
    private String urn;
    /**
     * These three stay null unless the taglib element has display-name, small-icon or large-icon
     * children.
     */
    private String displayName = null;
    private String smallIcon = null;
    private String largeIcon = null;

    /**
     * The full-class name of validator.
     */
    private String validatorClass = null;
    /**
     * The parameter list of validator.
     */
    private HashMap validatorParams = null;

    /**
     * <tt>true</tt> if tld instance comes from tld file read form jar file, <tt>false</tt> otherwise.
     */
    private boolean fromZipFile = false;

    /**
     * Real location of the tld, such as /WEB-INF/tags(directory) /WEB-INF/tlds(directory) /WEB-INF/taglibs.tld(file).
     */
    private URL realLocation;

    /**
     * TLD instance.
     */
    private Document tld;
    /**
     * Web application context.
     */
    private Context context;

    /**
     * relative path of jar inside web application if tld in jar.
     */
    private String jarRelativePath;
    /**
     * Filled in document order from function elements by parseFullTLD; getFunctions returns this
     * same array, so callers share it with this object.
     */
    public FunctionInfo[] functionInfos;

    /*
     * for a tag in tag file
     */
    private ArrayList tagFileInfos;

    /**
     * Shared setup for every constructor: stores the context, turns a non-null path into a URL and
     * creates the tag-file list that addTagFileInfo and createTagFileInfo append to.
     */
    private TLDInfo(Context context, String realLocation, boolean fromZipFile) throws JspEngineException {
        this.context = context;
        if (realLocation != null) {
            try {
                this.realLocation = new URL("file:///localhost" + realLocation);
            } catch (MalformedURLException mue) {
                throw new JspEngineException(
                        ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5498, realLocation),
                        mue);
            }
        }

        this.fromZipFile = fromZipFile;
        // Created even when the descriptor has no tag-file elements, so getTagFileInfo can size
        // its result until clean sets it to null.
        this.tagFileInfos = new ArrayList();
    }

    /**
     * Constructor
     *
     * @param in
     *
     * @throws JspEngineException
     */
    TLDInfo(Context context, InputStream in, String realLocation, boolean fromZipFile, String jarRelativePath) throws JspEngineException {
        // jarRelativePath is set before parsing so that listener registration, tag-file entries
        // and any message logged or thrown during the parse carry it.
        this(context, realLocation, fromZipFile);
        this.jarRelativePath = jarRelativePath;

        parseTLD(in);
    }

    /**
     * Constructor
     *
     * @param in
     *
     * @throws JspEngineException
     */
    TLDInfo(Context context, InputStream in, String realLocation, boolean fromZipFile) throws JspEngineException {
        // Same as the constructor above except that jarRelativePath stays null, so listeners and
        // tag files are registered with null and messages show null.
        this(context, realLocation, fromZipFile);

        parseTLD(in);
    }

    /**
     * Constructor for a tag file
     */
    TLDInfo(Context context, String tagpath)
            throws JspEngineException {
        // No descriptor is parsed on this path: realLocation stays null and tag files arrive only
        // through addTagFileInfo.
        this(context, null, false);

        // The path must start with /WEB-INF/tags; a trailing slash is dropped first, so
        // /WEB-INF/tags/ is treated as the root tag directory.
        if (tagpath.endsWith("/")) {
            tagpath = tagpath.substring(0, tagpath.length() - 1);
        }
        if (tagpath.equals("/WEB-INF/tags")) {
            this.shortname = "tags";
        } else {
            // For a subdirectory the 14-character /WEB-INF/tags/ prefix is cut and slashes become
            // dashes: /WEB-INF/tags/a/b gives the shortname a-b.
            int pos = "/WEB-INF/tags/".length();
            tagpath = tagpath.substring(pos);
            tagpath = tagpath.replace('/', '-');
            this.shortname = tagpath;
        }
        this.jspversion = "2.0";
        this.tlibversion = "1.0";
        // Empty arrays rather than null, so getTagInfo, getFunctions and toString work without a
        // parsed descriptor.
        this.tagInfoData = new TagInfoData[0];
        this.functionInfos = new FunctionInfo[0];
    }

    /**
     * clear the allocated resources.
     */
    public void clean() {
        // Drops the parsed DOM and the context; addTagFileInfo, getTagFileInfo, getTagInfo and
        // toString dereference fields nulled here, so none of them may be called afterwards.
        this.tld = null;
        this.context = null;

        this.tagInfoData = null;
        this.functionInfos = null;

        if (this.validatorParams != null) {
            this.validatorParams.clear();
            this.validatorParams = null;
        }
        if (this.tagFileInfos != null) {
            this.tagFileInfos.clear();
            this.tagFileInfos = null;
        }
    }

    /**
     * Appends without a duplicate check; getTagFileInfo casts every entry to TagFileInfoImpl, so
     * entries must be of that type for that call to succeed.
     */
    public void addTagFileInfo(TagFileInfo info) {
        this.tagFileInfos.add(info);
    }

    /**
     * @return <tt>true</tt> if tld instance comes from tld file read form jar file, <tt>false</tt> otherwise.
     */
    public boolean isFromZipFile() {
        return fromZipFile;
    }


    /**
     * @return Returns the real location of tld file as a URL.
     *
     * @see URL#openConnection()
     */
    public URL getRealLocation() {
        return realLocation;
    }


    public String getInfo() {
        return this.info;
    }


    public String getJspversion() {
        return this.jspversion;
    }


    public String getShortname() {
        return this.shortname;
    }


    public String getTlibversion() {
        return this.tlibversion;
    }


    public String getURI() {
        return this.uri;
    }


    public String getURN() {
        return this.urn;
    }


    /**
     * Returns the name of element.
     * <p>
     * It can be used by tools which need to traverse JSP pages.
     *
     * @return a name string
     */
    public String getDisplayName() {
        return this.displayName;
    }


    /**
     * Returns the path to a small icon for this tag library.
     *
     * @return path to an icon file
     */
    public String getSmallIcon() {
        return this.smallIcon;
    }


    /**
     * Returns the path to a large icon for this tag library.
     *
     * @return path to an icon file
     */
    public String getLargeIcon() {
        return this.largeIcon;
    }


    /**
     * Returns the array itself: empty for a tag-file directory and null in Jasper mode or after
     * clean.
     */
    public FunctionInfo[] getFunctions() {
        return this.functionInfos;
    }

    /**
     * @return the instance of the validator for tag library or <code>null</code>
     */
    public TagLibraryValidatorWrapper getTagLibraryValidator() throws JspEngineException {
        // Without a validator element there is no validator; otherwise each call builds a new
        // wrapper from the stored class name and parameter map and initialises it, so callers get
        // a fresh instance every time.
        if (validatorClass == null) {
            return null;
        }

        TagLibraryValidatorWrapper validator = new TagLibraryValidatorWrapper(validatorClass, validatorParams);
        validator.init();
        return validator;
    }


    /**
     * Return the tag file directive information
     */
    public TagFileInfoImpl[] getTagFileInfo(TagLibraryInfoImpl tli) {
        // Copies the list into a typed array in insertion order, so entries from tag-file elements
        // read during parsing come before those added later through addTagFileInfo.
        TagFileInfoImpl[] result = new TagFileInfoImpl[this.tagFileInfos.size()];

        // ArrayList -> Array
        Object[] tmp = tagFileInfos.toArray();
        for (int i = 0; i < tagFileInfos.size(); i++) {
            // Each element is cast on its own because toArray returns Object[]; an entry of
            // another TagFileInfo type raises ClassCastException here.
            result[i] = (TagFileInfoImpl) tmp[i];
        }

        return result;
    }

    public TagInfo[] getTagInfo(TagLibraryInfoImpl tli) {
        // Builds a new TagInfo for each TagInfoData on every call and binds it to the given
        // library object.
        TagInfo[] info = new TagInfo[tagInfoData.length];
        for (int i = 0; i < info.length; i++) {
            //per the spec, note that it's tei class can be null
            TagExtraInfo tei = null;
            // A null or empty TEI class name leaves tei null, and the TagInfo is built with it.
            String teiclass = tagInfoData[i].teiClassName;
            if (teiclass != null && !teiclass.equals("")) {
                // Check if TEI class is present in generated application.
                try {
                    // The TEI class is resolved through the current thread's context class loader,
                    // so the caller must have the application's loader set there before calling.
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    Class teiClass;
                    teiClass = cl.loadClass(teiclass);
                    // newInstance needs an accessible no-argument constructor; if the loaded class
                    // is not a TagExtraInfo, the cast throws ClassCastException, and none of the
                    // catches below handles it.
                    tei = (TagExtraInfo) teiClass.newInstance();
                } catch (ClassNotFoundException cex) {
                    // user app needs to make sure its classpath
                    // includes the TEI class
                    if (logger.isLoggable(JeusMessage_WebContainer5_4._5623_LEVEL)) {
                        // A missing, inaccessible or uninstantiable TEI class is only logged, at
                        // the level configured for the message; the TagInfo is still created with
                        // tei null.
                        logger.log(JeusMessage_WebContainer5_4._5623_LEVEL, JeusMessage_WebContainer5_4._5623, teiclass, cex);
                    }
                } catch (IllegalAccessException iae) {
                    if (logger.isLoggable(JeusMessage_WebContainer5_4._5623_LEVEL)) {
                        logger.log(JeusMessage_WebContainer5_4._5623_LEVEL, JeusMessage_WebContainer5_4._5623, teiclass, iae);
                    }
                } catch (InstantiationException ie) {
                    if (logger.isLoggable(JeusMessage_WebContainer5_4._5624_LEVEL)) {
                        logger.log(JeusMessage_WebContainer5_4._5624_LEVEL, JeusMessage_WebContainer5_4._5624, teiclass, ie);
                    }
                }
            }
            // Argument order matches the TagInfo constructor that also takes the display name, the
            // icons, the tag variables and the dynamic-attributes flag.
            info[i] = new TagInfo( tagInfoData[i].tagName,
                    tagInfoData[i].tagClassName,
                    tagInfoData[i].bodyContent,
                    tagInfoData[i].infoString,
                    tli,
                    tei,
                    tagInfoData[i].attributeInfo,
                    tagInfoData[i].displayName,
                    tagInfoData[i].smallIcon,
                    tagInfoData[i].largeIcon,
                    tagInfoData[i].tvi,
                    tagInfoData[i].dynamicAttributes);
        }
        return info;
    }


    private void parseTLD(InputStream in) throws JspEngineException {
        // The parsed DOM is kept in the tld field because both parse paths read it from there
        // rather than taking it as an argument.
        tld = JspUtil.parseXMLDoc(in, false);

        // In Jasper mode only the listeners are read from the tld.
        if (context.getContextProperties().JASPER.value.booleanValue()) {
            // Nothing but listeners is read here, so tagInfoData, functionInfos and the version
            // and name fields stay null on this path.
            this.parseTLDListener();
        } else {
            this.parseFullTLD();
        }
    }

    private void parseTLDListener() throws JspEngineException {
        // getElementsByTagName searches the whole document, so listener elements at any depth are
        // registered, in document order.
        NodeList list = tld.getElementsByTagName("listener");

        for (int i = 0; i < list.getLength(); i++) {
            Node listener = list.item(i);
            createListener(listener);
        }
    }

    private void parseFullTLD() throws JspEngineException {
        // Tags and functions are collected in vectors and copied into arrays after the loop, once
        // their counts are known.
        Vector tagVector = new Vector();
        Vector functionVector = new Vector();
        NodeList list = tld.getElementsByTagName("taglib");
        // Zero taglib elements or more than one abort the whole parse with a JspEngineException.
        if (list.getLength() != 1) {
            throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5611,
                    new String[]{uri, jarRelativePath}));
        }
        Element elem = (Element) list.item(0);

        list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node e = list.item(i);
            // Text and comment nodes between the child elements are skipped.
            if (!(e instanceof Element))
                continue;
            String tname = e.getNodeName();
            // Each simple element takes the trimmed text of its first child and is ignored when
            // empty; old names such as tlibversion and hyphenated names such as tlib-version feed
            // the same field, so the later one in the document wins.
            if (tname.equals("tlibversion")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    tlibversion = t.getData().trim();
                }
            } else if (tname.equals("jspversion")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    jspversion = t.getData().trim();
                }
            } else if (tname.equals("shortname")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    shortname = t.getData().trim();
                }
            } else if (tname.equals("urn")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    urn = t.getData().trim();
                }
            } else if (tname.equals("info")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    info = t.getData().trim();
                }
            } else if (tname.equals("tag")) {
                tagVector.addElement(createTagInfoData(e));
            } else if (tname.equals("tlib-version")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    tlibversion = t.getData().trim();
                }
            } else if (tname.equals("jsp-version")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    jspversion = t.getData().trim();
                }
            } else if (tname.equals("short-name")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    shortname = t.getData().trim();
                }
            } else if (tname.equals("uri")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    uri = t.getData().trim();
                }
            } else if (tname.equals("display-name")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    displayName = t.getData().trim();
                }
            } else if (tname.equals("small-icon")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    smallIcon = t.getData().trim();
                }
            } else if (tname.equals("large-icon")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    largeIcon = t.getData().trim();
                }
            } else if (tname.equals("description")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    info = t.getData().trim();
                }
            } else if (tname.equals("validator")) {
                // Each validator element replaces the parameter map; see initTagLibraryValidator
                // for how a repeated element interacts with validatorClass.
                this.initTagLibraryValidator(e);
            } else if (tname.equals("listener")) {
                // support listener in tld
                this.createListener(e);
            } else if (tname.equals("tag-file")) {
                // Tag-file entries go straight into tagFileInfos instead of a temporary vector.
                this.createTagFileInfo(e);
            } else if (tname.equals("function")) {
                functionVector.addElement(this.createFunctionInfo(e));
            } else if (logger.isLoggable(JeusMessage_WebContainer5_4._5621_LEVEL)) {
                // Unrecognised children are only logged, and only when that level is enabled; they
                // do not fail the parse.
                logger.log(JeusMessage_WebContainer5_4._5621_LEVEL, JeusMessage_WebContainer5_4._5621, new String[]{e.getNodeName(), jarRelativePath});
            }
        }

        // The arrays keep the document order of the tag and function elements.
        tagInfoData = new TagInfoData[tagVector.size()];
        tagVector.copyInto(tagInfoData);
        functionInfos = new FunctionInfo[functionVector.size()];
        functionVector.copyInto(functionInfos);
    }

    private void createListener(Node elem) throws JspEngineException {
        // If several listener-class children exist, the last one wins.
        String className = null;

        // Children are not filtered by node type here; text and comment node names start with #,
        // so they cannot match listener-class.
        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node e = list.item(i);

            String tname = e.getNodeName();
            if (tname.equals("listener-class")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    className = t.getData().trim();
                }
            }
        }

        if (className == null) {
            // listener class is required attribute.
            throw new JspEngineException(ErrorMsgManager
                    .getLocalizedString(JeusMessage_WebContainer5_4._5612, jarRelativePath));
        }

        // With a null context the class name is still required but not registered; registration
        // records the jar path together with the class name.
        if (context != null) {
            ListenerManager listenerManager = context.getListenerManager();
            assert listenerManager != null;
            listenerManager.addTldListener(className, jarRelativePath);
        }
    }

    /**
     * Initializes the tag library validator.
     *
     * @param elem the validator node.
     *
     * @throws JspEngineException
     */
    private void initTagLibraryValidator(Node elem) throws JspEngineException {
        // A new map on each call, so parameters from an earlier validator element are discarded,
        // while validatorClass is not reset and keeps an earlier value if this element has no
        // validator-class.
        validatorParams = new HashMap();

        String paramName = null;
        String paramValue = null;
        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node e = list.item(i);

            String tname = e.getNodeName();
            if (tname.equals("validator-class")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    validatorClass = t.getData().trim();
                }
            } else if (tname.equals("init-param")) {
                // We allow multiple init-params.
                paramName = null;
                // Both values are cleared for each init-param so that a name from one pair cannot
                // be joined with a value left over from the previous pair.
                paramValue = null;

                NodeList list2 = e.getChildNodes();
                for (int j = 0; j < list2.getLength(); j++) {
                    Node e2 = list2.item(j);
                    String tname2 = e2.getNodeName();
                    if (tname2.equals("param-name")) {
                        Text t2 = (Text) e2.getFirstChild();
                        if (t2 != null) {
                            paramName = t2.getData().trim();
                        }
                    } else if (tname2.equals("param-value")) {
                        Text t2 = (Text) e2.getFirstChild();
                        if (t2 != null) {
                            paramValue = t2.getData().trim();
                        }
                    }
                }

                // A pair missing its name or value is dropped silently; a repeated name
                // overwrites, so two params named mode with values a then b keep b.
                if (paramName != null && paramValue != null) {
                    validatorParams.put(paramName, paramValue);
                }
            }
        }

        // The check runs after all children are read, so validator-class may appear anywhere
        // inside validator.
        if (validatorClass == null) {
            // tag library validator-class is required attribute.
            throw new JspEngineException(ErrorMsgManager
                    .getLocalizedString(JeusMessage_WebContainer5_4._5613, jarRelativePath));
        }
    }

    /**
     * Creates the tag-file-information for a tag-file.
     *
     * @param elem the tag-file node.
     */
    private void createTagFileInfo(Node elem) throws JspEngineException {
        NodeList list = elem.getChildNodes();

        String name = null;
        String path = null;
        TagFileInfoImpl tagFile = null;

        for (int i = 0; i < list.getLength(); i++) {
            Node e = list.item(i);
            if (!(e instanceof Element)) {
                continue;
            }
            String tname = e.getNodeName();
            if (tname.equals("name")) {
                // getFirstTextChild skips non-text children such as a leading comment, unlike the
                // direct first-child cast used by the other parse methods.
                Text t = getFirstTextChild(e);
                if (t != null) {
                    name = t.getData().trim();
                }
            } else if (tname.equals("path")) {
                Text t = getFirstTextChild(e);
                if (t != null) {
                    path = t.getData().trim();
                }
            }
        }

        // A tag-file element lacking name or path is skipped with no error or log; otherwise the
        // entry gets null as its third argument plus this library's context and jar path.
        if (path != null && name != null) {
            tagFile = new TagFileInfoImpl(name, path, null, context, jarRelativePath);
            tagFileInfos.add(tagFile);
        }
    }

    /**
     * Returns the first child that is a DOM Text node, which includes CDATA sections, or null for
     * a null node or one with no such child.
     */
    private static Text getFirstTextChild(Node elem) {
        if (elem == null)
            return null;
        NodeList list = elem.getChildNodes();
        int length = list.getLength();

        for (int i = 0; i < length; i++) {
            Node e = list.item(i);
            if (e instanceof Text) {
                return (Text) e;
            }
        }

        return null;
    }

    /**
     * Creates the function info for a function.
     *
     * @param elem the function node.
     */
    private FunctionInfo createFunctionInfo(Node elem) throws JspEngineException {
        // A missing name, function-class or function-signature leaves null in the FunctionInfo;
        // nothing is checked here.
        String name = null;
        String functionClass = null;
        String functionSignature = null;

        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node e = list.item(i);
            if (!(e instanceof Element)) {
                continue;
            }
            String tname = e.getNodeName();
            if (tname.equals("name")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    name = t.getData().trim();
                }
            } else if (tname.equals("function-class")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    functionClass = t.getData().trim();
                }
            } else if (tname.equals("function-signature")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    functionSignature = t.getData().trim();
                }
            } else if (tname.equals("description")) {
                // Nothing
            } else if (tname.equals("example")) {
                // Nothing
            } else if (logger.isLoggable(JeusMessage_WebContainer5_4._5622_LEVEL)) {
                // Children other than the three read fields, description and example are logged
                // but do not stop the parse.
                logger.log(JeusMessage_WebContainer5_4._5622_LEVEL, JeusMessage_WebContainer5_4._5622, new String[]{tname, jarRelativePath});
            }
        }

        return new FunctionInfo(name, functionClass, functionSignature);
    }

    /**
     * Old child names (tagclass, teiclass, bodycontent, info) and their hyphenated forms set the
     * same locals, so whichever appears later in the tag element wins.
     */
    private TagInfoData createTagInfoData(Node elem) throws JspEngineException {
        String name = null;
        String tagclass = null;
        String teiclass = null;
        // Used when neither bodycontent nor body-content is present.
        String bodycontent = TagInfo.BODY_CONTENT_JSP;
        String info = null;
        String displayName = null;
        String smallIcon = null;
        String largeIcon = null;
        // Stays false unless dynamic-attributes holds true; Boolean.valueOf ignores case, so TRUE
        // counts while yes does not.
        boolean dynamicAttributes = false;

        Vector attributeVector = new Vector();
        Vector variableVector = new Vector();

        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node e = list.item(i);
            if (!(e instanceof Element))
                continue;

            String tname = e.getNodeName();
            if (tname.equals("name")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    name = t.getData().trim();
                }
            } else if (tname.equals("tagclass")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    tagclass = t.getData().trim();
                }
            } else if (tname.equals("teiclass")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    teiclass = t.getData().trim();
                }
            } else if (tname.equals("bodycontent")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    bodycontent = t.getData().trim();
                }
            } else if (tname.equals("info")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    info = t.getData().trim();
                }
            } else if (tname.equals("attribute")) {
                attributeVector.addElement(createAttribute(e));
            } else if (tname.equals("tag-class")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    tagclass = t.getData().trim();
                }
            } else if (tname.equals("tei-class")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    teiclass = t.getData().trim();
                }
            } else if (tname.equals("body-content")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    bodycontent = t.getData().trim();
                }
            } else if (tname.equals("display-name")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    displayName = t.getData().trim();
                }
            } else if (tname.equals("small-icon")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    smallIcon = t.getData().trim();
                }
            } else if (tname.equals("large-icon")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    largeIcon = t.getData().trim();
                }
            } else if (tname.equals("description")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    info = t.getData().trim();
                }
            } else if (tname.equals("variable")) {
                // The tag name read so far is passed only for error messages, so a variable listed
                // before the name element reports a null tag name.
                variableVector.addElement(createVariable(name, e));
            } else if (tname.equals("dynamic-attributes")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    dynamicAttributes = Boolean.valueOf(
                            t.getData().trim()).booleanValue();
                }
            } else if (tname.equals("example")) {
                // Nothing now
            } else if (logger.isLoggable(JeusMessage_WebContainer5_4._5622_LEVEL)) {
                logger.log(JeusMessage_WebContainer5_4._5622_LEVEL, JeusMessage_WebContainer5_4._5622, new String[]{tname, jarRelativePath});
            }
        }

        // Attributes and variables are copied into arrays in document order.
        TagAttributeInfo[] tagAttributeInfo = new TagAttributeInfo[attributeVector.size()];
        attributeVector.copyInto(tagAttributeInfo);

        TagVariableInfo[] tagVariableInfo = new TagVariableInfo[variableVector.size()];
        variableVector.copyInto(tagVariableInfo);

        // The TEI class is stored only as a name and loaded later by getTagInfo; the last argument
        // is null.
        return new TagInfoData(name, tagclass, bodycontent, info, teiclass, tagAttributeInfo, displayName, smallIcon, largeIcon, tagVariableInfo, dynamicAttributes, null);
    }

    /**
     * Builds one TagVariableInfo from a variable element and throws on an unknown scope or on a
     * bad name-given and name-from-attribute combination.
     */
    TagVariableInfo createVariable(String tagName, Node elem) throws JspEngineException {
        String nameGiven = null;
        String nameFromAttribute = null;
        // Defaults when the matching elements are absent: the type java.lang.String, declare true
        // and scope NESTED.
        String className = "java.lang.String";
        boolean declare = true;
        int scope = VariableInfo.NESTED;

        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node e = list.item(i);

            // the EMPTY String or White-Spaced String can be returned as Text.
            if (e instanceof Text) {
                continue;
            }

            String tname = e.getNodeName();
            if (tname.equals("name-given")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    nameGiven = t.getData().trim();
                }
            } else if (tname.equals("name-from-attribute")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    nameFromAttribute = t.getData().trim();
                }
            } else if (tname.equals("variable-class")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    className = t.getData().trim();
                }
            } else if (tname.equals("declare")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    String v = t.getData().trim();
                    // Only the exact text false turns declare off; any other value, such as False
                    // or no, leaves it true.
                    if (v.equals("false")) {
                        declare = false;
                    } else {
                        declare = true;
                    }
                }
            } else if (tname.equals("scope")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    String v = t.getData().trim();
                    if (v != null) {
                        // Scope must be one of the three upper-case names; any other value, such
                        // as nested, fails the whole parse.
                        if (v.equals("AT_BEGIN")) {
                            scope = VariableInfo.AT_BEGIN;
                        } else if (v.equals("AT_END")) {
                            scope = VariableInfo.AT_END;
                        } else if (v.equals("NESTED")) {
                            scope = VariableInfo.NESTED;
                        } else {
                            // The message is built from the Text node itself and the jar path.
                            throw new JspEngineException(
                                    ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5357,
                                            new Object[]{t, jarRelativePath}));
                        }
                    }
                }
            } else if (tname.equals("description")) {
                // Do nothings. no meaning.
            } else if (logger.isLoggable(JeusMessage_WebContainer5_4._5625_LEVEL)) {
                logger.log(JeusMessage_WebContainer5_4._5625_LEVEL, JeusMessage_WebContainer5_4._5625, new String[]{tname, jarRelativePath});
            }
        }

        // Whitespace-only text trims to empty and counts as absent, so name-given=count alone
        // passes, while an element with only spaces and no name-from-attribute is rejected.
        if ((nameGiven == null || nameGiven.equals("")) &&
                (nameFromAttribute == null || nameFromAttribute.equals(""))) {
            // You must specify name-given or name-from-attribute in a tag.
            throw new JspEngineException(
                    ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5614,
                            new String[]{tagName, jarRelativePath}));
        }

        if ((nameGiven != null && !nameGiven.equals("")) &&
                (nameFromAttribute != null && !nameFromAttribute.equals(""))) {
            // You cannot specifiy name-given and name-from-attribute together.
            throw new JspEngineException(
                    ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5615,
                            new String[]{tagName, jarRelativePath}));
        }

        return new TagVariableInfo(nameGiven, nameFromAttribute,
                className, declare, scope);
    }

    /**
     * Builds one TagAttributeInfo from an attribute element without throwing, even when the name
     * is missing.
     */
    TagAttributeInfo createAttribute(Node elem) {
        String name = null;
        // Flags default to false and the type to null when their elements are missing;
        // Boolean.valueOf yields true only for true, in any case.
        boolean required = false;
        boolean rtexprvalue = false;
        boolean fragment = false;
        String type = null;

        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node e = list.item(i);

            // the EMPTY String or White-Spaced String can be returned as Text.
            if (e instanceof Text) {
                continue;
            }
            String tname = e.getNodeName();
            if (tname.equals("name")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    name = t.getData().trim();
                }
            } else if (tname.equals("required")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    required = Boolean.valueOf(t.getData().trim()).booleanValue();
                }
            } else if (tname.equals("rtexprvalue")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    rtexprvalue = Boolean.valueOf(t.getData().trim()).booleanValue();
                }
            } else if (tname.equals("type")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    type = t.getData().trim();
                }
            } else if (tname.equals("fragment")) {
                Text t = (Text) e.getFirstChild();
                if (t != null) {
                    fragment = Boolean.valueOf(t.getData().trim()).booleanValue();
                }
            } else if (tname.equals("description")) {
                // Nothing
            } else if (tname.equals("deferred-value")) {
                // Nothing
            } else if (tname.equals("deferred-method")) {
                // Nothing
            } else if (logger.isLoggable(JeusMessage_WebContainer5_4._5626_LEVEL)) {
                // description, deferred-value and deferred-method are accepted and ignored; any
                // other child is only logged.
                logger.log(JeusMessage_WebContainer5_4._5626_LEVEL, JeusMessage_WebContainer5_4._5626, new String[]{tname, jarRelativePath});
            }
        }

        // name is null when the attribute element has no name child; no validation happens here.
        return new TagAttributeInfo(name, required, type, rtexprvalue, fragment);
    }

    /**
     * Writes nothing for a null value; otherwise tlibversion 1.2 produces a line tlibversion = {,
     * a tab-indented 1.2 line and a closing brace line.
     */
    private final void print(String name, String value, PrintWriter w) {
        if (value != null) {
            w.print(name + " = {\n\t");
            w.print(value);
            w.print("\n}\n");
        }
    }

    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        // Taglib-Version
        this.print("tlibversion", tlibversion, out);
        this.print("jspversion", jspversion, out);
        this.print("shortname", shortname, out);
        this.print("urn", urn, out);
        this.print("info", info, out);

        // Each tag's own text follows the header fields; tagInfoData must be non-null here, which
        // holds after a full parse or the tag-file directory constructor but not in Jasper mode or
        // after clean.
        for (int i = 0; i < tagInfoData.length; i++) {
            out.println(tagInfoData[i].toString());
        }

        // No flush is needed because a PrintWriter built on a Writer writes straight through to
        // the StringWriter.
        return sw.toString();
    }
}
