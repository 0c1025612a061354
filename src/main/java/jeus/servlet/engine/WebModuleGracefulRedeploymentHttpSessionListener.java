/*
 * Counts live HTTP sessions of a web module and, when the count falls back to zero, tells the
 * graceful undeployer, if one is set, that all server-side sessions are gone.
 */
package jeus.servlet.engine;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSessionEvent;

import jeus.deploy.deployer.AbstractGracefulRedeploymentHttpSessionListener;
import jeus.deploy.deployer.GracefulUndeployer;

public class WebModuleGracefulRedeploymentHttpSessionListener implements AbstractGracefulRedeploymentHttpSessionListener {
    private final AtomicInteger currentSessionCount = new AtomicInteger();
    private final AtomicReference<GracefulUndeployer> gracefulUndeployerRef = new AtomicReference<>();

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        currentSessionCount.incrementAndGet();
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        int count = currentSessionCount.decrementAndGet();
        // Only the drop to exactly zero signals; an undeployer set after that point gets no signal
        // from here, though getCurrentSessionCount still reports 0.
        if (count == 0) {
            GracefulUndeployer gracefulUndeployer = gracefulUndeployerRef.get();
            if (gracefulUndeployer != null) {
                gracefulUndeployer.signalAllServerSideSessionsAreDestroyed();
            }
        }
    }

    @Override
    public int getCurrentSessionCount() {
        return currentSessionCount.get();
    }

    public void setGracefulUndeployer(GracefulUndeployer gracefulUndeployer) {
        gracefulUndeployerRef.set(gracefulUndeployer);
    }
}
