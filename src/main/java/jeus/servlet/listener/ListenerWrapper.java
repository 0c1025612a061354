/*
 * Wraps one listener class, held through a reloader, and passes servlet context, session and
 * request events to it when its instance implements the matching listener interface. Each event
 * method asks getListener for the current instance, which is null unless it is one of the eight
 * supported listener types. Most methods then run the callback between a pre and post context
 * switch on the web application's loader, with a finally block that always restores it.
 * contextInitialized also publishes the isSupported flag in the deployment context for the length
 * of the call, and a web property decides whether a failure there stops startup. The registration
 * type is only stored and returned.
 */
package jeus.servlet.listener;

import java.util.EventListener;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.servlet.RegistrationType;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.loader.ListenerReloader;
import jeus.servlet.loader.WebAppContextSwitch;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.logging.JeusLogger;

/**
 * 동적으로 Listener가 등록되는 경우에는 향후 파악해서 로딩할 수 있도록 Listener클래스의 이름과 타입(enum)을 관리하도록 한다.
 */
public class ListenerWrapper {

	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener");
	/**
	 * Key under which contextInitialized puts this wrapper's isSupported flag into the current
	 * deployment context; the value is reset to null once the callback returns.
	 */
	public static final String isSupportedWebListener = "jeus.servlet.listener.isSupported";

	private ContextLoader contextLoader;

	private ListenerReloader reloader;

	/**
	 * Set only by setAsSupported and never cleared here; it is published to the deployment context
	 * while contextInitialized runs.
	 */
	private boolean isSupported;

	/**
	 * 등록타입
	 */
	private RegistrationType registrationType;

	/**
	 * The reloader holds the class name and the instance; this wrapper keeps the loader only for
	 * the context switches around callbacks.
	 */
	ListenerWrapper(ContextLoader contextLoader, String className) {
		this.contextLoader = contextLoader;
		reloader = new ListenerReloader(contextLoader, className);
	}

	/**
	 * Reports whether the reloader yields an instance of a supported listener type; a load failure
	 * and an unsupported type both give false.
	 */
	public boolean init() {
		EventListener listener = getListener();
		return listener != null;
	}

	public void destroy() {
		reloader.destroy();
	}

	/**
	 * Passes an already created listener to the reloader as its instance candidate instead of
	 * storing it on this wrapper.
	 */
	public void setInstance(EventListener listener) {
		reloader.setInstanceCandidate(listener);
	}

	/**
	 * Fetched from the reloader on every call, not cached here. Any Throwable, including a failed
	 * class load, is logged with the class name and becomes null, so callers need only a null or
	 * instanceof check.
	 */
	public EventListener getListener() {
		try {
			EventListener listener = (EventListener) reloader.getInstance();

			if (checkType(listener)) {
				return listener;
			} else {
				return null;
			}
		} catch (Throwable t) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3046_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3046_LEVEL, JeusMessage_WebContainer2._3046, reloader.getClassName(), t);
			}
			return null;
		}
	}

	public String getClassName() {
		return reloader.getClassName();
	}


	/**
	 * Returns the instance's simple class name, e.g. "MyListener" for com.acme.MyListener, or null
	 * when the reloader throws ServletException.
	 */
	public String getTypeString() {
		try {
			EventListener listener = (EventListener) reloader.getInstance();
			return listener.getClass().getSimpleName();
		} catch (ServletException e) {
		}
		return null;
	}


	/**
	 * Accepts an instance that implements at least one of the eight listener interfaces below;
	 * null fails every instanceof and is rejected.
	 */
	private boolean checkType(EventListener listener) {
		return (listener instanceof ServletContextListener || listener instanceof ServletContextAttributeListener
				|| listener instanceof HttpSessionListener || listener instanceof HttpSessionAttributeListener
				|| listener instanceof HttpSessionActivationListener || listener instanceof ServletRequestAttributeListener
				|| listener instanceof ServletRequestListener || listener instanceof HttpSessionIdListener);
	}

	/**
	 * Runs only for ServletContextListener instances. The callback runs inside the web
	 * application's context switch with the isSupported flag published, and the finally block
	 * undoes both even if the listener throws.
	 */
	void contextInitialized(ServletContextEvent sce) throws StartingException {
		EventListener listener = getListener();
		if (listener instanceof ServletContextListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			DeploymentContext deploymentContext = DeploymentContext.currentContext();

			deploymentContext.setContextData(isSupportedWebListener, isSupported);

			try {
				((ServletContextListener) listener).contextInitialized(sce);
			} catch (Throwable th) {
				// Without the ignore property, a failure is wrapped in StartingException and
				// reaches the caller only after the finally block has restored the context switch
				// and cleared the flag.
				WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();

				/*
				 * if IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING Property is true, Only print
				 * warning message.
				 */
				if (webProperties.IGNORE_WEB_COMPONENT_FAILURE_WHEN_DEPLOYING.value) {
					if (logger.isLoggable(JeusMessage_WebContainer2._3052_LEVEL)) {
						logger.log(JeusMessage_WebContainer2._3052_LEVEL, JeusMessage_WebContainer2._3052, listener.getClass(), th);
					}
				} else {
					throw new StartingException(th);
				}
			} finally {
				WebAppContextSwitch.postContextSwitch();

				deploymentContext.setContextData(isSupportedWebListener, null);
			}
		}
	}

	/**
	 * Unlike contextInitialized, any Throwable from the listener here is only logged, so this
	 * method never rethrows a listener failure.
	 */
	void contextDestroyed(ServletContextEvent sce) {
		EventListener listener = getListener();
		if (listener instanceof ServletContextListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((ServletContextListener) listener).contextDestroyed(sce);
			} catch (Throwable th) {
				if (logger.isLoggable(JeusMessage_WebContainer2._3050_LEVEL)) {
					logger.log(JeusMessage_WebContainer2._3050_LEVEL, JeusMessage_WebContainer2._3050, listener.getClass(), th);
				}
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	/**
	 * The attribute, session and request-attribute callbacks all follow one pattern: skip unless
	 * the instance has the matching interface, switch to the web application's loader, and restore
	 * it in finally, while listener exceptions pass on to the caller.
	 */
	void contextAttributeAdded(ServletContextAttributeEvent scab) {
		EventListener listener = getListener();
		if (listener instanceof ServletContextAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((ServletContextAttributeListener) listener).attributeAdded(scab);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void contextAttributeRemoved(ServletContextAttributeEvent scab) {
		EventListener listener = getListener();
		if (listener instanceof ServletContextAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((ServletContextAttributeListener) listener).attributeRemoved(scab);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void contextAttributeReplaced(ServletContextAttributeEvent scab) {
		EventListener listener = getListener();
		if (listener instanceof ServletContextAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((ServletContextAttributeListener) listener).attributeReplaced(scab);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void sessionCreated(HttpSessionEvent se) {
		EventListener listener = getListener();
		if (listener instanceof HttpSessionListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((HttpSessionListener) listener).sessionCreated(se);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void sessionDestroyed(HttpSessionEvent se) {
		EventListener listener = getListener();
		if (listener instanceof HttpSessionListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((HttpSessionListener) listener).sessionDestroyed(se);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void sessionAttributeAdded(HttpSessionBindingEvent se) {
		EventListener listener = getListener();
		if (listener instanceof HttpSessionAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((HttpSessionAttributeListener) listener).attributeAdded(se);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	/**
	 * The request lifecycle callbacks call the listener directly, without the pre and post context
	 * switch that the other event methods use.
	 */
	void requestInitialized(ServletRequestEvent sre) {
		EventListener listener = getListener();
		if (listener instanceof ServletRequestListener) {
			((ServletRequestListener) listener).requestInitialized(sre);
		}
	}

	void requestDestroyed(ServletRequestEvent sre) {
		EventListener listener = getListener();
		if (listener instanceof ServletRequestListener) {
			((ServletRequestListener) listener).requestDestroyed(sre);
		}
	}

	void requestAttributeAdded(ServletRequestAttributeEvent srae) {
		EventListener listener = getListener();
		if (listener instanceof ServletRequestAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((ServletRequestAttributeListener) listener).attributeAdded(srae);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void requestAttributeRemoved(ServletRequestAttributeEvent srae) {
		EventListener listener = getListener();
		if (listener instanceof ServletRequestAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((ServletRequestAttributeListener) listener).attributeRemoved(srae);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void requestAttributeReplaced(ServletRequestAttributeEvent srae) {
		EventListener listener = getListener();
		if (listener instanceof ServletRequestAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((ServletRequestAttributeListener) listener).attributeReplaced(srae);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void sessionAttributeRemoved(HttpSessionBindingEvent se) {
		EventListener listener = getListener();
		if (listener instanceof HttpSessionAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((HttpSessionAttributeListener) listener).attributeRemoved(se);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void sessionAttributeReplaced(HttpSessionBindingEvent se) {
		EventListener listener = getListener();
		if (listener instanceof HttpSessionAttributeListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((HttpSessionAttributeListener) listener).attributeReplaced(se);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void sessionDidActivate(HttpSessionEvent se) {
		EventListener listener = getListener();
		if (listener instanceof HttpSessionActivationListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((HttpSessionActivationListener) listener).sessionDidActivate(se);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}

	void sessionWillPassivate(HttpSessionEvent se) {
		EventListener listener = getListener();
		if (listener instanceof HttpSessionActivationListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((HttpSessionActivationListener) listener).sessionWillPassivate(se);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}
	/**
	 * Requires HttpSessionIdListener; previousId is passed through unchanged.
	 */
	void sessionIdChanged(HttpSessionEvent se, String previousId) {
		EventListener listener = getListener();
		if (listener instanceof HttpSessionIdListener) {
			WebAppContextSwitch.preContextSwitch(contextLoader);
			try {
				((HttpSessionIdListener) listener).sessionIdChanged(se, previousId);
			} finally {
				WebAppContextSwitch.postContextSwitch();
			}
		}
	}


	/**
	 * A one-way switch: nothing in this class sets isSupported back to false.
	 */
	public void setAsSupported() {
		isSupported = true;
	}

	public RegistrationType getRegistrationType() {
		return registrationType;
	}

	void setRegistrationType(RegistrationType registrationType) {
		this.registrationType = registrationType;
	}

	@Override
	public String toString() {
		// Uses the reloader's description when there is one, and falls back to Object's identity
		// string otherwise.
		if (reloader != null)
			return reloader.toString();
		else
			return super.toString();
	}
}
