package jeus.servlet.loader;

import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.annotation.MultipartConfig;

import jeus.management.j2ee.servlet.ServletInfo;
import jeus.servlet.engine.DummyInstancePool;
import jeus.servlet.engine.InstancePool;
import jeus.servlet.engine.ServletConfigImpl;
import jeus.servlet.engine.SmartInstancePool;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.WebRequestStatistic;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.util.ClassUtil;
import jeus.util.message.JeusMessageBundles;

/**
 * For the servlet code reloading, an instance of ServletReloader is created for each servlet.
 */

public class ServletReloader extends ContainerManagedInstanceReloader {
	protected ServletConfigImpl servletConfig;

	@Deprecated
	protected boolean isSTM;

	@Deprecated
	protected InstancePool instancePool;

	protected volatile boolean suspended;
	protected volatile boolean destroyed;

	/**
	 * used for a ws-servlet
	 */
	protected String webserviceImplClassName;

	/**
	 * Constructor initialize internal variables with the objects which associate with the given servlet and
	 * servletConfig.
	 * 
	 * @param contextLoader
	 *            context loader of the servlet
	 * @param config
	 *            ServletConfig which will be associated with a reloader
	 */
	public ServletReloader(ContextLoader contextLoader, ServletConfigImpl config) {
		super(contextLoader, config.getServletClassName());
		this.contextLoader = contextLoader;
		servletConfig = config;
	}

	/**
	 * get servlet ,if normal status is servlet instance, otherwise is status specified by UnavailableServletInterface
	 */
	public Servlet getServlet() throws ServletException {
		// unavailable is checked before suspended. While doDestroyInstance runs, callers get the
		// unavailable servlet even if the servlet is suspended.
		if (unavailable)
			return WebContainer.getInstance().getContainerManager().getUnavailableServlet();
		if (suspended)
			return WebContainer.getInstance().getContainerManager().getSuspendServlet();

		// isSTM becomes true only in doInitInstance, so it is read after getInstance() rather than
		// before.
		Servlet servlet = (Servlet) getInstance();
		// A SingleThreadModel servlet is handed out from the pool. The caller must give it back
		// through putServlet.
		if (isSTM)
			return instancePool.getFreeInstance();

		return servlet;
	}

	/**
	 * if class has SingleThreadModel and added to InstancePool, then this method let that servlet instance be freed for
	 * later reuse.
	 * 
	 * @param servlet
	 *            instance which has SingleThreadModel reference and it needed to be freed
	 */
	public void putServlet(Servlet servlet) {
		// For servlets that are not SingleThreadModel this does nothing, so callers may call it
		// unconditionally.
		if (isSTM)
			instancePool.putActiveInstance(servlet);
	}

	@Override
	protected void doInitInstance(Object instance) throws ServletException {
		if (instance instanceof Servlet) {
			((Servlet) instance).init(servletConfig);
			if (instance instanceof SingleThreadModel) {
				isSTM = true;
				int poolSize = contextLoader.getContext().getMaxInstancePoolSize();
				// A non-negative max pool size selects SmartInstancePool, seeded with this
				// instance. A negative one selects DummyInstancePool.
				if (poolSize >= 0) {
					instancePool = new SmartInstancePool(poolSize, instance.getClass(), servletConfig,
							(Servlet) instance);
				} else {
					instancePool = new DummyInstancePool(instance.getClass(), servletConfig);
				}
			}
		} else {
			// A class that does not implement Servlet is rejected rather than initialized.
			throw new ServletException(
					JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2208, new Object[] { className }));
		}
	}

	@Override
	protected final void doDestroyInstance() {
		try {
			Servlet servlet = (Servlet) instance;
			// unavailable stays true while destroy runs, so concurrent getServlet calls get the
			// unavailable servlet. If destroy throws, unavailable is left true and instance is not
			// cleared.
			unavailable = true;

			if (servlet != null) {
				servlet.destroy();
				// destroyed is set only when destroy() returned normally.
				destroyed = true;
				if (logger.isLoggable(JeusMessage_WebContainer1._2207_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2207_LEVEL,
							JeusMessage_WebContainer1._2207,
							servletConfig.getServletContext().getContextName(),
							className);
				}
			}

			instance = null;
			unavailable = false;
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_WebContainer1._2206_LEVEL)) {
				logger.log(JeusMessage_WebContainer1._2206_LEVEL, JeusMessage_WebContainer1._2206, className, t);
			}
		}
	}

	public final boolean suspend() {
		// This always returns true.
		return suspended = true;
	}

	public final boolean resume() {
		suspended = false;
		return true;
	}

	/**
	 * build the monitoring information of this servlet.
	 */
	public ServletInfo getServletInfo(WebRequestStatistic webRequestStatistic) {
		// Later checks override earlier ones, giving the precedence DISABLED > DESTROYED >
		// SUSPENDED > READY > NOT_LOADED.
		ServletInfo.ServletStatus status = ServletInfo.ServletStatus.NOT_LOADED;
		if (instance != null)
			status = ServletInfo.ServletStatus.READY;
		if (suspended)
			status = ServletInfo.ServletStatus.SUSPENDED;
		if (destroyed)
			status = ServletInfo.ServletStatus.DESTROYED;
		if (!servletConfig.isEnabled())
			status = ServletInfo.ServletStatus.DISABLED;

		ServletInfo info = new ServletInfo();
		info.setServletName(servletConfig.getServletName());

		// A web service servlet reports its implementation class instead of the configured servlet
		// class.
		if (webserviceImplClassName == null) {
			info.setServletClass(servletConfig.getServletClassName());
		} else {
			info.setServletClass(webserviceImplClassName);
			info.setIsWebserviceServlet(true);
		}
		info.setStatus(status);

		info.setTotalRequestCount(webRequestStatistic.getTotalRequestCount());
		info.setSuccessfulRequestCount(webRequestStatistic.getSucessfulRequestCount());
		info.setTotalSuccessfulProcessingTime(webRequestStatistic.getTotalSuccessfulProcessingTime());

		info.setRegistrationType(servletConfig.getRegistrationType());

		List<String> urlPatterns = servletConfig.getUrlPatterns();
		info.setUrlPatterns(urlPatterns);
		info.setAsyncSupported(servletConfig.isAsyncSupported());

		return info;
	}

	public void setWebserviceImplClassName(
			String
					webserviceImplClassName) {
		this.webserviceImplClassName = webserviceImplClassName;
	}

	public void setClassName(String servletClass) {
		this.className = servletClass;
	}

	public MultipartConfigElement getAnnotatedMultipartConfigElement() {
		// An empty class name yields null without attempting to load a class.
		if (className.isEmpty())
			return null;
		Class cls;
		try {
			cls = loadClass(className);
		} catch (ClassNotFoundException e) {
			// Servlet class must exist.
			return null;
		}

		// If there are many @MultipartConfig annotations, use the last one returned
		List<MultipartConfig> allAnnotations = ClassUtil.getAllAnnotations(cls, MultipartConfig.class, GenericServlet.class);
		if (!allAnnotations.isEmpty())
		{
			// With several annotations in the hierarchy, the last element of the list wins.
			MultipartConfig multipartConfig = allAnnotations.get(allAnnotations.size() - 1);
			return new MultipartConfigElement(multipartConfig);
		}
		return null;
	}
}
