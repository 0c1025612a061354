/*
 * Parses a JSP page directive of the form <%@ page attr="..." %>, records it in the XML view and
 * passes it to the code generator. accept returns false with the reader reset whenever the text
 * after <%@ is not a page directive, so other directive parsers can try the same position. When
 * the DEFAULT_PAGE_DIRECTIVE context property is on, a directive that starts with none of the
 * other known directive names is also treated as a page directive, and its attributes are read
 * straight after <%@.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.ErrorMsgManager;

/**
 * PageDirectiveParser class.
 * PageDirectiveParser 클래스
 * 
 */
public class PageDirectiveParser extends Parser {
  /* Syntax. 
   * -=-=-=-
   * <%@ page language="java" 
   *       extends="className" 
   *       import="{package.class | package.*}, ..."
   *       session="true | false"
   *       buffer="none | 8 kb | sizekb"
   *       autoFlush="true | false"
   *       isThreadSafe="true | false"
   *       info="text"
   *       errorPage="relativeErrorUrl" 
   *       contentType="mineType;charset=characterSet" | "mimeType"
   *       pageEncoding="characterSet | ANY" 
   *       %>
   *
   * Other Conventions:
   *   <%@ include   file="relativeUrl" %>
   *   <%@ taglib    uri="tagLibraryURI" prefix="tagPrefix" %>
   */
  
  // PENDING: 이 값들이 static으로 선언되는 것이 맞는것인가?
  private static final String OPEN_DIRECTIVE  = "<%@";
  private static final String CLOSE_DIRECTIVE = "%>";
  private static final String DIRECTIVE = "page";
  /**
   * These names stop the nameless-directive fallback, so <%@ taglib ... %> and similar directives
   * are left to their own parsers.
   */
  private static final String [] ANOTHER_DIRECTIVES = new String[] {
      "taglib", "include", "tag", "attribute", "variable",
  };

  // PENDING: 이 값들이 static으로 선언되는 것이 맞는것인가?
  private final static String[] validAttributes =  {
      "language", 
      "extends", 
      "implements", 
      "import", 
      "session",        
      "buffer", 
      "autoFlush", 
      "isThreadSafe", 
      "info", 
      "errorPage", 
      "errpage", 
      "isErrorPage",
      "contentType",
      "pageEncoding",
      "isELIgnored"
  };

  public PageDirectiveParser() {
  }
  
  public PageDirectiveParser(boolean _isInvalidated) {
  	super(_isInvalidated);
  }
  
  public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer, Parser parentParser)
    throws JspEngineException 
  {
    String match = null;
  	if (!reader.matches(OPEN_DIRECTIVE)) return false;	
    // start marks the '<' of <%@, the point that every false return rewinds to.
    Mark start = reader.mark();
    reader.reset(start);
    reader.advance(OPEN_DIRECTIVE.length());
    reader.skipSpaces();
    if (reader.matches(DIRECTIVE)) {
      match = DIRECTIVE;
    }
    if (match != null) {
      reader.advance(match.length());
    } else if (PropertyUtil.getContextPropertiesFromCurrentThread().DEFAULT_PAGE_DIRECTIVE.value.booleanValue()) {
      // A directive without a name is treated as a page directive
      for (String directive : ANOTHER_DIRECTIVES) {
        if (reader.matches(directive)) {
          reader.reset (start);
          return false;
        }
        match = DIRECTIVE;
      }
    } else {
      reader.reset(start);
      return false;
    }
  	
    // The invalidated check runs only after the text is known to be a page directive, so other
    // directives still fall through normally.
    if (isInvalidated) {
      throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5681, "page directive"));
    }
    
    Hashtable attrs = reader.parseTagAttributes2();
    // The parsed attribute keys are checked against validAttributes, which also lists the errpage
    // spelling next to errorPage.
    JspParser.checkAttributes("PageDirective", attrs.keys(), validAttributes);

    reader.skipSpaces();
    if (!reader.matches(CLOSE_DIRECTIVE)) {
      throw new JspParseException(reader.mark(), ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5570));
    }
    reader.advance(CLOSE_DIRECTIVE.length());
    Mark stop = reader.mark();
    // Every path that reaches this line has set match to page.
    xmlViewer.addDirective(match, attrs);	// Process the xmlViewer.

    codeGen.handleDirective(DIRECTIVE, start, stop, attrs);
    
    return true;
  }
  
}
