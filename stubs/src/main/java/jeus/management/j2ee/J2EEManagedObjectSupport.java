/* Stand-in for the JEUS server's management framework (jeus.management.j2ee): the base of every JEUS
 * managed object. It names the object after JSR-77 (see JMXUtility) under its parent and registers it in
 * the platform MBeanServer, with the management interface the object implements. */
package jeus.management.j2ee;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import jeus.management.JMXManagerException;
import jeus.management.JMXUtility;

public abstract class J2EEManagedObjectSupport {

    /**
     * The object hangs under any parent: its name carries every ancestor key of the parent.
     */
    public static final int PARENT_TYPE_ANY = 0;

    /**
     * The object hangs directly under a server: its name carries only the server key of the parent.
     */
    public static final int PARENT_TYPE_J2EE_SERVER = 1;

    /**
     * Ancestor keys carried into the name of a child: {ancestor j2eeType, key name in the child's name}.
     * Empty means every ancestor key is carried under its own name.
     */
    public static final Hashtable<String, String> parentKeyMap = new Hashtable<String, String>();

    /**
     * Managed objects currently registered, by object name.
     */
    private static final Map<ObjectName, J2EEManagedObjectSupport> registry =
            new ConcurrentHashMap<ObjectName, J2EEManagedObjectSupport>();

    protected MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    protected ObjectName parentObjectName;
    protected ObjectName objectName;
    protected String myNameString;
    protected String j2eeType;

    private int parentType = PARENT_TYPE_ANY;
    private volatile String permissionName;

    protected J2EEManagedObjectSupport() {
    }

    protected J2EEManagedObjectSupport(ObjectName parentObjectName) {
        this.parentObjectName = parentObjectName;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    /**
     * Names this object and registers it in the MBean server.
     *
     * @param name           the value of the name key
     * @param j2eeType       the value of the j2eeType key
     * @param parent         the object name of the parent, may be null
     * @param parentKeyMap   the ancestor keys to carry (see {@link #parentKeyMap}), may be null
     * @param jeusType       the value of the jeusType key, may be null
     * @return this object
     * @throws InstanceAlreadyExistsException if an MBean of the same name is already registered
     */
    public J2EEManagedObjectSupport createMBean(String name, String j2eeType, ObjectName parent,
                                                Map<String, String> parentKeyMap, String jeusType)
            throws InstanceAlreadyExistsException {
        return createMBean(name, null, null, j2eeType, parent, parentKeyMap, jeusType);
    }

    /**
     * Names this object and registers it in the MBean server.
     *
     * @param packagedTime    the packaging time of the deployed application version, may be null; a version
     *                        registered with its time does not clash with the representative one registered without
     * @param applicationName the J2EE application the object belongs to, may be null
     */
    public J2EEManagedObjectSupport createMBean(String name, String packagedTime, String applicationName,
                                                String j2eeType, ObjectName parent,
                                                Map<String, String> parentKeyMap, String jeusType)
            throws InstanceAlreadyExistsException {
        this.myNameString = name;
        this.j2eeType = j2eeType;
        if (parent != null) {
            this.parentObjectName = parent;
        }

        Hashtable<String, String> keys = new Hashtable<String, String>();
        if (this.parentObjectName != null) {
            addParentKeys(keys, this.parentObjectName, parentKeyMap);
        }
        if (applicationName != null) {
            keys.put("J2EEApplication", JMXUtility.toMbeanName(applicationName));
        }
        if (packagedTime != null) {
            keys.put("packagedTime", JMXUtility.toMbeanName(packagedTime));
        }
        if (jeusType != null) {
            keys.put(JMXUtility.JEUS_TYPE, JMXUtility.toMbeanName(jeusType));
        }
        keys.put(JMXUtility.J2EE_TYPE, JMXUtility.toMbeanName(j2eeType));
        keys.put(JMXUtility.NAME, JMXUtility.toMbeanName(name));

        try {
            this.objectName = new ObjectName(JMXUtility.DOMAIN, keys);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        try {
            mbs.registerMBean(getMBeanObject(), objectName);
        } catch (InstanceAlreadyExistsException e) {
            throw e;
        } catch (JMException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        registry.put(objectName, this);
        return this;
    }

    private void addParentKeys(Hashtable<String, String> keys, ObjectName parent, Map<String, String> parentKeyMap) {
        String parentType = parent.getKeyProperty(JMXUtility.J2EE_TYPE);
        String parentName = parent.getKeyProperty(JMXUtility.NAME);

        Hashtable<String, String> ancestors = new Hashtable<String, String>();
        for (Map.Entry<String, String> entry : parent.getKeyPropertyList().entrySet()) {
            String key = entry.getKey();
            if (JMXUtility.J2EE_TYPE.equals(key) || JMXUtility.NAME.equals(key) || JMXUtility.JEUS_TYPE.equals(key)) {
                continue;
            }
            ancestors.put(key, entry.getValue());
        }
        if (parentType != null && parentName != null) {
            ancestors.put(parentType, parentName);
        }

        for (Map.Entry<String, String> entry : ancestors.entrySet()) {
            String key = entry.getKey();
            if (this.parentType == PARENT_TYPE_J2EE_SERVER && !JMXUtility.J2EE_SERVER.equals(key)) {
                continue;
            }
            if (parentKeyMap != null && !parentKeyMap.isEmpty()) {
                String mapped = parentKeyMap.get(key);
                if (mapped == null) {
                    continue;
                }
                key = mapped;
            }
            keys.put(key, entry.getValue());
        }
    }

    /**
     * The object registered in the MBean server: this object itself when it follows the standard MBean naming
     * (class X implements XMBean), otherwise this object seen through the first management interface
     * (an interface whose name ends with "MBean") that its class or a superclass implements.
     */
    protected Object getMBeanObject() throws JMException {
        Class<?> mbeanInterface = null;
        for (Class<?> c = getClass(); c != null && c != Object.class && mbeanInterface == null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (c == getClass() && i.getName().equals(c.getName() + "MBean")) {
                    return this;
                }
                if (mbeanInterface == null && i.getSimpleName().endsWith("MBean")) {
                    mbeanInterface = i;
                }
            }
        }
        return newStandardMBean(this, mbeanInterface);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object newStandardMBean(Object implementation, Class mbeanInterface) throws JMException {
        return new StandardMBean(implementation, mbeanInterface);
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public ObjectName getParentObjectName() {
        return parentObjectName;
    }

    public String getJ2eeType() {
        return j2eeType;
    }

    public boolean isRegistered() {
        return objectName != null && mbs.isRegistered(objectName);
    }

    /**
     * Unregisters this object from the MBean server. Does nothing when it is not registered.
     */
    public void destroyMBean() {
        if (objectName == null) {
            return;
        }
        registry.remove(objectName);
        try {
            mbs.unregisterMBean(objectName);
        } catch (InstanceNotFoundException ignored) {
        } catch (JMException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The permission name of this object: the one of its parent followed by its type and name.
     */
    public String getPermissionName() {
        String name = permissionName;
        if (name == null) {
            try {
                name = initPermissionName();
            } catch (JMXManagerException e) {
                name = defaultPermissionName();
            }
            permissionName = name;
        }
        return name;
    }

    protected String initPermissionName() throws JMXManagerException {
        return defaultPermissionName();
    }

    private String defaultPermissionName() {
        J2EEManagedObjectSupport parent = parentObjectName == null ? null : registry.get(parentObjectName);
        String prefix = parent != null ? parent.getPermissionName() : "jeus";
        return prefix + "." + j2eeType + "." + myNameString;
    }

    /**
     * The registered managed objects whose parent is the given object name.
     */
    protected static Collection<J2EEManagedObjectSupport> getChildren(ObjectName parent) {
        Collection<J2EEManagedObjectSupport> children = new ArrayList<J2EEManagedObjectSupport>();
        if (parent == null) {
            return children;
        }
        for (J2EEManagedObjectSupport object : registry.values()) {
            if (parent.equals(object.parentObjectName)) {
                children.add(object);
            }
        }
        return children;
    }
}
