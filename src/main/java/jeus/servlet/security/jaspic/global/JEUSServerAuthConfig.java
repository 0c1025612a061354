/*
 * Builds a server authentication context for the auth method passed in the properties map, and
 * initializes that context's module with this config's callback handler. The context ID given to
 * the latest getAuthContext call is stored on the instance, so getAppContext and getAuthContextID
 * both report it for any message.
 */
package jeus.servlet.security.jaspic.global;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;

import jeus.security.util.AuthMethod;

public class JEUSServerAuthConfig implements ServerAuthConfig {
    private String messageLayer;
    private String authContextID;
    private CallbackHandler callbackHandler;

    public JEUSServerAuthConfig(String messageLayer, CallbackHandler callbackHandler) {
        this.messageLayer = messageLayer;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public ServerAuthContext getAuthContext(String authContextID, Subject serviceSubject, Map properties)
            throws AuthException {
        // Overwrites the ID of any earlier call, so one instance reflects only the most recent
        // context requested.
        this.authContextID = authContextID;

        // The properties map must be non-null and is expected to hold an AuthMethod under
        // "auth-method"; a value of another type fails the cast.
        AuthMethod authMethod = (AuthMethod) properties.get("auth-method");
        JEUSServerAuthContext serverAuthContext = new JEUSServerAuthContext(authMethod);

        // No request or response policies are passed; only the callback handler and properties
        // reach the module.
        serverAuthContext.getModule().initialize(null, null, callbackHandler, properties);

        return serverAuthContext;
    }

    /**
     * Returns the stored context ID rather than an application context of its own, and is null
     * until getAuthContext has run.
     */
    public String getAppContext() {
        return this.authContextID;
    }

    @Override
    public String getAuthContextID(MessageInfo messageInfo) {
        return this.authContextID;
    }

    public String getMessageLayer() {
        return this.messageLayer;
    }

    public boolean isProtected() {
        return false;
    }

    public void refresh() {

    }
}
