/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): what a module declares for its
 * components' environment, from its descriptors and its annotations: the env-entry values, where they are injected,
 * the lifecycle callback methods of each class, and which classes have been read for annotations. The JNDI server
 * is not rebuilt in this host, so only env-entry values (which need no resource behind them) are held; references
 * to resources, EJBs and persistence units have nothing to resolve to. */
package jeus.container.namingenv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NamingEnvironment {
    /** java:comp/env names of the env-entries and their values */
    private final Map<String, Object> envEntries = new LinkedHashMap<String, Object>();
    /** injection targets by the name of the class that declares the field or setter */
    private final Map<String, List<InjectionTarget>> injectionTargets = new LinkedHashMap<String, List<InjectionTarget>>();
    /** lifecycle callback method names by the name of the class that declares them */
    private final Map<String, Set<String>> postConstructMethods = new LinkedHashMap<String, Set<String>>();
    private final Map<String, Set<String>> preDestroyMethods = new LinkedHashMap<String, Set<String>>();
    private final Set<Class> checkedClasses = new LinkedHashSet<Class>();

    /**
     * Where an environment entry is injected: a field or a JavaBeans property of a class.
     */
    public static final class InjectionTarget {
        private final String className;
        private final String name;
        private final String entryName;

        public InjectionTarget(String className, String name, String entryName) {
            this.className = className;
            this.name = name;
            this.entryName = entryName;
        }

        public String getClassName() {
            return className;
        }

        /** the field name or the property name */
        public String getName() {
            return name;
        }

        public String getEntryName() {
            return entryName;
        }

        public boolean equals(Object o) {
            if (!(o instanceof InjectionTarget)) {
                return false;
            }
            InjectionTarget t = (InjectionTarget) o;
            return className.equals(t.className) && name.equals(t.name) && entryName.equals(t.entryName);
        }

        public int hashCode() {
            return className.hashCode() * 31 + name.hashCode();
        }
    }

    public synchronized void addEnvEntry(String name, Object value) throws DuplicateEntryException {
        Object old = envEntries.get(name);
        if (old != null && !old.equals(value)) {
            throw new DuplicateEntryException("env-entry " + name + " is defined twice with different values: "
                    + old + ", " + value);
        }
        envEntries.put(name, value);
    }

    public synchronized Object getEnvEntry(String name) {
        return envEntries.get(name);
    }

    public synchronized boolean hasEnvEntry(String name) {
        return envEntries.containsKey(name);
    }

    public synchronized void addInjectionTarget(InjectionTarget target) {
        List<InjectionTarget> targets = injectionTargets.get(target.getClassName());
        if (targets == null) {
            targets = new ArrayList<InjectionTarget>();
            injectionTargets.put(target.getClassName(), targets);
        }
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    public synchronized List<InjectionTarget> getInjectionTargets(String className) {
        List<InjectionTarget> targets = injectionTargets.get(className);
        return targets == null ? Collections.<InjectionTarget>emptyList() : new ArrayList<InjectionTarget>(targets);
    }

    public synchronized void addPostConstructMethod(String className, String methodName) {
        add(postConstructMethods, className, methodName);
    }

    public synchronized void addPreDestroyMethod(String className, String methodName) {
        add(preDestroyMethods, className, methodName);
    }

    public synchronized Set<String> getPostConstructMethods(String className) {
        return get(postConstructMethods, className);
    }

    public synchronized Set<String> getPreDestroyMethods(String className) {
        return get(preDestroyMethods, className);
    }

    private static void add(Map<String, Set<String>> map, String className, String methodName) {
        Set<String> methods = map.get(className);
        if (methods == null) {
            methods = new LinkedHashSet<String>();
            map.put(className, methods);
        }
        methods.add(methodName);
    }

    private static Set<String> get(Map<String, Set<String>> map, String className) {
        Set<String> methods = map.get(className);
        return methods == null ? Collections.<String>emptySet() : new LinkedHashSet<String>(methods);
    }

    public synchronized void addCheckedClassList(List<Class> classes) {
        checkedClasses.addAll(classes);
    }

    public synchronized List<Class> getCheckedClassList() {
        return new ArrayList<Class>(checkedClasses);
    }

    public synchronized boolean isCheckedClass(Class clazz) {
        return checkedClasses.contains(clazz);
    }

    /**
     * Adds what another environment declares (e.g. a managed bean's) to this one.
     */
    public void mergeWith(NamingEnvironment other) throws DuplicateEntryException {
        if (other == null || other == this) {
            return;
        }
        Map<String, Object> entries;
        Map<String, List<InjectionTarget>> targets;
        Map<String, Set<String>> postConstructs;
        Map<String, Set<String>> preDestroys;
        List<Class> checked;
        synchronized (other) {
            entries = new LinkedHashMap<String, Object>(other.envEntries);
            targets = new LinkedHashMap<String, List<InjectionTarget>>(other.injectionTargets);
            postConstructs = new LinkedHashMap<String, Set<String>>(other.postConstructMethods);
            preDestroys = new LinkedHashMap<String, Set<String>>(other.preDestroyMethods);
            checked = new ArrayList<Class>(other.checkedClasses);
        }
        synchronized (this) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                addEnvEntry(e.getKey(), e.getValue());
            }
            for (List<InjectionTarget> list : targets.values()) {
                for (InjectionTarget t : list) {
                    addInjectionTarget(t);
                }
            }
            for (Map.Entry<String, Set<String>> e : postConstructs.entrySet()) {
                for (String m : e.getValue()) {
                    add(postConstructMethods, e.getKey(), m);
                }
            }
            for (Map.Entry<String, Set<String>> e : preDestroys.entrySet()) {
                for (String m : e.getValue()) {
                    add(preDestroyMethods, e.getKey(), m);
                }
            }
            checkedClasses.addAll(checked);
        }
    }

    public synchronized void clear() {
        envEntries.clear();
        injectionTargets.clear();
        postConstructMethods.clear();
        preDestroyMethods.clear();
        checkedClasses.clear();
    }
}
