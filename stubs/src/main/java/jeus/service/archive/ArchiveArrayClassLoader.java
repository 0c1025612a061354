/* Stand-in for the JEUS server's archive class loader (jeus.service.archive): loads classes and resources from an
 * array of archives (directories and jars), parent first, or its own archives first for the classes its subclass
 * accepts (filterByPackage). Loaders made with findClassInSharedClassLoaders see the classes of each other (the
 * SHARED class loading of JEUS). */
package jeus.service.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.InputJarArchive;
import jeus.management.j2ee.DeploymentContext;

public class ArchiveArrayClassLoader extends ClassLoader {
    private static final Logger logger = Logger.getLogger("jeus.classloader");

    static {
        ClassLoader.registerAsParallelCapable();
    }

    /** the loaders that share their classes (SHARED class loading) */
    private static final CopyOnWriteArrayList<ArchiveArrayClassLoader> sharedLoaders =
            new CopyOnWriteArrayList<ArchiveArrayClassLoader>();

    protected final String loaderName;
    protected volatile AbstractArchive[] archives;
    protected final boolean findMyselfFirst;
    protected final boolean findClassInSharedClassLoaders;
    private final boolean checkPermissions;
    private volatile boolean temporary;
    private volatile boolean cleared;

    /**
     * @param loaderName                    a name for logs and diagnostics
     * @param archives                      the archives, searched in order
     * @param parent                        the parent loader
     * @param checkPermissions              whether the classes get the permissions of their archive (under a security manager)
     * @param findMyselfFirst               whether classes are looked for in the archives before the parent (for
     *                                      the classes {@link #filterByPackage(String)} accepts)
     * @param findClassInSharedClassLoaders whether this loader shares classes with the other loaders made so
     * @param redeploymentStatus            the graceful redeployment the loader is made for (not used here)
     * @param transformable                 whether class file transformers may be added (JPA providers; there
     *                                      is none in this host)
     */
    public ArchiveArrayClassLoader(String loaderName, AbstractArchive[] archives, ClassLoader parent,
                                   boolean checkPermissions, boolean findMyselfFirst,
                                   boolean findClassInSharedClassLoaders,
                                   DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS redeploymentStatus,
                                   boolean transformable) {
        super(parent);
        this.loaderName = loaderName;
        this.archives = archives == null ? new AbstractArchive[0] : archives.clone();
        this.checkPermissions = checkPermissions;
        this.findMyselfFirst = findMyselfFirst;
        this.findClassInSharedClassLoaders = findClassInSharedClassLoaders;
        if (findClassInSharedClassLoaders) {
            sharedLoaders.add(this);
        }
    }

    /**
     * Whether the class is looked for in the archives before the parent. Subclasses decide (by package).
     */
    protected boolean filterByPackage(String className) {
        return findMyselfFirst;
    }

    private boolean loadLocallyFirst(String className) {
        if (className.startsWith("java.") || className.startsWith("javax.servlet.")) {
            return false;
        }
        return filterByPackage(className);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (loadLocallyFirst(name)) {
                    c = findClassInArchives(name);
                    if (c == null) {
                        c = loadFromParent(name);
                    }
                } else {
                    c = loadFromParent(name);
                    if (c == null) {
                        c = findClassInArchives(name);
                    }
                }
                if (c == null && findClassInSharedClassLoaders) {
                    c = findClassInSharedLoaders(name);
                }
                if (c == null) {
                    throw new ClassNotFoundException(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> loadFromParent(String name) {
        try {
            ClassLoader parent = getParent();
            return parent == null ? Class.forName(name, false, null) : parent.loadClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Class<?> findClassInSharedLoaders(String name) {
        for (ArchiveArrayClassLoader other : sharedLoaders) {
            if (other != this && !other.cleared) {
                synchronized (other.getClassLoadingLock(name)) {
                    Class<?> c = other.findLoadedClass(name);
                    if (c == null) {
                        c = other.findClassInArchives(name);
                    }
                    if (c != null) {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> c = findClassInArchives(name);
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        return c;
    }

    private Class<?> findClassInArchives(String name) {
        for (AbstractArchive archive : archives) {
            Class<?> c = findClass0(name, archive);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Defines the class from the archive, null if the archive does not hold it.
     */
    protected Class findClass0(String name, AbstractArchive archive) {
        String entry = name.replace('.', '/') + ".class";
        byte[] bytes;
        try {
            bytes = archive.getEntryBytes(entry);
        } catch (IOException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, loaderName + ": cannot read " + entry + " from " + archive, e);
            }
            return null;
        }
        if (bytes == null) {
            return null;
        }

        URL codeBase = null;
        try {
            codeBase = archive.getURL();
        } catch (IOException ignored) {
            // defined without a code source location
        }
        definePackageOf(name, archive, codeBase);
        ProtectionDomain domain = new ProtectionDomain(new CodeSource(codeBase, (Certificate[]) null),
                checkPermissions ? permissionsOf(archive) : null, this, null);
        return defineClass(name, bytes, 0, bytes.length, domain);
    }

    private PermissionCollection permissionsOf(AbstractArchive archive) {
        Permissions permissions = new Permissions();
        archive.addPermissions(permissions);
        return permissions;
    }

    private void definePackageOf(String className, AbstractArchive archive, URL codeBase) {
        int dot = className.lastIndexOf('.');
        if (dot < 0) {
            return;
        }
        String pkg = className.substring(0, dot);
        if (getPackage(pkg) != null) {
            return;
        }
        Manifest manifest = null;
        if (archive instanceof InputJarArchive) {
            try {
                manifest = archive.getManifest();
            } catch (IOException ignored) {
                // no manifest attributes then
            }
        }
        try {
            if (manifest != null) {
                Attributes main = manifest.getMainAttributes();
                definePackage(pkg, main.getValue(Attributes.Name.SPECIFICATION_TITLE),
                        main.getValue(Attributes.Name.SPECIFICATION_VERSION),
                        main.getValue(Attributes.Name.SPECIFICATION_VENDOR),
                        main.getValue(Attributes.Name.IMPLEMENTATION_TITLE),
                        main.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
                        main.getValue(Attributes.Name.IMPLEMENTATION_VENDOR), null);
            } else {
                definePackage(pkg, null, null, null, null, null, null, null);
            }
        } catch (IllegalArgumentException e) {
            // defined meanwhile by another thread
        }
    }

    /* ------------------------------------------------------------------ resources */

    @Override
    public URL getResource(String name) {
        if (findMyselfFirst && !name.startsWith("java/")) {
            URL url = findResource(name);
            if (url != null) {
                return url;
            }
            ClassLoader parent = getParent();
            return parent == null ? ClassLoader.getSystemResource(name) : parent.getResource(name);
        }
        return super.getResource(name);
    }

    @Override
    protected URL findResource(String name) {
        for (AbstractArchive archive : archives) {
            URL url = resourceOf(archive, name);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<URL>();
        for (AbstractArchive archive : archives) {
            URL url = resourceOf(archive, name);
            if (url != null) {
                urls.add(url);
            }
        }
        return Collections.enumeration(urls);
    }

    private URL resourceOf(AbstractArchive archive, String name) {
        try {
            InputStream is = archive.getEntry(name);
            if (is == null) {
                return null;
            }
            is.close();
            return archive.getEntryURL(name);
        } catch (IOException e) {
            return null;
        }
    }

    /* ------------------------------------------------------------------ class path */

    /**
     * Appends an archive (a directory or a jar file) to the loader's class path.
     */
    public synchronized void addNewArchive(URL url) throws IOException {
        File file;
        try {
            file = new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException("not a file URL: " + url, e);
        } catch (IllegalArgumentException e) {
            throw new IOException("not a file URL: " + url, e);
        }
        AbstractArchive archive;
        if (file.isDirectory()) {
            archive = new FileArchive(file);
        } else {
            InputJarArchive jar = new InputJarArchive();
            jar.open(file.getPath());
            archive = jar;
        }
        AbstractArchive[] current = archives;
        AbstractArchive[] next = new AbstractArchive[current.length + 1];
        System.arraycopy(current, 0, next, 0, current.length);
        next[current.length] = archive;
        archives = next;
    }

    public URL[] getClassPathAsUrl() {
        List<URL> urls = new ArrayList<URL>();
        for (AbstractArchive archive : archives) {
            try {
                urls.add(archive.getURL());
            } catch (IOException ignored) {
                // an archive without a location is not on the class path
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * The archives of the loader as a class path string.
     */
    public String getClassPath() {
        StringBuilder sb = new StringBuilder();
        for (AbstractArchive archive : archives) {
            if (sb.length() > 0) {
                sb.append(File.pathSeparatorChar);
            }
            sb.append(archive.getArchiveUri());
        }
        return sb.toString();
    }

    /**
     * Prepares a loader made over the same archives as a temporary loader (clearing it leaves the shared archives
     * open).
     */
    protected ClassLoader initNewTempClassLoader(ArchiveArrayClassLoader tempLoader) {
        tempLoader.temporary = true;
        sharedLoaders.remove(tempLoader);
        return tempLoader;
    }

    /**
     * Lets go of the archives: the loader loads nothing any more.
     */
    protected void clear() {
        cleared = true;
        sharedLoaders.remove(this);
        AbstractArchive[] current = archives;
        archives = new AbstractArchive[0];
        if (!temporary) {
            for (AbstractArchive archive : current) {
                try {
                    archive.close();
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, loaderName + ": cannot close " + archive, e);
                    }
                }
            }
        }
        ClassLoaderLeakPreventer.releaseApplicationClasses(this);
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + loaderName + "]";
    }
}
