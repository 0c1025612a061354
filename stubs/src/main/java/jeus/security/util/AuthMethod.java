/* Stand-in for the JEUS security service (jeus.security.util): the authentication methods of web modules
 * (login-config auth-method). */
package jeus.security.util;

public enum AuthMethod {
    BASIC("BASIC"),
    FORM("FORM"),
    DIGEST("DIGEST"),
    CLIENTCERT("CLIENT_CERT"),
    SPNEGO("SPNEGO");

    private final String authType;

    AuthMethod(String authType) {
        this.authType = authType;
    }

    /**
     * The method named by a login-config auth-method: BASIC, FORM, DIGEST, CLIENT-CERT (or CLIENT_CERT,
     * CLIENTCERT), SPNEGO, in any case; BASIC when none or an unknown one is named.
     */
    public static AuthMethod getAuthMethod(String name) {
        if (name == null) {
            return BASIC;
        }
        String normalized = name.trim().toUpperCase(java.util.Locale.ENGLISH).replace("-", "").replace("_", "");
        for (AuthMethod method : values()) {
            if (method.name().equals(normalized)) {
                return method;
            }
        }
        return BASIC;
    }

    /** The servlet auth type (HttpServletRequest.BASIC_AUTH, FORM_AUTH, DIGEST_AUTH, CLIENT_CERT_AUTH...). */
    @Override
    public String toString() {
        return authType;
    }
}
