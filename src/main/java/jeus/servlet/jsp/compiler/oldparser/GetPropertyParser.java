/*
 * Recognizes a jsp:getProperty element at the reading position and adds a generator for it to the
 * service method phase. The parser reads the name and property attributes and then the end of the
 * element, which is either "/>" or ">" followed, after white space only, by "</jsp:getProperty>".
 * At request time the generated statement finds the named attribute with
 * pageContext.findAttribute, passes it and the property name to
 * JspRuntimeLibrary.handleGetProperty, and prints the result converted by
 * JspRuntimeLibrary.toString.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * A Parser for the jsp:getProperty tag.
 */
final class GetPropertyParser extends Parser {

    private static final String OPEN_GETPROPERTY = "<jsp:getProperty";
    private static final String CLOSE_GETPROPERTY = "/>";
    private static final String OPEN_GETPROPERTY_CLOSE = ">";
    private static final String CLOSE_GETPROPERTY2 = "</jsp:getProperty>";

    private static final String[] validAttributes = {"name", "property"};

    @Override
    public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
                          Parser parentParser) throws JspEngineException {
        // Returning false leaves the reader where it was, so another parser can try the same
        // position.
        if (!reader.matches(OPEN_GETPROPERTY)) {
            return false;
        }

        // The start mark is taken before the tag is read, so errors about missing attributes and
        // the XML view point at "<jsp:getProperty".
        Mark start = reader.mark();
        reader.advance(OPEN_GETPROPERTY.length());
        Hashtable attrs = reader.parseTagAttributes();
        JspParser.checkAttributes("getProperty", attrs.keys(), validAttributes);
        reader.skipSpaces();
        if (reader.matches(CLOSE_GETPROPERTY)) {
            reader.advance(CLOSE_GETPROPERTY.length());
        } else if (reader.matches(OPEN_GETPROPERTY_CLOSE)) {
            reader.advance(OPEN_GETPROPERTY_CLOSE.length());
            reader.skipSpaces();
            if (!reader.matches(CLOSE_GETPROPERTY2)) {
                throw new JspParseException(reader.mark(),
                        ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:getProperty>"));
            }
            reader.advance(CLOSE_GETPROPERTY2.length());
        } else {
            throw new JspParseException(reader.mark(),
                    ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, "<jsp:getProperty>"));
        }

        String name = (String) attrs.get("name");
        String property = (String) attrs.get("property");
        // Both attributes are checked only once the whole element is read, so the error is
        // reported at the start mark.
        if (name == null || property == null) {
            throw new JspParseException(start, "<jsp:getProperty> needs the name and property attributes");
        }

        Mark stop = reader.mark();
        // Pending template text is flushed before this generator is added, so its output stays
        // ahead of the printed property.
        parser.flushCharData();
        if (xmlViewer != null) {
            xmlViewer.addGetProperty(reader, start, stop);
        }
        codeGen.addGenerator(new GetPropertyGenerator(name, property, start, stop), "ServiceMethodPhase");
        return true;
    }

    class GetPropertyGenerator extends Generator {
        private final String name;
        private final String property;

        GetPropertyGenerator(String name, String property, Mark start, Mark stop) {
            this.start = start;
            this.stop = stop;
            this.name = name;
            this.property = property;
        }

        /**
         * The phase is not looked at; the parser registers this generator only for
         * ServiceMethodPhase. With name user and property id, the statement passes findAttribute
         * the quoted string for user and handleGetProperty the quoted string for id.
         */
        @Override
        public boolean generate(ServletWriter writer, String phase) {
            // the object is looked up in the scopes at request time, and its property read through its bean info
            writer.println("out.print(org.apache.jasper.runtime.JspRuntimeLibrary.toString("
                    + "org.apache.jasper.runtime.JspRuntimeLibrary.handleGetProperty("
                    + "pageContext.findAttribute(" + ServletWriter.quoteString(name) + "), "
                    + ServletWriter.quoteString(property) + ")));");
            return true;
        }
    }
}
