/* Stand-in for the JEUS security service's Kerberos login (jeus.security.impl.login): the name of the service
 * principal the server accepts SPNEGO tokens for, from the system property
 * jeus.security.kerberos.service-principal; null when Kerberos is not configured. */
package jeus.security.impl.login;

public final class KerberosSharedStateLoginModule {

    public static final String SERVICE_PRINCIPAL_PROPERTY = "jeus.security.kerberos.service-principal";

    public static String getServicePrincipalName() {
        return System.getProperty(SERVICE_PRINCIPAL_PROPERTY);
    }
}
