/* Stand-in for the JEUS security service's JAAS configuration (jeus.security.impl.login): the Kerberos
 * service subject a SPNEGO exchange runs as. It logs in through the JAAS login configuration entry named
 * "com.sun.security.jgss.accept" (the JDK's entry for accepting GSS contexts) when the JVM has one; without
 * one Kerberos is not configured and the subject holds no credentials (the SPNEGO exchange then fails). */
package jeus.security.impl.login;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public final class JeusSecurityConfiguration {

    private static final Logger logger = Logger.getLogger("jeus.security");

    public static final String ACCEPT_ENTRY = "com.sun.security.jgss.accept";

    public static Subject getServiceSubject(String servicePrincipalName) {
        Subject subject = new Subject();
        try {
            Configuration configuration = Configuration.getConfiguration();
            if (configuration.getAppConfigurationEntry(ACCEPT_ENTRY) == null) {
                return subject;
            }
            LoginContext loginContext = new LoginContext(ACCEPT_ENTRY, subject);
            loginContext.login();
        } catch (LoginException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Kerberos login of " + servicePrincipalName + " failed", e);
            }
        } catch (java.lang.SecurityException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "no JAAS configuration for " + servicePrincipalName, e);
            }
        }
        return subject;
    }
}
