package jeus.servlet.loader;

import java.util.Set;

import jeus.container.annotation.ClassAnnotationReader;
import jeus.container.namingenv.EnvironmentAnnotationProcessor;
import jeus.container.namingenv.NamingEnvManager;
import jeus.container.namingenv.NamingEnvironment;
import jeus.container.security.WebSecurityAnnotationProcessor;
import jeus.deploy.ValidationException;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.servlet.engine.Context;

/**
 * Process annotation for Servlet/Filter/Listener instance at creation and destruction
 */
public class WebAnnotationProcessor {
	private final ContextLoader loader;
	private final NamingEnvManager namingEnvManager;

	/**
	 * Check metadata-complete in web.xml and if it's false, process the annotations of the class once
	 * 
	 * @param loader ContextLoader instance which contains this component
	 * @param clazz Class that contains annotations
	 * @throws ValidationException
	 */
	public WebAnnotationProcessor(ContextLoader loader, Class clazz) throws ValidationException {
		this.loader = loader;
		Context context = loader.getContext();
		namingEnvManager = context.getNamingEnvManager();

		// If clazz is null or metadata-complete in web.xml is true, don't process annotations
		if (clazz != null && !context.getWebAppDesc().isMetadataComplete()) {
			Set<String> annProcessedClasses = context.getAnnotaionProcessedClasses();

			// This unlocked check is a fast path. The same check is repeated under the naming
			// environment lock, so two threads cannot process one class twice.
			if (annProcessedClasses.contains(clazz.getName()))
				return;

			NamingEnvironment environment = namingEnvManager.getNamingEnvironment();
			synchronized (environment) {
				if (!annProcessedClasses.contains(clazz.getName())) {
					EnvironmentAnnotationProcessor envProcessor = new EnvironmentAnnotationProcessor(environment);
					WebSecurityAnnotationProcessor securityProcessor = new WebSecurityAnnotationProcessor();
					ClassAnnotationReader reader = new ClassAnnotationReader(clazz);
					reader.addAnnotationProcessor(envProcessor);
					reader.addAnnotationProcessor(securityProcessor);
					reader.process(true);

					// The class is marked only after process() returns. If processing throws, the
					// class stays unmarked and is processed again on the next construction.
					annProcessedClasses.add(clazz.getName());
				}
			}
		}
	}

	/**
	 * Inject resources from JNDI context into fields and methods that are annotated by @Resource, @EJB, @PersistenceUnit
	 * and @PersistenceContext.
	 * 
	 * @param obj Object instance to be injected
	 * @throws Throwable
	 */
	public void inject(Object obj) throws Throwable {
		Class clazz = obj.getClass();

		// Rebind the class's naming entries right before the injection.
		namingEnvManager.rebindClassEntries(clazz, loader.getContext().getEnvContext());
		namingEnvManager.resolveInjections(clazz, obj, ContainerManagedInstanceReloader.webExcludedInjectionTypes);
	}

	/**
	 * Invoke @PostConstruct annotated methods with an instance of component
	 * 
	 * @param obj Object instance created for component
	 * @throws Throwable
	 */
	public void invokePostConstruct(Object obj) throws Throwable {
		namingEnvManager.invokePostConstructCallbacks(obj.getClass(), obj);
	}

	/**
	 * Destroy the managed beans of the web module and invoke @PreDestroy annotated methods of this instance
	 * 
	 * @param obj Object instance to be destroyed
	 * @throws Throwable
	 */
	public void invokePreDestroy(Object obj) throws Throwable {
		Context context = loader.getContext();
		ModuleDeployer moduleDeployer = context.getWebModuleDeployer();
		// Managed beans of the module are destroyed on every call, before this instance's
		// @PreDestroy callbacks run.
		moduleDeployer.destroyManagedBean();

		namingEnvManager.invokePreDestroyCallbacks(obj.getClass(), obj);
	}
}
