/*
 * Parses jsp:include through DispatchParser, which gets the tag name "include" and the page and
 * flush attributes. This class supplies only the generator and the entry in the XML view. The
 * generator turns page into a String expression and flush into a boolean one, then hands both to
 * generateDispatch with the "include" action.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;

/**
 * IncludeParser - jsp:include element parser.
 */
final class IncludeParser extends DispatchParser {

  /* Syntax.
   * -=-=-=-
   * <jsp:include page="{ relativeURL | <%= expression %> }" flush="true | false" />
   *
   * OR
   *
   * <jsp:include page="..." flush="true | false">
   *   <jsp:param name="parameterName" value="{ parameterValue | <%= expression %> }" />
   * </jsp:include>
   */

  private static final String[] validAttributes = { "page", "flush" };

  IncludeParser() {
    super("include", validAttributes);
  }

  Generator createGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
    return new IncludeGenerator(attrs, start, stop, isJspDocument, codeGen);
  }

  void addToXmlView(JspXmlViewer xmlViewer, JspReader reader, Mark start, Mark stop) {
    xmlViewer.addInclude(reader, start, stop);
  }

  /*************************** Inner Class: IncludeGenerator ***************************/
  class IncludeGenerator extends DispatchGenerator {
    IncludeGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
      super(attrs, start, stop, isJspDocument, codeGen);
    }

    public boolean generate(ServletWriter out, String phase) throws JspEngineException {
      Object page = attrs.get("page");
      // A missing page attribute is found only when code is generated, and is reported at the
      // start of the element.
      if (page == null) {
        throw new JspParseException(start, "<jsp:include> has no page attribute");
      }
      String pageValue = generateAttributeValue(out, page, String.class);
      Object flush = attrs.get("flush");
      // Without a flush attribute the Java literal false is used directly, and
      // generateAttributeValue is not called.
      String flushValue = (flush == null) ? "false" : generateAttributeValue(out, flush, boolean.class);

      generateDispatch(out, "include", pageValue, flushValue, phase);
      return true;
    }
  }
}
