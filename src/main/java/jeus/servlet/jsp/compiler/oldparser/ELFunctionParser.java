package jeus.servlet.jsp.compiler.oldparser;

import java.util.HashMap;

/**
 * Finds the functions (prefix:name(...)) called by EL expressions.
 */
public final class ELFunctionParser {

	private static final String EL_OPEN = "${";

	private ELFunctionParser() {
	}

	/**
	 * A function called by an expression.
	 */
	public static final class Function {
		public final String prefix;
		public final String functionName;

		Function(String prefix, String functionName) {
			this.prefix = prefix;
			this.functionName = functionName;
		}

		/**
		 * Returns prefix:functionName.
		 */
		public String getFullName() {
			return prefix + ":" + functionName;
		}
	}

	/**
	 * Returns the functions called by the expression.
	 *
	 * @param defaultNamespace the prefix of the functions called without one (":name(...)"), may be null
	 * @param expression the expression
	 * @param includeELOPEN whether the expression is a text holding ${...} expressions (else it is the inside of one
	 *        expression)
	 * @return the functions by full name (prefix:name)
	 */
	public static HashMap parseFunction(String defaultNamespace, String expression, boolean includeELOPEN) {
		HashMap functions = new HashMap();
		if (expression == null) {
			return functions;
		}

		if (!includeELOPEN) {
			parseExpression(defaultNamespace, expression, functions);
			return functions;
		}

		int pos = 0;
		while (true) {
			// An escaped "\${" is skipped here, so its text is not searched for functions.
			int open = ExpressionEvaluatorParser.indexOfEL(expression, pos);
			if (open < 0) {
				break;
			}
			int close = findClose(expression, open + EL_OPEN.length());
			// With no closing brace, the rest of the text is still searched.
			if (close < 0) {
				parseExpression(defaultNamespace, expression.substring(open + EL_OPEN.length()), functions);
				break;
			}
			parseExpression(defaultNamespace, expression.substring(open + EL_OPEN.length(), close), functions);
			// Scanning resumes after the '}', so nested expressions are not searched twice.
			pos = close + 1;
		}
		return functions;
	}

	/**
	 * Returns the index of the '}' closing an expression whose inside starts at from, -1 if there is none.
	 */
	static int findClose(String s, int from) {
		int depth = 0;
		for (int i = from; i < s.length(); i++) {
			char ch = s.charAt(i);
			// A brace inside a quoted string does not count toward the nesting.
			if (ch == '\'' || ch == '"') {
				i = skipString(s, i);
			} else if (ch == '{') {
				depth++;
			} else if (ch == '}') {
				if (depth == 0) {
					return i;
				}
				depth--;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the quote closing the string literal starting at start.
	 */
	private static int skipString(String s, int start) {
		char quote = s.charAt(start);
		for (int i = start + 1; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\') {
				// A backslash escapes the next character, so an escaped quote does not end the
				// string.
				i++;
			} else if (ch == quote) {
				return i;
			}
		}
		// An unclosed string runs to the end of the text, which ends the caller's scan.
		return s.length();
	}

	private static void parseExpression(String defaultNamespace, String el, HashMap functions) {
		int i = 0;
		int length = el.length();
		while (i < length) {
			char ch = el.charAt(i);
			if (ch == '\'' || ch == '"') {
				i = skipString(el, i) + 1;
				continue;
			}
			// A ':' at the start or after a non-identifier character is a call in the default
			// namespace. With no default namespace, such a ':' is passed over.
			if (ch == ':' && (i == 0 || !Character.isJavaIdentifierPart(el.charAt(i - 1))) && defaultNamespace != null) {
				// :name( -- a function of the default namespace
				int nameEnd = identifierEnd(el, i + 1);
				// A ':' of a ternary is not a call. For "a ? b :f(x)" it is skipped, because a '?'
				// comes before it and something precedes it.
				if (nameEnd > i + 1 && isCall(el, nameEnd) && !isTernary(el, i)) {
					addFunction(functions, defaultNamespace, el.substring(i + 1, nameEnd));
				}
				i++;
				continue;
			}
			if (!Character.isJavaIdentifierStart(ch)) {
				i++;
				continue;
			}

			int prefixEnd = identifierEnd(el, i);
			// After a '.', "x:y(" is a property access, not a prefix.
			boolean member = previousNonSpace(el, i) == '.';
			if (!member && prefixEnd < length && el.charAt(prefixEnd) == ':') {
				int nameEnd = identifierEnd(el, prefixEnd + 1);
				if (nameEnd > prefixEnd + 1 && isCall(el, nameEnd)) {
					addFunction(functions, el.substring(i, prefixEnd), el.substring(prefixEnd + 1, nameEnd));
					i = nameEnd;
					continue;
				}
			}
			// The whole identifier is skipped, so a prefix is never taken from its middle ("ab:c"
			// does not yield "b").
			i = prefixEnd;
		}
	}

	private static void addFunction(HashMap functions, String prefix, String name) {
		Function function = new Function(prefix, name);
		// The full name is the key, so a function called more than once appears once.
		functions.put(function.getFullName(), function);
	}

	private static int identifierEnd(String s, int start) {
		int i = start;
		if (i < s.length() && Character.isJavaIdentifierStart(s.charAt(i))) {
			i++;
			while (i < s.length() && Character.isJavaIdentifierPart(s.charAt(i))) {
				i++;
			}
		}
		return i;
	}

	private static boolean isCall(String s, int pos) {
		int i = pos;
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i < s.length() && s.charAt(i) == '(';
	}

	private static boolean isTernary(String s, int colon) {
		return previousNonSpace(s, colon) != 0 && s.lastIndexOf('?', colon) >= 0;
	}

	private static char previousNonSpace(String s, int pos) {
		for (int i = pos - 1; i >= 0; i--) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return s.charAt(i);
			}
		}
		return 0;
	}
}
