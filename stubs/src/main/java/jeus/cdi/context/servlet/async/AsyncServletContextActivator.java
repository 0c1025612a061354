/* Stand-in for the JEUS server's CDI integration (jeus.cdi.context.servlet.async): activates the CDI contexts of an
 * asynchronous request around the calls of its AsyncListeners. This host has no CDI container (no module is a CDI
 * application), so there are no contexts to activate. */
package jeus.cdi.context.servlet.async;

import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.http.HttpServletRequest;

public class AsyncServletContextActivator {
    public AsyncServletContextActivator(BeanManager beanManager, HttpServletRequest request) {
    }

    public void activateContexts() {
    }

    public void deactivateContexts() {
    }
}
