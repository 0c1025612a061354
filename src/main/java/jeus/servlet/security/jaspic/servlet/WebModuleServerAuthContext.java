/*
 * Server authentication context that runs its registered modules in insertion order. Request
 * validation and response securing stop at the first module that does not return SUCCESS and pass
 * that status on; cleanup calls every module. Request validation runs only when the message info's
 * map marks authentication as mandatory.
 */
package jeus.servlet.security.jaspic.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthContext;
import javax.security.auth.message.module.ServerAuthModule;

public class WebModuleServerAuthContext implements ServerAuthContext {

    /**
     * Insertion order is invocation order; with no modules every operation succeeds.
     */
    private List<ServerAuthModule> moduleList = new ArrayList<>();

    public void addModule(ServerAuthModule module) {
        moduleList.add(module);
    }

    @Override
    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {
        for (ServerAuthModule module : moduleList) {
            module.cleanSubject(messageInfo, subject);
        }
    }

    @Override
    public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject) throws AuthException {
        // Example: modules returning SUCCESS then SEND_CONTINUE yield SEND_CONTINUE, and any later
        // module is not called.
        for (ServerAuthModule module : moduleList) {
            AuthStatus status = module.secureResponse(messageInfo, serviceSubject);
            if (status != AuthStatus.SUCCESS) {
                return status;
            }
        }
        return AuthStatus.SUCCESS;
    }

    @Override
    public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException {
        // When authentication is not mandatory no module runs and the request is accepted as
        // SUCCESS.
        if(isAuthMandatory(messageInfo)) {
            for (ServerAuthModule module : moduleList) {
                AuthStatus status = module.validateRequest(messageInfo, clientSubject, serviceSubject);
                if (status != AuthStatus.SUCCESS) {
                    return status;
                }
            }
        }
        return AuthStatus.SUCCESS;
    }

    /**
     * The flag must be a String; Boolean.valueOf accepts "true" in any case, so "TRUE" gives true,
     * while "yes", a missing key or a null map give false. A non-String value fails the cast.
     */
    private boolean isAuthMandatory(MessageInfo msgInfo) {
        Map map = msgInfo.getMap();

        String strKey = "javax.security.auth.message.MessagePolicy.isMandatory";
        if(map != null){
            String keyVal = (String) map.get(strKey);
            if (keyVal != null && Boolean.valueOf(keyVal)) {
                // the message info marks authentication as mandatory for this request
                return true;
            }
        }
        return false;
    }
}
