package jeus.servlet.jsp.compiler.oldparser;

import java.util.HashMap;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.ValidationMessage;

import jeus.servlet.jsp.JspEngineException;

/**
 * The validator of a tag library (the validator element of its descriptor), created with the class loader of the
 * web application.
 */
public class TagLibraryValidatorWrapper {
	private final String validatorClass;
	private final HashMap initParams;
	private TagLibraryValidator validator;

	public TagLibraryValidatorWrapper(String validatorClass, HashMap initParams) {
		this.validatorClass = validatorClass;
		this.initParams = initParams;
	}

	/**
	 * Creates the validator and gives it its init parameters.
	 */
	@SuppressWarnings("unchecked")
	public void init() throws JspEngineException {
		try {
			// The context class loader can see the web application's classes; Class.forName is
			// used only when the thread has none.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class clazz = (loader == null) ? Class.forName(validatorClass) : loader.loadClass(validatorClass);
			validator = (TagLibraryValidator) clazz.newInstance();
		} catch (Exception e) {
			throw new JspEngineException("cannot create the tag library validator " + validatorClass, e);
		}
		validator.setInitParameters(initParams);
	}

	/**
	 * Validates the XML view of a page.
	 *
	 * @return the validation messages, null or empty if the page is valid
	 */
	public ValidationMessage[] validate(String prefix, String uri, PageData page) {
		try {
			// init must have run first, or validator is null here.
			return validator.validate(prefix, uri, page);
		} finally {
			// Released after every validation, even when validate throws.
			validator.release();
		}
	}
}
