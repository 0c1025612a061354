/* Stand-in for the JEUS server's naming environment manager (jeus.container.namingenv): binds a module's environment
 * and serves its components: injection into new instances and their lifecycle callbacks. The JNDI server is not
 * rebuilt in this host: nothing is bound into a naming service; the env-entry values of the module's naming
 * environment are injected into their targets directly, and the other references stay unresolved (their fields
 * keep their value). */
package jeus.container.namingenv;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.naming.NamingException;

import jeus.container.util.IntrospectionUtil;

public class NamingEnvManager {
    private NamingEnvironment namingEnvironment;
    /**
     * the pre-destroy methods of the classes whose instances were made, kept from their post-construct time: the
     * module's environment may be cleared before its last instances are destroyed
     */
    private final Map<Class, List<Method>> preDestroyMethods =
            Collections.synchronizedMap(new WeakHashMap<Class, List<Method>>());

    /** the JNDI name the environment is bound under: nothing is bound in this host */
    public void setEnvRoot(String envRoot) {
    }

    public NamingEnvironment getNamingEnvironment() {
        return namingEnvironment;
    }

    public void setNamingEnvironment(NamingEnvironment namingEnvironment) {
        this.namingEnvironment = namingEnvironment;
    }

    /**
     * Binds the module's environment into JNDI: not rebuilt in this host, the components get the environment from
     * this manager directly.
     */
    public void bindAllEntries(EnvironmentContext context) throws Exception {
    }

    public void unbindAllEntries() throws NamingException {
    }

    /**
     * Rebinds the entries a class declares before its instance is injected: they live in the module's naming
     * environment, which needs no rebinding.
     */
    public void rebindClassEntries(Class clazz, EnvironmentContext context) {
    }

    /**
     * Injects the env-entry values into the fields and setters of the instance that the class and its superclasses
     * declare as injection targets.
     *
     * @param excludedTypes the names of types never injected into
     */
    public void resolveInjections(Class clazz, Object instance, Collection<String> excludedTypes) throws Exception {
        NamingEnvironment env = namingEnvironment;
        if (env == null) {
            return;
        }
        for (Class c : superclassFirst(clazz)) {
            for (NamingEnvironment.InjectionTarget target : env.getInjectionTargets(c.getName())) {
                if (!env.hasEnvEntry(target.getEntryName())) {
                    continue;
                }
                inject(c, instance, target, env.getEnvEntry(target.getEntryName()), excludedTypes);
            }
        }
    }

    private static void inject(Class c, Object instance, NamingEnvironment.InjectionTarget target, Object value,
                               Collection<String> excludedTypes) throws Exception {
        Field field = findField(c, target.getName());
        if (field != null) {
            if (excludedTypes != null && excludedTypes.contains(field.getType().getName())) {
                return;
            }
            field.setAccessible(true);
            field.set(instance, value);
            return;
        }
        String setter = "set" + Character.toUpperCase(target.getName().charAt(0)) + target.getName().substring(1);
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                if (excludedTypes != null && excludedTypes.contains(m.getParameterTypes()[0].getName())) {
                    return;
                }
                m.setAccessible(true);
                IntrospectionUtil.invoke(m, instance, value);
                return;
            }
        }
        throw new NoSuchFieldException("no field or property " + target.getName() + " in " + c.getName()
                + " to inject " + target.getEntryName() + " into");
    }

    private static Field findField(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            return Modifier.isStatic(f.getModifiers()) ? null : f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Calls the post-construct methods of the instance, those of the superclasses first.
     */
    public void invokePostConstructCallbacks(Class clazz, Object instance) throws Exception {
        NamingEnvironment env = namingEnvironment;
        if (env == null) {
            return;
        }
        preDestroyMethods.put(clazz, findPreDestroyCallbacks(env, clazz));
        for (Class c : superclassFirst(clazz)) {
            invokeCallbacks(instance, findCallbacks(c, env.getPostConstructMethods(c.getName())));
        }
    }

    /**
     * Calls the pre-destroy methods of the instance, those of the superclasses first.
     */
    public void invokePreDestroyCallbacks(Class clazz, Object instance) throws Exception {
        List<Method> methods = preDestroyMethods.get(clazz);
        if (methods == null) {
            NamingEnvironment env = namingEnvironment;
            if (env == null) {
                return;
            }
            methods = findPreDestroyCallbacks(env, clazz);
        }
        invokeCallbacks(instance, methods);
    }

    private static List<Method> findPreDestroyCallbacks(NamingEnvironment env, Class clazz)
            throws NoSuchMethodException {
        List<Method> methods = new ArrayList<Method>();
        for (Class c : superclassFirst(clazz)) {
            methods.addAll(findCallbacks(c, env.getPreDestroyMethods(c.getName())));
        }
        return methods;
    }

    private static List<Method> findCallbacks(Class c, Set<String> methodNames) throws NoSuchMethodException {
        List<Method> methods = new ArrayList<Method>();
        for (String name : methodNames) {
            try {
                Method method = c.getDeclaredMethod(name);
                method.setAccessible(true);
                methods.add(method);
            } catch (NoSuchMethodException e) {
                throw new NoSuchMethodException("no lifecycle callback method " + name + "() in " + c.getName());
            }
        }
        return methods;
    }

    private static void invokeCallbacks(Object instance, List<Method> methods) throws Exception {
        for (Method method : methods) {
            IntrospectionUtil.invoke(method, instance);
        }
    }

    private static List<Class> superclassFirst(Class clazz) {
        List<Class> classes = new ArrayList<Class>();
        for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            classes.add(c);
        }
        Collections.reverse(classes);
        return classes;
    }
}
