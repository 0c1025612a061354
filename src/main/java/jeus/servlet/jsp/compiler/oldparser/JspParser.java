/*
 * Drives the parsing of a JSP page or tag file by offering each position in the JspReader's input
 * to an ordered list of Parser instances. The first parser whose accept returns true consumes the
 * construct; any content no parser accepts is collected in caw and later passed to the
 * CodeGenerator as character data. The list is one of eight static, shared lists, and
 * setCurrentParser picks it at every step according to the document mode (XML syntax or standard
 * syntax), whether this is a tag file, and whether the JspProperty marks scripting invalid. parse
 * wraps the loop with implicit prelude and coda includes, repeats it for each file the reader
 * pops, and finally validates through JspXmlViewer.
 */
package jeus.servlet.jsp.compiler.oldparser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.jsp.tagext.TagFileInfo;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.JspProperty;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.servlet.property.WebProperties;
import jeus.util.ErrorMsgManager;

public class JspParser {
  /**
   * Parser lists are tried in vector order and the first accept wins, so order sets priority; the
   * lists are static, so every JspParser shares the same Parser instances.
   */
  private static final Vector parsers = new Vector();
  private static final Vector parsers_invalidScriptlet = new Vector();
  private static final Vector xmlParsers = new Vector();
  private static final Vector xmlParsers_invalidScriptlet = new Vector();
  /**
   * Used only by isJspDocument to detect an opening root element; its accept result becomes
   * jspRootExist.
   */
  private static final Parser jspDocumentStartParser = 
    new JspDocumentStartParser();
  /**
   * Reassigned by setCurrentParser before each parsing step, so it always points at one of the
   * eight static lists.
   */
  private Vector currentParser;
  private static final Vector tagFileParsers = new Vector();
  private static final Vector tagFileParsers_invalidScriptlet = new Vector();
  private static final Vector xmlTagFileParsers = new Vector();
    private static final Vector xmlTagFileParsers_invalidScriptlet = 
      new Vector();
  private JspProperty jspProperty;
  /**
   * Set by isJspDocument; parseJspDocument uses it to decide the XML declaration and to require an
   * accepted XmlRootEndParser.
   */
  public boolean jspRootExist;
  public boolean isJspDocument = false;
  /**
   * Null means undecided; parseJspDocument then fills in "true" or "false", and only the exact
   * string "true" emits a prolog.
   */
  private String _addXmlDeclaration = null;
  private TagFileInfo tagFileInfo = null;
  
    public boolean isXml = false;
    
  private boolean tagFile;
  private JspReader reader;
  private CodeGenerator codeGen;
  /**
   * Holds unmatched content between flushes; every flushCharData variant replaces it with a new
   * writer after passing its contents on.
   */
  CharArrayWriter caw;
  /**
   * Only the standard-syntax loop passes this viewer to parsers and feeds it text; top-level parse
   * validates it at the end.
   */
  JspXmlViewer xmlViewer;
  private boolean inHtmlScript = false;
  private boolean WebApp_2_3;
  /**
   * When true, the final xmlViewer validation in parse is skipped.
   */
  private boolean resolveEncodingPhase;
  
    static{
      // for normal case
      parsers.addElement(new JspRootParser(true));
      // The invalid-scripting lists below build DeclarationParser, ExpressionParser and
      // ScriptletParser with true; what that flag changes is up to those classes.
      parsers.addElement(new FallbackParser(true));
      parsers.addElement(new JspparamsParser(true));
      parsers.addElement(new ParamParser(true));
      parsers.addElement(new ExpressionEvaluatorParser());
      parsers.addElement(new ElementParser());
      parsers.addElement(new JspOutputParser(true));
      parsers.addElement(new JspattributeParser(true));
      parsers.addElement(new InvokeParser());
      parsers.addElement(new JspbodyParser(true));
      parsers.addElement(new TagFileTagDirectiveParser(true));
      parsers.addElement(new TagFileAttributeDirectiveParser(true));
      parsers.addElement(new TagFileVariableDirectiveParser(true));
      parsers.addElement(new PageDirectiveParser());
      parsers.addElement(new IncludeDirectiveParser());
      parsers.addElement(new TaglibDirectiveParser());
      parsers.addElement(new IncludeParser());
      parsers.addElement(new ForwardParser());
      parsers.addElement(new CommentParser());
      parsers.addElement(new DeclarationParser());
      parsers.addElement(new ExpressionParser());
      parsers.addElement(new ScriptletParser());
      parsers.addElement(new BeanParser());
      parsers.addElement(new GetPropertyParser());
      parsers.addElement(new SetPropertyParser());
      parsers.addElement(new PluginParser());
      parsers.addElement(new TextParser());
      parsers.addElement(new QuoteEscapeParser());
      parsers.addElement(new XmlPageDirectiveParser());
      parsers.addElement(new XmlIncludeDirectiveParser());
      parsers.addElement(new CustomTagParser());
          
      // for invalid scripting case
      parsers_invalidScriptlet.addElement(new JspRootParser(true));
      parsers_invalidScriptlet.addElement(new FallbackParser(true));
      parsers_invalidScriptlet.addElement(new JspparamsParser(true));
      parsers_invalidScriptlet.addElement(new ParamParser(true));
      parsers_invalidScriptlet.addElement(new ExpressionEvaluatorParser());
      parsers_invalidScriptlet.addElement(new ElementParser());
      parsers_invalidScriptlet.addElement(new JspOutputParser(true));
      parsers_invalidScriptlet.addElement(new JspattributeParser(true));
      parsers_invalidScriptlet.addElement(new JspbodyParser(true));
      parsers_invalidScriptlet.addElement(new TagFileTagDirectiveParser(true));
      parsers_invalidScriptlet.addElement(
        new TagFileAttributeDirectiveParser(true));
      parsers_invalidScriptlet.addElement(
        new TagFileVariableDirectiveParser(true));
           
      parsers_invalidScriptlet.addElement(new PageDirectiveParser());
      parsers_invalidScriptlet.addElement(new IncludeDirectiveParser());
      parsers_invalidScriptlet.addElement(new TaglibDirectiveParser());
      parsers_invalidScriptlet.addElement(new IncludeParser());
      parsers_invalidScriptlet.addElement(new ForwardParser());
      parsers_invalidScriptlet.addElement(new CommentParser());
      parsers_invalidScriptlet.addElement(new DeclarationParser(true));
      parsers_invalidScriptlet.addElement(new ExpressionParser(true));
      parsers_invalidScriptlet.addElement(new ScriptletParser(true));
      parsers_invalidScriptlet.addElement(new BeanParser());
      parsers_invalidScriptlet.addElement(new GetPropertyParser());
      parsers_invalidScriptlet.addElement(new SetPropertyParser());
      parsers_invalidScriptlet.addElement(new PluginParser());
      parsers_invalidScriptlet.addElement(new TextParser());
      parsers_invalidScriptlet.addElement(new QuoteEscapeParser());
      parsers_invalidScriptlet.addElement(new XmlPageDirectiveParser());
      parsers_invalidScriptlet.addElement(new XmlIncludeDirectiveParser());
      parsers_invalidScriptlet.addElement(new CustomTagParser());
          
      // for JSP Document
      xmlParsers.addElement(new ExpressionEvaluatorParser());
      xmlParsers.addElement(new ElementParser());
      xmlParsers.addElement(new JspOutputParser());
      xmlParsers.addElement(new JspattributeParser(true));
      xmlParsers.addElement(new JspbodyParser(true));
      xmlParsers.addElement(new InvokeParser());
      xmlParsers.addElement(new XmlTagDirectiveParser(true));
      xmlParsers.addElement(new XmlPageDirectiveParser());
      xmlParsers.addElement(new XmlIncludeDirectiveParser());
      xmlParsers.addElement(new DeclarationParser());
      xmlParsers.addElement(new ScriptletParser());
      xmlParsers.addElement(new ExpressionParser());
      xmlParsers.addElement(new CommentParser());
      xmlParsers.addElement(new IncludeParser());
      xmlParsers.addElement(new ForwardParser());
      xmlParsers.addElement(new BeanParser());
      xmlParsers.addElement(new GetPropertyParser());
      xmlParsers.addElement(new SetPropertyParser());
      xmlParsers.addElement(new PluginParser());
      xmlParsers.addElement(new TextParser());
      xmlParsers.addElement(new XmlRootEndParser());
      xmlParsers.addElement(new XmlCdataParser());
      xmlParsers.addElement(new CustomTagParser());
          
      // Scripting-invalid list for XML syntax; here ExpressionEvaluatorParser sits near the end
      // rather than first, which changes which parser gets a position first.
      xmlParsers_invalidScriptlet.addElement(new ElementParser());
      xmlParsers_invalidScriptlet.addElement(new JspOutputParser());
      xmlParsers_invalidScriptlet.addElement(new JspattributeParser(true));
      xmlParsers_invalidScriptlet.addElement(new JspbodyParser(true));
      xmlParsers_invalidScriptlet.addElement(new XmlTagDirectiveParser(true));
      xmlParsers_invalidScriptlet.addElement(new XmlPageDirectiveParser());
      xmlParsers_invalidScriptlet.addElement(new XmlIncludeDirectiveParser());
      
      xmlParsers_invalidScriptlet.addElement(new DeclarationParser(true));
      xmlParsers_invalidScriptlet.addElement(new ScriptletParser(true));
      xmlParsers_invalidScriptlet.addElement(new ExpressionParser(true));
      xmlParsers_invalidScriptlet.addElement(new CommentParser());
      xmlParsers_invalidScriptlet.addElement(new IncludeParser());
      xmlParsers_invalidScriptlet.addElement(new ForwardParser());
      xmlParsers_invalidScriptlet.addElement(new BeanParser());
      xmlParsers_invalidScriptlet.addElement(new GetPropertyParser());
      xmlParsers_invalidScriptlet.addElement(new SetPropertyParser());
      xmlParsers_invalidScriptlet.addElement(new PluginParser());
      xmlParsers_invalidScriptlet.addElement(new TextParser());
      xmlParsers_invalidScriptlet.addElement(new XmlRootEndParser());
      xmlParsers_invalidScriptlet.addElement(new XmlCdataParser());
      xmlParsers_invalidScriptlet.addElement(new ExpressionEvaluatorParser());
      xmlParsers_invalidScriptlet.addElement(new CustomTagParser());
          
      // for tag file normal case
      tagFileParsers.addElement(new JspRootParser(true));
      // Tag-file lists add DoBodyParser and build PageDirectiveParser with true, while the tag,
      // attribute and variable directive parsers use their no-argument constructors.
      tagFileParsers.addElement(new FallbackParser(true));
      tagFileParsers.addElement(new JspparamsParser(true));
      tagFileParsers.addElement(new ParamParser(true));
      tagFileParsers.addElement(new PageDirectiveParser(true));
      tagFileParsers.addElement(new ElementParser());
      tagFileParsers.addElement(new JspOutputParser(true));
      tagFileParsers.addElement(new ExpressionEvaluatorParser());
      tagFileParsers.addElement(new IncludeDirectiveParser());
      tagFileParsers.addElement(new TaglibDirectiveParser());
      tagFileParsers.addElement(new TagFileTagDirectiveParser());
      tagFileParsers.addElement(new TagFileAttributeDirectiveParser());
      tagFileParsers.addElement(new TagFileVariableDirectiveParser());
      tagFileParsers.addElement(new InvokeParser());
      tagFileParsers.addElement(new JspbodyParser());
      tagFileParsers.addElement(new DoBodyParser());
      tagFileParsers.addElement(new IncludeParser());
      tagFileParsers.addElement(new ForwardParser());
      tagFileParsers.addElement(new CommentParser());
      tagFileParsers.addElement(new DeclarationParser());
      tagFileParsers.addElement(new ExpressionParser());
      tagFileParsers.addElement(new ScriptletParser());
      tagFileParsers.addElement(new BeanParser());
      tagFileParsers.addElement(new GetPropertyParser());
      tagFileParsers.addElement(new SetPropertyParser());
      tagFileParsers.addElement(new PluginParser());
      tagFileParsers.addElement(new TextParser());
      tagFileParsers.addElement(new QuoteEscapeParser());
      tagFileParsers.addElement(new CustomTagParser());
          
      // for tag file invalid scripting case
      tagFileParsers_invalidScriptlet.addElement(new JspRootParser(true));
      tagFileParsers_invalidScriptlet.addElement(new FallbackParser(true));
      tagFileParsers_invalidScriptlet.addElement(new JspparamsParser(true));
      tagFileParsers_invalidScriptlet.addElement(new ParamParser(true));
      tagFileParsers_invalidScriptlet.addElement(
        new PageDirectiveParser(true));
      tagFileParsers_invalidScriptlet.addElement(new JspOutputParser(true));
      tagFileParsers_invalidScriptlet.addElement(
        new ExpressionEvaluatorParser());
      tagFileParsers_invalidScriptlet.addElement(new IncludeDirectiveParser());
      tagFileParsers_invalidScriptlet.addElement(new TaglibDirectiveParser());
      tagFileParsers_invalidScriptlet.addElement(
        new TagFileTagDirectiveParser());
      tagFileParsers_invalidScriptlet.addElement(
        new TagFileAttributeDirectiveParser());
      tagFileParsers_invalidScriptlet.addElement(
        new TagFileVariableDirectiveParser());
      tagFileParsers_invalidScriptlet.addElement(new IncludeParser());
      tagFileParsers_invalidScriptlet.addElement(new ForwardParser());
      tagFileParsers_invalidScriptlet.addElement(new CommentParser());
      tagFileParsers_invalidScriptlet.addElement(new DeclarationParser(true));
      tagFileParsers_invalidScriptlet.addElement(new ExpressionParser(true));
      tagFileParsers_invalidScriptlet.addElement(new ScriptletParser(true));
      tagFileParsers_invalidScriptlet.addElement(new BeanParser());
      tagFileParsers_invalidScriptlet.addElement(new GetPropertyParser());
      tagFileParsers_invalidScriptlet.addElement(new SetPropertyParser());
      tagFileParsers_invalidScriptlet.addElement(new PluginParser());
      tagFileParsers_invalidScriptlet.addElement(new TextParser());
      tagFileParsers_invalidScriptlet.addElement(new QuoteEscapeParser());
      tagFileParsers_invalidScriptlet.addElement(new CustomTagParser());
        
      // for tag file JSP Document
      xmlTagFileParsers.addElement(new XmlPageDirectiveParser(true));
      // XML tag-file lists also recognise attribute and variable directives in XML form.
      xmlTagFileParsers.addElement(new XmlTagDirectiveParser());
      xmlTagFileParsers.addElement(new XmlIncludeDirectiveParser());
      xmlTagFileParsers.addElement(new XmlAttributeDirectiveParser());
      xmlTagFileParsers.addElement(new XmlVariableDirectiveParser());
      xmlTagFileParsers.addElement(new ElementParser());
      xmlTagFileParsers.addElement(new InvokeParser());
      xmlTagFileParsers.addElement(new JspbodyParser());
      xmlTagFileParsers.addElement(new DoBodyParser());
      xmlTagFileParsers.addElement(new JspOutputParser());
      xmlTagFileParsers.addElement(new DeclarationParser());
      xmlTagFileParsers.addElement(new ScriptletParser());
      xmlTagFileParsers.addElement(new ExpressionParser());
      xmlTagFileParsers.addElement(new CommentParser());
      xmlTagFileParsers.addElement(new IncludeParser());
      xmlTagFileParsers.addElement(new ForwardParser());
      xmlTagFileParsers.addElement(new BeanParser());
      xmlTagFileParsers.addElement(new GetPropertyParser());
      xmlTagFileParsers.addElement(new SetPropertyParser());
      xmlTagFileParsers.addElement(new PluginParser());
      xmlTagFileParsers.addElement(new TextParser());
      xmlTagFileParsers.addElement(new XmlRootEndParser());
      xmlTagFileParsers.addElement(new XmlCdataParser());
      xmlTagFileParsers.addElement(new ExpressionEvaluatorParser());
      xmlTagFileParsers.addElement(new CustomTagParser());
          
      // for tag file JSP Document invalid scripting case
      xmlTagFileParsers_invalidScriptlet.addElement(
        new XmlPageDirectiveParser(true));
      xmlTagFileParsers_invalidScriptlet.addElement(new XmlTagDirectiveParser());
      xmlTagFileParsers_invalidScriptlet.addElement(
        new XmlIncludeDirectiveParser());
      xmlTagFileParsers_invalidScriptlet.addElement(
        new XmlAttributeDirectiveParser());
      xmlTagFileParsers_invalidScriptlet.addElement(
        new XmlVariableDirectiveParser());
      xmlTagFileParsers_invalidScriptlet.addElement(
        new DeclarationParser(true));
      xmlTagFileParsers_invalidScriptlet.addElement(new ScriptletParser(true));
      xmlTagFileParsers_invalidScriptlet.addElement(new ExpressionParser(true));
      xmlTagFileParsers_invalidScriptlet.addElement(new JspOutputParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new CommentParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new IncludeParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new ForwardParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new BeanParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new GetPropertyParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new SetPropertyParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new PluginParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new TextParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new XmlRootEndParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new XmlCdataParser());
      xmlTagFileParsers_invalidScriptlet.addElement(
        new ExpressionEvaluatorParser());
      xmlTagFileParsers_invalidScriptlet.addElement(new CustomTagParser());
  }
  
  
  
  /**
   * Equivalent to the four-argument constructor with tagFile false.
   */
  public JspParser(JspReader reader, CodeGenerator gen, boolean resolveEncoding)  {
    this(reader, gen, resolveEncoding, false);
  }
  
  /**
   * Registers this parser with the generator first. jspProperty is filled only for a
   * JspCodeGenerator and tagFileInfo only for a TagFileCodeGenerator; isJspDocument reads
   * tagFileInfo whenever jspProperty is null.
   */
  public JspParser(JspReader reader, CodeGenerator gen, boolean resolveEncoding, boolean tagFile) {
    this.reader = reader;
    this.codeGen = gen;
    this.codeGen.setJspParser(this);
    caw = new CharArrayWriter();
    // The viewer is keyed by the generator's JSP URI, so getJspURI must already answer at
    // construction time.
    xmlViewer = new JspXmlViewer(this.codeGen.getJspURI());
    this.tagFile = tagFile;    
    resolveEncodingPhase = resolveEncoding;
    
    if(codeGen instanceof JspCodeGenerator) {
      this.jspProperty = 
        ((JspCodeGenerator)codeGen).getCtxt().getReloader().getJspProperty();
    }
    if(codeGen instanceof TagFileCodeGenerator) {
      this.tagFileInfo = 
        ((TagFileCodeGenerator)codeGen).getTagFileClassHandler().getTagFileInfo();
    }
  }
    
    public boolean isTagFile() {
      return this.tagFile;
    }
    
    /**
     * Passes the buffered text to the generator; trailing whitespace is stripped only when
     * J2EE_COMPATIBLE is on and eof is true. Example: "abc \n\t" scans back from index 5 to 'c' at
     * index 2, so i=2 < n=5 and "abc" is emitted. Text made entirely of whitespace leaves i=-1,
     * and nothing is emitted.
     */
    void flushCharData(boolean eof) throws JspEngineException {
        char a[] = caw.toCharArray();
        if (a.length != 0) {
            char trimd[] = null;
            if(WebProperties.J2EE_COMPATIBLE.value.booleanValue() && eof) {
              
              // If eof and J2ee compatible mode,
              // remove trailing whitespace.
              int n, i;
              // n keeps the last index so that i < n tells whether any whitespace was actually
              // found and needs copying away.
              for(i=a.length-1, n=i; i >=0; i--){
                if(!Character.isWhitespace(a[i])){
                  break;
                }
              }
              
              if(i < 0){
                trimd = null;
              } else if(i<n){
                trimd = new char[i+1];
                System.arraycopy(a, 0, trimd, 0, i+1);
              } else {
                // Nothing trailing to strip, so the original array is reused without copying.
                trimd = a;
              }
            } else {
              trimd = a;
            }
            if(trimd != null){
              this.codeGen.handleCharData(trimd);
            }
        }
        // The buffer is reset even when it was empty or fully trimmed, so no text carries over
        // into the next flush.
        this.caw = new CharArrayWriter();
  }
  
     void flushCharData() throws JspEngineException {
         flushCharData(false);
     }

    /**
     * Stack variant: no trimming, and the generator receives the output stack with the text.
     */
    void flushCharData(Stack outStack) throws JspEngineException {
        char[] chars = caw.toCharArray();
        if (chars.length != 0) {
            this.codeGen.handleCharData(caw.toCharArray(), outStack);
        }
        caw = new CharArrayWriter();
    }

    /**
     * Mark variant: the start and stop marks are passed to the generator together with the
     * buffered text.
     */
    void flushCharData(Mark start, Mark stop) throws JspEngineException {
        char[] chars = caw.toCharArray();
        if (chars.length != 0) {
            this.codeGen.handleCharData(start, stop, caw.toCharArray());
        }
        caw = new CharArrayWriter();
    }

    void setInHtmlScript(boolean value) {
        this.inHtmlScript = value;
    }

    boolean isInHtmlScript() {
        return this.inHtmlScript;
    }

    /**
     * With no JspProperty, only the normal lists are used. Otherwise isScriptingInvalid picks the
     * invalid-scripting family. Example: tagFile true, isJspDoc true, scripting invalid gives
     * xmlTagFileParsers_invalidScriptlet.
     */
    private void setCurrentParser(boolean isJspDoc) {
      if(this.jspProperty == null) {
        if(tagFile){
          this.currentParser = isJspDoc ? xmlTagFileParsers : tagFileParsers;
        } else {
          this.currentParser = isJspDoc ? xmlParsers : parsers;
        }
        return;
      }

      if (this.jspProperty.isScriptingInvalid()) {
        if (tagFile) {
          currentParser = isJspDoc ? xmlTagFileParsers_invalidScriptlet :
            tagFileParsers_invalidScriptlet;
        } else {
          currentParser = isJspDoc ? xmlParsers_invalidScriptlet : 
            parsers_invalidScriptlet;
        }
      } else {
        if (tagFile) {
            currentParser = isJspDoc ? xmlTagFileParsers : tagFileParsers;
        } else {
          currentParser = isJspDoc ? xmlParsers : parsers;
        }
      }
    }

  /**
   * Top-level entry: localParsing false, so the prelude, the coda and the final validation all
   * run.
   */
  public void parse() throws JspEngineException {
    parse(null, null, null, null, false);
  }
    
    /**
     * The trailing true is localParsing, not the tagFile flag, so tag files skip the prelude, the
     * coda and validation.
     */
    public void parseTagFile() throws JspEngineException {
        parse(null, null, null, null, true);
    }

  /**
   * until stops parsing once the reader matches that string; accept, when given, replaces the
   * current list; notAccept parsers are run on every step with their results ignored. localParsing
   * suppresses the implicit includes and validation.
   */
  public void parse(Parser parentParser, String until, Vector accept,
      Vector notAccept, boolean localParsing) throws JspEngineException {
    boolean untilMatched = false;

    // Prelude includes go through the generator's include directive handling before any page
    // content is read.
    if (!localParsing && this.jspProperty != null) {
      // handle implicit include-prelude
      doImplicitIncludes(this.jspProperty.getIncludePrelude());
    }

    // The mode is chosen again for each file, because a popped or included file may use the other
    // syntax. The loop ends once until matches or popFile reports no further file.
    do {
      if(this.reader.isJspDocument()) {
        setCurrentParser(true);
        untilMatched = parseJspDocument(parentParser, until, accept, notAccept);
      } else {
        setCurrentParser(false);
        untilMatched = parseJspPage(parentParser, until, accept, notAccept);
      }
    } while (untilMatched == false && this.reader.popFile());

    if (!localParsing && this.jspProperty != null) {
      // Pops every remaining file without parsing it, so the coda starts from an empty file stack.
      while (this.reader.popFile()) {
        // drain out to EOF (though probably already there)
      }
      // handle implicit include-coda
      if (doImplicitIncludes(this.jspProperty.getIncludeCoda())) {
          // Coda files are parsed only when at least one include directive succeeded, and here the
          // until result is ignored.
          do {
          if(this.reader.isJspDocument()) {
              setCurrentParser(true);
              parseJspDocument(parentParser, until, accept, notAccept);
            } else {
              setCurrentParser(false);
              parseJspPage(parentParser, until, accept, notAccept);
            }
          } while (this.reader.popFile());
      }
    }

    // validate elements
    if(!resolveEncodingPhase && !localParsing){
      // Validation runs once, after the outermost parse, and never during the encoding-resolution
      // pass.
      this.xmlViewer.validate();
    }
  }

    /**
     * Sets isXml from JspProperty.isXml or, for tag files, from a ".tagx" path, and always runs
     * the start parser to set jspRootExist. It returns true early for an XML-configured page or a
     * .tagx file; otherwise the result is jspRootExist. Example: a page with isXml false and no
     * root element yields false, overwriting the provisional true.
     */
    public boolean isJspDocument() throws JspEngineException {

      if ( this.jspProperty != null ) {
          isJspDocument = true;
          if(jspProperty.isXml()){
            isXml = true;
          }
      }
      else {
          String path = this.tagFileInfo.getPath();
          boolean tagx = ( path != null && path.endsWith(".tagx") );
          if(tagx){
            isXml = true;
          }
      }

      // The start parser receives no viewer and no parent parser; its effect on the reader
      // position is up to that parser.
      jspRootExist = this.jspDocumentStartParser.accept(codeGen, reader, this, null, null);

      if ( this.jspProperty != null ) {
          isJspDocument = true;
          if(jspProperty.isXml()){
            return isJspDocument;
          }
      }
      else {
          String path = this.tagFileInfo.getPath();
          boolean tagx = ( path != null && path.endsWith(".tagx") );
          if(tagx){
            isJspDocument = true;
            return isJspDocument;
          }
      }
      
      isJspDocument = jspRootExist;
 
      return isJspDocument;
    }

  /**
   * Walks both the outer and inner lists from last to first, so [[a,b],[c]] issues include
   * directives for c, b, then a. Each path becomes a "file" attribute holding a one-element
   * Vector. An exception is printed and skipped, so later paths are still tried. Returns true if
   * any directive call completed.
   */
  private boolean doImplicitIncludes(List<List<String>> includes) {
      boolean ret = false;
      if (includes != null) {
          for (int i = includes.size()-1; i >= 0; i--) {
              List<String> paths = includes.get(i);
              for (int j = paths.size()-1; j >= 0; j--) {
                  String path = paths.get(j);          
                  Vector includeList = new Vector();
                  includeList.add(path);
                  Hashtable attrs = new Hashtable();
                  attrs.put("file", includeList);
                  try{
                    this.codeGen.handleDirective("include", null, null, attrs);
                    ret = true;
                  }catch(Exception e){
                    e.printStackTrace();
                  }
              }
          }
      }
      return ret;
  }

    /**
     * Any non-null value other than "true" suppresses the prolog; setting it before parsing
     * overrides the automatic decision.
     */
    public void setXmlDeclaration(String declaration) {
      this._addXmlDeclaration = declaration;
    }

  /**
   * XML-syntax loop. Each step checks until, reselects the list from the reader's jspDocument
   * flag, runs the notAccept parsers, then tries parsers with null as the viewer. After the input
   * ends it decides on the prolog, flushes, and checks that the root element was closed. Returns
   * true only when until matched.
   */
  private boolean parseJspDocument(Parser parentParser, String until,
      Vector accept, Vector notAccept) throws JspEngineException {
    boolean accepted, xmlEnd = false;
    
    Parser p;

    while (this.reader.hasMoreInput()) {
      if (until != null && reader.matches(until)) {
        return true;
      }
      
      setCurrentParser(this.reader.jspDocument);
  
      Enumeration e = currentParser.elements();
      
      // A caller-supplied accept list fully replaces the current list for this step.
      if(accept != null) {
        e = accept.elements();
      }
      // notAccept parsers are invoked for their side effects only; whatever they return does not
      // end the step.
      if(notAccept != null) {
        Enumeration f = notAccept.elements();
        while(f.hasMoreElements()) {
          p = (Parser)f.nextElement();
          p.accept(codeGen, reader, this, null, parentParser);
        }
      }
      
      accepted = false;
      while(e.hasMoreElements()) {
	p = (Parser)e.nextElement(); 
	// The reader position is marked before each attempt, so every parser starts from a fresh mark.
	this.reader.mark();
	if(p.accept(codeGen, reader, this, null, parentParser)){
	    accepted = true;
	    // Remembers that the closing root element was consumed, for the check after the loop.
	    if(p instanceof XmlRootEndParser){
	      xmlEnd = true;
	    }
	    break;
	  }
      }
      if (!accepted) {
	String s = reader.nextContent();

        // Only trailing CR and LF are removed, so "text \r\n" becomes "text " and the space stays.
        s = trimLine(s);

	if (s.length() > 0){
	  caw.write(s, 0, s.length());
        }
      }
    }
    
    // Decided once per JspParser: never for tag files, "true" for a JSP document without a root
    // element, "false" otherwise.
    if(_addXmlDeclaration == null){
      if(tagFile) {
        // no XML declaration for a tag-file
        _addXmlDeclaration = "false";
      } else if(!jspRootExist && isJspDocument){
        _addXmlDeclaration = "true";
      } else {
        _addXmlDeclaration = "false";
      }
    }
    if(_addXmlDeclaration.equals("true") 
       && !codeGen.isXmlPrologGenerated()){
      // prepare XML prolog
      CharArrayWriter tmp = new CharArrayWriter();
      try{
        tmp.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      }catch(IOException ioe){
        ioe.printStackTrace();
      }

      // The prolog goes to the generator directly rather than through caw, so it comes before the
      // buffered text flushed below.
      codeGen.handleCharData(tmp.toCharArray(), 0);
      
      // To prevent duplicate processes if following declarations 
      // occurs.
      codeGen.setXmlPrologGenerated(true);
    }
  

    // eof is true here, so J2EE-compatible mode trims trailing whitespace from the last chunk.
    flushCharData(true);
    
    // A root element that was opened but never matched by XmlRootEndParser is an error, except
    // when generating a tag file; the exception carries the current reader mark.
    if(xmlEnd == false && jspRootExist==true && !(codeGen instanceof TagFileCodeGenerator)) {
      throw new JspParseException(reader.mark(),ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5571, 
        "<jsp:root>"));
    }
    return false;
  }
  
  // Trim the new lines at the end
  private String trimLine(String s){
    // Scans back past trailing newline characters; an empty string or one made only of "\r\n"
    // returns "".
    char[] value = s.toCharArray();
    int off;
    for (off = value.length - 1; off >= 0; off--) {
      char c = value[off];
      if (c != '\n' && c != '\r') {
        break;
      }
    }
    return s.substring(0, off + 1);
  
  }


  /**
   * Standard-syntax loop: like parseJspDocument, but parsers receive xmlViewer, each accept ends
   * the viewer's current text, and unmatched content is not newline-trimmed. Returns true only
   * when until matched.
   */
  private boolean parseJspPage(Parser parentParser, String until,
      Vector accept, Vector notAccept) throws JspEngineException {
    boolean accepted;

    Parser p;
    while (this.reader.hasMoreInput()) {
      if (until != null && reader.matches(until)) {
        return true;
      }

      setCurrentParser(this.reader.jspDocument);

      Enumeration e = currentParser.elements();

      if(accept != null) {
        e = accept.elements();
      }
      if(notAccept != null) {
        Enumeration f = notAccept.elements();
        while(f.hasMoreElements()) {
          p = (Parser)f.nextElement();
          p.accept(codeGen, reader, this, null, parentParser);
        }
      }

      accepted = false;

      while(e.hasMoreElements()) {
        p = (Parser)e.nextElement();
        this.reader.mark();
        if(p.accept(codeGen, reader, this, this.xmlViewer, parentParser)){
          accepted = true;
          this.xmlViewer.textEnd();
          break;
        }
      }

      if (!accepted) {
        String s = reader.nextContent();
        // isELIgnored is compared as a string: null or any value other than "true" leaves EL
        // active, so escaped dollars are unescaped.
        if(!"true".equals(codeGen.isELIgnored)) {
          s = removeELEscape(s);
        }
        
        // The viewer and caw receive the same text, keeping validation in step with the generated
        // output.
        xmlViewer.appendText(s);
        caw.write(s, 0, s.length());
      }
    }

    flushCharData(true);

    return false;
  }

  /**
   * Replaces each backslash-dollar pair with a single dollar. The search restarts at the replaced
   * index, which now holds '$' and cannot match again. Example: "a\${x}" becomes "a${x}".
   */
  private String removeELEscape(String s) {
    StringBuffer sb = new StringBuffer(s);
    int index = 0;
    
    while(true) {
      index = sb.indexOf("\\$", index);
      if(index < 0) {
        break;
      }
      
      sb.replace(index, index+2, "$");
    }
    
    return sb.toString();
  }
  

  /**
   * Compares names case-insensitively, so "ID" passes when "id" is valid, and throws on the first
   * unknown name with the tag type and the attribute. An empty enumeration passes, and duplicate
   * names are not checked.
   */
  public static void checkAttributes(String typeOfTag, Enumeration enumeration,
      String[] validAttributes) throws JspEngineException {
    String attribute = null;
    while (enumeration.hasMoreElements()) {
      boolean valid = false;
      attribute = (String) enumeration.nextElement();
      for (int i = 0; i < validAttributes.length; i++) {
        if (attribute.equalsIgnoreCase(validAttributes[i])) {
          valid = true;
          break;
        }
      }
      if (!valid) {
        throw new JspEngineException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer5_4._5587, 
            new String[] { typeOfTag, attribute }));
      }
    }
  }

  /**
   * Stored here and read back through isWebApp_2_3.
   */
  public void setWebApp_2_3(boolean value) {
    this.WebApp_2_3 = value;
  }

  public boolean isWebApp_2_3() {
    return this.WebApp_2_3;
  }

  public JspProperty getJspProperty() {
    return jspProperty;
  }
  
  public CodeGenerator getCodeGen() {
    return codeGen;
  }
}
