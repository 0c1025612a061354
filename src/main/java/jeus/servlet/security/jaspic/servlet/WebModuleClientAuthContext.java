/*
 * Client authentication context that accepts everything: outgoing requests are approved as
 * sendable, responses validate as SUCCESS, and subject cleanup does nothing.
 */
package jeus.servlet.security.jaspic.servlet;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ClientAuthContext;

public class WebModuleClientAuthContext implements ClientAuthContext {
    @Override
    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {

    }

    @Override
    public AuthStatus secureRequest(MessageInfo messageInfo, Subject clientSubject) throws AuthException {
        // SEND_SUCCESS tells the runtime the request may be sent without changes.
        return AuthStatus.SEND_SUCCESS;
    }

    @Override
    public AuthStatus validateResponse(MessageInfo messageInfo,
                                       Subject clientSubject,
                                       Subject serviceSubject)
            throws AuthException {
        return AuthStatus.SUCCESS;
    }
}
