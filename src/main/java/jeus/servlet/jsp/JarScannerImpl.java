/*
 * Lets Jasper find classpath jars and directories, and separately registers the listener classes
 * declared in TLD files. For a Jasper scan, scan takes the URLs from the context's class loader
 * and the root class loader classpath, and hands each directory, and each jar the JarScanFilter
 * accepts, to the callback. The webinf-first setting decides which of the two groups is reported
 * first. scanTldListeners reads TLDs in three passes: jsp-config taglib locations, then jars in
 * /WEB-INF/lib, then loose .tld files under /WEB-INF. A shared set of already-parsed locations
 * stops a later pass from repeating an earlier one.
 */
package jeus.servlet.jsp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.descriptor.TaglibDescriptor;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.deployment.descriptor.JspConfigDescriptorImpl;
import jeus.servlet.engine.Context;
import jeus.servlet.listener.ListenerManager;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusBootstrapProperties;

import org.apache.jasper.JasperException;
import org.apache.jasper.xmlparser.ParserUtils;
import org.apache.jasper.xmlparser.TreeNode;
import org.apache.tomcat.Jar;
import org.apache.tomcat.JarScanFilter;
import org.apache.tomcat.JarScanType;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.JarScannerCallback;
import org.apache.tomcat.util.scan.JarFactory;

public class JarScannerImpl implements JarScanner {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.jsp");
	private static final String FILE_PROTOCOL = "file:";
	private static final String JAR_PROTOCOL = "jar:";
	private final boolean isServer;
	private JarScanFilter jarScanFilter = new JarScanFilterImpl();
	/**
	 * Installs Jasper defaults as JVM-wide system properties. The property names are read once on
	 * entry, and any property already present keeps its value. A null jspPackageName leaves the
	 * JSP package property untouched.
	 */
	public static void setJasperSystemProperties(String jspPackageName) {
		Properties systemProperties = System.getProperties();
		Set<String> alreadSetPropNames;
		if (systemProperties != null) {
			alreadSetPropNames = systemProperties.stringPropertyNames();
		} else {
			alreadSetPropNames = Collections.emptySet();
		}
		if (jspPackageName != null && !alreadSetPropNames.contains("org.apache.jasper.Constants.JSP_PACKAGE_NAME")) {
			System.setProperty("org.apache.jasper.Constants.JSP_PACKAGE_NAME", jspPackageName);
		}
		if (!alreadSetPropNames.contains("org.apache.jasper.Constants.TAG_FILE_PACKAGE_NAME")) {
			System.setProperty("org.apache.jasper.Constants.TAG_FILE_PACKAGE_NAME", "jeus_tagwork");
		}
		if (!alreadSetPropNames.contains("org.apache.jasper.runtime.JspFactoryImpl.USE_POOL")) {
			System.setProperty("org.apache.jasper.runtime.JspFactoryImpl.USE_POOL", "false");
		}
		// Unlike the other properties, this one is written unconditionally, so an existing value
		// is replaced with "true".
		System.setProperty("org.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER", "true");
		if (!alreadSetPropNames.contains("org.apache.jasper.Constants.USE_INSTANCE_MANAGER_FOR_TAGS")) {
			System.setProperty("org.apache.jasper.Constants.USE_INSTANCE_MANAGER_FOR_TAGS", "true");
		}
	}
	/**
	 * isServer decides how scanLibraries reads the class loader: a ContextLoader and Context in
	 * server mode, a plain URLClassLoader and a context attribute otherwise.
	 */
	public JarScannerImpl(boolean isServer) {
		this.isServer = isServer;
	}
	@Override
	public void scan(JarScanType scanType, ServletContext context, JarScannerCallback callback) {
		scanLibraries(scanType, context, callback);
	}
	private void scanLibraries(JarScanType jarScanType, ServletContext context, JarScannerCallback callback) {
		ClassLoader classLoader = context.getClassLoader();
		if (classLoader == null) {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		String docBase = null;
		URL[] urls;
		boolean isWebinfFirst;
		if (isServer) {
			// In server mode the loader must be a ContextLoader and the context a Context, or
			// these casts throw. docBase is set only here, so outside server mode no URL is
			// treated as part of the web application.
			ContextLoader contextLoader = (ContextLoader) classLoader;
			urls = contextLoader.getURLs();
			isWebinfFirst = contextLoader.loadWebinfFirst();
			docBase = ((Context) context).getDocumentBase();
		} else {
			URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
			urls = urlClassLoader.getURLs();
			// A missing attribute parses as false, so the root classpath is scanned first.
			isWebinfFirst = Boolean.parseBoolean((String) context.getAttribute("jeus.servlet.jsp.WebinfFirst"));
		}
		String rootClasspath = RootClassLoaderHelper.getRootClassPaths();
		// The order matters because the callback sees entries in scan order; with webinf-first,
		// application URLs come before root classpath entries.
		if (isWebinfFirst) {
			scanApplicationClassPathUrls(jarScanType, urls, docBase, callback);
			scanRootClassLoaderPaths(jarScanType, rootClasspath, callback);
		} else {
			scanRootClassLoaderPaths(jarScanType, rootClasspath, callback);
			scanApplicationClassPathUrls(jarScanType, urls, docBase, callback);
		}
	}
	/**
	 * Splits the root classpath on the platform path separator and handles each entry on its own.
	 * A missing entry is only logged, and a directory goes to the callback unfiltered. A file goes
	 * through the filter by its raw path string and is opened as a Jar, which try-with-resources
	 * closes. Any Throwable for one entry is logged and the loop moves on.
	 */
	private void scanRootClassLoaderPaths(JarScanType jarScanType, String rootClasspath, JarScannerCallback callback) {
		if (rootClasspath != null) {
			String[] classpaths = rootClasspath.split(System.getProperty("path.separator"));
			for(String classpath : classpaths) {
				File file = new File(classpath);
				try {
					if (!file.exists()) {
						if (logger.isLoggable(JeusMessage_WebContainer0._1010_LEVEL)) {
							logger.log(JeusMessage_WebContainer0._1010_LEVEL, JeusMessage_WebContainer0._1010, file);
						}
					} else if (file.isDirectory()) {
						callback.scan(file, null, false);
					} else if (getJarScanFilter().check(jarScanType, classpath)) {
						try (Jar jar = JarFactory.newInstance(file.toURI().toURL())) {
							callback.scan(jar, null, false);
						}
					}
				} catch (Throwable th) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1008_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1008_LEVEL, JeusMessage_WebContainer0._1008, file, th);
					}
				}
			}
		}
	}
	/**
	 * Works out a path relative to docBase for each URL. For example, docBase "/apps/shop" and URL
	 * path "file:/apps/shop/WEB-INF/lib/a.jar!/" lose "file:", then the docBase prefix, then "!/",
	 * leaving "/WEB-INF/lib/a.jar" with isWebapp true.
	 */
	private void scanApplicationClassPathUrls(JarScanType jarScanType, URL[] urls, String docBase, JarScannerCallback callback) {
		if (urls != null) {
			for (URL url : urls) {
				String webappPath = null;
				boolean isWebapp;
				if (docBase == null) {
					isWebapp = false;
				} else {
					String path = url.getPath();
					if (path.startsWith(FILE_PROTOCOL)) {
						path = path.substring(FILE_PROTOCOL.length());
					}
					isWebapp = path.startsWith(docBase);
					if (isWebapp) {
						webappPath = path.substring(docBase.length());
						// Adds a leading slash when docBase ends in a separator: "/apps/shop/"
						// leaves "WEB-INF/..." and becomes "/WEB-INF/...".
						if (!webappPath.startsWith("/")) {
							webappPath = "/" + webappPath;
						}
						if (webappPath.endsWith("!/")) {
							webappPath = webappPath.substring(0, 
									webappPath.length() -
									"!/".length());
						}
					}
				}
				try {
					// The path is read again unchanged, so a jar-style path that still begins with
					// "file:" is not a directory and falls through to the jar branch.
					String path = url.getPath();
					File file = null;
					if (!path.isEmpty()) {
						file = new File(path);
					}
					if (file != null && file.isDirectory()) {
						callback.scan(file, webappPath, isWebapp);
					} else {
						// The filter sees the path without its "!/" suffix, but JarFactory still
						// receives the original URL.
						if (path.endsWith("!/")) {
							path = path.substring(0, path.length() - 2);
						}
						if (getJarScanFilter().check(jarScanType, path)) {
							try (Jar jar = JarFactory.newInstance(url)) {
								callback.scan(jar, webappPath, isWebapp);
							}
						}
					}
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1008_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1008_LEVEL, JeusMessage_WebContainer0._1008, url, e);
					}
				}
			}
		}
	}
	/**
	 * Reads each taglib location from jsp-config. A location ending in .jar is searched for .tld
	 * entries; any other location is resolved as a context resource and parsed directly.
	 */
	void scanTldListeners(Context context, ListenerManager listenerManager) {
		Collection<String> parsedTagLibLocation = new HashSet<>();
		JspConfigDescriptorImpl jspConfigDescriptor = context.getJspConfigDescriptor();
		if (jspConfigDescriptor != null) {
			for (TaglibDescriptor taglibDescriptor : jspConfigDescriptor.getTaglibs()) {
				String taglibLocation = taglibDescriptor.getTaglibLocation();
				InputStream is = null;
				try {
					if (taglibLocation.endsWith(".jar")) {
						scanTldFilesInJar(context, listenerManager, taglibLocation);
						continue;
					}
					URL resourceURL = context.getResource(taglibLocation);
					if (resourceURL != null) {
						is = resourceURL.openConnection().getInputStream();
						findTldListeners(resourceURL.getPath(), is, listenerManager, null);
					}
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1009_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1009_LEVEL, JeusMessage_WebContainer0._1009, taglibLocation, e);
					}
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ioe) {
						}
					}
					// The location is recorded in finally, even after a failure or the jar
					// branch's continue, so later passes skip it.
					parsedTagLibLocation.add(taglibLocation);
				}
			}
		}
		// Jars in /WEB-INF/lib are scanned before loose TLDs under /WEB-INF; both passes skip the
		// locations recorded above.
		scanWebLibrariesTldListeners(context, listenerManager, parsedTagLibLocation);
		scanWebInfTldListeners(context, listenerManager, parsedTagLibLocation);
	}
	private void scanWebInfTldListeners(Context context, ListenerManager listenerManager, Collection<String> parsedTagFiles) {
		Set<String> resourceList = context.getResourcePathsRecursively("/WEB-INF", null);
		if (resourceList != null) {
			for (String fileName : resourceList) {
				if (fileName.endsWith(".tld") && !parsedTagFiles.contains(fileName)) {
					InputStream is = null;
					try {
						URL resourceURL = context.getResource(fileName);
						// A listed path the context cannot resolve is skipped without logging.
						if (resourceURL == null) {
							continue;
						}
						is = resourceURL.openConnection().getInputStream();
						findTldListeners(resourceURL.getPath(), is, listenerManager, null);
					} catch (Exception e) {
						if (logger.isLoggable(JeusMessage_WebContainer0._1009_LEVEL)) {
							logger.log(JeusMessage_WebContainer0._1009_LEVEL, JeusMessage_WebContainer0._1009, fileName, e);
						}
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException ioe) {
							}
						}
					}
				}
			}
		}
	}
	private void scanWebLibrariesTldListeners(Context context, ListenerManager listenerManager, Collection<String> parsedTagLibLocation) {
		Set<String> resourceList = context.getResourcePathsRecursively("/WEB-INF/lib", null);
		if (resourceList != null) {
			for (String fileName : resourceList) {
				// Only .jar entries are searched, and a jar already named by a jsp-config taglib
				// is skipped.
				if (fileName.endsWith(".jar") && !parsedTagLibLocation.contains(fileName)) {
					scanTldFilesInJar(context, listenerManager, fileName);
				}
			}
		}
	}
	/**
	 * Resolves the location through the context when it is under /WEB-INF/lib, or as a file URL
	 * when it starts with JEUS_HOME. Any other location, or an unresolvable one, returns without
	 * scanning. A URL that already uses jar: is also left unscanned. Failures are logged against
	 * fileLocation.
	 */
	private void scanTldFilesInJar(Context context, ListenerManager listenerManager, String fileLocation) {
		try {
			String relativeJarPath = null;
			URL resourceURL = null;
			if (fileLocation.startsWith("/WEB-INF/lib")) {
				resourceURL = context.getResource(fileLocation);
				relativeJarPath = fileLocation;
			} else if (fileLocation.startsWith(JeusBootstrapProperties.JEUS_HOME)) {
				resourceURL = new URL(FILE_PROTOCOL + fileLocation);
			}
			if (resourceURL == null) {
				return;
			}
			String fileURL = resourceURL.toString();
			if (!fileURL.startsWith(JAR_PROTOCOL)) {
				// For example, "file:/h/lib/t.jar" becomes "jar:file:/h/lib/t.jar!/".
				URL jarURL = new URL(JAR_PROTOCOL + fileURL + "!/");
				Jar jar = null;
				try {
					jar = JarFactory.newInstance(jarURL);
					// nextEntry must be called before the first getEntryName; getEntryName returns
					// null once the entries are exhausted, which ends the loop.
					jar.nextEntry();
					for (String entryName = jar.getEntryName(); entryName != null; entryName = jar.getEntryName()) {
						if (entryName.endsWith(".tld")) {
							InputStream is = null;
							try {
								is = jar.getEntryInputStream();
								// relativeJarPath is set only for /WEB-INF/lib jars, so listeners
								// from JEUS_HOME jars are registered with null.
								findTldListeners(jarURL.getPath(), is, listenerManager, relativeJarPath);
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (IOException ioe) {
									}
								}
							}
						}
						// The jar advances on every entry, TLD or not; without this step the loop
						// would never end.
						jar.nextEntry();
					}
				} finally {
					if (jar != null) {
						jar.close();
					}
				}
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1009_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1009_LEVEL, JeusMessage_WebContainer0._1009, fileLocation, e);
			}
		} 
	}
	private void findTldListeners(String resourcePath, InputStream stream, ListenerManager listenerManager, String relativeJarPath) 
			throws IOException, JasperException {
		Set<String> tldListenerClassesFromTldFile = getTldListenerClassesFromTldFile(resourcePath, stream);
		for (String tldListenerClass : tldListenerClassesFromTldFile) {
			listenerManager.addTldListener(tldListenerClass, relativeJarPath);
		}
	}
	/**
	 * Parses the TLD as XML and collects the trimmed listener-class body of each top-level
	 * listener element. A listener without listener-class is ignored. LinkedHashSet keeps document
	 * order and drops a class named twice, so each class is registered once per file.
	 */
	private static Set<String> getTldListenerClassesFromTldFile(String resourcePath, InputStream stream) throws IOException, JasperException {
		Set<String> tldListenerClasses = new LinkedHashSet<>();
		TreeNode tld = new ParserUtils().parseXMLDocument(resourcePath, stream);
		Iterator<TreeNode> listenerNodes = tld.findChildren("listener");
		if (listenerNodes != null) {
			while (listenerNodes.hasNext()) {
				TreeNode listenerNode = listenerNodes.next();
				TreeNode listenerClassNode = listenerNode.findChild("listener-class");
				if (listenerClassNode != null) {
					tldListenerClasses.add(listenerClassNode.getBody().trim());
				}
			}
		}
		return tldListenerClasses;
	}
	/**
	 * Both scan paths consult this filter on each call, so a filter set through setJarScanFilter
	 * affects only later scans; the default is a JarScanFilterImpl.
	 */
	public JarScanFilter getJarScanFilter() {
		return jarScanFilter;
	}
	public void setJarScanFilter(JarScanFilter jarScanFilter) {
		this.jarScanFilter = jarScanFilter;
	}
}
