/* Stand-in for the JEUS server's container security (jeus.container.security): the security annotations of a web
 * component class: @ServletSecurity and @RunAs. */
package jeus.container.security;

import javax.servlet.annotation.ServletSecurity;

public class WebSecurityAnnotationInfo {
    private final ServletSecurity securityAnnotation;
    private final String runAsRole;

    public WebSecurityAnnotationInfo(ServletSecurity securityAnnotation, String runAsRole) {
        this.securityAnnotation = securityAnnotation;
        this.runAsRole = runAsRole;
    }

    public ServletSecurity getSecurityAnnotation() {
        return securityAnnotation;
    }

    public String getRunAsRole() {
        return runAsRole;
    }
}
