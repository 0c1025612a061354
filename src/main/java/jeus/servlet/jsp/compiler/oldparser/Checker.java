package jeus.servlet.jsp.compiler.oldparser;

/**
 * Tracks the brace nesting and the block comment state of scriptlet code.
 * Each nested brace level is represented by a child Checker whose parent is
 * the enclosing level.
 */
final class Checker {
	Checker parent;

	boolean comment = false;

	public boolean inJspServiceMethod = true;

	public Checker() { }

	public void setComment(boolean b) {
		comment = b;
	}

	public boolean isCommment() {
		return comment;
	}

	/**
	 * Walks the given code, skipping character and string literals and comments,
	 * and returns the Checker of the brace level reached at the end.
	 * Returns null if more braces are closed than were opened.
	 */
	static Checker checkBrace(final Checker parent, final char[] data) {
		Checker current = parent;
		if (data == null || data.length == 0) return current;

		loop:
		for (int i = 0; i < data.length; i++) {
			// A null here means an earlier '}' moved above the root level. It is checked at the
			// top of every pass, so null is returned before current is dereferenced.
			if (current == null) return null; // brace is not balanced.
			if (data[i] == '\'') { // skip constants.
				for (i++; i < data.length; i++) {
					// A backslash skips the next character, so an escaped quote does not end the
					// literal.
					if (data[i] == '\\') { i++; } 
					else if (data[i] == '\'') { break; }
				}
			} else if (data[i] == '\"') { // skip string.
				for (i++; i < data.length; i++) { 
					if (data[i] == '\\') { i++; } 
					else if (data[i] == '\"') { break; }
				}
			} else if (data[i] == '/' && i < data.length - 1) {
				if (data[i + 1] == '/') { // skip comment
					i += 2;
					while (i < data.length) {
						if (data[i] == '\r') {
							i++;
							// After "\r\n", i rests on the '\n'. After a lone '\r', i is stepped
							// back onto it. Either way, the loop increment moves past the line
							// break.
							if (i < data.length && data[i] != '\n') { i--; }
							continue loop;
						} else if (data[i] == '\n') {
							continue loop;
						}
						i++;
					}
				} else if (data[i + 1] == '*') { // skip comment
					current.setComment(true);
					// The loop stops at length - 1 so that data[i + 1] stays in range.
					for (i += 2; i < data.length - 1; i++) {
						if ( data[i] == '*' && data[i + 1] == '/') {
							i++;
							current.setComment(false);
							break;
						}
					}
				}
			} else if (data[i] == '*' && i < data.length - 1 && data[i + 1] == '/') { // end of comment
				i++;
				current.setComment(false);
			} else if (data[i] == '{' && !current.isCommment()) {
				current = increase(current);
			} else if (data[i] == '}' && !current.isCommment()) {
				current = decrease(current);
			}
		}
		return current;
	}

	static Checker increase(final Checker checker) {
		final Checker node = new Checker();
		node.parent = checker;
		return node;
	}

	static Checker decrease(final Checker checker) { return checker.parent; }

	/**
	 * Returns false if already is this node or is on its parent chain, and true otherwise.
	 */
	boolean isAncestorOf(final Checker already) {
		if (this == already) return false;
		if (parent != null) return parent.isAncestorOf(already);
		return true;
	}
}
