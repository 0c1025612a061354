package jeus.servlet.jsp.compiler.oldparser;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.tagext.PageData;

import jeus.servlet.jsp.JspEngineException;
import jeus.util.logging.JeusLogger;

/**
 * 
 * Main JSP Xml Viewer.
 */
public class JspXmlViewer {


	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");
	private static final String JSP_NAMESPACE = "http://java.sun.com/JSP/Page";

	private static final String JSP_VERSION = "2.0";

	/** JSP URI. */
	private String jspURI;

	/** JSP Page translated into XML. */
	private StringBuffer sbuf;

	/**
	 * Attribute text for the jsp:root start tag, one per line. It is kept apart from sbuf because
	 * the root tag is only written in getPageData, ahead of the body.
	 */
	private StringBuffer rootAttribute;

	/** A flag indicating text processing. */
	private boolean textStarted;
	
	/** Built up taglibs. */
	private Hashtable tagLibraries;

	/**
	 * Shared id counter for every emitted element. It is pre-incremented, so the first id is 1 and
	 * each element of this viewer gets a distinct id.
	 */
	private int jspId;


	/**
	 * Constructor.
	 * 
	 * @param jspURI the jsp URI.
	 */
	public JspXmlViewer(String jspURI) {
		this.jspURI = jspURI;
		this.tagLibraries = new Hashtable();

		sbuf = new StringBuffer();
		
		rootAttribute = new StringBuffer();
		
		// These two are added first, so they always lead the root attribute list, ahead of any
		// xmlns entries added later by taglib directives.
		addRootAttribute("xmlns:jsp", JSP_NAMESPACE);
		addRootAttribute("version", JSP_VERSION);

		textStarted = false;
	}

	/**
	 * Add the attribute on the root element.
	 * @param name	attribute name
	 * @param value	attribute value
	 */
	private void addRootAttribute(String name, String value) {

		// The value is inserted between double quotes exactly as given.
		rootAttribute.append("  " + name + "=\"" + value + "\"\n");
	}
	
	/**
	 * Add the element attribute.
	 * @param name	attribute name
	 * @param value	attribute value
	 */
	private void addAttribute(String name, String value) {
		sbuf.append(" " + name + "=\"" + value + "\"");
	}
	

	/**
	 * Append text to current text data.
	 * 
	 * @param ch text to append
	 */
	public void appendText(char ch) {
		
		// Consecutive characters share one jsp:text CDATA block. It is opened lazily here and
		// closed only by textEnd, so every other emitter must call textEnd before writing.
		if (!textStarted) {
			textStarted = true;
			sbuf.append("<jsp:text jsp:id='" + (++jspId) + "' ><![CDATA[");
		}
		
		sbuf.append(ch);
	}
	

	/**
	 * Append text to current text data.
	 * 
	 * @param str text to append
	 */
	public void appendText(String str) {
		
		if (!textStarted) {
			textStarted = true;
			sbuf.append("<jsp:text jsp:id='" + (++jspId) + "' ><![CDATA[");
		}
		
		sbuf.append(str);
	}
	

	/**
	 * End current text element.
	 */
	public void textEnd() {
					
		// Does nothing when no text block is open, so callers may invoke it unconditionally.
		if (textStarted) {
			sbuf.append("]]></jsp:text>\n");
			textStarted = false;
		}
	}
	
	
	/**
	 * Add a directive.
	 * 
	 * @param directive the directive name
	 * @param attrs the directive attributes
	 */
	public void addDirective(String directive, Hashtable attrs) {

		// Closes any open CDATA block so that a page directive is not written inside it.
		textEnd();
	
		if (directive.equals("taglib")) {
			
			// get taglib uri and prefix
			Vector uris = (Vector)attrs.get("uri");
			Vector prefixes = (Vector)attrs.get("prefix");
			if(uris != null && prefixes != null){
				// Attribute values are Vectors of strings; only the first uri and prefix are used.
				String uri = (String)uris.elementAt(0);
				String prefix = (String)prefixes.elementAt(0);
				if (uri != null && prefix != null ) {
					addRootAttribute("xmlns:" + prefix, uri);
				}
			}
		
			// get tag dir and prefix
			Vector tagdirs = (Vector)attrs.get("tagdir");
			prefixes = (Vector)attrs.get("prefix");
			if(tagdirs != null && prefixes != null){
				String tagdir = (String)tagdirs.elementAt(0);
				String prefix = (String)prefixes.elementAt(0);
				if (tagdir != null && prefix != null ) {
					addRootAttribute("xmlns:" + prefix, tagdir);
				}
			}
		
		} else if (directive.equals("page")) {
			
			addPageDirective(attrs);
		
		} else if (directive.equals("include")) {
			
		}
		
	}	
	
	private void addPageDirective(Hashtable attrs) {
		
		// An empty attribute table emits no element and consumes no id.
		if (attrs.size() > 0) {
				
			sbuf.append("<jsp:directive.page jsp:id='" + (++jspId) + "'");
			
			Enumeration keys = attrs.keys();		
			while (keys.hasMoreElements()) {
		
				String attr = (String)keys.nextElement();
				
				Vector values = (Vector)attrs.get(attr);
				if (values != null) {
					
					int size = values.size();
					// Every value of a repeated attribute is written. A page directive given the
					// same attribute twice therefore yields that attribute name twice on one
					// element.
					for (int i=0; i < size; i++) {
						String value = (String)values.elementAt(i);
						if (attr != null && value != null ) {
							addAttribute(attr, value);
						}
					}
				}	
			}		
			
			sbuf.append("/>\n");

		}
	}
	

	/**
	 * Add the include directive.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addInclude(JspReader reader, Mark start, Mark stop) {
		
		textEnd();

		String body = new String(reader.getChars(start, stop));
		// Strips the angle brackets from scripting delimiters, so "<%= x %>" becomes "%= x %".
		// Neither pattern has regex metacharacters, so replaceAll matches them literally.
		body = body.replaceAll("<%=", "%=");
		body = body.replaceAll("%>", "%");		
		
		sbuf.append(body);

	}
	
	/**
	 * Add a forward action.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addForward(JspReader reader, Mark start, Mark stop) {
		
		textEnd();

		sbuf.append(reader.getChars(start, stop));

	}
	

	/**
	 * Add a declaration.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addDeclaration(JspReader reader, Mark start, Mark stop) {
				
		textEnd();

		sbuf.append("<jsp:declaration jsp:id='" + (++jspId) + "' > <![CDATA[ ");
		sbuf.append(reader.getChars(start, stop));
		sbuf.append(" ]]> </jsp:declaration>\n");
	}

	/**
	 * Add an expression.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addExpression(JspReader reader, Mark start, Mark stop) {
				
		textEnd();
		sbuf.append("<jsp:expression jsp:id='" + (++jspId) + "' > ");
		sbuf.append("<![CDATA[");
		sbuf.append(reader.getChars(start, stop));
		sbuf.append("]]>");
		sbuf.append(" </jsp:expression>\n");
	}

	/**
	 * Add a scriptlet expression.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addScriptlet(JspReader reader, Mark start, Mark stop) {
				
		textEnd();
		
		sbuf.append("<jsp:scriptlet jsp:id='" + (++jspId) + "' > <![CDATA[ ");
		sbuf.append(reader.getChars(start, stop));
		sbuf.append(" ]]> </jsp:scriptlet>\n");
	}


	/**
	 * Add a use bean.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addBean(JspReader reader, Mark start, Mark stop) {
				
		textEnd();

		sbuf.append(reader.getChars(start, stop));
		sbuf.append("\n");
	}

	/**
	 * Add a get property.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addGetProperty(JspReader reader, Mark start, Mark stop) {
				
		textEnd();

		sbuf.append(reader.getChars(start, stop));
		sbuf.append("\n");
	}

	/**
	 * Add a set property.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addSetProperty(JspReader reader, Mark start, Mark stop) {
				
		textEnd();

		sbuf.append(reader.getChars(start, stop));
		sbuf.append("\n");
	}

	/**
	 * Add a custom tag. 
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addCustomTag(JspReader reader, Mark start, Mark stop) {
		
		textEnd();

		char[] old_tag =  reader.getChars(start, stop);

		int count = 0;
		// Bounds the output size. Each input character expands to at most five output characters:
		// "&&" becomes ten from two, and '<' or '>' become four from one.
		char [] newtag = new char[ old_tag.length*5 ];
		
		if( old_tag != null && old_tag.length > 0 ){

			boolean attribute_setting = false;
			
			for(int i = 0 ; i < old_tag.length ; i++ ){
				// First pass: drops delimiter brackets, separates adjacent quoted values, and
				// escapes "&&" anywhere and '<' or '>' inside quoted values.
				if ( (old_tag[i]=='<') && (i+2 < old_tag.length) && (old_tag[i+1]=='%') && (old_tag[i+2]=='=') ) {
				// drop the '<' of a "<%=" opener
				} else if ( (old_tag[i]=='>') && (i>0) && (old_tag[i-1] == '%') ) {
				// drop the '>' of a "%>" closer
				} else {
					// xml viewer treat double-quote as boundary for attribute value.
					if( old_tag[i] == '"' ) {
						// Each double quote flips the state, so the state is true only between an
						// opening and a closing quote.
						if( attribute_setting ) {
							attribute_setting = false;
						} else {
							attribute_setting = true;
						}
					}
					
					// XmlViwer of JEUS couldn't found start of attribute value when attribute value
					// finished with double-quote, and start with double-quote.  
					// We put blank between them to avoid that case.
					if( !attribute_setting && old_tag[i] == '"' && old_tag[i+1] != ' ' ) {
						newtag[count++] = '"';
						newtag[count++] = ' ';
					} else if ( (old_tag[i] == '&') && (old_tag[i+1] == '&') ) {
						// Escape "&&" as "&amp;&amp;" and skip the second '&'.
						for(i = i+1;  i < old_tag.length ; i++ ) {
							//Modify && to &amp;&amp;
							newtag[count++] = '&';
							newtag[count++] = 'a';
							newtag[count++] = 'm';
							newtag[count++] = 'p';
							newtag[count++] = ';';
							newtag[count++] = '&';
							newtag[count++] = 'a';
							newtag[count++] = 'm';
							newtag[count++] = 'p';
							newtag[count++] = ';';
							break;
						}
					} else if( attribute_setting && (old_tag[i] == '<') ) {
						// Escape '<' inside an attribute value as "&lt;".
						newtag[count++] = '&';
						newtag[count++] = 'l';
						newtag[count++] = 't';
						newtag[count++] = ';';
					} else if( attribute_setting && (old_tag[i] == '>') ) {
						// Escape '>' inside an attribute value as "&gt;".
						newtag[count++] = '&';
						newtag[count++] = 'g';
						newtag[count++] = 't';
						newtag[count++] = ';';
					}else {
						newtag[count++] = old_tag[i];
					}
				}
				
			}
		}

		// Trims the oversized buffer down to the characters actually written.
		char[] tag = new char[count];
		System.arraycopy(newtag, 0, tag, 0, count);
		
		if ( tag != null && tag.length > 0 ){
			CharArrayWriter cWriter = new CharArrayWriter();	
			boolean _isFirstBlankFound = false;
			
			for(int i = 0 ; i< tag.length ; i++){
				if ( (tag[i]=='<') && (i+2 < tag.length) && (tag[i+1]=='%') && (tag[i+2]=='=') ) {
					continue;
				} else if ( (tag[i]=='>') && (i>0) && (tag[i-1] == '%') ) {
					continue;
				} 
				
				// insert the jsp:id attribute after the first blank of the start tag
				if( !_isFirstBlankFound && tag[i] == ' ' )
				{
					_isFirstBlankFound = true;
					
					cWriter.write(' ');
					try{
						cWriter.write("jsp:id='" + (++jspId) + "' ");
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				else
					cWriter.write(tag[i]);
			}
			
			cWriter.flush();
			
			char[] _data = cWriter.toCharArray();
			
			sbuf.append(_data);
				
			sbuf.append("\n");
		}		
	
	}

	/**
	 * Add custom tag's last part.
	 * @param tagEnd	end tag
	 */
	public void addCustomTagEnd(String tagEnd) {
		
		textEnd();
		
		// The end tag is written verbatim, with no id.
		sbuf.append(tagEnd);
		sbuf.append("\n");
	}

	
	/**
	 * Add a plugin element.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addPlugin(JspReader reader, Mark start, Mark stop) {
		
		textEnd();

		sbuf.append(reader.getChars(start, stop));
		sbuf.append("\n");
	}

	/**
	 * Add an element.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addElement(JspReader reader, Mark start, Mark stop) {
		
		textEnd();

		sbuf.append(reader.getChars(start, stop));
		sbuf.append("\n");
	}

	/**
	 * Add a text tag, ending any current text data first.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addText(JspReader reader, Mark start, Mark stop) {
						
		textEnd();

		// Unlike appendText, this content is not wrapped in CDATA and goes in as read, padded by a
		// blank on each side.
		sbuf.append("<jsp:text jsp:id='" + (++jspId) + "' > ");
		sbuf.append(reader.getChars(start, stop));
		sbuf.append(" </jsp:text>\n");
	}

	/**
	 * Add an invoke.
	 * 
	 * @param reader the JSP reader
	 * @param start start mark
	 * @param stop stop mark
	 */
	public void addInvoke(JspReader reader, Mark start, Mark stop) {
						
		textEnd();

		sbuf.append(reader.getChars(start, stop));
	}
	
	

	/**
	 * A ByteArrayInputStream whose close() rewinds the stream
	 * instead of closing it.
	 */
	public static class ByteArrayInputStreamImpl extends ByteArrayInputStream {
		/**
		 * Closing rewinds the stream instead. Resetting count to the full buffer lets the same
		 * stream be read again from the start after close.
		 */
		public ByteArrayInputStreamImpl(byte[] buf) {
			super(buf);
		}
		
		@Override
		public void close() throws IOException {
			pos = 0;
			count = buf.length;
		}
	}

	/**
	 * Get page data.
	 */
	private PageData getPageData() {
		
		StringBuffer buff = new StringBuffer();
	
		buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The root id is taken at assembly time, so it is higher than every body id, and each call
		// takes a new one.
		buff.append("<jsp:root jsp:id='" + (++jspId) + "' \n");
		buff.append(rootAttribute.toString());
		buff.append(">\n");
		
		// The trailing text block must be closed before sbuf is copied, or the document would end
		// inside CDATA.
		textEnd();
		buff.append(sbuf.toString());
		
		buff.append("</jsp:root>");

		String outstr = buff.toString();
		outstr.getBytes();
		
		PageData pageData = new PageDataImpl(outstr);
		
		return pageData;
	}


	/**
	 * Add a taglib. 
	 * 
	 * @param tli the tag library info
	 */
	void addTagLibraryInfo(TagLibraryInfoImpl tli) {
		
		// A library without a URI is never registered or validated.
		if (tli == null || tli.getURI() == null) {
					return;
		}
		
		// Add the tag library into the list of tag libraries to be validated...
		if (tagLibraries.get(tli.getURI()) == null) {//if this uri is not added yet,...
			tagLibraries.put(tli.getURI(), tli);
		}
	}


	/**
	 * Validate the JSP using built-up taglibs.
	 * 
	 * @throws JspEngineException during error
	 */
	public void validate() throws JspEngineException {
		
		// With no libraries, no page data is built and jspId stays unchanged.
		if (tagLibraries.size() <= 0) {
			return;
		}
				
		// now validate for each taglib...
		Enumeration libraries = tagLibraries.elements();
		while (libraries.hasMoreElements()) {
			TagLibraryInfoImpl tli = (TagLibraryInfoImpl)libraries.nextElement();
			// Page data is rebuilt for each library, each time with a fresh root id.
			tli.validate(getPageData());	
		}
	}
}
