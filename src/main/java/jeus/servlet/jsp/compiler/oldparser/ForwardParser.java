package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;

/**
 * ForwardParser - jsp:forward element parser.
 */
final class ForwardParser extends DispatchParser {

  /* Syntax.
   * -=-=-=-
   * <jsp:forward page="{ relativeURL | <%= expression %> }" />
   *
   * OR
   *
   * <jsp:forward page="...">
   *   <jsp:param name="parameterName" value="{ parameterValue | <%= expression %> }" />
   * </jsp:forward>
   */

  private static final String[] validAttributes = { "page" };

  ForwardParser() {
    super("forward", validAttributes);
  }

  Generator createGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
    return new ForwardGenerator(attrs, start, stop, isJspDocument, codeGen);
  }

  void addToXmlView(JspXmlViewer xmlViewer, JspReader reader, Mark start, Mark stop) {
    xmlViewer.addForward(reader, start, stop);
  }

  /*************************** Inner Class: ForwardGenerator ***************************/
  class ForwardGenerator extends DispatchGenerator {
    ForwardGenerator(Hashtable attrs, Mark start, Mark stop, boolean isJspDocument, CodeGenerator codeGen) {
      super(attrs, start, stop, isJspDocument, codeGen);
    }

    public boolean generate(ServletWriter out, String phase) throws JspEngineException {
      Object page = attrs.get("page");
      if (page == null) {
        // A missing page attribute is reported at the start of the element.
        throw new JspParseException(start, "<jsp:forward> has no page attribute");
      }

      // the rest of the page is not evaluated: SkipPageException ends the page (or the tag file)
      out.println("if (true) {");
      out.pushIndent();
      String pageValue = generateAttributeValue(out, page, String.class);
      // Forward has no flush argument, so null is passed.
      generateDispatch(out, "forward", pageValue, null, phase);
      out.println("throw new javax.servlet.jsp.SkipPageException();");
      out.popIndent();
      out.println("}");
      return true;
    }
  }
}
