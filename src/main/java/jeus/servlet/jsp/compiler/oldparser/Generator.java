package jeus.servlet.jsp.compiler.oldparser;

import java.util.Vector;

import jeus.servlet.jsp.JspEngine;
import jeus.servlet.jsp.JspEngineException;

/**
 * Base class of the command generators built by the parsers.
 *
 * <p>A generator stands for one element of the page and writes its java code through a
 * {@link ServletWriter} when the {@link CodeGenerator} emits the phase it was added to. Generators of elements
 * that have a body (custom tags, jsp:attribute, jsp:plugin, ...) receive the generators of their body as children
 * and decide themselves where the children's code goes.</p>
 */
public abstract class Generator {

	/** Where the element starts in the page (may be null) */
	protected Mark start;

	/** Where the element stops in the page (may be null) */
	protected Mark stop;

	/** The generator whose body holds this generator, or null */
	protected Generator parent;

	/** The generators of the body of this element */
	protected Vector children = new Vector();

	/** An obsolete generator writes nothing */
	private boolean obsolete;

	/**
	 * Called when the generator is added to the code generator, before any code is written.
	 *
	 * @param engine the JSP engine of the context
	 * @throws JspEngineException if the element is not valid
	 */
	public void init(JspEngine engine) throws JspEngineException {
	}

	/**
	 * Writes the java code of this generator for the given phase.
	 *
	 * @param out the writer of the servlet source
	 * @param phase the phase being generated
	 * @return whether code was written
	 */
	public abstract boolean generate(ServletWriter out, String phase) throws JspEngineException;

	/**
	 * Writes the java code of this generator unless it was made obsolete.
	 */
	public void generateCode(ServletWriter out, String phase) throws JspEngineException {
		// An obsolete generator is skipped in every phase, and the boolean returned by generate is
		// dropped here.
		if (!obsolete) {
			generate(out, phase);
		}
	}

	/**
	 * Adds a generator of the body of this element.
	 */
	public void addChild(Generator gen) {
		// The parent is set before the child is listed; adding the same generator to a second
		// parent leaves it listed in both, with only the last as its parent.
		gen.parent = this;
		children.addElement(gen);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * After this call the generator writes nothing.
	 */
	public void setObsolete() {
		// There is no way to undo this: the flag is never cleared.
		obsolete = true;
	}
}
