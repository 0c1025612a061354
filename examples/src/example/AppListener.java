/*
 * Keeps three counters as AtomicInteger context attributes, created when the context starts.
 * Request and session events increment them, and servlets read them by the public attribute names.
 * The counters are shared by all request threads, which is why they are atomic. contextInitialized
 * has to run before any request or session event, or the casts below find null.
 */
package example;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Counts requests and sessions in context attributes. On contextDestroyed it logs and appends the context path to
 * the system property "example.destroyed" (comma separated), so that an undeployment can be seen from the server's JVM.
 */
@WebListener
public class AppListener implements ServletContextListener, ServletRequestListener, HttpSessionListener {
    /**
     * Servlets read these names; an AtomicInteger prints as its number.
     */
    public static final String REQUESTS = "example.requests";
    public static final String SESSIONS_CREATED = "example.sessionsCreated";
    public static final String SESSIONS_DESTROYED = "example.sessionsDestroyed";

    /**
     * Set in contextInitialized so that the session callbacks can reach the counters.
     */
    private ServletContext context;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        context = sce.getServletContext();
        context.setAttribute(REQUESTS, new AtomicInteger());
        context.setAttribute(SESSIONS_CREATED, new AtomicInteger());
        context.setAttribute(SESSIONS_DESTROYED, new AtomicInteger());
        context.log("example application started at " + context.getContextPath());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        sce.getServletContext().log("example application stopped at " + sce.getServletContext().getContextPath());
        // The property outlives the application. For example, undeploying /example and then /other
        // leaves "/example,/other".
        String destroyed = System.getProperty("example.destroyed");
        System.setProperty("example.destroyed",
                (destroyed == null ? "" : destroyed + ",") + sce.getServletContext().getContextPath());
    }

    @Override
    public void requestInitialized(ServletRequestEvent sre) {
        ((AtomicInteger) sre.getServletContext().getAttribute(REQUESTS)).incrementAndGet();
    }

    /**
     * Nothing to do when a request ends; the count only grows.
     */
    @Override
    public void requestDestroyed(ServletRequestEvent sre) {
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        ((AtomicInteger) context.getAttribute(SESSIONS_CREATED)).incrementAndGet();
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        ((AtomicInteger) context.getAttribute(SESSIONS_DESTROYED)).incrementAndGet();
    }
}
