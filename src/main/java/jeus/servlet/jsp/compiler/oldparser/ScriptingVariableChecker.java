/*
 * Tracks custom-tag nesting for the duplicate scripting-variable check as a chain of
 * ScriptingVariableGroup objects, one per depth, starting from a root at depth 0. increaseDepth
 * pushes a new child group and decreaseDepth returns to its parent, so calls must be balanced; an
 * extra decreaseDepth at depth 0 leaves the current group null. getMyGroup hands callers the group
 * for the current depth.
 */
package jeus.servlet.jsp.compiler.oldparser;

/**
 * Custom Tag의 Scripting Variable 중복 선언에 대한 Check를 수행하기 위한 Class
 *
 * @see jeus.servlet.jsp.compiler.oldparser.ScriptingVariableGroup
 */

final class ScriptingVariableChecker {

	////////////////////////////////////////////////////////////
	// INSTANCE VARIABLES
	////////////////////////////////////////////////////////////

	private int	currentDepth;

	private ScriptingVariableGroup	root;
	private ScriptingVariableGroup	current;

	////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	////////////////////////////////////////////////////////////

	ScriptingVariableChecker()	{
		this.currentDepth = 0;

		this.root = new ScriptingVariableGroup(null, 0);

		this.current = this.root;
	}

	////////////////////////////////////////////////////////////
	// METHODS
	////////////////////////////////////////////////////////////

	void	increaseDepth()	{
		currentDepth++;

		current	= new ScriptingVariableGroup(current, currentDepth);
	}

	void	decreaseDepth()	{
		currentDepth--;

		current	= current.getParent();
	}

	ScriptingVariableGroup	getMyGroup() { return current; }
}
