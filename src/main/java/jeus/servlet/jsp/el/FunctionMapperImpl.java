package jeus.servlet.jsp.el;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.el.FunctionMapper;

/**
 * The EL functions a generated page calls (JSP specification, JSP.2.6): each "prefix:name" maps to the public static
 * method the tag library declares for it. A page fills its mappers once, in its static initializer.
 */
@SuppressWarnings("deprecation")
public class FunctionMapperImpl implements FunctionMapper {
	private final Map<String, Method> functions = new HashMap<String, Method>();

	private FunctionMapperImpl() {
	}

	/**
	 * Each call gives a new mapper of its own.
	 */
	public static FunctionMapperImpl getInstance() {
		return new FunctionMapperImpl();
	}

	public void mapFunction(String fnQName, Class c, String methodName, Class[] args) {
		try {
			// getMethod finds public methods only; a missing one fails the mapping at once, and a
			// later mapping of the same name replaces the earlier one.
			functions.put(fnQName, c.getMethod(methodName, args));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Invalid function mapping - no such method: " + e.getMessage(), e);
		}
	}

	public Method resolveFunction(String prefix, String localName) {
		// Null for a function that was never mapped.
		return functions.get(prefix + ":" + localName);
	}
}
