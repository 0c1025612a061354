/*
 * Declares another catalog of web container log messages, again as triples of int code field,
 * java.util.logging Level and placeholder template under one number. Its entries report JSP
 * translation errors for jsp:param, jsp:useBean, page directive values, tags and directives, and
 * TLD file handling. They also report Java compiler runs and output, and tag library descriptor
 * validation. Most entries are SEVERE, with FINE ones for compiler traces and ignored elements.
 * The static block at the end passes this class to ErrorMsgManager.init after the fields are
 * assigned.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Final with only static members, so entries are read through the class name.
 */
public final class JeusMessage_WebContainer5_4  extends JeusMessage {
    
    /**
     * Empty constructor. No instance state exists, because every field is static.
     */
    public JeusMessage_WebContainer5_4() {}
    
    /**
     * Compile-time constant copied into referencing classes, as are the _MSG strings. Editing
     * either takes effect there only after recompiling them.
     */
    public static final String moduleName = "WEB";    
    /**
     * _5400 and _5401 both reject a dynamic jsp:param name, the first for an EL expression and the
     * second for a runtime expression. The int field starts at 0 unless assigned elsewhere.
     */
    public static int _5400; 
    public final static Level _5400_LEVEL = Level.SEVERE;
    public final static String _5400_MSG = "The name attribute of jsp:param must not be an EL expression."; 

    public static int _5401; 
    public final static Level _5401_LEVEL = Level.SEVERE;
    public final static String _5401_MSG = "The name attribute of jsp:param must not be a runtime expression."; 

    public static int _5493; 
    /**
     * _5493 through _5498 cover TLD file handling and each take a file or location in {0}. _5497
     * is WARNING while the others are SEVERE, so a JAR that cannot be read is logged less severely
     * than a TLD that cannot be read.
     */
    public final static Level _5493_LEVEL = Level.SEVERE;
    public final static String _5493_MSG = "Copying the TLD file {0} failed."; 

    public static int _5494; 
    public final static Level _5494_LEVEL = Level.SEVERE;
    public final static String _5494_MSG = "The TLD file {0} was not found."; 

    public static int _5495; 
    public final static Level _5495_LEVEL = Level.SEVERE;
    public final static String _5495_MSG = "The location of the TLD file {0} is not a valid URL."; 

    public static int _5496; 
    public final static Level _5496_LEVEL = Level.SEVERE;
    public final static String _5496_MSG = "Creating the local file {0} for the TLD failed."; 

    public static int _5497; 
    public final static Level _5497_LEVEL = Level.WARNING;
    public final static String _5497_MSG = "Reading the JAR file {0} for TLD files failed."; 

    public static int _5498; 
    public final static Level _5498_LEVEL = Level.SEVERE;
    public final static String _5498_MSG = "Reading the TLD {0} failed."; 

    public static int _5519; 
    public final static Level _5519_LEVEL = Level.SEVERE;
    /**
     * _5519 through _5526 cover jsp:useBean. _5519 to _5521 are fixed text, and from _5522 on the
     * bean id goes into {0}.
     */
    public final static String _5519_MSG = "The closing tag of jsp:useBean is missing."; 

    public static int _5520; 
    public final static Level _5520_LEVEL = Level.SEVERE;
    public final static String _5520_MSG = "The body of jsp:useBean is not valid."; 

    public static int _5521; 
    public final static Level _5521_LEVEL = Level.SEVERE;
    public final static String _5521_MSG = "The id attribute of jsp:useBean is required."; 

    public static int _5522; 
    public final static Level _5522_LEVEL = Level.SEVERE;
    public final static String _5522_MSG = "The bean {0} must have the class or the type attribute."; 

    public static int _5523; 
    public final static Level _5523_LEVEL = Level.SEVERE;
    public final static String _5523_MSG = "The bean id {0} is already used."; 

    public static int _5524; 
    public final static Level _5524_LEVEL = Level.SEVERE;
    public final static String _5524_MSG = "The bean {0} cannot have the session scope because the page does not participate in a session."; 

    public static int _5525; 
    public final static Level _5525_LEVEL = Level.SEVERE;
    public final static String _5525_MSG = "The bean {0} cannot have both the class and the beanName attributes."; 

    public static int _5526; 
    public final static Level _5526_LEVEL = Level.SEVERE;
    /**
     * The text places {1} before {0}: the first argument is the bean id and the second the scope.
     * For arguments (cart, galaxy) the output reads The scope galaxy of the bean cart is not
     * valid.
     */
    public final static String _5526_MSG = "The scope {1} of the bean {0} is not valid."; 

    public static int _5527; 
    public final static Level _5527_LEVEL = Level.SEVERE;
    /**
     * Fixed text. It covers only the combination of autoFlush false with buffer none.
     */
    public final static String _5527_MSG = "autoFlush cannot be false when the buffer is none."; 

    public static int _5528; 
    public final static Level _5528_LEVEL = Level.SEVERE;
    /**
     * Three arguments: the tag library in {0}, the prefix in {1} and the failure detail in {2}.
     */
    public final static String _5528_MSG = "Reading the tag library {0} for the prefix {1} failed: {2}"; 

    public static int _5529; 
    public final static Level _5529_LEVEL = Level.SEVERE;
    /**
     * _5529 reports the missing file attribute with no placeholder. _5530 puts the path that was
     * not found in {0}.
     */
    public final static String _5529_MSG = "The file attribute of the include directive is required."; 

    public static int _5530; 
    public final static Level _5530_LEVEL = Level.SEVERE;
    public final static String _5530_MSG = "The included file {0} was not found."; 

    public static int _5532; 
    public final static Level _5532_LEVEL = Level.SEVERE;
    /**
     * The unsupported language goes into {0}. The only accepted value is fixed in the text.
     */
    public final static String _5532_MSG = "The scripting language {0} is not supported. Only java is supported."; 

    public static int _5536; 
    public final static Level _5536_LEVEL = Level.SEVERE;
    /**
     * _5536, _5538, _5542, _5545 and _5553 share one pattern: the rejected attribute value goes
     * into {0}, and the attribute name is fixed per code.
     */
    public final static String _5536_MSG = "The value {0} of the session attribute of the page directive is not valid."; 

    public static int _5538; 
    public final static Level _5538_LEVEL = Level.SEVERE;
    public final static String _5538_MSG = "The value {0} of the buffer attribute of the page directive is not valid."; 

    public static int _5542; 
    public final static Level _5542_LEVEL = Level.SEVERE;
    public final static String _5542_MSG = "The value {0} of the autoFlush attribute of the page directive is not valid."; 

    public static int _5545; 
    public final static Level _5545_LEVEL = Level.SEVERE;
    public final static String _5545_MSG = "The value {0} of the isThreadSafe attribute of the page directive is not valid."; 

    public static int _5548; 
    public final static Level _5548_LEVEL = Level.SEVERE;
    /**
     * Unlike _5549 and _5554, this entry adds with the same value. The wording therefore differs
     * between codes that look alike.
     */
    public final static String _5548_MSG = "The errorPage attribute of the page directive can be declared only once with the same value."; 

    public static int _5549; 
    public final static Level _5549_LEVEL = Level.SEVERE;
    public final static String _5549_MSG = "The contentType attribute of the page directive can be declared only once."; 

    public static int _5550; 
    public final static Level _5550_LEVEL = Level.SEVERE;
    /**
     * _5550 and _5555 report an attribute present without a value. Both are fixed text.
     */
    public final static String _5550_MSG = "The value of the contentType attribute of the page directive is not specified."; 

    public static int _5553; 
    public final static Level _5553_LEVEL = Level.SEVERE;
    public final static String _5553_MSG = "The value {0} of the isErrorPage attribute of the page directive is not valid."; 

    public static int _5554; 
    public final static Level _5554_LEVEL = Level.SEVERE;
    public final static String _5554_MSG = "The pageEncoding attribute can be declared only once."; 

    public static int _5555; 
    public final static Level _5555_LEVEL = Level.SEVERE;
    public final static String _5555_MSG = "The value of the pageEncoding attribute is not specified."; 

    public static int _5556; 
    public final static Level _5556_LEVEL = Level.SEVERE;
    /**
     * _5556 and _5570 report a comment and a directive left open. Neither includes where the
     * element started.
     */
    public final static String _5556_MSG = "The JSP comment is not closed."; 

    public static int _5557; 
    public final static Level _5557_LEVEL = Level.SEVERE;
    public final static String _5557_MSG = "The tag name is not specified."; 

    public static int _5558; 
    public final static Level _5558_LEVEL = Level.SEVERE;
    public final static String _5558_MSG = "The tag {0} is not defined in the tag library."; 

    public static int _5559; 
    public final static Level _5559_LEVEL = Level.SEVERE;
    /**
     * _5559 and _5571 have identical text and level, so only the code number separates their log
     * lines.
     */
    public final static String _5559_MSG = "The closing tag of {0} is missing."; 

    public static int _5560; 
    public final static Level _5560_LEVEL = Level.SEVERE;
    /**
     * {1} precedes {0} in the text: the first argument is the tag and the second the body content.
     * _5562, _5563, _5564 and _5587 follow the same order, with the tag in {0} and the second item
     * in {1}.
     */
    public final static String _5560_MSG = "The body content {1} of the tag {0} is not valid."; 

    public static int _5561; 
    public final static Level _5561_LEVEL = Level.SEVERE;
    public final static String _5561_MSG = "The tag {0} must not have a body."; 

    public static int _5562; 
    public final static Level _5562_LEVEL = Level.SEVERE;
    public final static String _5562_MSG = "Loading the tag handler class {1} of the tag {0} failed."; 

    public static int _5563; 
    public final static Level _5563_LEVEL = Level.SEVERE;
    public final static String _5563_MSG = "The required attribute {1} of the tag {0} is missing."; 

    public static int _5564; 
    public final static Level _5564_LEVEL = Level.SEVERE;
    public final static String _5564_MSG = "The tag {0} does not have the attribute {1}."; 

    public static int _5565; 
    public final static Level _5565_LEVEL = Level.SEVERE;
    /**
     * {0} is the tag and {1} the validation detail, appended after a colon.
     */
    public final static String _5565_MSG = "The validation of the tag {0} failed: {1}"; 

    public static int _5567; 
    public final static Level _5567_LEVEL = Level.SEVERE;
    /**
     * The prefix in {0} and the tag name in {1} are joined by a colon. For arguments (c, out) the
     * text reads The tag c:out is not defined.
     */
    public final static String _5567_MSG = "The tag {0}:{1} is not defined."; 

    public static int _5570; 
    public final static Level _5570_LEVEL = Level.SEVERE;
    public final static String _5570_MSG = "The directive is not closed."; 

    public static int _5571; 
    public final static Level _5571_LEVEL = Level.SEVERE;
    public final static String _5571_MSG = "The closing tag of {0} is missing."; 

    public static int _5572; 
    public final static Level _5572_LEVEL = Level.SEVERE;
    /**
     * The element name goes into {0}. The same template serves every element that is limited to
     * tag files.
     */
    public final static String _5572_MSG = "{0} can be used only in a tag file."; 

    public static int _5573; 
    public final static Level _5573_LEVEL = Level.SEVERE;
    public final static String _5573_MSG = "An unexpected element was found in jsp:params."; 

    public static int _5580; 
    public final static Level _5580_LEVEL = Level.SEVERE;
    public final static String _5580_MSG = "jsp:root can be used only in a JSP document."; 

    public static int _5585; 
    public final static Level _5585_LEVEL = Level.SEVERE;
    /**
     * Fixed text, so the failure detail must be supplied outside the template.
     */
    public final static String _5585_MSG = "Running the external Java compiler failed."; 

    public static int _5586; 
    public final static Level _5586_LEVEL = Level.SEVERE;
    /**
     * The embedded newline starts the text of {1} on its own line below Compiling {0} failed.
     */
    public final static String _5586_MSG = "Compiling {0} failed.\n{1}"; 

    public static int _5587; 
    public final static Level _5587_LEVEL = Level.SEVERE;
    public final static String _5587_MSG = "The attribute {1} of {0} is not valid."; 

    public static int _5593; 
    public final static Level _5593_LEVEL = Level.SEVERE;
    public final static String _5593_MSG = "The name attribute of jsp:param is required."; 

    public static int _5594; 
    public final static Level _5594_LEVEL = Level.SEVERE;
    public final static String _5594_MSG = "The value attribute of jsp:param is required."; 

    public static int _5597; 
    public final static Level _5597_LEVEL = Level.FINE;
    /**
     * _5597 through _5600 are FINE. _5599 only joins two arguments with a space, and _5600 wraps
     * the first in brackets. For arguments (ctx, done), _5600 gives [ctx] done.
     */
    public final static String _5597_MSG = "Java compiler options: {0}"; 

    public static int _5598; 
    public final static Level _5598_LEVEL = Level.FINE;
    public final static String _5598_MSG = "Compiling {0} failed."; 

    public static int _5599; 
    public final static Level _5599_LEVEL = Level.FINE;
    public final static String _5599_MSG = "{0} {1}"; 

    public static int _5600; 
    public final static Level _5600_LEVEL = Level.FINE;
    public final static String _5600_MSG = "[{0}] {1}"; 

    public static int _5601; 
    public final static Level _5601_LEVEL = Level.WARNING;
    /**
     * WARNING rather than SEVERE. The context or file whose classes were being flushed goes into
     * {0}.
     */
    public final static String _5601_MSG = "Flushing the compiled classes of {0} failed."; 

    public static int _5602; 
    public final static Level _5602_LEVEL = Level.SEVERE;
    /**
     * _5602 and _5603 name the missing required jsp:plugin attribute in fixed text.
     */
    public final static String _5602_MSG = "The type attribute of jsp:plugin is required."; 

    public static int _5603; 
    public final static Level _5603_LEVEL = Level.SEVERE;
    public final static String _5603_MSG = "The code attribute of jsp:plugin is required."; 

    public static int _5606; 
    public final static Level _5606_LEVEL = Level.SEVERE;
    /**
     * The bean id goes into {0}.
     */
    public final static String _5606_MSG = "The bean {0} is not defined."; 

    public static int _5609; 
    public final static Level _5609_LEVEL = Level.SEVERE;
    /**
     * The handler class goes into {0} and the detail into {1}, after a colon.
     */
    public final static String _5609_MSG = "Introspecting the tag handler class {0} failed: {1}"; 

    public static int _5611; 
    public final static Level _5611_LEVEL = Level.SEVERE;
    /**
     * _5611 through _5615 concern TLD content. Where there are two arguments, {0} is the library,
     * tag or item and {1} the descriptor it came from.
     */
    public final static String _5611_MSG = "The tag library {0} in {1} is not valid."; 

    public static int _5612; 
    public final static Level _5612_LEVEL = Level.SEVERE;
    public final static String _5612_MSG = "The listener-class of the listener in {0} is required."; 

    public static int _5613; 
    public final static Level _5613_LEVEL = Level.SEVERE;
    public final static String _5613_MSG = "The validator-class of the tag library validator in {0} is required."; 

    public static int _5614; 
    public final static Level _5614_LEVEL = Level.SEVERE;
    public final static String _5614_MSG = "The variable of the tag {0} in {1} must have name-given or name-from-attribute."; 

    public static int _5615; 
    public final static Level _5615_LEVEL = Level.SEVERE;
    public final static String _5615_MSG = "The variable of the tag {0} in {1} cannot have both name-given and name-from-attribute."; 

    public static int _5620; 
    public final static Level _5620_LEVEL = Level.WARNING;
    /**
     * Three arguments by index: context in {0}, the inaccessible directory in {1} and the
     * replacement directory in {2}. The text still names the directory first.
     */
    public final static String _5620_MSG = "The JSP directory {1} of the context {0} is not accessible. {2} will be used instead."; 

    public static int _5621; 
    public final static Level _5621_LEVEL = Level.FINE;
    /**
     * _5621, _5622, _5625 and _5626 share identical FINE text with the element in {0} and the file
     * in {1}. Only the code tells which case was logged.
     */
    public final static String _5621_MSG = "The element {0} in {1} is ignored."; 

    public static int _5622; 
    public final static Level _5622_LEVEL = Level.FINE;
    public final static String _5622_MSG = "The element {0} in {1} is ignored."; 

    public static int _5623; 
    public final static Level _5623_LEVEL = Level.WARNING;
    /**
     * _5623 and _5624 are WARNING and name the class in {0}. One covers loading the class, the
     * other creating an instance.
     */
    public final static String _5623_MSG = "Loading the tag extra info class {0} failed."; 

    public static int _5624; 
    public final static Level _5624_LEVEL = Level.WARNING;
    public final static String _5624_MSG = "Creating an instance of the tag extra info class {0} failed."; 

    public static int _5625; 
    public final static Level _5625_LEVEL = Level.FINE;
    public final static String _5625_MSG = "The element {0} in {1} is ignored."; 

    public static int _5626; 
    public final static Level _5626_LEVEL = Level.FINE;
    public final static String _5626_MSG = "The element {0} in {1} is ignored."; 

    public static int _5651; 
    public final static Level _5651_LEVEL = Level.SEVERE;
    /**
     * The tag directory goes into {0} and the prefix into {1}.
     */
    public final static String _5651_MSG = "The tag directory {0} for the prefix {1} was not found."; 

    public static int _5674; 
    public final static Level _5674_LEVEL = Level.WARNING;
    /**
     * WARNING for a repeated function, whereas _5676 records a created function map at FINE.
     */
    public final static String _5674_MSG = "The function {0} is declared more than once."; 

    public static int _5676; 
    public final static Level _5676_LEVEL = Level.FINE;
    public final static String _5676_MSG = "The function map {0} has been created."; 

    public static int _5677; 
    public final static Level _5677_LEVEL = Level.SEVERE;
    public final static String _5677_MSG = "The attribute {0} of jsp:useBean is not valid."; 

    public static int _5679; 
    public final static Level _5679_LEVEL = Level.SEVERE;
    /**
     * _5679 through _5681 reject misplaced elements. _5681 takes the element in {0}, so it serves
     * any element.
     */
    public final static String _5679_MSG = "jsp:param can be used only in jsp:include, jsp:forward or jsp:params."; 

    public static int _5680; 
    public final static Level _5680_LEVEL = Level.SEVERE;
    public final static String _5680_MSG = "The jsp:fallback element is not valid."; 

    public static int _5681; 
    public final static Level _5681_LEVEL = Level.SEVERE;
    public final static String _5681_MSG = "{0} is not allowed here."; 

    public static int _5682; 
    public final static Level _5682_LEVEL = Level.SEVERE;
    /**
     * _5682 through _5684 cover the isELIgnored attribute. Only _5684 takes the rejected value in
     * {0}.
     */
    public final static String _5682_MSG = "The isELIgnored attribute can be declared only once."; 

    public static int _5683; 
    public final static Level _5683_LEVEL = Level.SEVERE;
    public final static String _5683_MSG = "The value of the isELIgnored attribute is not specified."; 

    public static int _5684; 
    public final static Level _5684_LEVEL = Level.SEVERE;
    public final static String _5684_MSG = "The value {0} of the isELIgnored attribute is not valid. It must be true or false."; 

    public static int _5685; 
    public final static Level _5685_LEVEL = Level.FINE;
    /**
     * FINE, so a tag parse failure reported with this code is visible only at fine logging.
     */
    public final static String _5685_MSG = "Parsing the tag {0} failed."; 

    public static int _5703; 
    public final static Level _5703_LEVEL = Level.INFO;
    /**
     * _5703 and _5704 are INFO and have no placeholders.
     */
    public final static String _5703_MSG = "The Eclipse JDT compiler is used to compile JSP files."; 

    public static int _5704; 
    public final static Level _5704_LEVEL = Level.INFO;
    public final static String _5704_MSG = "Cookies are not used for session tracking."; 

    public static int _5720; 
    public final static Level _5720_LEVEL = Level.SEVERE;
    /**
     * _5720 to _5723 are SEVERE. _5720 and _5722 take the name or scope in {0}, and _5721 the
     * prefix in {0}.
     */
    public final static String _5720_MSG = "The function {0} is not defined."; 

    public static int _5721; 
    public final static Level _5721_LEVEL = Level.SEVERE;
    public final static String _5721_MSG = "The taglib directive for the prefix {0} must have the uri or the tagdir attribute."; 

    public static int _5722; 
    public final static Level _5722_LEVEL = Level.SEVERE;
    public final static String _5722_MSG = "The scope {0} is not valid. It must be page, request, session or application."; 

    public static int _5723; 
    public final static Level _5723_LEVEL = Level.SEVERE;
    public final static String _5723_MSG = "The extends attribute of the page directive can be declared only once with the same value."; 

    public static int _5724; 
    public final static Level _5724_LEVEL = Level.SEVERE;
    /**
     * The newline after the colon puts the compiler's text from {0} on the following lines.
     */
    public final static String _5724_MSG = "The Java compiler reported errors:\n{0}"; 

    public static int _5725; 
    public final static Level _5725_LEVEL = Level.SEVERE;
    /**
     * _5725 and _5729 are fixed SEVERE lines, while _5727 is an INFO heading with no placeholder.
     */
    public final static String _5725_MSG = "Compiling the JSP failed."; 

    public static int _5727; 
    public final static Level _5727_LEVEL = Level.INFO;
    public final static String _5727_MSG = "Compile error:"; 

    public static int _5729; 
    public final static Level _5729_LEVEL = Level.SEVERE;
    public final static String _5729_MSG = "The compiler output is not available."; 

    static {
        // Runs once, after the field initializers above, because Java processes static
        // initializers in textual order. Kept last so ErrorMsgManager.init sees every Level field
        // assigned.
        ErrorMsgManager.init(JeusMessage_WebContainer5_4.class);
    }
}
