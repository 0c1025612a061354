package jeus.servlet.jsp;

import javax.servlet.ServletRequest;

import org.apache.jasper.JasperException;
import org.apache.jasper.runtime.JspRuntimeLibrary;

/**
 * The bean property calls of the pages the engine's own JSP compiler generates: jsp:setProperty (JSP specification,
 * JSP.5.2) and the conversion of string attribute values to the property type (JSP.1.14.2.1), through a property
 * editor where the tag or bean names one.
 */
public class JspMethodProxy {

	private JspMethodProxy() {
	}

	/**
	 * property="*": every request parameter with a value is set to the bean property of the same name.
	 */
	public static void setProperty(Object bean, ServletRequest request) throws JasperException {
		// The library matches request parameters to the bean's properties.
		JspRuntimeLibrary.introspect(bean, request);
	}

	/**
	 * property="name" [param="param"]: the value of the request parameter, converted to the property type; nothing
	 * is set when the parameter is missing or empty.
	 */
	public static void setProperty(Object bean, String property, ServletRequest request, String param)
			throws JasperException {
		// The value is the parameter named param. The request and the parameter name are passed
		// along for the library's conversion.
		JspRuntimeLibrary.introspecthelper(bean, property, request.getParameter(param), request, param, false);
	}

	/**
	 * value="string literal": the string converted to the property type.
	 */
	public static void setProperty(Object bean, String property, String value) throws JasperException {
		// No request or parameter name is passed, since the value is a literal from the page.
		JspRuntimeLibrary.introspecthelper(bean, property, value, null, null, false);
	}

	/**
	 * value="request-time expression": the value is set as it is.
	 */
	public static void setProperty2(Object bean, String property, Object value) throws JasperException {
		// The object is handed over without string conversion.
		JspRuntimeLibrary.handleSetProperty(bean, property, value);
	}

	public static Object getValueWithPropertyEditor(Class type, String attrName, String value, Class editorClass)
			throws JasperException {
		// Converts through the editor class the tag or bean names.
		return JspRuntimeLibrary.getValueFromBeanInfoPropertyEditor(type, attrName, value, editorClass);
	}

	public static Object getValueWithPropertyEditorManager(Class type, String attrName, String value)
			throws JasperException {
		// Converts through the editor registered for the type in the property editor manager.
		return JspRuntimeLibrary.getValueFromPropertyEditorManager(type, attrName, value);
	}
}
