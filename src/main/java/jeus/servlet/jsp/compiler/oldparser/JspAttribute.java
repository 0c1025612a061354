/*
 * Represents one jsp:attribute value together with the Generator that produces its code. For a
 * fragment attribute the constructor obtains a class name from the code generator and uses a
 * FragmentClassGenerator; otherwise it uses a JspAttributeGenerator. generate either emits an
 * instance of the fragment class and defers the class body to the split service-method phase, or
 * writes the value code at once.
 */
package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

public class JspAttribute extends Attribute {

  private Generator generator;
  private String fragmentClassName;

  public JspAttribute(String attr, String varname, boolean trim, boolean jspFragment, CodeGenerator codeGen) {
    super(attr, varname, trim, jspFragment);

    if (jspFragment) {
      fragmentClassName = codeGen.getJspFragmentClassName();
      generator = new FragmentClassGenerator(this, fragmentClassName);
    } else {
      generator = new JspattributeParser.JspAttributeGenerator(this);
    }
  }

  Generator getGenerator() {
    return generator;
  }

  /**
   * The extra parameters are ignored and the result is always null; the work is done by the
   * four-argument overload.
   */
  public String generate(ServletWriter out, CodeGenerator codeGen, boolean isJspDocument, String defaultNamespace,
      Class returnType, Class propEditor, String pageContextName, String parentTagName) throws JspEngineException {
    generate(out, codeGen, pageContextName, parentTagName);
    return null;
  }

  /**
   * Only the first child is trimmed forward and only the last backward; with a single child both
   * apply to the same generator, and an empty body is left alone.
   */
  public void trim() {
    if (!trim)
      return;
    int size = generator.children.size();
    if (size == 0)
      return;

    Generator gen = (Generator) generator.children.get(0);
    if (gen instanceof TrimEnable) {
      ((TrimEnable) gen).forwardTrim();
    }
    gen = (Generator) generator.children.get(size - 1);
    if (gen instanceof TrimEnable) {
      ((TrimEnable) gen).backwardTrim();
    }
  }

  public void generate(ServletWriter out, CodeGenerator codeGen, String pageContextName, String parentTagName)
      throws JspEngineException {

    if (jspFragment) {
      // For class F, variable v, context pc and parent t this emits "F v = new F(pc, t);", and the
      // class body itself is produced later in the split phase.
      out.println(fragmentClassName + " " + variableName + " = new " + fragmentClassName + "(" + pageContextName + ", "
          + parentTagName + ");");
      codeGen.addGenerator(generator, "SplittedServiceMethodPhase");
    } else {
      generator.generate(out, "ServiceMethodPhase");
    }
  }
}
