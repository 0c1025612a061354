/*
 * Builds the servlet-layer server authentication context: for each requested context ID it looks
 * up the HttpServlet message policies, creates one module initialized with them and this config's
 * callback handler, and wraps it in a fresh context. The last requested ID is kept on the instance
 * and returned as both the app context and the auth context ID.
 */
package jeus.servlet.security.jaspic.servlet;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;

import jeus.servlet.security.jaspic.AuthMessagePolicy;

public class WebModuleServerAuthConfig implements ServerAuthConfig {

    /**
     * Fixed layer name reported by getMessageLayer, independent of the context ID.
     */
    private static final String MessageLayerName = "HttpServlet";
    private String authContextID;
    private CallbackHandler callbackHandler;

    public WebModuleServerAuthConfig(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public ServerAuthContext getAuthContext(String authContextID, Subject serviceSubject, Map properties) throws AuthException {
        // Replaces the ID from any earlier call, so the getters reflect only the latest context
        // built.
        this.authContextID = authContextID;

        // The array is read by index below: entry 0 as the request policy and entry 1 as the
        // response policy, so it needs at least two elements.
        MessagePolicy[] policies = AuthMessagePolicy.getHttpServletPolicies(authContextID);

        WebModuleServerAuthContext authContext = new WebModuleServerAuthContext();
        WebModuleServerAuthModule authModule = new WebModuleServerAuthModule();

        // The module is initialized before it is registered, so the context never holds a module
        // that lacks its policies.
        authModule.initialize(policies[0], policies[1], callbackHandler, properties);
        authContext.addModule(authModule);

        return authContext;
    }

    @Override
    public String getAppContext() {
        return this.authContextID;
    }

    @Override
    public String getAuthContextID(MessageInfo messageInfo) {
        return this.authContextID;
    }

    @Override
    public String getMessageLayer() {
        return MessageLayerName;
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public void refresh() {

    }
}
