package jeus.servlet.jsp.compiler;

import java.util.Collections;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import jeus.servlet.jsp.JspEngineException;

/**
 * Thrown when the java source generated for a JSP page does not compile. When the compiler was run in process the
 * exception carries its error and warning diagnostics.
 */
public class JspCompileException extends JspEngineException {
	/**
	 * Not serialized, so a deserialized exception has no diagnostics.
	 */
	private final transient List<Diagnostic<? extends JavaFileObject>> diagnostics;

	public JspCompileException(String msg) {
		super(msg);
		this.diagnostics = Collections.emptyList();
	}

	public JspCompileException(String msg, Throwable cause) {
		super(msg, cause);
		this.diagnostics = Collections.emptyList();
	}

	public JspCompileException(Throwable cause) {
		super(cause);
		this.diagnostics = Collections.emptyList();
	}

	public JspCompileException(String msg, List<Diagnostic<? extends JavaFileObject>> diagnostics) {
		super(toMessage(msg, diagnostics));
		this.diagnostics = diagnostics;
	}

	private static String toMessage(String msg, List<Diagnostic<? extends JavaFileObject>> diagnostics) {
		// A null message becomes empty, so the text is then only the diagnostics.
		StringBuilder builder = new StringBuilder(msg == null ? "" : msg);
		for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics) {
			builder.append(System.lineSeparator());
			if (diagnostic.getLineNumber() != Diagnostic.NOPOS) {
				builder.append("line ").append(diagnostic.getLineNumber()).append(": ");
			}
			// A null locale selects the default locale for the compiler's message.
			builder.append(diagnostic.getMessage(null));
		}
		return builder.toString();
	}

	/**
	 * The compiler's error and warning diagnostics (empty when the compiler was not run in process).
	 */
	public List<Diagnostic<? extends JavaFileObject>> getDiagnostics() {
		return diagnostics;
	}
}
