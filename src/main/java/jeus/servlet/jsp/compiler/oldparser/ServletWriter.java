package jeus.servlet.jsp.compiler.oldparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

/**
 * Writer of the generated java source: keeps the indentation of the code and quotes java strings.
 */
public class ServletWriter {
	/**
	 * Each pushIndent adds four spaces.
	 */
	private static final int TAB_WIDTH = 4;

	private final PrintWriter writer;

	private int indent = 0;

	public ServletWriter(PrintWriter writer) {
		this.writer = writer;
	}

	public void close() {
		writer.close();
	}

	public void flush() {
		writer.flush();
	}

	public void pushIndent() {
		indent += TAB_WIDTH;
	}

	public void popIndent() {
		// There is no floor: pops must match pushes, or the indent goes negative and indent()
		// writes nothing.
		indent -= TAB_WIDTH;
	}

	/**
	 * Writes the current indentation.
	 */
	public void indent() {
		for (int i = 0; i < indent; i++) {
			writer.print(' ');
		}
	}

	/**
	 * Writes the string without indentation nor line end.
	 */
	public void print(String s) {
		writer.print(s);
	}

	/**
	 * Writes one line of code at the current indentation.
	 */
	public void println(String line) {
		indent();
		writer.println(line);
	}

	public void println() {
		writer.println();
	}

	/**
	 * Ends the current line with the string (the line was started by {@link #indent()} and {@link #print(String)}).
	 */
	public void printlnNoIndent(String s) {
		writer.println(s);
	}

	/**
	 * Writes a block of code (a scriptlet, a declaration), each of its lines at the current indentation.
	 */
	public void printMultiLn(String multiline) {
		BufferedReader reader = new BufferedReader(new StringReader(multiline));
		try {
			// readLine splits on \n, \r or \r\n and drops the terminators, so every line is
			// reindented. A trailing line end adds no empty line.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				println(line);
			}
		} catch (IOException e) {
			// cannot happen on a string
		}
	}

	/**
	 * Returns the java string literal of the string, "null" for null.
	 */
	public static String quoteString(String s) {
		if (s == null) {
			return "null";
		}

		// Plus 2 for the quotes. Escapes may grow the builder further.
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				// Other control characters and non-ASCII characters are copied unescaped.
				default:
					sb.append(ch);
			}
		}
		sb.append('"');
		return sb.toString();
	}
}
