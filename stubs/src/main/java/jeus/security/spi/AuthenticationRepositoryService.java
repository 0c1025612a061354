/* Stand-in for the JEUS security service's authentication repository (jeus.security.spi): the users,
 * passwords, groups and role mappings of the server's accounts file, plus those that web modules bring in
 * their WEB-INF/accounts (see Accounts for the format). It authenticates users and builds their subjects. */
package jeus.security.spi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.security.base.SecurityException;
import jeus.security.base.Subject;
import jeus.security.resource.GroupPrincipal;
import jeus.security.resource.PrincipalImpl;

public final class AuthenticationRepositoryService {

    private static volatile Accounts serverAccounts = Accounts.EMPTY;
    private static final Map<String, Accounts> applicationAccounts = new ConcurrentHashMap<String, Accounts>();

    public static void setServerAccounts(Accounts accounts) {
        serverAccounts = accounts == null ? Accounts.EMPTY : accounts;
    }

    public static void addApplicationAccounts(String id, Accounts accounts) {
        applicationAccounts.put(id, accounts);
    }

    public static Accounts removeApplicationAccounts(String id) {
        return applicationAccounts.remove(id);
    }

    private static List<Accounts> allAccounts() {
        List<Accounts> all = new ArrayList<Accounts>();
        all.add(serverAccounts);
        all.addAll(applicationAccounts.values());
        return all;
    }

    public static boolean userExist(String user) {
        if (user == null) {
            return false;
        }
        for (Accounts accounts : allAccounts()) {
            if (accounts.hasUser(user)) {
                return true;
            }
        }
        return false;
    }

    /** The password of the user (the server's accounts first), null if there is no such user. */
    public static String getPassword(String user) {
        if (user == null) {
            return null;
        }
        for (Accounts accounts : allAccounts()) {
            String password = accounts.getPassword(user);
            if (password != null) {
                return password;
            }
        }
        return null;
    }

    /** The groups of the user in every accounts file. */
    public static Set<String> getGroupsOf(String user) {
        Set<String> groups = new LinkedHashSet<String>();
        for (Accounts accounts : allAccounts()) {
            groups.addAll(accounts.getGroupsOf(user));
        }
        return groups;
    }

    /** The users and groups the role maps to in the accounts files; null if none maps it. */
    public static Set<String> getRoleMapping(String role) {
        Set<String> mapping = null;
        for (Accounts accounts : allAccounts()) {
            Set<String> names = accounts.getRoleMapping(role);
            if (names != null) {
                if (mapping == null) {
                    mapping = new LinkedHashSet<String>();
                }
                mapping.addAll(names);
            }
        }
        return mapping;
    }

    /**
     * The subject of the user: its principal and the principals of its groups.
     *
     * @param domainName the security domain, null for the server's
     */
    public static Subject createSubject(String domainName, String user) {
        Subject subject = new Subject(domainName == null ? SecurityInstaller.getEnvironment().defaultDomainName
                : domainName, new PrincipalImpl(user));
        for (String group : getGroupsOf(user)) {
            subject.getPrincipals().add(new GroupPrincipal(group));
        }
        return subject;
    }

    /**
     * Checks the password of the user and returns its subject.
     *
     * @throws SecurityException if there is no such user or the password is wrong
     */
    public static Subject authenticate(String domainName, String user, String password) throws SecurityException {
        String expected = getPassword(user);
        if (expected == null || password == null
                || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8))) {
            throw new SecurityException("authentication failed for user " + user);
        }
        return createSubject(domainName, user);
    }
}
