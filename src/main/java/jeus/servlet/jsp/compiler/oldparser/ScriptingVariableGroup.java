package jeus.servlet.jsp.compiler.oldparser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 동일한 Custom Tag Level(Depth)에 위치하는 Custom Tag들의
 * Scripting Variable을 관리하기 위한 Class
 * <p> Doc Scripting Variable에 대한 중복 선언을 Check하기 위해서는
 * 중복 선언되기 이전의 Scripting Variable을 가지고 있기만 하면 되지만,
 * Custom Tag Scripting Variable에 대한 중복 선언을 Check하기 위해서는
 * 중복 선언된 시기의 Custom Tag Level또는 Depth를 보관하고 있어야 한다.
 * 이를 위해 각각의 Custom Tag Level에 해당하는 객체를 Custom Tag Level(Depth)를 0으로 하는
 * Root Scripting Variable Group에서 Child, 즉 Depth+1에 해당하는
 * Scripting Variable Group을 생성하여 연관시킨다.
 * <br> 본 Class는 동일한 Depth에 속하는 모든 Scripting Variable을
 * Vector를 이용하여 관리한다.
 * @see jeus.servlet.jsp.compiler.oldparser.ScriptingVariableChecker
 */

final class ScriptingVariableGroup {

	////////////////////////////////////////////////////////////
	// CONSTANTS
	////////////////////////////////////////////////////////////

	public static int	AT_CHILD = -1;

	////////////////////////////////////////////////////////////
	// INSTANCE VARIABLES
	////////////////////////////////////////////////////////////

	private ScriptingVariableGroup	parent;

	private	int	depth;

	/**
	 * Holds only the names declared at this depth; each ancestor keeps its own.
	 */
	private Vector varList;

	////////////////////////////////////////////////////////////
	// INNER CLASS AS DATA ABSTRACTION
	////////////////////////////////////////////////////////////

	private class ScriptingVariableInfo {
		String	name;
		int scope;
		Checker braceChecker;
		Checker customTagChecker;

		ScriptingVariableInfo(String name, int scope, Checker braceChecker, Checker customTagChecker)	{
			this.name = name;
			this.scope = scope;
			this.braceChecker = braceChecker;
			this.customTagChecker = customTagChecker;
		}

		public String toString() {
			return "<SVInfo:name[" + name + "] scope[" + scope + "]";
		}
	}

	////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	////////////////////////////////////////////////////////////

	ScriptingVariableGroup(ScriptingVariableGroup parent, int depth) {
		this.parent	= parent;
		this.depth = depth;

		this.varList = new Vector();
	}

	ScriptingVariableGroup getParent() { return parent; }

	////////////////////////////////////////////////////////////
	// METHODS
	////////////////////////////////////////////////////////////

	boolean	isDeclarable(String name, int scope, Checker bc, Checker ctc) {
		// Check under This Depth!
		boolean declarable = true;

		// Returns false on the first conflict, and ancestors are searched only if this level has
		// none. On success the variable is recorded in this group only. Ancestors are searched
		// with AT_CHILD (-1), which means look up without recording.
		Enumeration	vars = varList.elements();
		while (vars.hasMoreElements()) {
			ScriptingVariableInfo already = (ScriptingVariableInfo)vars.nextElement();

			/* [SPEC 2.10]
			 Every time a custom action containing scripting variables is encountered,
			 the container must check for a possible conflict with all scripting variables previously defined within the same lexical scope. A translation error must be raised for any redefinition.
			 For type less than NESTED, the scriping variable check mean is var must not be declared twice under that depth. But, for type NESTED, the scoping variable check mean is var must not be defined nested.
			 */

			if (already.name.equals(name) == true) {
				// scope 0 is NESTED
				if (already.scope != 0) {
					//Doc Scripting variable var must not be declared twice under that depth.
					if (scope == AT_CHILD)
						//Looking-up Under Depth!
						return false;
					else {
						//Current. But there may be PageLevel Vars. Check brace-level is the child.
						if (( bc == null ) || ( already.braceChecker == null ) ) {
							// At the same depth, a repeated non-nested name is allowed only if
							// both brace checkers exist and the new one is an ancestor of the
							// earlier one.
							return false;
						}
						if (!bc.isAncestorOf(already.braceChecker)) {
							return false;
						}
					}
				} else {
					// Nested. But there may be PageLevel Vars. Check ctChecker(whether same
					// Custom Tag) is parent or not.
					if (scope == AT_CHILD) {
						//Looking-up Under Depth!
						if (ctc != null && already.customTagChecker != null) {
							// A nested earlier declaration never conflicts at the same depth. From
							// a child level, it conflicts only when both custom tag checkers exist
							// and the new one is not an ancestor of the earlier one.
							if (!ctc.isAncestorOf(already.customTagChecker)) {
								//Previously Declared At 1st level of current Level --- cannot declare twice at invoking custom tag.
								return false;
							}
						}
					}
				}
			}
		}

		//Should Look-up Parents!
		if (parent != null)
			declarable = parent.isDeclarable(name, AT_CHILD, bc, ctc);

		//Looking-up passed successfully.
		if (declarable) {
			//but we have to add the var to this level. Add it for comming lookup.(please read the AT_CHILD code, here. Add is occured if not child calls)
			if (scope != AT_CHILD) {
				ScriptingVariableInfo info = new ScriptingVariableInfo(name, scope, bc, ctc);
				varList.add(info);
			}

			return true;
		}

		// Reached when an ancestor reported a conflict. For example, "x" declared non-nested at
		// depth 0 and declared again at depth 1 gets false from the AT_CHILD lookup, so nothing is
		// added at depth 1.
		return false;
	}

	public String	toString() {
		return	"<SVGroup(" + super.toString() + ") [depth = " + depth + ", parent = " + parent + "]";
	}
}
