package jeus.servlet.jsp.compiler.oldparser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jeus.servlet.jsp.JspEngineException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers of the parsers and generators: request-time expressions in attribute values, escaping, and the XML
 * parsing of tag library descriptors.
 */
public final class JspUtil {

	private static final String OPEN_EXPR = "<%=";
	private static final String CLOSE_EXPR = "%>";
	private static final String OPEN_EXPR_XML = "%=";
	private static final String CLOSE_EXPR_XML = "%";

	private JspUtil() {
	}

	/**
	 * Whether the attribute value is a request-time expression: &lt;%= expr %&gt;, or %= expr % in a JSP document.
	 */
	public static boolean isExpression(String expression, boolean isXml) {
		if (expression == null) {
			return false;
		}
		// Surrounding whitespace is ignored. getExpr trims the same way, so its indexes line up
		// with this check.
		String value = expression.trim();
		String open = isXml ? OPEN_EXPR_XML : OPEN_EXPR;
		String close = isXml ? CLOSE_EXPR_XML : CLOSE_EXPR;
		// The length check keeps the open and close markers from overlapping, so getExpr never
		// takes a negative substring range. For example, "<%=%>" passes with an empty expression.
		return value.length() >= open.length() + close.length() && value.startsWith(open) && value.endsWith(close);
	}

	/**
	 * Returns the java expression of a request-time expression attribute value, "" if it is none.
	 */
	public static String getExpr(String expression, boolean isXml) {
		if (!isExpression(expression, isXml)) {
			return "";
		}
		String value = expression.trim();
		String open = isXml ? OPEN_EXPR_XML : OPEN_EXPR;
		String close = isXml ? CLOSE_EXPR_XML : CLOSE_EXPR;
		// Only the markers are cut and inner spaces stay: "<%= a %>" gives " a ".
		return value.substring(open.length(), value.length() - close.length());
	}

	/**
	 * Removes the double quotes around a string.
	 */
	public static String removeQuotation(String s) {
		if (s == null) {
			return null;
		}
		String value = s.trim();
		// A lone '"' is returned unchanged because of the length check. Only one pair is removed,
		// and single quotes are kept.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Replaces the quoted closing "%\&gt;" of scripting code by "%&gt;".
	 */
	public static char[] removeQuotes(char[] chars) {
		if (chars == null) {
			return new char[0];
		}
		CharArrayWriter caw = new CharArrayWriter(chars.length);
		for (int i = 0; i < chars.length; i++) {
			// The i + 2 bound keeps the read inside the array, so a trailing "%\" is copied as it
			// is.
			if (chars[i] == '%' && i + 2 < chars.length && chars[i + 1] == '\\' && chars[i + 2] == '>') {
				caw.write('%');
				caw.write('>');
				// Together with the loop's i++, this skips the backslash and the '>' already
				// written.
				i += 2;
			} else {
				caw.write(chars[i]);
			}
		}
		return caw.toCharArray();
	}

	/**
	 * Escapes the string for the inside of a java string literal.
	 */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		String quoted = ServletWriter.quoteString(s);
		// This strips the enclosing quotes that quoteString adds: a"b becomes a\"b and null
		// becomes "".
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Parses an XML document (a tag library descriptor). External DTDs are not read.
	 *
	 * @param in the document
	 * @param validate whether the document is validated against its DTD or schema
	 */
	public static Document parseXMLDoc(InputStream in, boolean validate) throws JspEngineException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(validate);
			factory.setIgnoringComments(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Every external entity, the DTD included, resolves to empty input, so parsing never
			// reads one from a file or the network.
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			return builder.parse(in);
		} catch (ParserConfigurationException e) {
			throw new JspEngineException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new JspEngineException(e.getMessage(), e);
		} catch (IOException e) {
			throw new JspEngineException(e.getMessage(), e);
		}
	}

	/**
	 * Decodes the predefined and the character entities of XML text.
	 */
	static String decodeXmlEntities(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			// An '&' with no ';' after it is copied literally.
			int semi = (ch == '&') ? s.indexOf(';', i) : -1;
			if (semi < 0) {
				sb.append(ch);
				i++;
				continue;
			}
			// This is the name between '&' and ';'. For example, "&#60;" gives "#60", then code
			// 60, then "<".
			String entity = s.substring(i + 1, semi);
			String decoded = null;
			if (entity.equals("lt")) {
				decoded = "<";
			} else if (entity.equals("gt")) {
				decoded = ">";
			} else if (entity.equals("amp")) {
				decoded = "&";
			} else if (entity.equals("quot")) {
				decoded = "\"";
			} else if (entity.equals("apos")) {
				decoded = "'";
			} else if (entity.startsWith("#")) {
				try {
					int code = entity.startsWith("#x") || entity.startsWith("#X")
							? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
					decoded = new String(Character.toChars(code));
				} catch (IllegalArgumentException e) {
					decoded = null;
				}
			}
			// An unknown or malformed entity such as "&nbsp;" keeps its '&', and scanning resumes
			// at the next character.
			if (decoded == null) {
				sb.append(ch);
				i++;
			} else {
				sb.append(decoded);
				i = semi + 1;
			}
		}
		return sb.toString();
	}
}
