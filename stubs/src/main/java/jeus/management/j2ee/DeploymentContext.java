/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): the context of the
 * deployment operation a thread is running (a module's distribute, start, stop, undeploy), kept on a
 * per-thread stack, with named data the deployment steps share and the graceful redeployment status. */
package jeus.management.j2ee;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeploymentContext {

    public enum GRACEFUL_REDEPLOYMENT_STATUS {
        /** No graceful redeployment: a plain deployment or undeployment. */
        NONE,
        /** The new version of a module is being deployed beside the running old version. */
        NEW_DEPLOYMENT,
        /** The old version of a gracefully redeployed module is being undeployed. */
        OLD_UNDEPLOYMENT
    }

    private static final ThreadLocal<Deque<DeploymentContext>> stack = new ThreadLocal<Deque<DeploymentContext>>() {
        @Override
        protected Deque<DeploymentContext> initialValue() {
            return new ArrayDeque<DeploymentContext>();
        }
    };

    private final Map<String, Object> contextData = new ConcurrentHashMap<String, Object>();
    private volatile GRACEFUL_REDEPLOYMENT_STATUS gracefulRedeploymentStatus = GRACEFUL_REDEPLOYMENT_STATUS.NONE;
    private volatile boolean undeploymentByUserRequest = true;

    /**
     * The context of the deployment operation the current thread runs, null if it runs none.
     */
    public static DeploymentContext currentContext() {
        return stack.get().peek();
    }

    public static void pushContext(DeploymentContext context) {
        if (context == null) {
            throw new IllegalArgumentException("null deployment context");
        }
        stack.get().push(context);
    }

    public static DeploymentContext popContext() {
        Deque<DeploymentContext> contexts = stack.get();
        DeploymentContext context = contexts.poll();
        if (contexts.isEmpty()) {
            stack.remove();
        }
        return context;
    }

    public Object getContextData(String key) {
        return contextData.get(key);
    }

    /**
     * Sets the named data; a null value removes it.
     */
    public void setContextData(String key, Object value) {
        if (value == null) {
            contextData.remove(key);
        } else {
            contextData.put(key, value);
        }
    }

    public Object removeContextData(String key) {
        return contextData.remove(key);
    }

    public GRACEFUL_REDEPLOYMENT_STATUS getGracefulRedeploymentStatus() {
        return gracefulRedeploymentStatus;
    }

    public void setGracefulRedeploymentStatus(GRACEFUL_REDEPLOYMENT_STATUS status) {
        this.gracefulRedeploymentStatus = status == null ? GRACEFUL_REDEPLOYMENT_STATUS.NONE : status;
    }

    /**
     * Whether the new version of a module is being deployed beside its running old version.
     */
    public boolean isGracefulRedeploymentProgressing() {
        return gracefulRedeploymentStatus == GRACEFUL_REDEPLOYMENT_STATUS.NEW_DEPLOYMENT;
    }

    /**
     * Whether an undeployment removes the module for good, not the old version of a gracefully
     * redeployed module.
     */
    public boolean isNormalUndeployment() {
        return gracefulRedeploymentStatus != GRACEFUL_REDEPLOYMENT_STATUS.OLD_UNDEPLOYMENT;
    }

    public boolean isUndeploymentByUserRequest() {
        return undeploymentByUserRequest;
    }

    public void setUndeploymentByUserRequest(boolean undeploymentByUserRequest) {
        this.undeploymentByUserRequest = undeploymentByUserRequest;
    }
}
