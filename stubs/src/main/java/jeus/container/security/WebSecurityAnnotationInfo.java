/* Stand-in for the JEUS server's container security (jeus.container.security): the security annotations of a web
 * component class: @ServletSecurity, @RunAs and @DeclareRoles. */
package jeus.container.security;

import java.util.Collections;
import java.util.List;

import javax.servlet.annotation.ServletSecurity;

public class WebSecurityAnnotationInfo {
    private final ServletSecurity securityAnnotation;
    private final String runAsRole;
    private final List<String> declaredRoles;

    public WebSecurityAnnotationInfo(ServletSecurity securityAnnotation, String runAsRole, List<String> declaredRoles) {
        this.securityAnnotation = securityAnnotation;
        this.runAsRole = runAsRole;
        this.declaredRoles = declaredRoles == null ? Collections.<String>emptyList() : declaredRoles;
    }

    public ServletSecurity getSecurityAnnotation() {
        return securityAnnotation;
    }

    public String getRunAsRole() {
        return runAsRole;
    }

    public List<String> getDeclaredRoles() {
        return declaredRoles;
    }
}
