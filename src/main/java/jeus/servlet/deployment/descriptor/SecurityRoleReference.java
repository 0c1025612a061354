/*
 * Extends SecurityRole with an optional role link, which stays null until setRoleLink is called.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

public class SecurityRoleReference extends SecurityRole implements Serializable {

    private static final long serialVersionUID = 7L;
    private String roleLink = null;

    public void setRoleLink(String paramRoleLink) {
        roleLink = paramRoleLink;
    }

    public String getRoleLink() {
        return roleLink;
    }
}
