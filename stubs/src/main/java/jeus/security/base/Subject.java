/* Stand-in for the JEUS security service (jeus.security.base): an authenticated (or anonymous) identity: its
 * security domain, its main principal (the user), the principals of its groups, and its credentials. */
package jeus.security.base;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Subject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String domainName;
    private final Principal principal;
    private final Set<Principal> principals = Collections.synchronizedSet(new LinkedHashSet<Principal>());
    private final Set<Object> publicCredentials = Collections.synchronizedSet(new LinkedHashSet<Object>());
    private final Set<Object> privateCredentials = Collections.synchronizedSet(new LinkedHashSet<Object>());

    public Subject(String domainName, Principal principal) {
        this.domainName = domainName;
        this.principal = principal;
        if (principal != null) {
            principals.add(principal);
        }
    }

    /** The main principal: the user. */
    public Principal getPrincipal() {
        return principal;
    }

    /** The main principal and the principals of the groups. */
    public Set<Principal> getPrincipals() {
        return principals;
    }

    /** The names of all principals. */
    public Set<String> getPrincipalNames() {
        Set<String> names = new HashSet<String>();
        synchronized (principals) {
            for (Principal p : principals) {
                names.add(p.getName());
            }
        }
        return names;
    }

    public Set<Object> getPublicCredentials() {
        return publicCredentials;
    }

    public Set<Object> getPrivateCredentials() {
        return privateCredentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Subject)) {
            return false;
        }
        Subject other = (Subject) o;
        String name = principal == null ? null : principal.getName();
        String otherName = other.principal == null ? null : other.principal.getName();
        return (domainName == null ? other.domainName == null : domainName.equals(other.domainName))
                && (name == null ? otherName == null : name.equals(otherName));
    }

    @Override
    public int hashCode() {
        return (domainName == null ? 0 : domainName.hashCode()) * 31
                + (principal == null ? 0 : principal.getName().hashCode());
    }

    @Override
    public String toString() {
        return "Subject[" + domainName + ", " + principals + "]";
    }
}
