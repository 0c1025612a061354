/*
 * Wraps one servlet for request dispatch. execute runs the filter chain built for the request, or,
 * when there is none, calls executeServlet, which borrows an instance from the ServletReloader,
 * calls service and hands the instance back in a finally block. Around that call it publishes
 * async and multipart settings into the thread's ExecutionContext, may log in a run-as identity
 * that is resolved once per wrapper and cleared afterwards, and records service time in a
 * statistic taken from the servlet MBean. The wrapper also registers and removes its MBeans,
 * counts request outcomes, and lazily creates the registration objects used by the programmatic
 * servlet API.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.j2ee.servlet.ServletInfo;
import jeus.management.j2ee.statistics.TimeStatisticHolder;
import jeus.security.container.shared.J2EESecurityUtil;
import jeus.security.container.web.ServletSecurity;
import jeus.security.util.JACCUtil;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.deployment.descriptor.LoginConfig;
import jeus.servlet.filter.FilterChainImpl;
import jeus.servlet.filter.FilterFactory;
import jeus.servlet.loader.ServletReloader;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.management.ServletInternal;
import jeus.servlet.management.ServletInternalDelegate;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.util.ExecutionContext;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ServletWrapper implements ExecutionWrapper {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine");
	private static final FilterFactory FILTER_FACTORY = FilterFactory.getInstance();
	/**
	 * Servlet.service is resolved once by reflection for the JACC path in executeServlet; it stays
	 * null if the lookup throws.
	 */
	protected static final Method SERVLET_SERVICE_METHOD;
	static {
		Method method = null;
		try {
			method = Servlet.class.getMethod("service", ServletRequest.class, ServletResponse.class);
		} catch (Throwable t) {
			// left null when the method cannot be resolved
		}
		SERVLET_SERVICE_METHOD = method;
	}

	protected ServletInternal servletMBean;
	protected ServletInternalDelegate representativeServletMBean;
	protected Context context;
	protected ServletManager servletManager;
	protected ServletReloader reloader;
	private ServletConfigImpl servletConfig;
	private ServletRegistrationImpl registration;
	private DynamicServletRegistrationImpl registrationDynamic;

	/**
	 * The run-as identity is resolved lazily on the first request. The field is volatile so that
	 * the unsynchronized first check in loginRunAsIdentityIfNeeded sees the update made under the
	 * lock.
	 */
	protected volatile boolean needSetRunAsPrincipal = true;
	/**
	 * Cached run-as user; a null or empty value means no identity is pushed.
	 */
	protected String userPrincipal;

	/**
	 * Null until registerMBean obtains a servlet MBean; executeServlet times requests only when
	 * this is set.
	 */
	protected TimeStatisticHolder serviceTimeStat; //요청의 service 시간 수집

	/**
	 * Records whether the deployment descriptor supplied URL patterns for this servlet; this class
	 * only stores and returns it.
	 */
	private boolean hasUrlPatternsByDescriptor;
	
	/**
	 * Per-wrapper success and failure counts, fed by the update*RequestStatistic callbacks and
	 * reported through getServletInfo.
	 */
	private final WebRequestStatistic webRequestStatistic = new WebRequestStatistic();

	public ServletWrapper(Context ctx, ServletConfigImpl config, ServletReloader reloader) {
		context = ctx;
		servletManager = ctx.getServletManager();
		servletConfig = config;
		this.reloader = reloader;
	}

	public ServletManager getServletManager() {
		return servletManager;
	}

	/**
	 * Asking the reloader for an instance makes it load and initialize the servlet before the
	 * first request arrives.
	 */
	void preload() throws ServletException {
		reloader.getServlet();
	}

	public ServletReloader getReloader() {
		return reloader;
	}

	public ServletInfo getServletInfo() {
		return reloader.getServletInfo(webRequestStatistic);
	}

	public void clearStatistic() {
		webRequestStatistic.clear();
	}

	/**
	 * Synchronized on the wrapper, so suspend and resume calls never interleave.
	 */
	public synchronized boolean execSuspend() {
		return reloader.suspend();
	}

	public synchronized boolean execResume() {
		return reloader.resume();
	}

	public void destroyServlet() {
		reloader.destroy();
	}

	public String getName() {
		return servletConfig.getServletName();
	}

	public String getClassName() {
		return servletConfig.getServletClassName();
	}

	@Override
	public boolean isResourceServlet() {
		return false;
	}
	
	public boolean isAsyncSupported() {
		return servletConfig.isAsyncSupported();
	}

	@Override
	public void execute(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		// The multipart config is put into the ExecutionContext before the filter chain runs, so
		// it is already present while filters execute; prepareExecutionContext stores it again
		// when the servlet itself runs.
		if(servletConfig.getMultipartConfig() != null) {
			ExecutionContext ecntx = ExecutionContext.getExecutionContext();
			assert ecntx != null;
			ecntx.put("jeus.servlet.request.multipart-config", servletConfig.getMultipartConfig());
		}
		FilterChainImpl chain = FILTER_FACTORY.createFilterChain(this, req);
		// A non-null chain takes over dispatch entirely; executeServlet is called from here only
		// when the factory returns null.
		if (chain != null) {
			chain.doFilter(req, resp);
			return;
		}
		executeServlet(req, resp);
	}

	public void executeServlet(ServletRequest req, ServletResponse resp) throws ServletException, IOException  {
		prepareExecutionContext();

		Servlet servlet = null;
		try {
			servlet = reloader.getServlet();
			// The clock is read only when a statistic holder exists. The measured time covers the
			// run-as login, service and the logout in the finally block.
			long currenttime = 0;
			if (serviceTimeStat != null) {
				currenttime = System.currentTimeMillis();
			}
			// This is true only when a run-as identity was pushed onto the thread, and the finally
			// block below clears it again.
			boolean needLogout = loginRunAsIdentityIfNeeded();
			try {
				Boolean authorized = (Boolean) req.getAttribute("jeus.servlet.request.authorized");
				// Under JACC, a request already marked authorized runs service through
				// ServletSecurity with the reflective Method; every other request calls service
				// directly.
				if (JACCUtil.isJACCUsed() && authorized != null && authorized) {
					ServletSecurity.runServletBusinessCode(servlet, SERVLET_SERVICE_METHOD, new Object[]{req, resp});
				} else {
					servlet.service(req, resp);
				}
			} finally {
				// Runs even when service throws, so the run-as identity does not stay on the
				// thread for later work.
				if (needLogout && userPrincipal != null) {
					ServletSecurity.clearServletRunAsIdentity();
				}
			}
			// Only calls that return normally are timed; a throwing service skips this line.
			if (serviceTimeStat != null) {
				serviceTimeStat.addData(System.currentTimeMillis() - currenttime);
			}

		} catch (Throwable t) {
			// Every failure is logged. ServletException and IOException are rethrown unchanged;
			// any other Throwable, runtime errors included, is wrapped in a ServletException
			// carrying the same message.
			if (logger.isLoggable(JeusMessage_WebContainer2._3456_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3456_LEVEL, JeusMessage_WebContainer2._3456, getName(), t);
			}
			if (t instanceof ServletException) {
				throw (ServletException) t;
			}
			if (t instanceof IOException) {
				throw (IOException) t;
			}

			throw new ServletException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3456, new Object[]{getName()}), t);
		} finally {
			// The instance goes back to the reloader whether service succeeded or not; it is null
			// only when getServlet itself failed.
			if (servlet != null)
				reloader.putServlet(servlet);
		}
	}
	
	protected final void prepareExecutionContext() {
		ExecutionContext eCtx = ExecutionContext.getExecutionContext();
		assert eCtx != null;
		
		// The async flag is written only if absent, so a value already present in this thread's
		// context is kept.
		Object asObject = eCtx.get("jeus.servlet.async.supported");
		if(asObject == null) {
			eCtx.put("jeus.servlet.async.supported", servletConfig.isAsyncSupported());
		}
		
		if(servletConfig.getMultipartConfig() != null) {
			eCtx.put("jeus.servlet.request.multipart-config", servletConfig.getMultipartConfig());
		}
	}

	protected boolean loginRunAsIdentityIfNeeded() throws Exception {
		// Only servlets with a run-as role take part; for all others the method returns false
		// without touching security state.
		if (servletConfig.getRunAsRole() != null) {
			String securityDomain = context.getSecurityDomain();
			// Double-checked locking: the lookup runs at most once per wrapper, and its result,
			// even null, is reused for all later requests.
			if (needSetRunAsPrincipal) {
				synchronized (this) {
					if (needSetRunAsPrincipal) {
						userPrincipal = J2EESecurityUtil
								.getIdentityFromRunAsRole(servletConfig.getRunAsRole(), securityDomain, context.getPolicyID());
						needSetRunAsPrincipal = false;
					}
				}
			}
			// An empty principal is treated like null: nothing is pushed and false is returned, so
			// the caller performs no logout.
			if (userPrincipal != null && !userPrincipal.equals("")) {
				ServletSecurity.setServletRunAsIdentity(securityDomain, userPrincipal);
				return true;
			}
		}

		return false;
	}

	public void registerMBean(WebModuleDeployer webModuleDeployer) {
		// Without a deployer no MBean is created and serviceTimeStat stays null, which turns off
		// timing in executeServlet.
		if (webModuleDeployer == null) {
			return;
		}
		try {
			ObjectName parentObjectName = webModuleDeployer.getJ2EEDeployedObject().getObjectName();
			this.servletMBean = ServletInternal.createMBean(getName(), parentObjectName, this);

			GracefulRedeploymentInformation gracefulRedeploymentInformation =
			                webModuleDeployer.getGracefulRedeploymentInformation();

			// make and set representative servlet mbean only when graceful redeployment is
			// supported
			if (gracefulRedeploymentInformation != null
			                && gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
				DeploymentContext deploymentContext = DeploymentContext.currentContext();
				if (!deploymentContext.isGracefulRedeploymentProgressing()) {
					J2EEManagedObjectSupport representativeWebModuleMBean =
					                webModuleDeployer
					                                .getRepresentativeMBean();
					assert representativeWebModuleMBean != null;

					ServletInternalDelegate representativeServletMBean =
					                makeServletInternalDelegate(representativeWebModuleMBean);
					servletManager.addRepresentativeServletMBean(getName(),
					                representativeServletMBean);
				}
			}
		} catch (Exception e) {
			// Registration failures are printed and not rethrown, so deployment goes on; if
			// servletMBean was already assigned, timing is still enabled below.
			e.printStackTrace();
		}
		if (servletMBean != null) {
			this.serviceTimeStat = servletMBean.getALL_THREAD_COUNT();
		}
	}

	public ServletInternalDelegate makeServletInternalDelegate(
					J2EEManagedObjectSupport representativeWebModuleMBean) {
		ServletInternalDelegate representativeServletMBean =
		                new ServletInternalDelegate(representativeWebModuleMBean.getObjectName());
		// The delegate refers to this wrapper's real MBean, so it must be built after servletMBean
		// is set, as registerMBean does.
		representativeServletMBean.setRealMBeanReference(this.servletMBean);
		try {
			// The field receives the MBean returned by createMBean, while the method returns the
			// local delegate, which registerMBean hands to the servlet manager. On
			// InstanceAlreadyExistsException the field keeps its previous value.
			this.representativeServletMBean = (ServletInternalDelegate) representativeServletMBean
			                .createMBean(getName(), "Servlet",
			                                representativeWebModuleMBean.getObjectName(),
			                                ServletInternal.parentKeyMap, null);
		} catch (InstanceAlreadyExistsException e) {
			e.printStackTrace();
		}

		return representativeServletMBean;
	}

	public void destroyMBean() {
		if (servletMBean != null) {
			servletMBean.destroyMBean();
		}

		// The representative MBean is destroyed only on a normal undeployment; in other deployment
		// states it outlives this wrapper.
		if (representativeServletMBean != null) {
			DeploymentContext deploymentContext = DeploymentContext.currentContext();
			if (deploymentContext.isNormalUndeployment()) {
				representativeServletMBean.destroyMBean();
			}
		}
	}

	@Override
	public String getSecurityDomain() {
		return context.getSecurityDomain();
	}

	@Override
	public String getSecurityPolicyID() {
		return context.getPolicyID();
	}

	@Override
	public LoginConfig getLoginConfig() {
		return context.getWebAppDesc().getLoginConfig();
	}

	@Override
	public boolean isMandatory(HttpServletRequest req) {
		return WebModuleSecurityUtil.isMandatory(getSecurityPolicyID(), req);
	}

	@Override
	public void updateUnsuccessfulRequestStatistic() {
		webRequestStatistic.updateUnsuccessfulRequestStatistic();
	}

	@Override
	public void updateSuccessfulRequestStatistic(long processTime) {
		webRequestStatistic.updateSuccessfulRequestStatistic(processTime);
	}

	public boolean hasUrlPatternsByDescriptor() {
		return hasUrlPatternsByDescriptor;
	}

	public void setHasUrlPatternsByDescriptor(boolean hasUrlPatternsByDescriptor) {
		this.hasUrlPatternsByDescriptor = hasUrlPatternsByDescriptor;
	}

	public void merge(ServletConfigImpl servletConfigByAnnotation) {
		this.servletConfig.merge(servletConfigByAnnotation);
	}

	public ServletConfigImpl getServletConfig() {
		return servletConfig;
	}

	/**
	 * Once it exists, the dynamic registration is also what getServletRegistration returns, in
	 * place of the plain one.
	 */
	protected DynamicServletRegistrationImpl getServletRegistrationDynamic() {
		if(registrationDynamic == null) {
			registrationDynamic = new DynamicServletRegistrationImpl(servletConfig);
		}
		return registrationDynamic;
	}
	
	protected ServletRegistrationImpl getServletRegistration() {
		// The dynamic registration takes priority; the plain one is created lazily and used only
		// while no dynamic one exists.
		if(registrationDynamic != null) {
			return registrationDynamic;
		}
		if(registration == null) {
			registration = new ServletRegistrationImpl(servletConfig);
		}
		return registration;
	}

	public void setInstance(Servlet servlet) {
		// Passes the given instance to the reloader as a candidate; this wrapper keeps no
		// reference to it.
		this.reloader.setInstanceCandidate(servlet);
	}

	public String getRunAsRole() {
		return servletConfig.getRunAsRole();
	}

	@Override
	public String toString() {
		return "ServletWrapper{" + servletConfig + '}';
	}

	public void updateClassName(String className) {
		// The config and the reloader get the new class name together. When the config has no
		// multipart setting and the descriptor is not metadata-complete, that setting is read
		// through the reloader from the new class's annotations.
		this.servletConfig.setServletClassName(className);
		if (reloader != null) {
			reloader.setClassName(className);
			if (servletConfig.getMultipartConfig() == null && !(context.getWebAppDesc().isMetadataComplete())) {
				servletConfig.setMultipartConfig((reloader.getAnnotatedMultipartConfigElement()));
			}
		}
	}
}
