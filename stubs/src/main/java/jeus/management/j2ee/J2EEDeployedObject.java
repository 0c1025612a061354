/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): a deployed module. Besides
 * its MBean it turns the Java security permissions its descriptor declares (policy file syntax:
 * permission <class> ["<name>"[, "<actions>"]];) into a PermissionCollection. */
package jeus.management.j2ee;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import jeus.management.JMXUtility;

public abstract class J2EEDeployedObject extends J2EEManagedObject implements J2EEDeployedObjectMBean {

    protected J2EEDeployedObject(ObjectName parentObjectName) {
        super(parentObjectName);
    }

    /** JSR-77 deploymentDescriptor: the host keeps no descriptor text of its modules, so there is none. */
    public String getdeploymentDescriptor() {
        return null;
    }

    public String getserver() {
        ObjectName name = getObjectName();
        if (name == null) {
            return null;
        }
        String server = name.getKeyProperty(JMXUtility.J2EE_SERVER);
        return server == null ? null : JMXUtility.DOMAIN + ":" + JMXUtility.J2EE_TYPE + "=" + JMXUtility.J2EE_SERVER
                + "," + JMXUtility.NAME + "=" + server;
    }

    /**
     * Parses the permission entries of the given spec and adds them to the list.
     *
     * @param permissionSpec entries in the policy file syntax
     * @param permissions    the list the parsed permissions are added to
     * @throws Exception if an entry cannot be parsed or its permission class cannot be created
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addDescPermission(String permissionSpec, ArrayList permissions) throws Exception {
        if (permissionSpec == null) {
            return;
        }
        for (String entry : splitEntries(permissionSpec)) {
            permissions.add(parsePermission(entry, null));
        }
    }

    /**
     * Collects the given permissions into a PermissionCollection.
     */
    @SuppressWarnings("rawtypes")
    public PermissionCollection getPermissions(ArrayList permissions) throws Exception {
        return getPermissions(permissions, null);
    }

    /**
     * Collects the given permissions into a PermissionCollection; entries given as text are parsed, their
     * permission classes loaded through the given class loader.
     */
    @SuppressWarnings("rawtypes")
    public PermissionCollection getPermissions(ArrayList permissions, ClassLoader classLoader) throws Exception {
        Permissions result = new Permissions();
        if (permissions != null) {
            for (Object object : permissions) {
                if (object instanceof Permission) {
                    result.add((Permission) object);
                } else if (object != null) {
                    for (String entry : splitEntries(object.toString())) {
                        result.add(parsePermission(entry, classLoader));
                    }
                }
            }
        }
        return result;
    }

    private static List<String> splitEntries(String spec) {
        List<String> entries = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                if (current.toString().trim().length() > 0) {
                    entries.add(current.toString().trim());
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.toString().trim().length() > 0) {
            entries.add(current.toString().trim());
        }
        return entries;
    }

    private static Permission parsePermission(String entry, ClassLoader classLoader) throws Exception {
        String text = entry.trim();
        if (text.startsWith("permission")) {
            text = text.substring("permission".length()).trim();
        }
        int end = 0;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '"') {
            end++;
        }
        String className = text.substring(0, end);
        List<String> arguments = new ArrayList<String>();
        int i = end;
        while (i < text.length()) {
            int open = text.indexOf('"', i);
            if (open < 0) {
                break;
            }
            int close = text.indexOf('"', open + 1);
            if (close < 0) {
                throw new IllegalArgumentException("unterminated quote in permission entry: " + entry);
            }
            arguments.add(text.substring(open + 1, close));
            i = close + 1;
        }
        if (className.isEmpty()) {
            throw new IllegalArgumentException("no permission class in entry: " + entry);
        }

        ClassLoader loader = classLoader != null ? classLoader : J2EEDeployedObject.class.getClassLoader();
        Class<?> permissionClass = Class.forName(className, true, loader);
        switch (arguments.size()) {
            case 0:
                try {
                    return (Permission) permissionClass.getConstructor().newInstance();
                } catch (NoSuchMethodException e) {
                    Constructor<?> c = permissionClass.getConstructor(String.class);
                    return (Permission) c.newInstance("<all permissions>");
                }
            case 1:
                return (Permission) permissionClass.getConstructor(String.class).newInstance(arguments.get(0));
            default:
                return (Permission) permissionClass.getConstructor(String.class, String.class)
                        .newInstance(arguments.get(0), arguments.get(1));
        }
    }
}
