/*
 * Reads web application and web fragment deployment descriptors into WebAppDescriptor objects,
 * configures access loggers and per-context user loggers from descriptor logging settings, and
 * orders web fragments. Both readWebAppDescriptor variants open the config directory as a
 * FileArchive, parse the main descriptor, optionally merge the precompiled JSP map from WEB-INF as
 * the base descriptor, and close the archive on every exit path. Fragment reading delegates from a
 * jar path to an archive, then to an archive plus descriptor directory. configureAccessLog picks a
 * logger name and default file location, then applies the exclude filter and the handler settings
 * through the two private helpers. The handler helper fills in a default file handler through
 * getDefaultHandlerType when none is configured.
 */
package jeus.servlet.deployment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.JAXBException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.io.WebDeploymentDescriptorFile;
import jeus.deploy.io.WebFragmentDescriptorFile;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.WebAppDescriptor;
import jeus.servlet.deployment.descriptor.WebFragmentXmlJaxbHelper;
import jeus.servlet.deployment.descriptor.WebXmlJaxbHelper;
import jeus.servlet.logger.AccessHandlerFactory;
import jeus.servlet.logger.AccessLogFormatter;
import jeus.servlet.logger.AccessLogger;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.logging.JeusLoggerHierachy;
import jeus.util.message.JeusMessageBundles;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.ServerContext;
import jeus.xml.binding.j2ee.WebAppType;
import jeus.xml.binding.j2ee.WebFragmentType;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.SystemLoggingType;
import jeus.xml.binding.jeusDD.WebCommonLogType;

/**
 * Class for reading a descriptor.
 */
public class ConfigUtil {

	/**
	 * make web Application Descriptor
	 *
	 * @param configDir
	 * @param isSystemConfig
	 * @return
	 * @throws Exception
	 */
	public static WebAppDescriptor readWebAppDescriptor(String configDir, boolean isSystemConfig) throws Exception {
		// A null directory yields an empty descriptor rather than an error, so a missing config
		// location is treated like one with no descriptor.
		if (configDir == null) {
			return new WebAppDescriptor();
		}

		// Normalizes the path so it ends with the separator, e.g. "/app/web" becomes "/app/web/"
		// on Unix.
		if (!configDir.endsWith(File.separator)) {
			configDir = configDir + File.separator;
		}

		WebDeploymentDescriptorFile file = null;
		// For system configuration the descriptor file is built with an empty directory argument
		// instead of the no-argument default used for applications.
		if (isSystemConfig) {
			file = new WebDeploymentDescriptorFile("");
		} else {
			file = new WebDeploymentDescriptorFile();
		}

		FileArchive fileArchive = null;
		try {
			fileArchive = new FileArchive(new File(configDir));

			WebAppType webApp = (WebAppType) file.getDeploymentDescriptor(fileArchive);
			// The servlet version detected while reading is copied onto the JAXB object so later
			// conversion sees it.
			webApp.setVersion(file.getServletVersion());

			WebAppDescriptor webAppDesc = new WebAppDescriptor();
			try {
				// Only application configs look for the precompiled jspmap under WEB-INF; if it is
				// found, its descriptor becomes the base that the main descriptor is merged into
				// below.
				if (!isSystemConfig) {
					WebDeploymentDescriptorFile mapFile =
						new WebDeploymentDescriptorFile("WEB-INF", ConfigConstants.PRECOMPILED_JSP_MAP_FILE);
					WebAppType jspMap = (WebAppType) mapFile.getDeploymentDescriptor(fileArchive);
					webAppDesc = WebXmlJaxbHelper.configureWeb(jspMap);
				}
			} catch (Exception e) {
				// the jspmap file is optional
			}

			// If the jspmap was absent or failed to parse, webAppDesc is still the empty
			// descriptor created above, so only the main descriptor contributes.
			return WebXmlJaxbHelper.configureWeb(webApp, webAppDesc);

		} catch (FileNotFoundException ex) {
			// Only a missing descriptor file produces an empty descriptor; any other exception
			// propagates to the caller.
			return new WebAppDescriptor();
		} finally {
			// The archive is closed whether parsing succeeds, returns early or throws.
			if (fileArchive != null) {
				fileArchive.close();
			}
		}
	}

	/**
	 * Same flow as the other variant, but the main descriptor's directory and file name come from
	 * the caller and the jspmap is always tried; configDir must be non-null because it is
	 * dereferenced at once.
	 */
	public static WebAppDescriptor readWebAppDescriptor(
		String configDir, String descriptorDir, String descriptorName) throws Exception {

		if (!configDir.endsWith(File.separator)) {
			configDir = configDir + File.separator;
		}

		WebDeploymentDescriptorFile file = new WebDeploymentDescriptorFile(descriptorDir, descriptorName);
		FileArchive fileArchive = null;
		try {
			fileArchive = new FileArchive(new File(configDir));
			WebAppType webApp = (WebAppType) file.getDeploymentDescriptor(fileArchive);
			webApp.setVersion(file.getServletVersion());

			WebAppDescriptor webAppDesc = new WebAppDescriptor();
			try {
				WebDeploymentDescriptorFile mapFile =
						new WebDeploymentDescriptorFile("WEB-INF", ConfigConstants.PRECOMPILED_JSP_MAP_FILE);
				WebAppType jspMap = (WebAppType) mapFile.getDeploymentDescriptor(fileArchive);
				webAppDesc = WebXmlJaxbHelper.configureWeb(jspMap);
			} catch (Exception e) {
				// the jspmap file is optional
			}
			
			return WebXmlJaxbHelper.configureWeb(webApp, webAppDesc);

		} catch (FileNotFoundException e) {
			return new WebAppDescriptor();
		} finally {
			if (fileArchive != null) {
				fileArchive.close();
			}
		}
	}

	public static WebAppDescriptor readWebFragmentDescriptor(String jarPath) throws IOException, JAXBException, DescriptorException {
		InputJarArchive jarArchive = new InputJarArchive();
		// Paths not ending in ".jar" return null; the check is case sensitive, so "lib/A.JAR" is
		// rejected. The archive is created first but only opened after the check.
		if (!jarPath.endsWith(".jar")) {
			return null;
		}

		try {
			jarArchive.open(jarPath);
			// The descriptor is fully converted before the finally block closes the archive.
			return readWebFragmentDescriptor(jarArchive);
		} finally {
			if (jarArchive != null) {
				jarArchive.close();
			}
		}
	}

	public static WebAppDescriptor readWebFragmentDescriptor(AbstractArchive jarArchive)
		throws IOException, JAXBException, DescriptorException {
		// Fragments are looked up under META-INF by default.
		return readWebFragmentDescriptor(jarArchive, "META-INF");
	}

	public static WebAppDescriptor readWebFragmentDescriptor(AbstractArchive jarArchive, String descriptorDir)
		throws IOException, JAXBException, DescriptorException {
		// Returns null when the archive has no web-fragment entry, so callers must treat null as
		// "no fragment".
		if (jarArchive.contains(DescriptorConstants.WEB_FRAGMENT_JAR_ENTRY)) {
			WebFragmentDescriptorFile file = new WebFragmentDescriptorFile(descriptorDir);
			WebFragmentType webFragmentType = (WebFragmentType) file.getDeploymentDescriptor(jarArchive);
			return WebFragmentXmlJaxbHelper.convertFromJaxb(webFragmentType);
		} else {
			return null;
		}
	}

	/*
	* configure AccessLog
	*/
	public static AccessLogger configureAccessLog(AccessLogType accessLogType, String virtualHostName)
			throws Exception {
		// Precondition: accessLogType must be non-null; with assertions off a null fails with a
		// NullPointerException in the filter helper.
		assert accessLogType != null;

		AccessLogger logger;
		
		// A non-empty host name gets a child logger, e.g. host "vh1" uses "jeus.webaccess.vh1",
		// with the default "jeus.webaccess" directory plus "vh1" and the same file name. The
		// "jeus.webaccess" default setting must exist, and it is registered before the handler is
		// configured.
		if (virtualHostName != null && !virtualHostName.isEmpty()) {
			logger = AccessLogger.getLogger("jeus.webaccess" + "." + virtualHostName);
			JeusLoggerConfiguration.LoggerSetting defaultPath =
					(JeusLoggerConfiguration.LoggerSetting) JeusLoggerConfiguration.defaultLoggerSetting.get("jeus.webaccess");
			String dir = defaultPath.dir + File.separator + virtualHostName;
			String path = defaultPath.fileName;
			JeusLoggerConfiguration.putDefaultFilePath("jeus.webaccess" + "." + virtualHostName, dir, path);
			checkAndMakeAccessLogFilter(accessLogType, logger);
			checkAndMakeFileHandler(accessLogType, logger, true);
		} else {
			// Without a host, the shared "jeus.webaccess" logger is used and its default file path
			// is left unchanged.
			logger = AccessLogger.getLogger("jeus.webaccess");
			checkAndMakeAccessLogFilter(accessLogType, logger);
			checkAndMakeFileHandler(accessLogType, logger, false);
		}
		
		return logger;
	}

	private static void checkAndMakeAccessLogFilter(AccessLogType accessLogType, AccessLogger logger) {
		// Exclude extensions are applied only when the descriptor sets them; otherwise the logger
		// keeps its current setting.
		if (accessLogType.isSetExcludeExt()) {
			logger.setExcludeExtentions(accessLogType.getExcludeExt());
		}
	}

	private static void checkAndMakeFileHandler(AccessLogType accessLogType, AccessLogger logger, boolean isVirtualHost)
			throws Exception {
		// Guarantees at least one handler: a missing or empty handler list gets a default file
		// handler named "accessLogFileHandler".
		HandlerType handlerType = getDefaultHandlerType(accessLogType.getHandler(), "accessLogFileHandler");

		ObjectFactory objFactory = new ObjectFactory();
		SystemLoggingType loggingType = objFactory.createSystemLoggingType();

		loggingType.setLevel(accessLogType.getLevel());
		loggingType.setUseParentHandlers(accessLogType.getUseParentHandlers());
		loggingType.setFilterClass(accessLogType.getFilterClass());
		loggingType.setHandler(handlerType);

		try {
			ServerContext serverCtx = JeusEnvironment.currentServerContext();
			// Handler file paths are resolved against the canonical server log directory.
			String baseLogDir = new File(serverCtx.getServerLogDirPath()).getCanonicalPath();

			JeusLoggerConfiguration.configLogger(logger.getInnerLogger()
					, loggingType
					, AccessLogFormatter.getAccessFormatter(accessLogType.getFormat(),
							    accessLogType.getEnableHostNameLookup().booleanValue())
					, AccessHandlerFactory.handlerFactory
					, Thread.currentThread().getContextClassLoader()
					, baseLogDir
			);
		} catch (Exception ex) {
			// The failure is recorded on the logger before rethrowing, so the logger reflects the
			// failed open even though the caller still sees the exception.
			logger.setFailedOpenFile(true);
			throw ex;
		}

		// Only an explicit enable=false turns logging off; when unset, logging stays on.
		// Virtual-host loggers are switched off with setEnabled(false), while the shared logger is
		// silenced with level OFF.
		if (accessLogType.isSetEnable() && !accessLogType.getEnable()) {
			if (isVirtualHost) {
				logger.setEnabled(false);
			} else {
				logger.setLevel(Level.OFF);
			}
		}
	}

	/**
	 * This method is generated for setting default value to Configuration Object
	 *
	 * @param handlerType
	 * @param fileHandlerName
	 * @return
	 */
	private static HandlerType getDefaultHandlerType(HandlerType handlerType, String fileHandlerName)
			throws JAXBException {
		ObjectFactory objFactory = new ObjectFactory();
		// A non-null handlerType is changed in place, so the caller's AccessLogType may gain the
		// default handler entry.
		if (handlerType == null) {
			handlerType = objFactory.createHandlerType();
		}

		List handlers = handlerType.getFileHandlerOrSmtpHandlerOrSocketHandler();
		// Any configured handler, of any kind, means no default file handler is added.
		if (handlers.size() > 0) {
			return handlerType;
		}

		FileHandlerType fileHandler = objFactory.createFileHandlerType();
		fileHandler.setName(fileHandlerName);
		// The default file handler overwrites its file rather than appending; XmlUtils.fillDefault
		// supplies its remaining fields.
		fileHandler.setAppend(false);

		XmlUtils.fillDefault(fileHandler);

		handlers.add(fileHandler);

		return handlerType;
	}

	/**
	 * configure Web Deployment Descriptor User Logger.
	 *
	 * @param webCommonLogType
	 * @param virtualHostName
	 * @param ctxName
	 * @return
	 * @throws Throwable
	 */
	public static JeusLogger configureWebDDUserLog(WebCommonLogType webCommonLogType, String virtualHostName,
	                                               String ctxName) throws Throwable {
		String loggerName;

		// The name is the web-user hierarchy name plus optional host and the context, e.g. host
		// "vh1" and context "shop" give SYSTEMUSER_WEBUSER + ".vh1.shop".
		if (virtualHostName == null) {
			loggerName = JeusLoggerHierachy.SYSTEMUSER_WEBUSER + "." + ctxName;
		} else {
			loggerName = JeusLoggerHierachy.SYSTEMUSER_WEBUSER + "." + virtualHostName + "." + ctxName;
		}

		JeusLogger logger = (JeusLogger) JeusLogger.getLogger(loggerName);
		JeusLoggerConfiguration.LoggerSetting defaultPath =
				(JeusLoggerConfiguration.LoggerSetting) JeusLoggerConfiguration.defaultLoggerSetting.get(JeusLoggerHierachy.SYSTEMUSER_WEBUSER);
		String parentDirectory;
		if (virtualHostName == null) {
			parentDirectory = defaultPath.dir;
		} else {
			parentDirectory = defaultPath.dir + File.separator + virtualHostName;
		}

		// The default file name gets the context appended, e.g. "_shop", under the default
		// directory or its host subdirectory.
		String fileName = defaultPath.fileName + "_" + ctxName;
		// The default path is registered whether or not webCommonLogType is present; only the
		// level, handler and filter setup below depends on it.
		JeusLoggerConfiguration.putDefaultFilePath(loggerName, parentDirectory, fileName);

		if (webCommonLogType != null) {
			ObjectFactory objFactory = new ObjectFactory();
			SystemLoggingType loggingType = objFactory.createSystemLoggingType();
			loggingType.setLevel(webCommonLogType.getLevel());
			loggingType.setUseParentHandlers(webCommonLogType.getUseParentHandlers());
			loggingType.setFilterClass(webCommonLogType.getFilterClass());
			loggingType.setHandler(webCommonLogType.getHandler());

			ServerContext serverCtx = JeusEnvironment.currentServerContext();
			String baseLogDir = new File(serverCtx.getServerLogDirPath()).getCanonicalPath();

			// Unlike the access log, no formatter or handler factory is passed, and the handler is
			// used as given with no default filled in.
			JeusLoggerConfiguration
					.configLogger(logger, loggingType, Thread.currentThread().getContextClassLoader(), baseLogDir);
		}

		return logger;
	}

	/**
	 * Sort Web Fragment.
	 *
	 * @param webFragments
	 * @return
	 */
	public static List<WebAppDescriptor> sortWebFragments(List<WebAppDescriptor> webFragments) throws StartingException {
		// Precondition: the list is non-empty; with assertions off an empty list simply returns an
		// empty result.
		assert webFragments.isEmpty() == false;

		// sortedWebFragments holds the order being built, and the queue drives a breadth-first
		// walk from each fragment, comparing it with every other fragment through compareTo.
		List<WebAppDescriptor> sortedWebFragments = new LinkedList<WebAppDescriptor>();
		LinkedList<WebAppDescriptor> queue = new LinkedList<WebAppDescriptor>();
		for (int i = 0; i < webFragments.size(); i++) {
			WebAppDescriptor target = webFragments.get(i);
			// A fragment already placed is skipped when it has a name.
			if (sortedWebFragments.contains(target)) {
				if (target.getName() != null) {
					continue;
				}
			}
			queue.offer(target);
			sortedWebFragments.add(target);
			// comp is the sign of base.compareTo(candidate): zero means no constraint, positive
			// places candidate before base, negative places it after.
			int comp = -1;
			while (!queue.isEmpty()) {
				WebAppDescriptor base = queue.poll();
				for (int j = 0; j < webFragments.size(); j++) {
					WebAppDescriptor candidate = webFragments.get(j);
					if (!base.equals(candidate)) {
						comp = base.compareTo(candidate);
						if (comp == 0) {
							continue;
						} else if (comp > 0) {
							// A candidate already placed after base contradicts the required
							// order, so startup fails with a StartingException.
							int baseIndex = sortedWebFragments.indexOf(base);
							int candiIndex = sortedWebFragments.indexOf(candidate);
							if (candiIndex != -1 && candiIndex > baseIndex) {
								throw new StartingException(JeusMessageBundles
										                            .getMessage(JeusMessage_WebContainer2._3083));
							}
							// An unplaced candidate is inserted by scanning left from base to just
							// after the first entry that compares below it, or at the front; e.g.
							// [A, B] with base B and no match gives [C, A, B]. It is then queued
							// so its own constraints are followed.
							if (candiIndex == -1) {
								if (baseIndex != 0) {
									for (int addIndex = baseIndex - 1; addIndex >= 0; addIndex--) {
										WebAppDescriptor desc = sortedWebFragments.get(addIndex);
										if (desc.compareTo(candidate) < 0) {
											sortedWebFragments.add(addIndex + 1, candidate);
											break;
										} else if (addIndex == 0) {
											sortedWebFragments.add(0, candidate);
											break;
										}
									}
								} else {
									sortedWebFragments.add(0, candidate);
								}
								queue.offer(candidate);
							}
						} else if (comp < 0) {
							int baseIndex = sortedWebFragments.indexOf(base);
							int candiIndex = sortedWebFragments.indexOf(candidate);
							// The mirror case: a candidate already placed before base is a
							// conflict.
							if (candiIndex != -1 && candiIndex < baseIndex) {
								throw new StartingException(JeusMessageBundles
										                            .getMessage(JeusMessage_WebContainer2._3083));
							}
							// An unplaced candidate goes right of base, before the first later
							// entry that compares above it, or at the end, and is then queued.
							if (candiIndex == -1) {
								if (baseIndex != sortedWebFragments.size() - 1) {
									for (int addIndex = baseIndex + 1; addIndex < sortedWebFragments.size(); addIndex++) {
										WebAppDescriptor desc = sortedWebFragments.get(addIndex);
										if (desc.compareTo(candidate) > 0) {
											sortedWebFragments.add(addIndex, candidate);
											break;
										} else if (addIndex == sortedWebFragments.size() - 1) {
											sortedWebFragments.add(candidate);
											break;
										}
									}
								} else {
									sortedWebFragments.add(candidate);
								}
								queue.offer(candidate);
							}
						}
					}
				}
			}
		}
		
		return sortedWebFragments;
	}
}
