package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;

/**
 * Parser class. All parsers should extend from this class.
 * 
 */
public abstract class Parser {

  /**
   * When set, subclasses throw a parse error as soon as their element is recognized instead of
   * processing it.
   */
  boolean isInvalidated;
  
  public Parser() {
  }
  
  public Parser(boolean _isInvalidated) {
  	isInvalidated = _isInvalidated;
  }

  /**
   * Returns false when the input does not start with this parser's element. parentParser is the
   * enclosing parser, which children use to check where they are placed.
   */
  public abstract boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser) throws JspEngineException;

}
