/* Stand-in for the JEUS security service (jeus.security.resource): the principal of a group a user belongs
 * to. */
package jeus.security.resource;

public class GroupPrincipal extends PrincipalImpl {
    private static final long serialVersionUID = 1L;

    public GroupPrincipal(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return "group:" + getName();
    }
}
