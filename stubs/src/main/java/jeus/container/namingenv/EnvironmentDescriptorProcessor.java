/* Stand-in for the JEUS server's naming environment (jeus.container.namingenv): reads the environment references of a
 * module's standard descriptor into its naming environment: env-entry values (converted to their declared type)
 * with their injection targets, and the post-construct and pre-destroy methods. The other references name
 * resources, EJBs, persistence units and services of the JNDI server, which is not rebuilt in this host: they are
 * declared but have nothing to be bound to. */
package jeus.container.namingenv;

import java.util.List;

import jeus.deploy.InvalidDescriptorException;
import jeus.xml.binding.j2ee.EnvEntryType;
import jeus.xml.binding.j2ee.InjectionTargetType;
import jeus.xml.binding.j2ee.LifecycleCallbackType;

public class EnvironmentDescriptorProcessor {
    private final NamingEnvironment environment;
    private final ClassLoader loader;

    public EnvironmentDescriptorProcessor(NamingEnvironment environment, ClassLoader loader) {
        this.environment = environment;
        this.loader = loader;
    }

    public void process(JndiEnvironmentRefsGroup refs) throws InvalidDescriptorException {
        if (refs.simpleEnvEntryList != null) {
            for (EnvEntryType envEntry : refs.simpleEnvEntryList) {
                processEnvEntry(envEntry);
            }
        }
        if (refs.postConstructList != null) {
            for (LifecycleCallbackType callback : refs.postConstructList) {
                environment.addPostConstructMethod(value(callback.getLifecycleCallbackClass()),
                        value(callback.getLifecycleCallbackMethod()));
            }
        }
        if (refs.preDestroyList != null) {
            for (LifecycleCallbackType callback : refs.preDestroyList) {
                environment.addPreDestroyMethod(value(callback.getLifecycleCallbackClass()),
                        value(callback.getLifecycleCallbackMethod()));
            }
        }
    }

    private void processEnvEntry(EnvEntryType envEntry) throws InvalidDescriptorException {
        String name = value(envEntry.getEnvEntryName());
        if (name == null) {
            throw new InvalidDescriptorException("an env-entry has no env-entry-name");
        }
        if (name.startsWith("java:comp/env/")) {
            name = name.substring("java:comp/env/".length());
        }
        String text = value(envEntry.getEnvEntryValue());
        String type = value(envEntry.getEnvEntryType());
        if (text != null) {
            try {
                environment.addEnvEntry(name, convert(name, type, text));
            } catch (DuplicateEntryException e) {
                throw new InvalidDescriptorException(e.getMessage(), e);
            }
        }
        List<InjectionTargetType> targets = envEntry.getInjectionTarget();
        for (InjectionTargetType target : targets) {
            environment.addInjectionTarget(new NamingEnvironment.InjectionTarget(
                    value(target.getInjectionTargetClass()), value(target.getInjectionTargetName()), name));
        }
    }

    private Object convert(String name, String type, String text) throws InvalidDescriptorException {
        String t = type == null ? "java.lang.String" : type.trim();
        try {
            if (t.equals("java.lang.String")) {
                return text;
            } else if (t.equals("java.lang.Integer")) {
                return Integer.valueOf(text.trim());
            } else if (t.equals("java.lang.Boolean")) {
                return Boolean.valueOf(text.trim());
            } else if (t.equals("java.lang.Double")) {
                return Double.valueOf(text.trim());
            } else if (t.equals("java.lang.Long")) {
                return Long.valueOf(text.trim());
            } else if (t.equals("java.lang.Float")) {
                return Float.valueOf(text.trim());
            } else if (t.equals("java.lang.Short")) {
                return Short.valueOf(text.trim());
            } else if (t.equals("java.lang.Byte")) {
                return Byte.valueOf(text.trim());
            } else if (t.equals("java.lang.Character")) {
                if (text.length() != 1) {
                    throw new InvalidDescriptorException("env-entry " + name + ": '" + text + "' is not one character");
                }
                return Character.valueOf(text.charAt(0));
            } else if (t.equals("java.lang.Class")) {
                return Class.forName(text.trim(), false, loader);
            } else {
                Class<?> enumType = Class.forName(t, false, loader);
                if (enumType.isEnum()) {
                    return Enum.valueOf(enumType.asSubclass(Enum.class), text.trim());
                }
                throw new InvalidDescriptorException("env-entry " + name + " has the unsupported type " + t);
            }
        } catch (ClassNotFoundException e) {
            throw new InvalidDescriptorException("env-entry " + name + ": class not found: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new InvalidDescriptorException("env-entry " + name + ": '" + text + "' is not a " + t, e);
        }
    }

    private static String value(jeus.xml.binding.j2ee.String s) {
        if (s == null || s.getValue() == null) {
            return null;
        }
        return s.getValue().trim();
    }

    private static String value(jeus.xml.binding.j2ee.XsdStringType s) {
        if (s == null || s.getValue() == null) {
            return null;
        }
        return s.getValue();
    }
}
