/* Stand-in for the JEUS server's CDI integration (jeus.cdi.context): whether a CDI scope is active for the current
 * thread in a bean manager. A module that is not a CDI application has no bean manager (null): no scope is active. */
package jeus.cdi.context;

import java.lang.annotation.Annotation;

import javax.enterprise.context.ContextNotActiveException;
import javax.enterprise.context.ConversationScoped;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.spi.BeanManager;

public final class ContextUtil {
    public static boolean isRequestScopeActive(BeanManager beanManager) {
        return isActive(beanManager, RequestScoped.class);
    }

    public static boolean isSessionScopeActive(BeanManager beanManager) {
        return isActive(beanManager, SessionScoped.class);
    }

    public static boolean isConversationScopeActive(BeanManager beanManager) {
        return isActive(beanManager, ConversationScoped.class);
    }

    private static boolean isActive(BeanManager beanManager, Class<? extends Annotation> scope) {
        if (beanManager == null) {
            return false;
        }
        try {
            return beanManager.getContext(scope).isActive();
        } catch (ContextNotActiveException e) {
            return false;
        }
    }
}
