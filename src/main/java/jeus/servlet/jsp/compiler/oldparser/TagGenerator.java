package jeus.servlet.jsp.compiler.oldparser;

import java.util.Hashtable;
import java.util.Stack;

import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Base class of the generators of the start and the end of a custom tag: the names of the tag handler variables,
 * the enclosing tag, and the scripting variables the tag declares.
 */
public abstract class TagGenerator extends Generator {

	/** Names of the writer variable, the top one being the current */
	private final Stack outStack;

	/** Names of the page context variable, the top one being the current */
	private final Stack contentStack;

	/** Number of tag handler variables already named, by tag name */
	private final Hashtable tagVarNumbers;

	/** The scripting variables declared at the custom tag level of this tag */
	private final ScriptingVariableGroup svGroup;

	protected TagGenerator(Stack outStack, Stack contentStack, Hashtable tagVarNumbers,
			ScriptingVariableChecker svChecker) {
		this.outStack = outStack;
		this.contentStack = contentStack;
		this.tagVarNumbers = tagVarNumbers;
		// Without a checker, svGroup is null and every variable asked to be declared is declared.
		this.svGroup = (svChecker == null) ? null : svChecker.getMyGroup();
	}

	/**
	 * Returns the name of the writer variable the tag writes to.
	 */
	protected String getOutName() {
		// Outside any tag body, the tag writes to the page writer "out".
		if (outStack == null || outStack.isEmpty()) {
			return "out";
		}
		return (String) outStack.peek();
	}

	private String getPageContextName() {
		if (contentStack == null || contentStack.isEmpty()) {
			return CodeGenerator.DEFAULT_TAG_CONTENT_NAME;
		}
		return (String) contentStack.peek();
	}

	/**
	 * Returns a name for the variables of a new use of the tag, unique in the page: prefix_shortTagName_N.
	 */
	protected String getTagVarName(String prefix, String shortTagName) {
		// tagVarNumbers is shared by the generators of the page. Locking it keeps the read and the
		// increment of a counter together.
		synchronized (tagVarNumbers) {
			String tag = prefix + ":" + shortTagName;
			Integer number = (Integer) tagVarNumbers.get(tag);
			int n = (number == null) ? 0 : number.intValue();
			tagVarNumbers.put(tag, Integer.valueOf(n + 1));
			// The counter is per prefix:name. For example, the uses of c:forEach get c_forEach_0,
			// then c_forEach_1.
			return toIdentifier(prefix) + "_" + toIdentifier(shortTagName) + "_" + n;
		}
	}

	private static String toIdentifier(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Each character that cannot be part of an identifier, and '$', becomes '_' followed
			// by its hex code: "my-tag" becomes "my_2dtag".
			if (Character.isJavaIdentifierPart(ch) && ch != '$') {
				sb.append(ch);
			} else {
				sb.append('_').append(Integer.toHexString(ch));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the generator of the start of the nearest enclosing custom tag, null if there is none.
	 */
	protected CustomTagParser.TagBeginGenerator getParentTag() {
		// Walks up the generator chain, skipping generators of other kinds.
		for (Generator gen = parent; gen != null; gen = gen.parent) {
			if (gen instanceof CustomTagParser.TagBeginGenerator) {
				return (CustomTagParser.TagBeginGenerator) gen;
			}
		}
		return null;
	}

	/**
	 * Declares and/or synchronizes the scripting variables of the given scope, from the VariableInfo of the
	 * TagExtraInfo or else from the variable elements of the tag.
	 *
	 * @param declare whether the variables are declared (a variable already declared in the same java scope is
	 *        not declared again)
	 * @param update whether the variables are assigned their value from the page attributes
	 * @param scope VariableInfo.NESTED, AT_BEGIN or AT_END
	 * @param braceChecker the brace level of the scriptlets at the tag
	 * @param customTagChecker the custom tag level at the tag
	 */
	protected void declareVariables(ServletWriter writer, VariableInfo[] vi, TagVariableInfo[] tvi, boolean declare,
			boolean update, int scope, Checker braceChecker, Checker customTagChecker) {
		// VariableInfo from the TagExtraInfo takes precedence. The variable elements are used only
		// when vi is null, so an empty vi declares nothing.
		if (vi != null) {
			for (int i = 0; i < vi.length; i++) {
				if (vi[i].getScope() == scope) {
					declareVariable(writer, vi[i].getVarName(), vi[i].getClassName(), vi[i].getDeclare(), declare,
							update, scope, braceChecker, customTagChecker);
				}
			}
		} else if (tvi != null) {
			for (int i = 0; i < tvi.length; i++) {
				// variables named from an attribute are only known at request time
				if (tvi[i].getScope() == scope && tvi[i].getNameGiven() != null) {
					declareVariable(writer, tvi[i].getNameGiven(), tvi[i].getClassName(), tvi[i].getDeclare(),
							declare, update, scope, braceChecker, customTagChecker);
				}
			}
		}
	}

	private void declareVariable(ServletWriter writer, String varName, String className, boolean varDeclare,
			boolean declare, boolean update, int scope, Checker braceChecker, Checker customTagChecker) {
		// A variable is declared only when both the caller and the variable itself ask for it.
		if (declare && varDeclare) {
			if (svGroup == null || svGroup.isDeclarable(varName, scope, braceChecker, customTagChecker)) {
				// Initialized to null so the variable is definitely assigned for the java
				// compiler.
				writer.println(className + " " + varName + " = null;");
			}
		}
		if (update) {
			// The value comes from findAttribute on the current page context variable, and is null
			// when no scope has the attribute.
			writer.println(varName + " = (" + className + ") " + getPageContextName() + ".findAttribute("
					+ ServletWriter.quoteString(varName) + ");");
		}
	}
}
