/* Stand-in for the JEUS server's CDI integration (jeus.cdi.context.http): ends the CDI session context of an HTTP request
 * whose processing leaves the thread (asynchronous processing). This host has no CDI container (no module is a CDI
 * application), so a session context is never active and there is nothing to end. */
package jeus.cdi.context.http;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.http.HttpServletRequest;

public class HttpSessionContextActivator {
    public HttpSessionContextActivator(BeanManager beanManager, HttpServletRequest request) {
    }

    public void deactivateContext() {
    }

    public void dissociateContext() {
    }

    public void cleanup() {
    }
}
