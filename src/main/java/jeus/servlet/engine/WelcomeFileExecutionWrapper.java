/*
 * Gives a separate type around an existing ExecutionWrapper with no state of its own. Each
 * interface method forwards its arguments and returns the wrapped instance's result unchanged, so
 * naming, security settings, async support and statistics are all those of the wrapped wrapper.
 */
package jeus.servlet.engine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jeus.servlet.deployment.descriptor.LoginConfig;

/**
 * A wrapper that delegates every call to the original execution wrapper.
 */
public class WelcomeFileExecutionWrapper implements ExecutionWrapper {

    /**
     * Set once and never checked for null; a null value makes every forwarded call throw
     * NullPointerException.
     */
    private final ExecutionWrapper original;

    public WelcomeFileExecutionWrapper(ExecutionWrapper original) {
        this.original = original;
    }


    @Override
    public String getName() {
        return original.getName();
    }

    @Override
    public String getClassName() {
        return original.getClassName();
    }

    @Override
    public boolean isResourceServlet() {
        return original.isResourceServlet();
    }

    @Override
    public void execute(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // execute and executeServlet are forwarded separately, so any difference the wrapped class
        // draws between the two calls is kept.
        original.execute(request, response);
    }

    @Override
    public void executeServlet(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        original.executeServlet(request, response);
    }

    @Override
    public ServletManager getServletManager() {
        return original.getServletManager();
    }

    @Override
    public boolean isAsyncSupported() {
        return original.isAsyncSupported();
    }

    @Override
    public String getSecurityDomain() {
        return original.getSecurityDomain();
    }

    @Override
    public String getSecurityPolicyID() {
        return original.getSecurityPolicyID();
    }

    @Override
    public LoginConfig getLoginConfig() {
        return original.getLoginConfig();
    }

    @Override
    public boolean isMandatory(HttpServletRequest request) {
        // The request passes through untouched, so the wrapped wrapper decides the result from the
        // same request the container holds.
        return original.isMandatory(request);
    }

    @Override
    public void updateUnsuccessfulRequestStatistic() {
        original.updateUnsuccessfulRequestStatistic();
    }

    @Override
    public void updateSuccessfulRequestStatistic(long processingTime) {
        // The processing time is passed unchanged; this wrapper adds no timing of its own.
        original.updateSuccessfulRequestStatistic(processingTime);
    }
}
