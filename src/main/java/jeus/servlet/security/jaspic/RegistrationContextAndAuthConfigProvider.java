/*
 * Pairs a JASPIC registration context with its auth config provider so both can be stored or
 * passed as one value. The pair is set once in the constructor and exposed only through getters.
 */
package jeus.servlet.security.jaspic;

import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;

public class RegistrationContextAndAuthConfigProvider {
    private AuthConfigFactory.RegistrationContext registrationContext;
    private AuthConfigProvider authConfigProvider;

    /**
     * Both arguments are stored as given, with no null check.
     */
    public RegistrationContextAndAuthConfigProvider(AuthConfigFactory.RegistrationContext registrationContext,
        AuthConfigProvider authConfigProvider) {
        this.registrationContext = registrationContext;
        this.authConfigProvider = authConfigProvider;
    }

    public AuthConfigFactory.RegistrationContext getRegistrationContext() {
        return registrationContext;
    }

    public AuthConfigProvider getAuthConfigProvider() {
        return authConfigProvider;
    }
}
