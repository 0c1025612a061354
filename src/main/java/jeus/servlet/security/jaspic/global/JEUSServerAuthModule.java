/*
 * Authenticates a servlet request with the login routine that matches the auth method fixed at
 * construction. Only BASIC and CLIENTCERT trigger a login; any other method passes without one.
 * The response side and subject cleanup take no action.
 */
package jeus.servlet.security.jaspic.global;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.module.ServerAuthModule;

import jeus.security.base.ServiceException;
import jeus.security.util.AuthMethod;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.security.WebModuleSecurityUtil;
import jeus.servlet.security.jaspic.JeusServletMessageInfo;

public class JEUSServerAuthModule implements ServerAuthModule {
    /**
     * Chosen once in the constructor; it selects the branch that validateRequest takes.
     */
    private AuthMethod authMethod;

    public JEUSServerAuthModule(AuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    @Override
    public Class[] getSupportedMessageTypes() {
        // Declares a single message type, the container's own servlet message info.
        return new Class[]{JeusServletMessageInfo.class};
    }

    /**
     * Keeps none of its arguments, so the policies, handler and options given here have no effect
     * on validation.
     */
    @Override
    public void initialize(MessagePolicy requestPolicy,
                           MessagePolicy responsePolicy,
                           CallbackHandler handler,
                           Map options) throws AuthException {

    }

    @Override
    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {

    }

    @Override
    public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject) throws AuthException {
        return AuthStatus.SUCCESS;
    }

    @Override
    public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException {

        // The request message must be the container's HttpServletRequestImpl, or the cast throws
        // ClassCastException.
        HttpServletRequestImpl request = (HttpServletRequestImpl) messageInfo.getRequestMessage();
        // Starts as true so that methods without a login branch end in SUCCESS.
        boolean loginSuccess = true;
        switch (authMethod) {
            case BASIC:
                try {
                    // The result of the basic login is judged only by whether one of the two
                    // security exceptions is thrown.
                    WebModuleSecurityUtil.loginBasic(null, request);
                } catch (ServiceException | jeus.security.base.SecurityException e) {
                    loginSuccess = false;
                }
                break;
            case CLIENTCERT:
                // Unlike the basic login, certificate login reports its outcome as a boolean.
                loginSuccess = WebModuleSecurityUtil.loginCertificate(null, request);
                break;
            default:
                break;
        }
        if(loginSuccess) {
            return AuthStatus.SUCCESS;
        } else {
            return AuthStatus.FAILURE;
        }
    }
}
