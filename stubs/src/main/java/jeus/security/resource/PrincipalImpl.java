/* Stand-in for the JEUS security service (jeus.security.resource): the principal of a user. */
package jeus.security.resource;

import java.io.Serializable;
import java.security.Principal;

public class PrincipalImpl implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public PrincipalImpl(String name) {
        if (name == null) {
            throw new IllegalArgumentException("null principal name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalImpl && name.equals(((PrincipalImpl) o).name) && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
