/*
 * Handles the callbacks that JASPIC authentication modules raise. handle dispatches the callbacks
 * in array order and stops with UnsupportedCallbackException at the first unknown kind. Password
 * checks go to the account repository of the default security domain. A caller principal builds a
 * server Subject, adds its principals to the module's subject, binds it to the current thread and
 * sets the request's user principal. Group callbacks add groups to the thread's current subject
 * only if it is a named one, so groups reach it only after a caller identity has been established.
 */
package jeus.servlet.security.jaspic;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.callback.GroupPrincipalCallback;
import javax.security.auth.message.callback.PasswordValidationCallback;

import jeus.security.base.SecurityCommonService;
import jeus.security.resource.GroupPrincipal;
import jeus.security.resource.PrincipalImpl;
import jeus.security.spi.AuthenticationRepositoryService;
import jeus.security.spi.SecurityInstaller;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.util.ExecutionContext;

/**
 * The callback handler the engine gives to the JASPIC authentication modules: it validates passwords against the
 * server's accounts and establishes the caller (and its groups) the modules name as the identity of the request.
 */
public class JeusCallbackHandler implements CallbackHandler {

    /**
     * The key under which the current request is looked up in the execution context stacks.
     */
    private static final String REQUEST_KEY = "jeus.servlet.engine.request_instance";

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordValidationCallback) {
                handlePasswordValidation((PasswordValidationCallback) callback);
            } else if (callback instanceof CallerPrincipalCallback) {
                handleCallerPrincipal((CallerPrincipalCallback) callback);
            } else if (callback instanceof GroupPrincipalCallback) {
                handleGroupPrincipal((GroupPrincipalCallback) callback);
            } else {
                // An unknown callback aborts the loop; the callbacks before it have already taken
                // effect.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private void handlePasswordValidation(PasswordValidationCallback callback) {
        String user = callback.getUsername();
        char[] password = callback.getPassword();
        boolean valid;
        try {
            // Any security exception counts as invalid credentials. A null password is passed on
            // as null rather than converted.
            AuthenticationRepositoryService.authenticate(defaultDomain(), user,
                    password == null ? null : new String(password));
            valid = true;
        } catch (jeus.security.base.SecurityException e) {
            valid = false;
        }
        callback.setResult(valid);
        // Only a successful check adds the user name as a principal, and only when the module
        // supplied a subject.
        if (valid && callback.getSubject() != null) {
            callback.getSubject().getPrincipals().add(new PrincipalImpl(user));
        }
    }

    private void handleCallerPrincipal(CallerPrincipalCallback callback) {
        Principal principal = callback.getPrincipal();
        // A Principal in the callback wins over a bare name. With neither, no identity is set and
        // the callback is ignored.
        String name = principal != null ? principal.getName() : callback.getName();
        if (name == null) {
            return;
        }
        jeus.security.base.Subject jeusSubject = AuthenticationRepositoryService.createSubject(defaultDomain(), name);
        Subject subject = callback.getSubject();
        if (subject != null) {
            subject.getPrincipals().addAll(jeusSubject.getPrincipals());
        }
        // Binds the subject to the thread, where handleGroupPrincipal later looks for the current
        // subject.
        SecurityCommonService.assotiateSubjectWithThread(jeusSubject);

        Object request = ExecutionContext.getFromContextStacks(REQUEST_KEY);
        // Only the engine's own request class receives the principal; any other object, or none,
        // is left alone.
        if (request instanceof HttpServletRequestImpl) {
            ((HttpServletRequestImpl) request).setUserPrincipal(jeusSubject.getPrincipal());
        }
    }

    private void handleGroupPrincipal(GroupPrincipalCallback callback) {
        String[] groups = callback.getGroups();
        if (groups == null) {
            return;
        }
        jeus.security.base.Subject current = SecurityCommonService.getCurrentSubject();
        // Groups go into the thread's subject only when it is a named caller, never the anonymous
        // or code subject. Without a prior caller identity, a group callback only changes the
        // module's subject.
        boolean named = !SecurityCommonService.isAnonymous(current) && !SecurityCommonService.isCodeSubject(current);
        for (String group : groups) {
            GroupPrincipal principal = new GroupPrincipal(group);
            if (callback.getSubject() != null) {
                callback.getSubject().getPrincipals().add(principal);
            }
            if (named) {
                current.getPrincipals().add(principal);
            }
        }
    }

    /**
     * The default domain name is read from the installed security environment on every call.
     */
    private static String defaultDomain() {
        return SecurityInstaller.getEnvironment().defaultDomainName;
    }
}
