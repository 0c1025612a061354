/*
 * Gathers the web engine's container-wide settings: connection descriptors keyed by id, virtual
 * hosts keyed by name plus a separate default host, encodings, a preloaded default error page,
 * session, access log, JSP and monitor settings, and URL patterns to block. Setters are filled
 * from configuration and getters are read later, and the collection getters hand back the live
 * internal map or set. Most encoding setters turn null or empty into null, so later code sees one
 * "unset" value. findWebEngineConfigurationFile resolves relative configuration paths to existing
 * files, and setDefaultErrorPage and the connection descriptors rely on it.
 */
package jeus.servlet.engine.descriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.descriptor.DescriptorException;
import jeus.servlet.deployment.descriptor.SessionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.property.ContainerProperties;
import jeus.servlet.util.FileUtil;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.SessionConfigType;

public class WebContainerDescriptor implements Serializable {
	private static final long serialVersionUID = 5852153057570349190L;

	/**
	 * Static, so it is not part of the serialized state.
	 */
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

	private ContainerMonitorDescriptor monitorDescriptor;

	private Map<String, String> jspConfig;

	/**
	 * Keyed by connection id; addConnectionDescriptor enforces one descriptor per id.
	 */
	private final Map<String, ConnectionDescriptor> connDescs = new HashMap<>();

	/**
	 * Kept apart from the virtual-host map, so it is not counted or printed with the named hosts.
	 */
	private VirtualHostDescriptor defaultVirtualHostDescriptor;
	private final Map<String, VirtualHostDescriptor> virtualHosts = new HashMap<>();
	/**
	 * One-way flag: it can be set but never cleared here.
	 */
	private boolean hasVirtualHostHostNameAndPortMapping;
	
	private String forcedRequestUrlEncoding;
	private String defaultRequestUrlEncoding;
	private String forcedRequestEncoding;
	private String clientOverrideRequestEncoding;
	private String defaultRequestEncoding;
	private String forcedResponseEncoding;
	private String defaultResponseEncoding;

	/**
	 * Filled only by setDefaultErrorPage for static pages; it stays null otherwise.
	 */
	private byte[] defaultErrorPageBuffer;
	
	private boolean isAttachStacktraceOnError;

	/**
	 * Starts as an empty descriptor, so getResponseHeaderDescriptor returns non-null unless a
	 * caller sets null.
	 */
	private ResponseHeaderDescriptor respHeaderDesc = new ResponseHeaderDescriptor();

	private AccessLogType accessLogType;

	protected SessionConfigType sessionDescType;

	private String sessionRoutingRule;

	private int asyncTimeoutMinThreads;

	private ContainerProperties containerProperties;

	/**
	 * Cached text built from sessionDescType when that is set, so it is not rebuilt on each read.
	 */
	private String sessionConfigString;

	private boolean cookieValueApplyEncodingRule;
	private String cookieValueCharsetEncoding;

	private boolean denyLastSpaceCharacterInUrlPattern;
	private boolean denyNullCharacterInUrlPattern;
	/**
	 * Patterns are stored lower-cased, so "%2E" and "%2e" count as one entry.
	 */
	private final Set<String> blockedDecodedUrlPatterns = new HashSet<>();
	private final Set<String> blockedEncodedUrlPatternsForUrlEncoding = new HashSet<>();
	private final Set<String> blockedEncodedUrlPatternsForOthers = new HashSet<>();

	public ConnectionDescriptor getConnectionDescriptor(String id) {
		return connDescs.get(id);
	}

	public Map<String, ConnectionDescriptor> getConnectionDescriptor() {
		return connDescs;
	}

	/**
	 * The put runs before the duplicate check, so on a repeated id the new descriptor has already
	 * replaced the old one when the exception is thrown.
	 */
	public void addConnectionDescriptor(String id, ConnectionDescriptor desc) throws DescriptorException {
		Object dup = connDescs.put(id, desc);

		if (dup != null)
			throw new DescriptorException(JeusMessage_WebContainer0._1013, id);
	}

	/**
	 * The check runs before the put, so on a duplicate name the first descriptor stays registered.
	 */
	public void addVirtualHostDescriptor(VirtualHostDescriptor desc) throws DescriptorException {
		String vhostName = desc.getVirtualHostName();
		if(virtualHosts.containsKey(vhostName)) {
			throw new DescriptorException(JeusMessage_WebContainer0._1342, vhostName);
		}
		virtualHosts.put(desc.getVirtualHostName(), desc);
	}

	public void setDefaultVirtualHostDescriptor(VirtualHostDescriptor defaultVirtualHostDescriptor) {
		this.defaultVirtualHostDescriptor = defaultVirtualHostDescriptor;
	}

	public VirtualHostDescriptor getDefaultVirtualHostDescriptor() {
		return defaultVirtualHostDescriptor;
	}

	public Map<String, VirtualHostDescriptor> getVirtualHostDescriptors() {
		return virtualHosts;
	}
	
	public void setContainerMonitorDescriptor(ContainerMonitorDescriptor desc) {
		monitorDescriptor = desc;
	}

	public ContainerMonitorDescriptor getContainerMonitorDescriptor() {
		return monitorDescriptor;
	}

	public String getForcedRequestUrlEncoding() {
		return forcedRequestUrlEncoding;
	}

	/**
	 * Like the other encoding setters here, null or "" clears the value to null rather than
	 * storing an empty charset.
	 */
	public void setForcedRequestUrlEncoding(String charset) {
		if (charset == null || charset.equals(""))
			forcedRequestUrlEncoding = null;
		else
			forcedRequestUrlEncoding = charset;
	}

	public String getDefaultRequestUrlEncoding() {
		return defaultRequestUrlEncoding;
	}

	public void setDefaultRequestUrlEncoding(String charset) {
		if (charset == null || charset.equals(""))
			defaultRequestUrlEncoding = null;
		else
			defaultRequestUrlEncoding = charset;
	}

	public String getForcedRequestEncoding() {
		return forcedRequestEncoding;
	}

	public void setForcedRequestEncoding(String charset) {
		if (charset == null || charset.equals(""))
			forcedRequestEncoding = null;
		else
			forcedRequestEncoding =  charset;
	}

	public String getClientOverrideRequestEncoding() {
		return clientOverrideRequestEncoding;
	}

	/**
	 * Unlike the setters around it, null or empty input keeps the previous value instead of
	 * clearing it.
	 */
	public void setClientOverrideRequestEncoding(String clientOverrideRequestEncoding) {
		if(clientOverrideRequestEncoding != null && !clientOverrideRequestEncoding.isEmpty()) {
			this.clientOverrideRequestEncoding = clientOverrideRequestEncoding;
		}
	}

	public String getDefaultRequestEncoding() {
		return defaultRequestEncoding;
	}

	public void setDefaultRequestEncoding(String charset) {
		if (charset == null || charset.equals(""))
			defaultRequestEncoding = null;
		else
			defaultRequestEncoding = charset;
	}

	public String getForcedResponseEncoding() {
		return forcedResponseEncoding;
	}

	public void setForcedResponseEncoding(String charset) {
		if (charset == null || charset.equals(""))
			forcedResponseEncoding = null;
		else
			forcedResponseEncoding = charset;
	}

	public String getDefaultResponseEncoding() {
		return defaultResponseEncoding;
	}

	public void setDefaultResponseEncoding(String charset) {
		if (charset == null || charset.equals(""))
			defaultResponseEncoding = null;
		else
			defaultResponseEncoding = charset;
	}

	public void setResponseHeaderDescriptor(ResponseHeaderDescriptor desc) {
		respHeaderDesc = desc;
	}

	/**
	 * Returns an absolute path that existed when checked, or throws DescriptorException with the
	 * original path in the message.
	 */
	public static String findWebEngineConfigurationFile(String origPath) throws DescriptorException {
		String absolutePath;
		// An absolute path is used as is and checked for existence only.
		if (FileUtil.isAbsolutePath(origPath))
			absolutePath = origPath;
		else { // check for server-centralized configuration		
			String servletDirPath = JeusEnvironment.currentDomain().getServletDirPath();
			// Server-specific location: servlet dir, then server name, then the path, for example
			// "error.html" on server "s1" gives "<servletDir>/s1/error.html".
			String pathInServerDir = servletDirPath + File.separator + JeusEnvironment.currentServerContext().getServerName() + File.separator + origPath;
			// A match here is returned at once, so a per-server file wins over a shared one with
			// the same name.
			if (new File(pathInServerDir).exists())	{
				return pathInServerDir;
			}
			
			// Fallback: the shared file directly under the servlet directory.
			absolutePath = servletDirPath + File.separator + origPath;
		}

		if (!new File(absolutePath).exists()) {
			throw new DescriptorException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2421, new Object[]{origPath}));
		}

		return absolutePath;
	}

	/**
	 * The path is resolved first, so a missing file throws even when the page is not static and
	 * would not be loaded.
	 */
	public void setDefaultErrorPage(String errorPage) throws DescriptorException {
		File errorPagePath = new File(WebContainerDescriptor.findWebEngineConfigurationFile(errorPage));

		// Only pages whose extension contains "htm" are read into memory; other pages only cause a
		// log message.
		if (isStaticPage(errorPage)) {
			InputStream is = null;

			try {
				// Index of the next free slot, which is also the count of bytes stored.
				int i = 0;
				is = new FileInputStream(errorPagePath);
				// A new buffer is allocated on each call, replacing any page loaded earlier.
				defaultErrorPageBuffer = new byte[8192];
				int data;

				// Reads one byte at a time and continues while read() returns a positive value.
				while ((data = is.read()) > 0) {
					defaultErrorPageBuffer[i++] = (byte) data;
					// When the buffer is full its size doubles: after 8192 bytes it becomes 16384,
					// after 16384 it becomes 32768.
					if (i == defaultErrorPageBuffer.length) {
						byte[] temp = new byte[defaultErrorPageBuffer.length * 2];
						System.arraycopy(defaultErrorPageBuffer, 0, temp, 0, defaultErrorPageBuffer.length);
						defaultErrorPageBuffer = temp;
					}
				}
			} catch(IOException e) {
				// A read failure is logged and not rethrown, so the buffer keeps whatever was read
				// before the failure.
				if (logger.isLoggable(JeusMessage_WebContainer1._2420_LEVEL)) {
					logger.log(JeusMessage_WebContainer1._2420_LEVEL, JeusMessage_WebContainer1._2420, e);
				}
			}finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
			}
		} else if (logger.isLoggable(JeusMessage_WebContainer1._2419_LEVEL)) {
			logger.log(JeusMessage_WebContainer1._2419_LEVEL, JeusMessage_WebContainer1._2419);
		}
	}

	/**
	 * Takes the text from the last dot, dot included, and tests it case-insensitively:
	 * "error.HTML" gives ".html" and true, "error.jsp" gives false, and a name with no dot gives
	 * false.
	 */
	private boolean isStaticPage(String page) {
		int dotIndex = page.lastIndexOf('.');
		if (dotIndex < 0)
			return false;
		String extension = page.substring(dotIndex);
		if (extension.length() > 0
			&& extension.toLowerCase().contains("htm"))
			return true;
		else
			return false;
	}

	public byte[] getDefaultErrorPage() {
		return defaultErrorPageBuffer;
	}

	public ResponseHeaderDescriptor getResponseHeaderDescriptor() {
		return respHeaderDesc;
	}

	public Map<String, String> getJspConfig() {
		return jspConfig;
	}

	public void setJspConfig(Map<String, String> jspConf) {
		jspConfig = jspConf;
	}

	public boolean isAttachStacktraceOnError() {
		return isAttachStacktraceOnError;
	}

	public void setAttachStacktraceOnError(boolean attachStacktraceOnError) {
		this.isAttachStacktraceOnError = attachStacktraceOnError;
	}

	public AccessLogType getAccessLogType() {
		return accessLogType;
	}

	public void setAccessLog(AccessLogType accessLogType) {
		this.accessLogType = accessLogType;
	}

	public SessionConfigType getSessionDescType() {
		return sessionDescType;
	}

	public void setSessionDescType(SessionConfigType sessionDescType) {
		this.sessionDescType = sessionDescType;
		// With null the field is cleared but the cached session text keeps its previous value.
		if(sessionDescType != null) {
			sessionConfigString = SessionDescriptor.getSessionDescriptorTypeInformation(sessionDescType);
		}
	}

	/**
	 * Encodings that are unset are printed as "null", since StringBuilder appends a null String
	 * that way.
	 */
	public String getDescriptorAsString() {
		StringBuilder builder = new StringBuilder();

		builder.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++++").append('\n');
		builder.append("+             WebEngine    Information                +").append('\n');
		builder.append("+++++++++++++++++++++++++++++++++++++++++++++++++++++++").append('\n');
		builder.append('\n');

		builder.append("- attach stacktrace on error    : ").append(isAttachStacktraceOnError).append('\n');
		builder.append("- forced requestUrl encoding    : ").append(forcedRequestUrlEncoding).append('\n');
		builder.append("- forced request encoding       : ").append(forcedRequestEncoding).append('\n');
		builder.append("- forced response encoding      : ").append(forcedResponseEncoding).append('\n');
		
		builder.append("- default requestUrl encoding   : ").append(defaultRequestUrlEncoding).append('\n');
		builder.append("- default request encoding      : ").append(defaultRequestEncoding).append('\n');
		builder.append("- default response encoding     : ").append(defaultResponseEncoding).append('\n');
		builder.append('\n');
		
		// Hosts print in HashMap order, which is not insertion order; the default host is not part
		// of this list.
		if (virtualHosts.size() > 0) {
			builder.append("- virtual host List             : ").append('\n');

			for (VirtualHostDescriptor vhDesc : virtualHosts.values()) {
				builder.append("    + ").append(vhDesc.getVirtualHostName()).append('\n');
			}
		}

		return builder.toString();
	}

	public void setAsyncTimeoutMinThreads(int min) {
		asyncTimeoutMinThreads = min;
	}

	public int getAsyncTimeoutMinThreads() {
		return asyncTimeoutMinThreads;
	}

	public void setContainerProperties(ContainerProperties containerProperties) {
		this.containerProperties = containerProperties;
	}

	public ContainerProperties getContainerProperties() {
		return containerProperties;
	}


	public String getSessionConfigAsString() {
		return sessionConfigString;
	}

	/**
	 * A null argument leaves the current value, which starts as false, unchanged.
	 */
	public void setCookieValueApplyEncodingRule(Boolean cookieValueApplyEncodingRule) {
		if(cookieValueApplyEncodingRule != null) {
			this.cookieValueApplyEncodingRule = cookieValueApplyEncodingRule;
		}
	}

	public boolean getCookieValueApplyEncodingRule() {
		return cookieValueApplyEncodingRule;
	}

	public void setCookieValueCharsetEncoding(String cookieValueCharsetEncoding) {
		this.cookieValueCharsetEncoding = cookieValueCharsetEncoding;
	}

	public String getCookieValueCharsetEncoding() {
		return cookieValueCharsetEncoding;
	}

	public String getSessionRoutingRule() {
		return sessionRoutingRule;
	}

	public void setSessionRoutingRule(String sessionRoutingRule) {
		this.sessionRoutingRule = sessionRoutingRule;
	}

	public void setDenyLastSpaceCharacterInUrlPattern(boolean denyLastSpaceCharacterInUrlPattern) {
		this.denyLastSpaceCharacterInUrlPattern = denyLastSpaceCharacterInUrlPattern;
	}

	public boolean isDenyLastSpaceCharacterInUrlPattern() {
		return denyLastSpaceCharacterInUrlPattern;
	}

	public void setDenyNullCharacterInUrlPattern(boolean denyNullCharacterInUrlPattern) {
		this.denyNullCharacterInUrlPattern = denyNullCharacterInUrlPattern;
	}

	public boolean isDenyNullCharacterInUrlPattern() {
		return denyNullCharacterInUrlPattern;
	}

	/**
	 * Null and empty patterns are ignored; others are lower-cased before storing.
	 */
	public void addBlockedDecodedUrlPattern(String value) {
		if(value != null && !value.isEmpty()) {
			value = StringUtil.toLowerCase(value);
			blockedDecodedUrlPatterns.add(value);
		}
	}

	public Collection<String> getBlockedDecodedUrlPatterns() {
		return blockedDecodedUrlPatterns;
	}

	/**
	 * Patterns are split by their first character after lower-casing: "%2E%2E" goes to the
	 * URL-encoding set as "%2e%2e", and anything not starting with '%' goes to the other set.
	 */
	public void addBlockedEncodedUrlPattern(String value) {
		if(value != null && !value.isEmpty()) {
			value = StringUtil.toLowerCase(value);
			if(value.charAt(0) == '%') {
				blockedEncodedUrlPatternsForUrlEncoding.add(value);
			} else {
				blockedEncodedUrlPatternsForOthers.add(value);
			}
		}
	}

	public Collection<String> getBlockedEncodedUrlPatternsForUrlEncoding() {
		return blockedEncodedUrlPatternsForUrlEncoding;
	}

	public Collection<String> getBlockedEncodedUrlPatternsForOthers() {
		return blockedEncodedUrlPatternsForOthers;
	}

	public void setHasVirtualHostHostNameAndPortMapping() {
		hasVirtualHostHostNameAndPortMapping = true;
	}

	public boolean hasVirtualHostHostNameAndPortMapping() {
		return hasVirtualHostHostNameAndPortMapping;
	}

	/**
	 * Stores the value as the session routing rule, so it and setSessionRoutingRule write the same
	 * field and the later call wins.
	 */
	public void setStickyRoutingConfig(String encodingRule) {
		setSessionRoutingRule(encodingRule);
	}
}
