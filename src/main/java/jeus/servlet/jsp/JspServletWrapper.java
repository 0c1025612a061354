package jeus.servlet.jsp;

import javax.servlet.ServletException;

import jeus.servlet.engine.Context;
import jeus.servlet.engine.ServletConfigImpl;
import jeus.servlet.engine.ServletWrapper;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.loader.JspReloader;

/**
 * The servlet wrapper of a JSP page. Its reloader compiles the page when needed and loads the generated servlet; the
 * wrapper executes it like any servlet. It also carries the used flag with which the container drops the wrappers of
 * JSP pages that are no longer requested (see WebContainerManager.checkJspWrapperCount).
 */
public class JspServletWrapper extends ServletWrapper {
	/**
	 * Volatile because the flag is written and read without locking, possibly from different
	 * threads.
	 */
	private volatile int usedFlag;

	public JspServletWrapper(Context ctx, ServletConfigImpl config, JspReloader reloader) {
		super(ctx, config, reloader);
		// Marked at construction so a new wrapper counts as used in the current period and is not
		// dropped before its first request.
		setUsedFlag();
	}

	@Override
	public JspReloader getReloader() {
		// The constructor accepts only a JspReloader, so this cast holds while the reloader is the
		// one passed in.
		return (JspReloader) reloader;
	}

	/**
	 * Compiles the page now if it was modified (batch compilation of the application's JSP pages).
	 */
	public void batchCompile() throws ServletException {
		getReloader().batchCompile();
	}

	/**
	 * Marks the wrapper as used in the container's current period.
	 */
	public void setUsedFlag() {
		usedFlag = WebContainer.getInstance().getContainerManager().getCurrentUsedFlag();
	}

	public int getUsedFlag() {
		return usedFlag;
	}
}
