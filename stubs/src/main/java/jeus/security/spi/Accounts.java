/* Stand-in for the JEUS security service's account store (jeus.security.spi): users, passwords, groups and
 * role mappings read from an "accounts" file. The file is a properties file (UTF-8; '#' starts a comment):
 *
 *   # a user and its password (plain text)
 *   user.alice=secret
 *   # a group and its members, users or other groups, separated by commas
 *   group.admins=alice, bob
 *   group.staff=admins, carol
 *   # optional: the users and groups an application role maps to; a role without a line maps to the
 *   # user or group of the same name
 *   role.manager=admins
 *
 * The server's file is "accounts" beside the server configuration (see SecurityInstaller); a web module may
 * add its own in WEB-INF/accounts. */
package jeus.security.spi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Accounts {

    public static final String USER_PREFIX = "user.";
    public static final String GROUP_PREFIX = "group.";
    public static final String ROLE_PREFIX = "role.";

    public static final Accounts EMPTY = new Accounts(null);

    private final File source;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Set<String>> groupMembers = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> roleMappings = new HashMap<String, Set<String>>();

    private Accounts(File source) {
        this.source = source;
    }

    /**
     * Reads the given accounts file.
     */
    public static Accounts load(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }

        Accounts accounts = new Accounts(file);
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (key.startsWith(USER_PREFIX) && key.length() > USER_PREFIX.length()) {
                accounts.passwords.put(key.substring(USER_PREFIX.length()), value);
            } else if (key.startsWith(GROUP_PREFIX) && key.length() > GROUP_PREFIX.length()) {
                accounts.groupMembers.put(key.substring(GROUP_PREFIX.length()), splitNames(value));
            } else if (key.startsWith(ROLE_PREFIX) && key.length() > ROLE_PREFIX.length()) {
                accounts.roleMappings.put(key.substring(ROLE_PREFIX.length()), splitNames(value));
            } else {
                throw new IOException(file + ": unknown entry " + key);
            }
        }
        return accounts;
    }

    private static Set<String> splitNames(String value) {
        Set<String> names = new LinkedHashSet<String>();
        if (value != null) {
            for (String name : value.split(",")) {
                String trimmed = name.trim();
                if (trimmed.length() > 0) {
                    names.add(trimmed);
                }
            }
        }
        return names;
    }

    public boolean hasUser(String user) {
        return passwords.containsKey(user);
    }

    /** The password of the user, null if there is no such user. */
    public String getPassword(String user) {
        return passwords.get(user);
    }

    /**
     * The groups the given user or group belongs to, directly or through other groups.
     */
    public Set<String> getGroupsOf(String member) {
        Set<String> groups = new LinkedHashSet<String>();
        Deque<String> pending = new ArrayDeque<String>();
        pending.add(member);
        while (!pending.isEmpty()) {
            String current = pending.poll();
            for (Map.Entry<String, Set<String>> group : groupMembers.entrySet()) {
                if (group.getValue().contains(current) && groups.add(group.getKey())) {
                    pending.add(group.getKey());
                }
            }
        }
        return groups;
    }

    /**
     * The users and groups the given role maps to; null if the file has no mapping for the role.
     */
    public Set<String> getRoleMapping(String role) {
        Set<String> mapping = roleMappings.get(role);
        return mapping == null ? null : Collections.unmodifiableSet(mapping);
    }

    @Override
    public String toString() {
        return "Accounts[" + source + ", " + passwords.size() + " users, " + groupMembers.size() + " groups, "
                + roleMappings.size() + " role mappings]";
    }
}
