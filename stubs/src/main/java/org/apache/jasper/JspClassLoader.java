/* Stand-in for a class of JEUS's modified Jasper (org.apache.jasper.JspClassLoader, not in Tomcat): the class loader of
 * one compiled JSP page. It loads the classes of the JSP package from the compile output directory itself (child
 * first), takes classes compiled in memory through defineAndResolveClass, and leaves everything else to its parent
 * (the web application's class loader). Tag handler classes compiled from tag files are loaded through the class
 * loader of the JSP runtime context -- the loader Jasper used for them while compiling -- so that a page and the
 * compilation that produced it see the same tag classes; without a runtime context they are read from the output
 * directory like the page classes. */
package org.apache.jasper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.jasper.compiler.JspRuntimeContext;

public class JspClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final String jspAndTagOutputDir;
    private final String jspPackagePrefix;
    private final String tagPackagePrefix;
    private final JspRuntimeContext jspRuntimeContext;

    public JspClassLoader(String jspAndTagOutputDir, ClassLoader parent, String jspPackageName, String tagPackageName,
            JspRuntimeContext jspRuntimeContext) {
        super(toUrls(jspAndTagOutputDir), parent);
        this.jspAndTagOutputDir = jspAndTagOutputDir;
        this.jspPackagePrefix = prefixOf(jspPackageName);
        this.tagPackagePrefix = prefixOf(tagPackageName);
        this.jspRuntimeContext = jspRuntimeContext;
    }

    private static String prefixOf(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return "";
        }
        return packageName + ".";
    }

    private static URL[] toUrls(String dir) {
        if (dir == null) {
            return new URL[0];
        }
        try {
            return new URL[]{new File(dir).toURI().toURL()};
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(dir, e);
        }
    }

    /**
     * Define a class whose bytes were compiled in memory, and link it.
     */
    public Class<?> defineAndResolveClass(String name, byte[] classBytes) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                clazz = defineClass(name, classBytes, 0, classBytes.length);
            }
            resolveClass(clazz);
            return clazz;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                if (tagPackagePrefix.length() > 0 && name.startsWith(tagPackagePrefix)) {
                    ClassLoader tagLoader = jspRuntimeContext == null ? null : jspRuntimeContext.getParentClassLoader();
                    if (tagLoader != null && tagLoader != getParent()) {
                        clazz = tagLoader.loadClass(name);
                    } else {
                        clazz = findOwnClass(name);
                    }
                } else if (isJspClass(name)) {
                    clazz = findOwnClass(name);
                } else {
                    clazz = getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }
    }

    private boolean isJspClass(String name) {
        if (jspPackagePrefix.length() > 0) {
            return name.startsWith(jspPackagePrefix);
        }
        // JSP classes without a package prefix: whatever the output directory holds
        return jspAndTagOutputDir != null
                && new File(jspAndTagOutputDir, name.replace('.', File.separatorChar) + ".class").isFile();
    }

    private Class<?> findOwnClass(String name) throws ClassNotFoundException {
        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            return getParent().loadClass(name);
        }
    }

    @Override
    public String toString() {
        return "JspClassLoader[" + jspAndTagOutputDir + "]";
    }
}
