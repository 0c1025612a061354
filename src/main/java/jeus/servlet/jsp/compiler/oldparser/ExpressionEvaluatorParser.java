package jeus.servlet.jsp.compiler.oldparser;

import jeus.servlet.jsp.JspEngineException;
import jeus.servlet.jsp.compiler.JspParseException;
import jeus.servlet.logger.message.JeusMessage_WebContainer5_4;
import jeus.util.ErrorMsgManager;

/**
 * Parses the EL expressions (${...}) of template text, and generates the code evaluating EL expressions.
 *
 * <p>The generated code evaluates an expression at request time with the JSP 2.0 expression evaluator of the page
 * context, its variable resolver, and the function mapper of the functions the expression calls.</p>
 */
public class ExpressionEvaluatorParser extends Parser {

	private static final String EL_OPEN = "${";

	public boolean accept(CodeGenerator codeGen, JspReader reader, JspParser parser, JspXmlViewer xmlViewer,
			Parser parentParser) throws JspEngineException {
		// reader.matches does not consume the text, so "${" is read again below as its first two
		// characters.
		if (!reader.matches(EL_OPEN) || !checkEL(EL_OPEN, codeGen.isELIgnored)) {
			return false;
		}

		Mark start = reader.mark();
		StringBuilder expression = new StringBuilder();
		// Starts at -1 because the '{' of "${" itself raises it to 0. The matching '}' at depth 0
		// then ends the expression, for example "${m[{1}]}".
		int depth = -1;
		while (true) {
			int ch = reader.nextChar();
			if (ch < 0) {
				throw new JspParseException(start, ErrorMsgManager.getLocalizedString(
						JeusMessage_WebContainer5_4._5571, EL_OPEN));
			}
			expression.append((char) ch);
			if (ch == '\'' || ch == '"') {
				// a string literal
				while (true) {
					int c = reader.nextChar();
					if (c < 0) {
						throw new JspParseException(start, ErrorMsgManager.getLocalizedString(
								JeusMessage_WebContainer5_4._5571, EL_OPEN));
					}
					expression.append((char) c);
					// An escaped character, including a quote, is taken without ending the
					// literal. If input ends right after the backslash, the next read reports it.
					if (c == '\\') {
						int escaped = reader.nextChar();
						if (escaped >= 0) {
							expression.append((char) escaped);
						}
					} else if (c == ch) {
						break;
					}
				}
			} else if (ch == '{') {
				depth++;
			} else if (ch == '}') {
				if (depth == 0) {
					break;
				}
				depth--;
			}
		}
		Mark stop = reader.mark();

		// Pending template text is flushed so it is written before the expression's value.
		parser.flushCharData();
		if (xmlViewer != null) {
			// The delimiters are kept, since generate expects "${...}" included.
			xmlViewer.appendText(expression.toString());
		}
		addELGenerator(codeGen, expression.toString(), start, stop);
		return true;
	}

	/**
	 * Adds the generator writing the value of an expression of template text.
	 */
	static void addELGenerator(CodeGenerator codeGen, String expression, Mark start, Mark stop)
			throws JspEngineException {
		String functionMapper = codeGen.findFunctionStaticNames(null, expression, true);
		codeGen.addGenerator(new ELGenerator(expression, functionMapper, start, stop),
				CodeGenerator.SERVICE_METHOD_PHASE);
	}

	/**
	 * Whether the value holds an EL expression that is to be evaluated.
	 *
	 * @param value an attribute value or template text
	 * @param isELIgnored "true" if EL is ignored in the page
	 */
	public static boolean checkEL(String value, String isELIgnored) {
		if (value == null || "true".equals(isELIgnored)) {
			return false;
		}
		return indexOfEL(value, 0) >= 0;
	}

	/**
	 * Returns the index of the first "${" from the given index that is not escaped ("\${" is text), -1 if there is
	 * none.
	 */
	static int indexOfEL(String s, int from) {
		int pos = from;
		while (true) {
			int open = s.indexOf(EL_OPEN, pos);
			// "${" at index 0 has no character before it, so it cannot be escaped.
			if (open <= 0 || s.charAt(open - 1) != '\\') {
				return open;
			}
			pos = open + EL_OPEN.length();
		}
	}

	/**
	 * Returns the java expression evaluating the EL expression at request time.
	 *
	 * @param expression the text holding the expression(s), ${...} included
	 * @param type the type of the value, String when null
	 * @param functionMapper the name of the static function mapper of the functions the expression calls, null or
	 *        "null" if it calls none
	 */
	public static String generate(String expression, Class type, String functionMapper) {
		Class expectedType = (type == null) ? String.class : type;
		// The literal null is written into the code when no functions are called.
		String mapper = (functionMapper == null) ? "null" : functionMapper;

		// evaluate returns an Object, so a primitive is requested as its wrapper class. It is then
		// unwrapped, for example: ((Integer) pageContext.getExpressionEvaluator().evaluate("${n}",
		// Integer.class, pageContext.getVariableResolver(), null)).intValue()
		Class boxed = box(expectedType);
		String call = "pageContext.getExpressionEvaluator().evaluate(" + ServletWriter.quoteString(expression) + ", "
				+ typeName(boxed) + ".class, pageContext.getVariableResolver(), " + mapper + ")";
		if (expectedType.isPrimitive()) {
			return "((" + typeName(boxed) + ") " + call + ")." + expectedType.getName() + "Value()";
		}
		return "((" + typeName(expectedType) + ") " + call + ")";
	}

	private static Class box(Class type) {
		if (type == boolean.class) {
			return Boolean.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else if (type == char.class) {
			return Character.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == double.class) {
			return Double.class;
		}
		return type;
	}

	private static String typeName(Class type) {
		String name = type.getCanonicalName();
		// Classes with no canonical name (local or anonymous) fall back to the binary name.
		return (name == null) ? type.getName() : name;
	}

	/**
	 * Writes the value of an expression of template text.
	 */
	static class ELGenerator extends Generator {
		private final String expression;
		private final String functionMapper;

		ELGenerator(String expression, String functionMapper, Mark start, Mark stop) {
			this.start = start;
			this.stop = stop;
			this.expression = expression;
			this.functionMapper = functionMapper;
		}

		public boolean generate(ServletWriter out, String phase) {
			out.println("out.write(" + ExpressionEvaluatorParser.generate(expression, String.class, functionMapper)
					+ ");");
			return true;
		}
	}
}
