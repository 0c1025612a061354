/*
 * Wraps exactly one JEUSServerAuthModule built for the given authentication method. It forwards
 * validateRequest, secureResponse and cleanSubject to that module unchanged, so the context adds
 * no policy of its own. getModule hands out that same module instance.
 */
package jeus.servlet.security.jaspic.global;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthContext;

import jeus.security.util.AuthMethod;

/**
 * The authentication context of the url patterns the engine authenticates itself (see JEUSAuthConfigProvider):
 * one JEUSServerAuthModule of the given authentication method.
 */
public class JEUSServerAuthContext implements ServerAuthContext {

    private final JEUSServerAuthModule module;

    /**
     * The module is created here, one per context, and lives as long as the context does.
     */
    public JEUSServerAuthContext(AuthMethod authMethod) {
        this.module = new JEUSServerAuthModule(authMethod);
    }

    public JEUSServerAuthModule getModule() {
        return module;
    }

    @Override
    public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject)
            throws AuthException {
        return module.validateRequest(messageInfo, clientSubject, serviceSubject);
    }

    @Override
    public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject) throws AuthException {
        return module.secureResponse(messageInfo, serviceSubject);
    }

    @Override
    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {
        module.cleanSubject(messageInfo, subject);
    }
}
