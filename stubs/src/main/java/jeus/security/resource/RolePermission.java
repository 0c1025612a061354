/* Stand-in for the JEUS security service (jeus.security.resource): the permission of being in a role of an
 * application (what HttpServletRequest.isUserInRole asks). */
package jeus.security.resource;

import java.security.BasicPermission;

public class RolePermission extends BasicPermission {
    private static final long serialVersionUID = 1L;

    public RolePermission(String roleName) {
        super(roleName);
    }
}
