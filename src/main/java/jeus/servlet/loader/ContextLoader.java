/*
 * Class loader for one web context over an array of archives. When the descriptor enables auto
 * reload, each class it defines from a plain file is recorded with that file, so
 * getModifiedClasses can later report changed classes. Its other methods answer loading and reload
 * questions from the context descriptor and build temporary loaders over the same archives.
 * destroy clears the base loader, its bean-info managers and its class records, and can also clear
 * thread locals on connector pool threads.
 */
package jeus.servlet.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jeus.deploy.archivist.AbstractArchive;
import jeus.management.j2ee.DeploymentContext;
import jeus.persistence.container.TransformableClassLoader;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.servlet.connection.Connector;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.unified.UnifiedConnector;
import jeus.servlet.deployment.descriptor.ContextDescriptor;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.jsp.el.BeanInfoManager;
import jeus.servlet.property.WebProperties;
import jeus.util.properties.JeusClassLoaderProperties;

public class ContextLoader extends ArchiveArrayClassLoader implements TransformableClassLoader {
	private final Context context;
	private final ContextDescriptor desc;
	
	/**
	 * Tracked classes keyed by binary name. Only checkClass fills it, so it stays empty when auto
	 * reload is off, and a second define of the same name replaces the earlier entry.
	 */
	private final ConcurrentMap<String, ClassEntry> loadedClasses = new ConcurrentHashMap<String, ClassEntry>();
	/**
	 * Serializes scans in getModifiedClasses only; puts into loadedClasses do not take this lock.
	 */
	private final Object modifiedLock = new Object();

	private static final boolean concurrent_loading;
	static {
		boolean enable_parallel_loading = false;
		// With concurrent loading enabled, the loader must register as parallel capable during
		// class initialization; a failed registration throws an Error, so the class cannot
		// initialize at all.
		if (JeusClassLoaderProperties.ENABLE_CONCURRENT_CLASS_LOADING) {
			enable_parallel_loading = ClassLoader.registerAsParallelCapable();
			if (!enable_parallel_loading) {
				throw new Error("Failed to register " + ContextLoader.class.getName() + " as concurrent class loader.");
			}
		}
		concurrent_loading = enable_parallel_loading;
	}

	ContextLoader(final Context context, final String loaderName, final AbstractArchive[] ar, final ClassLoader parent, boolean findMyselfFirst, final boolean findClassInSharedClassLoaders, DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS mode) {
		super(loaderName, ar, parent, true, findMyselfFirst, findClassInSharedClassLoaders, mode, true);
		this.context = context;
		this.desc = context.getContextDescriptor();
	}
	
	/**
	 * Releases per-loader state first. Then, only if PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK is
	 * set, it asks every thread pool of each unified or WebtoB connector to clear thread locals;
	 * other connector types are skipped.
	 */
	final void destroy() {
		super.clear();
		BeanInfoManager.releaseBeanInfoManagers(this);
		WebProperties props = context.getContextProperties();
		loadedClasses.clear();
		if (props.PREVENT_FORCIBLY_THREADLOCAL_MEMORYLEAK.value.booleanValue()) {
			// clear ThreadLocal to prevent memory leaks.
			final Map<String, Connector> connectorsMap = WebContainer.getInstance().getContainerManager().getConnectors();
			for (Connector connector : connectorsMap.values()) {
				assert connector != null;
				if (connector instanceof UnifiedConnector || connector instanceof WebtoBConnector) {
					// only for unified and WebtoB connectors
					for (ThreadPoolManager pool : connector.getThreadPoolManager()) {
						assert pool != null;
						pool.preventThreadLocalLeak();
					}
				}
			}
		}
	}
	
	public void addClassPath(final URL url) {
		try {
			addNewArchive(url);
		} catch (IOException e) {
			// An IOException from adding the archive is rethrown unchecked, wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public URL[] getURLs() {
		return this.getClassPathAsUrl();
	}
	
	public Context getContext() {
		return this.context;
	}
	
	@Override
	protected Class findClass0(String name, AbstractArchive archive) {
		// Only classes that were actually found are passed on for tracking.
		Class c = super.findClass0(name, archive);
		if (c != null) {
			checkClass(name);
		}
		return c;
	}
	
	protected void checkClass(String name) {
		if (!desc.isAutoReload()) {
			return;
		}
		// For example com.foo.Bar becomes com/foo/Bar.class. Only a file: URL is tracked, so
		// classes served from a jar: or other URL are never reported as modified.
		String resourceName = name.replace('.', '/') + ".class";
		URL resurl = getResource(resourceName);
		if (resurl != null && resurl.getProtocol().equalsIgnoreCase("file")) {
			File resfile = new File(resurl.getFile());
			ClassEntry entry = new ClassEntry(name, resfile);
			loadedClasses.put(name, entry);
		}
	}
	
	/**
	 * Returns true only when findMyselfFirst is set and the name starts with none of the excluded
	 * prefixes; a null list excludes nothing. The test is a plain prefix match, so an entry
	 * com.foo also matches com.foobar.X.
	 */
	protected boolean filterByPackage(String className) {
		List<String> exclude = this.desc.getWebinfFirstExcludedPackage();
		if (findMyselfFirst) {
			if (exclude != null) {
				for (String pack : exclude) {
					if (className.startsWith(pack)) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	public List<ClassEntry> getModifiedClasses() {
		List<ClassEntry> modifiedEntries = null;
		synchronized (modifiedLock) {
			for (ClassEntry e : loadedClasses.values()) {
				if (!e.modified()) {
					continue;
				}
				if (modifiedEntries == null) {
					modifiedEntries = new ArrayList<ClassEntry>();
				}
				modifiedEntries.add(e);
				// if use HotSwap
				if (!desc.isUseJvmHotSwap()) {
					break;
				}
			}
		}
		// When nothing changed, the result is the shared immutable empty list, so callers must not
		// add to it.
		return (modifiedEntries == null) ? Collections.<ClassEntry>emptyList() : modifiedEntries;
	}

	public final boolean loadWebinfFirst() {
		return desc.isWebinfFirst();
	}
	
	public boolean isReloadable() {
		// Auto reload does not count when the context supports graceful redeployment.
		return desc.isAutoReload() && !context.isGracefulRedeploymentSupported();
	}
	
	public boolean isCheckOnDemand() {
		return desc.isCheckOnDemand();
	}

	public ClassLoader getNewTempClassLoader() {
		// The temporary loader shares this loader's archives, parent and lookup flags, but its
		// graceful redeployment mode is NONE.
		ContextLoader tempLoader = new ContextLoader(context, loaderName, archives, getParent(), findMyselfFirst, findClassInSharedClassLoaders, DeploymentContext.GRACEFUL_REDEPLOYMENT_STATUS.NONE);
		return initNewTempClassLoader(tempLoader);
	}
}
