/*
 * Declares a further catalog of web container log messages, using the same triple per code: an int
 * field, a java.util.logging Level and a template with numbered placeholders. Its entries cover
 * request and JSP processing errors and JSP translation rules: jsp:plugin attributes, attribute,
 * tag and variable directives, page directive attributes and standard actions. It also covers tag
 * file, JAR and class file handling, and FINE records of application login and logout. The static
 * block at the end passes this class to ErrorMsgManager.init after every field above it is set.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Final and holding only static members, so every entry is read through the class name.
 */
public final class JeusMessage_WebContainer5  extends JeusMessage {
    
    /**
     * No-argument constructor with an empty body. All data lives in the static fields, so an
     * instance adds nothing.
     */
    public JeusMessage_WebContainer5() {}
    
    /**
     * Inlined into referencing classes at compile time, like each _MSG string here. Changing the
     * value requires recompiling those classes.
     */
    public static final String moduleName = "WEB";    
    /**
     * _5001 has no placeholder. As with every code field, the int is not final and starts at 0
     * unless assigned elsewhere.
     */
    public static int _5001; 
    public final static Level _5001_LEVEL = Level.WARNING;
    public final static String _5001_MSG = "The request or the response is not an HTTP request or response."; 

    public static int _5006; 
    public final static Level _5006_LEVEL = Level.WARNING;
    /**
     * _5006 takes the JSP in {0} and _5007 the request in {0}. Both are WARNING, while the URL
     * problem in _5008 is SEVERE.
     */
    public final static String _5006_MSG = "An error occurred while processing the JSP {0}."; 

    public static int _5007; 
    public final static Level _5007_LEVEL = Level.WARNING;
    public final static String _5007_MSG = "An error occurred while processing the request {0}."; 

    public static int _5008; 
    public final static Level _5008_LEVEL = Level.SEVERE;
    public final static String _5008_MSG = "The servlet root URL {0} is not valid."; 

    public static int _5009; 
    public final static Level _5009_LEVEL = Level.WARNING;
    public final static String _5009_MSG = "The include URI is not valid."; 

    /**
     * _5011 and _5012 are INFO, so they pass a default INFO threshold. Each takes the servlet's
     * target in {0}.
     */
    public static int _5011; 
    public final static Level _5011_LEVEL = Level.INFO;
    public final static String _5011_MSG = "The servlet for {0} is suspended."; 

    public static int _5012; 
    public final static Level _5012_LEVEL = Level.INFO;
    public final static String _5012_MSG = "The servlet for {0} is not available."; 

    public static int _5200; 
    /**
     * The double quotes around applet and bean are Java escapes. The logged text shows the quote
     * characters, not the backslashes.
     */
    public final static Level _5200_LEVEL = Level.SEVERE;
    public final static String _5200_MSG = "The type attribute of jsp:plugin must be \"applet\" or \"bean\"."; 

    public static int _5201; 
    /**
     * _5201 through _5211 form one family: one code per jsp:plugin attribute, all SEVERE and
     * without placeholders. The attribute name is fixed in each template, so reporting another
     * attribute needs another code rather than an argument.
     */
    public final static Level _5201_LEVEL = Level.SEVERE;
    public final static String _5201_MSG = "The iepluginurl attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5202; 
    public final static Level _5202_LEVEL = Level.SEVERE;
    public final static String _5202_MSG = "The code attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5203; 
    public final static Level _5203_LEVEL = Level.SEVERE;
    public final static String _5203_MSG = "The codebase attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5204; 
    public final static Level _5204_LEVEL = Level.SEVERE;
    public final static String _5204_MSG = "The archive attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5205; 
    public final static Level _5205_LEVEL = Level.SEVERE;
    public final static String _5205_MSG = "The type attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5206; 
    public final static Level _5206_LEVEL = Level.SEVERE;
    public final static String _5206_MSG = "The jreversion attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5207; 
    public final static Level _5207_LEVEL = Level.SEVERE;
    public final static String _5207_MSG = "The nspluginurl attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5208; 
    public final static Level _5208_LEVEL = Level.SEVERE;
    public final static String _5208_MSG = "The name attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5209; 
    public final static Level _5209_LEVEL = Level.SEVERE;
    public final static String _5209_MSG = "The hspace attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5210; 
    public final static Level _5210_LEVEL = Level.SEVERE;
    public final static String _5210_MSG = "The vspace attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5211; 
    public final static Level _5211_LEVEL = Level.SEVERE;
    public final static String _5211_MSG = "The align attribute of jsp:plugin must not be a runtime expression."; 

    public static int _5212; 
    public final static Level _5212_LEVEL = Level.SEVERE;
    /**
     * Fixed text with no placeholder, so the message cannot name the offending element.
     */
    public final static String _5212_MSG = "Scripting elements are not allowed in this JSP (scripting-invalid is true)."; 

    public static int _5216; 
    /**
     * _5216 takes the variable name in {0}, and _5218 the attribute name in its {0}. The two are
     * kept as separate codes.
     */
    public final static Level _5216_LEVEL = Level.SEVERE;
    public final static String _5216_MSG = "The variable name {0} is already used by a tag attribute."; 

    public static int _5217; 
    public final static Level _5217_LEVEL = Level.SEVERE;
    public final static String _5217_MSG = "The name attribute of the attribute directive is required."; 

    public static int _5218; 
    public final static Level _5218_LEVEL = Level.SEVERE;
    public final static String _5218_MSG = "The attribute {0} is declared more than once."; 

    public static int _5219; 
    /**
     * The offending value goes into {0}. The three accepted values are spelled out in the
     * template, so that list must be edited here if the accepted set changes.
     */
    public final static Level _5219_LEVEL = Level.SEVERE;
    public final static String _5219_MSG = "The body-content {0} of the tag directive is not valid. It must be empty, scriptless or tagdependent."; 

    public static int _5220; 
    /**
     * _5220 and _5221 carry variable directive rules as fixed text. _5220 requires exactly one of
     * the two naming attributes, so both missing and both present produce it.
     */
    public final static Level _5220_LEVEL = Level.SEVERE;
    public final static String _5220_MSG = "The variable directive must have exactly one of the name-given and name-from-attribute attributes."; 

    public static int _5221; 
    public final static Level _5221_LEVEL = Level.SEVERE;
    public final static String _5221_MSG = "The alias attribute of the variable directive requires the name-from-attribute attribute."; 

    public static int _5227; 
    /**
     * WARNING, one step below the surrounding SEVERE translation errors, although it also takes a
     * file name in {0}.
     */
    public final static Level _5227_LEVEL = Level.WARNING;
    public final static String _5227_MSG = "Reading the TLD file {0} failed."; 

    public static int _5228; 
    public final static Level _5228_LEVEL = Level.SEVERE;
    public final static String _5228_MSG = "The servlet manager of the context is not available."; 

    public static int _5300; 
    public final static Level _5300_LEVEL = Level.SEVERE;
    public final static String _5300_MSG = "The fragment attribute of jsp:invoke is required."; 

    public static int _5301; 
    public final static Level _5301_LEVEL = Level.FINE;
    /**
     * Two arguments joined by a single space, with no fixed words. The output consists only of
     * what the caller passes.
     */
    public final static String _5301_MSG = "Compiling with {0} {1}"; 

    public static int _5307; 
    public final static Level _5307_LEVEL = Level.SEVERE;
    public final static String _5307_MSG = "jsp:params can contain only jsp:param elements."; 

    public static int _5320; 
    public final static Level _5320_LEVEL = Level.FINE;
    /**
     * Four arguments in order: JSP name, page encoding, java encoding, compile encoding. For
     * arguments (a.jsp, UTF-8, UTF-8, MS949) the line ends with compile encoding = MS949.
     */
    public final static String _5320_MSG = "The JSP {0}: page encoding = {1}, java encoding = {2}, compile encoding = {3}"; 

    public static int _5340; 
    public final static Level _5340_LEVEL = Level.WARNING;
    public final static String _5340_MSG = "Reading the tag file {0} failed."; 

    public static int _5341; 
    public final static Level _5341_LEVEL = Level.WARNING;
    public final static String _5341_MSG = "Opening the JAR file {0} failed."; 

    public static int _5348; 
    public final static Level _5348_LEVEL = Level.FINE;
    /**
     * _5348 is FINE, while the write failure in _5349 is WARNING. A class file already present
     * from another thread is recorded only at fine logging.
     */
    public final static String _5348_MSG = "The class file {0} has already been created by another thread."; 

    public static int _5349; 
    public final static Level _5349_LEVEL = Level.WARNING;
    public final static String _5349_MSG = "Writing the class file {0} failed."; 

    public static int _5357; 
    /**
     * {0} is the scope value found and {1} where it was declared. The three allowed names are
     * fixed in the text.
     */
    public final static Level _5357_LEVEL = Level.SEVERE;
    public final static String _5357_MSG = "The scope {0} of the variable in {1} is not valid. It must be AT_BEGIN, AT_END or NESTED."; 

    public static int _5358; 
    public final static Level _5358_LEVEL = Level.WARNING;
    public final static String _5358_MSG = "The tag file output directory {0} is not a valid URL."; 

    public static int _5359; 
    public final static Level _5359_LEVEL = Level.SEVERE;
    /**
     * The offending tagdir value goes into {0}. The required prefix is fixed in the template.
     */
    public final static String _5359_MSG = "The tagdir {0} must start with /WEB-INF/tags."; 

    public static int _5360; 
    public final static Level _5360_LEVEL = Level.SEVERE;
    /**
     * _5360 and _5382 through _5387 share one wording, one code per page directive attribute, each
     * without placeholders. The attribute name is therefore part of the code, not an argument.
     */
    public final static String _5360_MSG = "The language of the page directive can be declared only once with the same value."; 

    public static int _5361; 
    public final static Level _5361_LEVEL = Level.SEVERE;
    public final static String _5361_MSG = "The method signature of the function is not valid."; 

    public static int _5362; 
    public final static Level _5362_LEVEL = Level.SEVERE;
    public final static String _5362_MSG = "Standard actions (jsp:) cannot be used as custom tags in a JSP page."; 

    public static int _5365; 
    public final static Level _5365_LEVEL = Level.SEVERE;
    public final static String _5365_MSG = "The attribute {0} is specified more than once."; 

    public static int _5367; 
    public final static Level _5367_LEVEL = Level.SEVERE;
    /**
     * _5367 takes the attribute in {0}. _5368 takes the prefix in {0}, not a tag name.
     */
    public final static String _5367_MSG = "The prefix of the attribute {0} does not match the prefix of the tag."; 

    public static int _5368; 
    public final static Level _5368_LEVEL = Level.SEVERE;
    public final static String _5368_MSG = "The tag name of the prefix {0} is not specified."; 

    public static int _5369; 
    public final static Level _5369_LEVEL = Level.SEVERE;
    public final static String _5369_MSG = "An EL expression cannot be used for this attribute."; 

    public static int _5370; 
    public final static Level _5370_LEVEL = Level.SEVERE;
    /**
     * Fixed text, so the caller cannot add which attribute held the empty value.
     */
    public final static String _5370_MSG = "An empty string cannot be converted to a char."; 

    public static int _5372; 
    public final static Level _5372_LEVEL = Level.SEVERE;
    /**
     * _5372 and _5377 state the same var and varReader exclusion, for jsp:doBody and jsp:invoke
     * respectively. They are kept apart by code.
     */
    public final static String _5372_MSG = "The var and varReader attributes of jsp:doBody cannot be used together."; 

    public static int _5373; 
    public final static Level _5373_LEVEL = Level.SEVERE;
    public final static String _5373_MSG = "The name attribute of jsp:element is required."; 

    public static int _5376; 
    public final static Level _5376_LEVEL = Level.SEVERE;
    /**
     * Fixed text. It covers the case where scope is given and both var and varReader are absent.
     */
    public final static String _5376_MSG = "The scope attribute of jsp:invoke requires the var or varReader attribute."; 

    public static int _5377; 
    public final static Level _5377_LEVEL = Level.SEVERE;
    public final static String _5377_MSG = "The var and varReader attributes of jsp:invoke cannot be used together."; 

    public static int _5378; 
    public final static Level _5378_LEVEL = Level.SEVERE;
    public final static String _5378_MSG = "jsp:attribute is not allowed here."; 

    public static int _5379; 
    public final static Level _5379_LEVEL = Level.SEVERE;
    /**
     * _5379 and _5373 both report a missing name attribute, for jsp:attribute and jsp:element.
     */
    public final static String _5379_MSG = "The name attribute of jsp:attribute is required."; 

    public static int _5382; 
    public final static Level _5382_LEVEL = Level.SEVERE;
    public final static String _5382_MSG = "The session attribute of the page directive can be declared only once with the same value."; 

    public static int _5383; 
    public final static Level _5383_LEVEL = Level.SEVERE;
    public final static String _5383_MSG = "The buffer attribute of the page directive can be declared only once with the same value."; 

    public static int _5384; 
    public final static Level _5384_LEVEL = Level.SEVERE;
    public final static String _5384_MSG = "The autoFlush attribute of the page directive can be declared only once with the same value."; 

    public static int _5385; 
    public final static Level _5385_LEVEL = Level.SEVERE;
    public final static String _5385_MSG = "The isThreadSafe attribute of the page directive can be declared only once with the same value."; 

    public static int _5386; 
    public final static Level _5386_LEVEL = Level.SEVERE;
    public final static String _5386_MSG = "The info attribute of the page directive can be declared only once with the same value."; 

    public static int _5387; 
    public final static Level _5387_LEVEL = Level.SEVERE;
    public final static String _5387_MSG = "The isErrorPage attribute of the page directive can be declared only once with the same value."; 

    public static int _6001; 
    /**
     * _6001 through _6004 are all FINE and take the user in {0} and the session in {1}. For
     * arguments (u1, s9), _6001 reads The user u1 has logged in to the application with the
     * session s9.
     */
    public final static Level _6001_LEVEL = Level.FINE;
    public final static String _6001_MSG = "The user {0} has logged in to the application with the session {1}."; 

    public static int _6002; 
    public final static Level _6002_LEVEL = Level.FINE;
    public final static String _6002_MSG = "The application login of the user {0} with the session {1} failed."; 

    public static int _6003; 
    public final static Level _6003_LEVEL = Level.FINE;
    public final static String _6003_MSG = "The user {0} has logged out of the application with the session {1}."; 

    public static int _6004; 
    public final static Level _6004_LEVEL = Level.FINE;
    public final static String _6004_MSG = "The application logout of the user {0} with the session {1} failed."; 

    static {
        // Runs once, after all field initializers above, because Java executes static initializers
        // in textual order. It must stay last so ErrorMsgManager.init sees the Level fields
        // assigned.
        ErrorMsgManager.init(JeusMessage_WebContainer5.class);
    }
}
