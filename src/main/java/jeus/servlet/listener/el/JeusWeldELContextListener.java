package jeus.servlet.listener.el;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspFactory;

import org.jboss.weld.el.WeldELContextListener;

import jeus.servlet.engine.Context;

/**
 * Makes the CDI beans of a web application reachable from the EL of its JSPs: adds the
 * EL resolver of the application's bean manager and the Weld EL context listener to
 * the JSP application context. The container registers this listener for CDI
 * applications.
 */
public class JeusWeldELContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		final JspFactory jspFactory = JspFactory.getDefaultFactory();
		// No JSP engine has registered a default factory, so there is no JSP application context
		// to extend.
		if (jspFactory == null) {
			return;
		}

		final ServletContext servletContext = event.getServletContext();
		// The bean manager is reached through the container's own context class. Other
		// ServletContext objects are left alone.
		if (!(servletContext instanceof Context)) {
			return;
		}

		final BeanManager beanManager = ((Context) servletContext).getWebModuleDeployer().getCDIBeanManager();
		// Not a CDI application.
		if (beanManager == null) {
			return;
		}

		// The JSP spec lets EL resolvers be added only before the application gets its first
		// request, so this runs at startup.
		final JspApplicationContext jspApplicationContext = jspFactory.getJspApplicationContext(servletContext);
		jspApplicationContext.addELResolver(beanManager.getELResolver());
		jspApplicationContext.addELContextListener(new WeldELContextListener());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}
}
