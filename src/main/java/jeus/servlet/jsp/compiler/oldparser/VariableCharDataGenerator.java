package jeus.servlet.jsp.compiler.oldparser;

import java.util.Stack;

/**
 * Generator of a block of template text kept in a static string of the generated class.
 *
 * <p>The same generator is added to the template declaration phase, where it declares the string, and to the
 * service method phase, where it writes the string to the page's output.</p>
 */
public class VariableCharDataGenerator extends Generator implements TrimEnable {

	private final String varName;
	private final char[] chars;
	private final Stack outStack;

	/** The part of chars written: [starting, limit) */
	private int starting;
	/**
	 * Trimming only moves starting up and limit down, and never past each other, so 0 <= starting
	 * <= limit.
	 */
	private int limit;

	/**
	 * @param varName the name of the static string
	 * @param chars the template text
	 * @param start where the text starts in the page
	 * @param stop where the text stops in the page
	 * @param limit the end (exclusive) of the part of chars this generator writes
	 * @param starting the start of the part of chars this generator writes
	 * @param outStack the names of the writer variable (the top one is used; "out" if empty)
	 */
	public VariableCharDataGenerator(String varName, char[] chars, Mark start, Mark stop, int limit, int starting,
			Stack outStack) {
		this.start = start;
		this.stop = stop;
		this.varName = varName;
		this.chars = chars;
		this.limit = limit;
		this.starting = starting;
		this.outStack = outStack;
	}

	/**
	 * Appends the text to the buffer.
	 */
	public void generate(StringBuffer buf) {
		buf.append(chars, starting, limit - starting);
	}

	public void forwardTrim() {
		while (starting < limit && Character.isWhitespace(chars[starting])) {
			starting++;
		}
	}

	public void backwardTrim() {
		while (limit > starting && Character.isWhitespace(chars[limit - 1])) {
			limit--;
		}
	}

	public boolean generate(ServletWriter out, String phase) {
		// Text trimmed to nothing gives no output in either phase, so no string is declared and no
		// write is emitted.
		if (limit <= starting) {
			return false;
		}

		if (CodeGenerator.TEMPLATE_DECL_PHASE.equals(phase)) {
			// quoteString turns the text into a Java string literal.
			out.println("private static final String " + varName + " = "
					+ ServletWriter.quoteString(new String(chars, starting, limit - starting)) + ";");
		} else {
			// "out" is used when the stack is null or empty; otherwise its top names the writer.
			String outputName = "out";
			if (outStack != null && outStack.size() != 0) {
				outputName = (String) outStack.peek();
			}
			out.println(outputName + ".write(" + varName + ");");
		}
		return true;
	}
}
