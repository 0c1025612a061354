package jeus.servlet.jsp.compiler.oldparser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import jeus.servlet.engine.Context;
import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;

/**
 * Reader of the text of a JSP page (or tag file) and of the files it includes.
 *
 * <p>The text of each file is held in memory; the position in the text is a {@link Mark}. The parsers look ahead
 * with {@link #matches(String)} and {@link #peekChar()}, move with {@link #advance(int)}, {@link #nextChar()} and
 * {@link #skipUntil(String)}, and go back to a mark with {@link #reset(Mark)}. An include directive pushes the
 * included file ({@link #pushFile(String, boolean, String)}): reading goes on in the included file until the
 * parser pops it ({@link #popFile()}) and goes back to the including file where it left it.</p>
 */
public class JspReader {

	/** Reading position */
	private Mark current;

	/** The context which the included files are read from */
	private final Context context;

	/** Encoding of the included files when the include gives none */
	private final String defaultEncoding;

	/** Context-relative path of each file read, by file id */
	private final Vector sourceFiles = new Vector();

	/** Text of each file read, by file id */
	private final Vector streams = new Vector();

	/** Reading positions in the including files */
	private final Stack includeStack = new Stack();

	/** Number of files open (the page and the files it is including at the reading position) */
	public int size;

	/** True while the page is read only to find its page encoding: include directives are not followed */
	public boolean isTemp;

	/** Whether the page is a JSP document (XML syntax) */
	public boolean jspDocument;

	/**
	 * Creates a reader of a page or tag file.
	 *
	 * @param context the context of the page
	 * @param path the context-relative path of the page
	 * @param in the content of the page, closed by this constructor
	 * @param encoding the encoding of the page
	 * @param isTemp whether the page is read only to find its encoding
	 */
	public JspReader(Context context, String path, InputStream in, String encoding, boolean isTemp) throws IOException {
		this.context = context;
		this.defaultEncoding = encoding;
		this.isTemp = isTemp;

		// Ids index sourceFiles and streams, which always grow together; the page always gets id
		// 0.
		int fileid = registerSourceFile(path, read(in, encoding));
		current = new Mark(this, fileid);
		size = 1;
	}

	private static char[] read(InputStream in, String encoding) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				bytes.write(buf, 0, n);
			}
			// A null encoding means ISO-8859-1. An unknown encoding name throws
			// UnsupportedEncodingException, an IOException.
			String text = new String(bytes.toByteArray(), encoding == null ? "ISO-8859-1" : encoding);
			// Only a U+FEFF at the very first character is removed, after decoding, so it does not
			// become template text.
			if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
				// byte order mark
				text = text.substring(1);
			}
			return text.toCharArray();
		} finally {
			// The stream is closed even if reading or decoding fails.
			in.close();
		}
	}

	private int registerSourceFile(String path, char[] text) {
		sourceFiles.addElement(path);
		streams.addElement(text);
		// A file included twice gets two ids, each with its own copy of the text.
		return sourceFiles.size() - 1;
	}

	/**
	 * Returns the path of the file of the given id.
	 */
	public String getFile(int fileid) {
		return (String) sourceFiles.elementAt(fileid);
	}

	/**
	 * Returns the context-relative paths of the page (first) and of the files it included.
	 */
	public Vector getSourceFiles() {
		// Duplicates are dropped and the order of first appearance is kept, so the page stays
		// first.
		Vector files = new Vector();
		for (int i = 0; i < sourceFiles.size(); i++) {
			Object file = sourceFiles.elementAt(i);
			if (!files.contains(file)) {
				files.addElement(file);
			}
		}
		return files;
	}

	public boolean isJspDocument() {
		return jspDocument;
	}

	/**
	 * Continues reading in the given file until it is popped.
	 *
	 * @param file the path of the file: context-relative when it starts with '/'
	 * @param relative whether a path not starting with '/' is relative to the directory of the file being read
	 *        (else to the context root)
	 * @param encoding the encoding of the file, null for the encoding of the page
	 * @throws FileNotFoundException if the context has no such file
	 */
	public void pushFile(String file, boolean relative, String encoding) throws FileNotFoundException, JspEngineException {
		String path = resolve(file, relative);

		// Include cycles are caught by comparing the resolved path with the current file and every
		// file on the stack. For example, a.jsp includes b.jsp, which includes a.jsp: the second
		// include of a.jsp is an error.
		if (path.equals(getFile(current.fileid))) {
			throw new JspParseException(current, "the file " + path + " includes itself");
		}
		for (int i = 0; i < includeStack.size(); i++) {
			if (path.equals(getFile(((Mark) includeStack.elementAt(i)).fileid))) {
				throw new JspParseException(current, "the file " + path + " includes itself");
			}
		}

		// Without a context no file can be included, and the result is a FileNotFoundException.
		InputStream in = (context == null) ? null : context.getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}

		char[] text;
		try {
			text = read(in, (encoding == null) ? defaultEncoding : encoding);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new JspEngineException(path, e);
		}

		int fileid = registerSourceFile(path, text);
		// The reading position in the including file is saved as it is and restored by popFile.
		includeStack.push(current);
		current = new Mark(this, fileid);
		size++;
	}

	/**
	 * Goes back to the including file, where the file being read was included.
	 *
	 * @return false if the file being read is the page itself
	 */
	public boolean popFile() {
		// The page itself is never popped, so size never drops below 1.
		if (includeStack.isEmpty()) {
			return false;
		}
		current = (Mark) includeStack.pop();
		size--;
		return true;
	}

	private String resolve(String file, boolean relative) {
		// Backslashes are treated as separators.
		String path = file.replace('\\', '/');
		if (!path.startsWith("/")) {
			if (relative) {
				String base = getFile(current.fileid);
				// The base keeps its trailing slash; for example, "/a/b.jsp" with "c.jsp" gives
				// "/a/c.jsp".
				base = (base == null) ? "/" : base.substring(0, base.lastIndexOf('/') + 1);
				path = base + path;
			} else {
				path = "/" + path;
			}
		}

		// remove the "." and ".." segments
		Stack segments = new Stack();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0 || parts[i].equals(".")) {
				continue;
			}
			// A ".." at the root is dropped; for example, "/../x.jsp" gives "/x.jsp", and
			// "/a/./b/../c.jsp" gives "/a/c.jsp".
			if (parts[i].equals("..")) {
				if (!segments.isEmpty()) {
					segments.pop();
				}
			} else {
				segments.push(parts[i]);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < segments.size(); i++) {
			sb.append('/').append(segments.elementAt(i));
		}
		// A path with no segments left resolves to "/".
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private char[] stream() {
		return (char[]) streams.elementAt(current.fileid);
	}

	/**
	 * Whether the file being read has characters left.
	 */
	public boolean hasMoreInput() {
		return current.cursor < stream().length;
	}

	/**
	 * Reads one character, -1 at the end of the file being read.
	 */
	public int nextChar() {
		// Reads only the current file: at the end of an included file it returns -1 without going
		// back to the includer.
		char[] stream = stream();
		if (current.cursor >= stream.length) {
			return -1;
		}
		char ch = stream[current.cursor++];
		// Lines are counted here, so every move goes through nextChar to keep line and col right;
		// col starts again at 0 after '\n'.
		if (ch == '\n') {
			current.line++;
			current.col = 0;
		} else {
			current.col++;
		}
		return ch;
	}

	/**
	 * Returns the next character without reading it, -1 at the end of the file being read.
	 */
	public int peekChar() {
		return peekChar(0);
	}

	private int peekChar(int offset) {
		char[] stream = stream();
		int pos = current.cursor + offset;
		return (pos < stream.length) ? stream[pos] : -1;
	}

	public Mark mark() {
		return new Mark(current);
	}

	public void reset(Mark mark) {
		current = new Mark(mark);
	}

	/**
	 * Returns the characters between two marks of the same file.
	 */
	public char[] getChars(Mark start, Mark stop) {
		char[] stream = (char[]) streams.elementAt(start.fileid);
		// A null stop, or a stop in another file, means up to the end of the start's file.
		int end = (stop != null && stop.fileid == start.fileid) ? stop.cursor : stream.length;
		// A stop before the start gives an empty array.
		if (end < start.cursor) {
			return new char[0];
		}
		char[] chars = new char[end - start.cursor];
		System.arraycopy(stream, start.cursor, chars, 0, chars.length);
		return chars;
	}

	/**
	 * Whether the text at the reading position starts with the string.
	 */
	public boolean matches(String string) {
		char[] stream = stream();
		int pos = current.cursor;
		// The comparison is case-sensitive, unlike skipUntil.
		if (pos + string.length() > stream.length) {
			return false;
		}
		for (int i = 0; i < string.length(); i++) {
			if (stream[pos + i] != string.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public void advance(int n) {
		// Stops early at the end of the current file.
		while (--n >= 0 && nextChar() >= 0) {
			// read
		}
	}

	/**
	 * Skips white space.
	 *
	 * @return the number of characters skipped
	 */
	public int skipSpaces() {
		int count = 0;
		while (hasMoreInput() && Character.isWhitespace((char) peekChar())) {
			nextChar();
			count++;
		}
		return count;
	}

	/**
	 * Reads up to and including the first occurrence of the string (compared ignoring case).
	 *
	 * @return the mark where the occurrence starts, null if there is none (the reader is then at the end)
	 */
	public Mark skipUntil(String limit) {
		int length = limit.length();
		while (hasMoreInput()) {
			Mark ret = mark();
			boolean found = true;
			for (int i = 0; i < length; i++) {
				int ch = peekChar(i);
				// Case is ignored here, unlike in matches.
				if (ch < 0 || Character.toLowerCase((char) ch) != Character.toLowerCase(limit.charAt(i))) {
					found = false;
					break;
				}
			}
			if (found) {
				// On a match the reader is left after the limit, and the returned mark points at
				// its first character.
				advance(length);
				return ret;
			}
			nextChar();
		}
		return null;
	}

	/**
	 * Reads template text: at least one character, up to the next '&lt;' or "${" ("\${" is text).
	 */
	public String nextContent() {
		StringBuilder sb = new StringBuilder();
		// At least one character is consumed even if it is '<', so a '<' that no parser takes
		// becomes text and parsing still moves forward.
		int ch = nextChar();
		if (ch < 0) {
			return "";
		}
		sb.append((char) ch);
		// In "\${" the backslash is kept and the '$' is taken with it, so the '{' after it does
		// not start an expression.
		if (ch == '\\' && peekChar() == '$') {
			sb.append((char) nextChar());
		}

		while (hasMoreInput()) {
			ch = peekChar();
			// A '$' not followed by '{' is text; for example, "a$b" is read in one piece.
			if (ch == '<' || (ch == '$' && peekChar(1) == '{')) {
				break;
			}
			sb.append((char) nextChar());
			if (ch == '\\' && peekChar() == '$') {
				sb.append((char) nextChar());
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the name of a tag (the reader is after the '&lt;').
	 */
	public String parseTagName() {
		StringBuilder sb = new StringBuilder();
		while (hasMoreInput()) {
			int ch = peekChar();
			if (Character.isWhitespace((char) ch) || ch == '>' || (ch == '/' && peekChar(1) == '>')) {
				break;
			}
			sb.append((char) nextChar());
		}
		return sb.toString();
	}

	/**
	 * Reads the attributes of a tag up to its end ("&gt;", "/&gt;" or "%&gt;", not read).
	 *
	 * @return the attribute values by name
	 */
	public Hashtable parseTagAttributes() throws JspParseException {
		return parseTagAttributes(true);
	}

	/**
	 * Reads the attributes of a tag up to its end ("&gt;" or "/&gt;", not read).
	 *
	 * @param percentEnds whether "%&gt;" ends the tag too
	 * @return the attribute values by name
	 */
	public Hashtable parseTagAttributes(boolean percentEnds) throws JspParseException {
		// In single-valued mode a repeated attribute keeps its last value.
		Hashtable values = new Hashtable(11);
		parseAttributes(values, false, percentEnds);
		return values;
	}

	/**
	 * Reads the attributes of a directive: an attribute may be given more than once (import).
	 *
	 * @return the values (a Vector of String) by attribute name
	 */
	public Hashtable parseTagAttributes2() throws JspParseException {
		Hashtable values = new Hashtable(11);
		parseAttributes(values, true, true);
		return values;
	}

	/**
	 * Reads the attributes of jsp:useBean.
	 *
	 * @return the attribute values by name
	 */
	public Hashtable parseTagAttributesBean() throws JspParseException {
		return parseTagAttributes(true);
	}

	private void parseAttributes(Hashtable values, boolean multiValued, boolean percentEnds) throws JspParseException {
		while (true) {
			skipSpaces();
			int ch = peekChar();
			// The end of the input returns quietly; callers check the closing characters. "%>"
			// ends the tag only when percentEnds is set.
			if (ch < 0 || ch == '>' || (ch == '/' && peekChar(1) == '>') || (percentEnds && ch == '%' && peekChar(1) == '>')) {
				return;
			}

			Mark attrStart = mark();
			StringBuilder name = new StringBuilder();
			while (hasMoreInput()) {
				ch = peekChar();
				if (Character.isWhitespace((char) ch) || ch == '=' || ch == '>' || (ch == '/' && peekChar(1) == '>')) {
					break;
				}
				name.append((char) nextChar());
			}
			if (name.length() == 0) {
				throw new JspParseException(attrStart, "invalid attribute");
			}

			skipSpaces();
			// An attribute without a value is an error; for example, "<jsp:x flag>".
			if (peekChar() != '=') {
				throw new JspParseException(attrStart, "the attribute " + name + " has no value");
			}
			nextChar();
			skipSpaces();
			String value = parseAttributeValue();

			if (multiValued) {
				Vector v = (Vector) values.get(name.toString());
				if (v == null) {
					v = new Vector();
					values.put(name.toString(), v);
				}
				v.addElement(value);
			} else {
				values.put(name.toString(), value);
			}
		}
	}

	private String parseAttributeValue() throws JspParseException {
		Mark start = mark();
		int quote = peekChar();
		StringBuilder sb = new StringBuilder();

		// An unquoted value ends at white space, '>' or "/>".
		if (quote != '"' && quote != '\'') {
			// value without quotes
			while (hasMoreInput()) {
				int ch = peekChar();
				if (Character.isWhitespace((char) ch) || ch == '>' || (ch == '/' && peekChar(1) == '>')) {
					break;
				}
				sb.append((char) nextChar());
			}
			return jspDocument ? JspUtil.decodeXmlEntities(sb.toString()) : sb.toString();
		}

		nextChar();
		while (true) {
			if (!hasMoreInput()) {
				throw new JspParseException(start, "the attribute value is not closed with " + (char) quote);
			}
			// Only in the standard syntax: in a JSP document, "<%=" is plain text.
			if (!jspDocument && matches("<%=")) {
				// a request-time expression: quotes inside it do not end the value; \", \' and \\ stand for ", ' and \
				Mark exprStart = mark();
				// The reader is left after "%>", and the expression is copied together with its
				// "<%=" and "%>".
				if (skipUntil("%>") == null) {
					throw new JspParseException(exprStart, "the expression is not closed with %>");
				}
				char[] expr = getChars(exprStart, mark());
				for (int i = 0; i < expr.length; i++) {
					// For example, <%= \"a\" %> in a value becomes <%= "a" %>.
					if (expr[i] == '\\' && i + 1 < expr.length && (expr[i + 1] == '"' || expr[i + 1] == '\'' || expr[i + 1] == '\\')) {
						i++;
					}
					sb.append(expr[i]);
				}
				continue;
			}

			int ch = nextChar();
			if (ch == quote) {
				break;
			}
			// Outside expressions, \", \' and \\ are unescaped; any other backslash stays, so
			// "a\b" stays a\b.
			if (ch == '\\') {
				int next = peekChar();
				if (next == '"' || next == '\'' || next == '\\') {
					sb.append((char) nextChar());
					continue;
				}
			}
			sb.append((char) ch);
		}
		// Entities are decoded only in JSP documents, after the backslash unescaping.
		return jspDocument ? JspUtil.decodeXmlEntities(sb.toString()) : sb.toString();
	}
}
