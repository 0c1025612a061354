package jeus.servlet.jsp;

import java.lang.reflect.Method;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.FunctionMapper;

import org.apache.jasper.JasperException;

/**
 * Run-time helpers of the pages the engine's own JSP compiler generates.
 */
public class JspRuntimeLibrary {

	private JspRuntimeLibrary() {
	}

	/**
	 * The value of a tag attribute given with jsp:attribute, for the setter of the given type: a string is converted
	 * as a literal attribute value is (JSP.1.14.2.1), primitive types as their wrappers; any other value is passed as
	 * it is.
	 */
	public static Object coerce(Object value, Class type) throws JasperException {
		// Only a String is converted; any other value, null included, is returned unchanged
		// because instanceof is false for null.
		if (value instanceof String) {
			return org.apache.jasper.runtime.JspRuntimeLibrary.convert(null, (String) value, type, null);
		}
		return value;
	}

	/**
	 * jsp:setProperty with an EL expression as value: the expression is evaluated to the type of the property and
	 * the result set.
	 */
	@SuppressWarnings("deprecation")
	public static void handleSetPropertyExpression(Object bean, String property, String expression,
			PageContext pageContext, FunctionMapper functionMapper) throws JasperException {
		try {
			// The setter's single parameter type is the evaluation's target type, so the result is
			// passed to invoke without any further conversion.
			Method method = org.apache.jasper.runtime.JspRuntimeLibrary.getWriteMethod(bean.getClass(), property);
			Object value = pageContext.getExpressionEvaluator().evaluate(expression, method.getParameterTypes()[0],
					pageContext.getVariableResolver(), functionMapper);
			method.invoke(bean, new Object[] { value });
		} catch (JasperException e) {
			throw e;
		} catch (Exception e) {
			throw new JasperException(e);
		}
	}
}
