/*
 * Holds the settings of one virtual host: its name, the host-and-port strings mapped to it,
 * properties, access log settings, request, response and cookie encodings and the stack-trace
 * flag. The name is fixed at construction and is also what toString returns.
 * WebContainerDescriptor keys its virtual-host map by this name and rejects a second descriptor
 * with the same name. The encoding setters store their argument as given, including null or an
 * empty string, while the port-mapping flag can only be switched on.
 */
package jeus.servlet.engine.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jeus.xml.binding.jeusDD.AccessLogType;
import jeus.xml.binding.jeusDD.PropertiesType;

public class VirtualHostDescriptor implements Serializable {
	private final String virtualHostName;
	/**
	 * Entries are kept trimmed and in insertion order, and duplicates are allowed, so adding "
	 * a:80" and "a:80" stores "a:80" twice.
	 */
	private final List<String> hostNameAndPortList = new ArrayList<String>();
	
	private PropertiesType properties;
	private AccessLogType accessLogType;
	
	private String defaultRequestEncoding;
	private String clientOverrideRequestEncoding;
	private String forcedRequestEncoding;
	private String defaultResponseEncoding;
	private String forcedResponseEncoding;

	private boolean cookieValueApplyEncodingRule;
	private String cookieValueCharsetEncoding;
	private boolean attachStacktraceOnError;

	private boolean hasPortMapping;

	public VirtualHostDescriptor(String virtualHostName) {
		this.virtualHostName = virtualHostName;
	}

	/**
	 * Blank or null input is dropped, so a line of spaces never becomes an empty mapping;
	 * otherwise the trimmed string is appended.
	 */
	public void addHostNameAndPort(String hostNameAndPort) {
		if(hostNameAndPort == null || hostNameAndPort.trim().isEmpty()) {
			return;
		}

		hostNameAndPortList.add(hostNameAndPort.trim());
	}

	/**
	 * Removes only the first entry equal to the exact argument, with no trimming, so callers must
	 * pass the trimmed form that addHostNameAndPort stored.
	 */
	public void removeHostNameAndPort(String hostNameAndPort) {
		hostNameAndPortList.remove(hostNameAndPort);
	}

	/**
	 * Returns the internal list itself, so changes made through it change this descriptor.
	 */
	public List<String> getHostNameAndPortList() {
		return hostNameAndPortList;
	}

	public String toString() {
		return virtualHostName;
	}

	public String getVirtualHostName() {
		return virtualHostName;
	}

	public PropertiesType getProperties() {
		return properties;
	}

	public void setProperties(PropertiesType properties) {
		this.properties = properties;
	}

	public void setAccessLogType(AccessLogType accessLogType) {	
		this.accessLogType = accessLogType;
	}

	public AccessLogType getAccessLogType() {
		return accessLogType;
	}

	public String getForcedRequestEncoding() {
		return forcedRequestEncoding;
	}

	public void setForcedRequestEncoding(String forcedRequestEncoding) {
		this.forcedRequestEncoding = forcedRequestEncoding;
	}

	public void setClientOverrideRequestEncoding(String clientOverrideRequestEncoding) {
		this.clientOverrideRequestEncoding = clientOverrideRequestEncoding;
	}

	public String getClientOverrideRequestEncoding() {
		return clientOverrideRequestEncoding;
	}

	public void setDefaultRequestEncoding(String defaultRequestEncoding) {
		this.defaultRequestEncoding = defaultRequestEncoding;
	}

	public String getDefaultRequestEncoding() {
		return defaultRequestEncoding;
	}

	public String getDefaultResponseEncoding() {
		return defaultResponseEncoding;
	}

	public void setDefaultResponseEncoding(String defaultResponseEncoding) {
		this.defaultResponseEncoding = defaultResponseEncoding;
	}

	public String getForcedResponseEncoding() {
		return forcedResponseEncoding;
	}

	public void setForcedResponseEncoding(String forcedResponseEncoding) {
		this.forcedResponseEncoding = forcedResponseEncoding;
	}

	/**
	 * A null argument leaves the current value, which starts as false, unchanged.
	 */
	public void setCookieValueApplyEncodingRule(Boolean cookieValueApplyEncodingRule) {
		if(cookieValueApplyEncodingRule != null) {
			this.cookieValueApplyEncodingRule = cookieValueApplyEncodingRule;
		}
	}

	public void setCookieValueCharsetEncoding(String cookieValueCharsetEncoding) {
		this.cookieValueCharsetEncoding = cookieValueCharsetEncoding;
	}
	
	public boolean isCookieValueApplyEncodingRule() {
		return cookieValueApplyEncodingRule;
	}

	public String getCookieValueCharsetEncoding() {
		return cookieValueCharsetEncoding;
	}

	public void setAttachStacktraceOnError(boolean attachStacktraceOnError) {
		this.attachStacktraceOnError = attachStacktraceOnError;
	}

	public boolean isAttachStacktraceOnError() {
		return attachStacktraceOnError;
	}

	/**
	 * One-way flag: nothing in this class clears it once it is set.
	 */
	public void setHasPortMapping() {
		hasPortMapping = true;
	}

	public boolean hasPortMapping() {
		return hasPortMapping;
	}
}
