/*
 * Turns one scriptlet, either the "<%" ... "%>" page form or the "<jsp:scriptlet>" XML form, into
 * Java source for the generated servlet's service method. accept() recognises the opening, reads
 * the body and registers a ScriptletGenerator with the code generator. For the XML form, the inner
 * XmlScriptletParser rebuilds the body text: it unwraps CDATA sections and jsp:text elements and
 * decodes entity references. For the page form, the raw text between the delimiters is also
 * recorded in the XML view, and its brace balance is carried forward on the code generator.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.CharArrayWriter;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

final class ScriptletParser extends Parser {

    private static final String OPEN_SCRIPTLET = "<%";
    private static final String CLOSE_SCRIPTLET = "%>";
    private static final String XML_OPEN_SCRIPTLET = "<jsp:scriptlet";
    private static final String XML_CLOSE_SCRIPTLET = "</jsp:scriptlet>";

    public ScriptletParser() {
        super();
    }

    /**
     * @param _isInvalidated
     *            if true, this parsing should be invalidated.
     */
    public ScriptletParser(boolean _isInvalidated) {
        super(_isInvalidated);
    }

    /**
     * This method is used to call by recursive descent parser. parse scriptlet
     * in either JSP document or JSP page. <p/> In case of JSP document <br/>
     * [S1] "&lt;jsp:scriptlet&gt;" Char-Data "&lt;/jsp:scriptlet&gt;" <br/>
     * [S2] ALL-Text+ "&lt;jsp:text&gt;" ALL-Text+
     * "&lt;/jsp:text&gt;"ALL-Text+ <br/>
     * [S3] "&lt;![CDATA[" ALL-Text+ "]]&gt;" <p/> In case of JSP page <br/>
     * [S4] "&lt;%" canEscapeCharacter "%&gt;"
     *
     * @param codeGen
     *            This object generates the java sources.
     * @param reader
     *            This original jsp source.
     * @param parser
     *            primal parser.
     * @param xmlViewer
     *            XML view of the page; null for a JSP document.
     * @param parentParser
     *            This value is header tag parser.
     * @return return whether success or fail.
     * @throws JspEngineException
     *             parsing error
     */
    @Override
    public boolean accept(final CodeGenerator codeGen,
                          final JspReader reader,
                          final JspParser parser,
                          final JspXmlViewer xmlViewer,
                          Parser parentParser) throws JspEngineException {
        // A null xmlViewer marks a JSP document. The tag pair chosen here is replaced below by
        // whichever opening the reader actually finds at its position.
        boolean isJspDocument = (xmlViewer == null);
        boolean xmlOpen = false;
        String openTag, closeTag;
        if (isJspDocument) {
            openTag = XML_OPEN_SCRIPTLET;
            closeTag = XML_CLOSE_SCRIPTLET;
        } else {
            openTag = OPEN_SCRIPTLET;
            closeTag = CLOSE_SCRIPTLET;
        }

        // The XML opening is tested before "<%". If neither opening matches, false is returned
        // before any input is advanced, so the caller can try other parsers.
        if (reader.matches(XML_OPEN_SCRIPTLET)) {
            // [S1] "<jsp:scriptlet>"
            // Char-Data
            // "</jsp:scriptlet>"
            xmlOpen = true;
            openTag = XML_OPEN_SCRIPTLET;
            closeTag = XML_CLOSE_SCRIPTLET;
        } else if (!reader.matches(OPEN_SCRIPTLET)) {
            return false;
        } else {
            xmlOpen = false;
            openTag = OPEN_SCRIPTLET;
            closeTag = CLOSE_SCRIPTLET;
        }

        // The invalidation check runs only after an opening has matched, so input that is not a
        // scriptlet never raises this error.
        if (this.isInvalidated) {
            throw new JspParseException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5._5212));
        }

        Mark start = null, stop = null;
        reader.advance(openTag.length());
        if (xmlOpen) {
            // skip attibutes
            reader.parseTagAttributes();
            if (!reader.matches(">")) {
                throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, openTag));
            }
            reader.advance(1);
        }
        start = reader.mark();
        char[] data;
        // In the XML branch stop stays null, so the generator gets only a start mark.
        if (xmlOpen) {
            XmlScriptletParser xsp = new XmlScriptletParser(reader);
            data = xsp.process();
            parser.flushCharData();
        } else {
            start = reader.mark();
            // skipUntil returns null when the closing "%>" never appears, and that case is
            // reported as an unterminated scriptlet.
            stop = reader.skipUntil(closeTag);
            if (stop == null) {
                throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, openTag));
            }
            // Pending template text is flushed only after the body has been read, and always
            // before the scriptlet generator is registered below.
            parser.flushCharData();
            xmlViewer.addScriptlet(reader, start, stop);
            // Found balanced one "{" to pair the closest preceding "}"
            data = reader.getChars(start, stop);
            // The brace state is computed from this scriptlet's text and stored back on the code
            // generator, so it carries over into later scriptlets, as when one scriptlet opens a
            // block that another one closes.
            codeGen.currentBrace = Checker.checkBrace(codeGen.currentBrace, data);
        }
        Generator gen = new ScriptletGenerator(data, start, stop);
        // The generator runs in the "ServiceMethodPhase" phase, so the body is emitted into the
        // service method when code is generated.
        codeGen.addGenerator(gen, "ServiceMethodPhase");
        return true;
    }

    /**
     * Xml Scriptlet Parser.
     */
    class XmlScriptletParser {
        private static final String CDATA_START = "<![CDATA[";
        private static final String CDATA_END = "]]>";
        private static final String TEXT_START = "<jsp:text>";
        private static final String TEXT_END = "</jsp:text>";

        private JspReader reader;

        // constructor
        XmlScriptletParser(JspReader reader) {
            this.reader = reader;
        }

        // process
        char[] process() throws JspParseException {
            CharArrayWriter caw = new CharArrayWriter();
            Mark start = reader.mark();
            while (true) {
                if (reader.matches(CDATA_START)) {
                    reader.advance(CDATA_START.length());
                    processCdata(caw);
                } else if (reader.matches(TEXT_START)) {
                    reader.advance(TEXT_START.length());
                    processText(caw);
                } else if (reader.matches(XML_CLOSE_SCRIPTLET)) {
                    reader.advance(XML_CLOSE_SCRIPTLET.length());
                    return caw.toCharArray();
                } else if (reader.matches("&")) { // an entity reference of the XML text
                    StringBuilder ref = new StringBuilder();
                    // The "&" is always taken. Characters are then added until a ';' is taken, the
                    // next character is '<', or input runs out. For example, "&lt;x" collects
                    // "&lt;", while "&x<" collects only "&x" before it is passed to the decoder.
                    do { ref.append((char) reader.nextChar()); } while (reader.hasMoreInput() && ref.charAt(ref.length() - 1) != ';' && reader.peekChar() != '<');
                    caw.append(JspUtil.decodeXmlEntities(ref.toString()));
                } else {
                    int ch = reader.nextChar();
                    if (ch < 0) {
                        throw new JspParseException(start,
                                ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, XML_OPEN_SCRIPTLET));
                    }
                    caw.write(ch);
                }
            }
        }

        /**
         * Copies jsp:text content up to "</jsp:text>" and allows nested CDATA sections. Unlike
         * process(), an "&" here is copied as a plain character and not decoded.
         */
        private void processText(CharArrayWriter caw) throws JspParseException {
            Mark start = reader.mark();
            while (true) {
                if (reader.matches(CDATA_START)) {
                    reader.advance(CDATA_START.length());
                    processCdata(caw);
                } else if (reader.matches(TEXT_END)) {
                    reader.advance(TEXT_END.length());
                    return;
                } else {
                    int ch = reader.nextChar();
                    if (ch < 0) {
                        throw new JspParseException(start,
                                ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, TEXT_START));
                    }
                    caw.write(ch);
                }
            }
        }

        /**
         * Copies every character up to "]]>" unchanged, including "<" and "&". End of input before
         * the terminator throws, marked at the CDATA start.
         */
        private void processCdata(CharArrayWriter caw) throws JspParseException {
            Mark start = reader.mark();
            while (true) {
                if (reader.matches(CDATA_END)) {
                    reader.advance(CDATA_END.length());
                    return;
                } else {
                    int ch = reader.nextChar();
                    if (ch < 0) {
                        throw new JspParseException(start,
                                ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, CDATA_START));
                    }
                    caw.write(ch);
                }
            }
        } //private method processCdata
    } //class XmlScriptletParser

    /**
     * Generator
     */
    class ScriptletGenerator extends Generator {
        char[] chars;

        public ScriptletGenerator(char[] chars, Mark start, Mark stop) {
            this.start = start;
            this.stop = stop;
            this.chars = chars;
        }

        @Override
        public boolean generate(ServletWriter writer, String phase) {
            writer.printMultiLn(new String(JspUtil.removeQuotes(chars)));
            return true;
        }
    } // class ScriptletGenerator
}
