/* Stand-in for the JEUS security service (jeus.security.util): whether a JACC provider is used for web
 * authorization: when the JACC policy configuration factory is set (system property
 * javax.security.jacc.PolicyConfigurationFactory.provider). */
package jeus.security.util;

public final class JACCUtil {

    public static final String JACC_FACTORY_PROPERTY = "javax.security.jacc.PolicyConfigurationFactory.provider";

    public static boolean isJACCUsed() {
        String provider = System.getProperty(JACC_FACTORY_PROPERTY);
        return provider != null && provider.length() > 0;
    }
}
