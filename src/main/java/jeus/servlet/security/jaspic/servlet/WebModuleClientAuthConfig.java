/*
 * Client-side authentication config that supplies no context, no IDs and no message layer: every
 * getter returns null and refresh does nothing.
 */
package jeus.servlet.security.jaspic.servlet;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ClientAuthConfig;
import javax.security.auth.message.config.ClientAuthContext;

public class WebModuleClientAuthConfig implements ClientAuthConfig {
    @Override
    public ClientAuthContext getAuthContext(
            String authContextID,
            Subject clientSubject,
            Map properties)
            throws AuthException {
        // Callers get null instead of a client context, so they must handle a missing context.
        return null;
    }

    @Override
    public String getAppContext() {
        return null;
    }

    @Override
    public String getAuthContextID(MessageInfo messageInfo) {
        return null;
    }

    @Override
    public String getMessageLayer() {
        return null;
    }

    @Override
    public boolean isProtected() {
        // Reports that the configuration is not protected.
        return false;
    }

    @Override
    public void refresh() {

    }
}
