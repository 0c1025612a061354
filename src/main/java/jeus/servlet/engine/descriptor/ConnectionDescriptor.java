package jeus.servlet.engine.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jeus.util.StringUtil;
import jeus.util.net.NetworkConstants;

/**
 * An object of this class represents a ConnectionType. <BR/>
 * The container deployer creates this object while reading a deployment descriptor file and later use it to create Connections.<BR/>
 * 
 * An object of this class has all ConnectionType's attributes. <BR/>
 */
public class ConnectionDescriptor implements Serializable {

	/**
	 * In milliseconds: 30000 is 30 seconds.
	 */
	public static final int DEFAULT_POSTDATA_READ_TIMEOUT = 30000;

	public static final String PLAIN_SCHEME = "http";
	public static final String SSL_SCHEME = "https";

	//identifier of the connection or Listener
	private String listenerId;
	private String serverListenerRefName;

	//type of the listener
	private String listenerType;
	/**
	 * Stays -1 until setPort is called.
	 */
	private int port = -1;
	private boolean accessControlEnabled;

	//ip from webserver
	private String webServerAddress = NetworkConstants.LOCAL_LOOPBACK_ADDRESS;
	/**
	 * Filled only through addAllowedServer. Callers get a read-only view of it.
	 */
	private final List<String> allowedServers = new ArrayList<>();
	private ThreadPoolDescriptor tpoolDesc;
	private ConnectionDescriptor backupServerDesc;
	private int outputBufferSize;
	private boolean requestPrefetch = true;

	private String XAResourceClass;

	private boolean isSecure;
	private boolean isClientAuth;

	private int readTimeout;
	private int postdataReadTimeout = DEFAULT_POSTDATA_READ_TIMEOUT;
	
	private String dispatcherConfigClass;

	/**
	 * With Integer.MAX_VALUE as the default, the reconnect count is effectively unbounded unless
	 * it is configured.
	 */
	private int reconnectCountForBackup = Integer.MAX_VALUE;

	// In milliseconds.
	private long reconnectInterval = 5 * 1000L;

	/**
	 * Computed once, on the first getScheme call. A later setSecure call does not change the
	 * cached value.
	 */
	private String scheme;
	
	/**
	 * Below variables are concerned with Tmax
	 */
	private String serverGroupName;
	private String serverType;
	private String serverName;
	private String tmaxBackupAddress;
	private int tmaxBackupPort;
	/**
	 * The default is kept when setTmaxVersion gets null.
	 */
	private String tmaxVersion = "3X";

	private int selectorCount = 1;

	//flag for HTTPAdaptor
	private boolean isAdminHttp;

	private long maxPostSize;

	private int maxParameterCount;
	private int maxHeaderCount;
	private int maxHeaderSize;
	private int maxQueryStringSize;

	/**
	 * A Boolean, so null stands for "not set", apart from true and false.
	 */
	private Boolean keepAlive;
	private int maxNonChunkedCompressSize;
	private List<String> compressMimeTypeList;

	/**
	 * Format is type[id(address:port)], for example HttpListener[L1(host:8080)].
	 */
	public String toString() {
		return listenerType + "[" + listenerId + "(" + webServerAddress + ":" + port + ")]";
	}

	public void setListenerId(String id) {
		this.listenerId = id;
	}
	
	public String getListenerId() {
		return this.listenerId;
	}
	
	public void setServerListenerRefName(String serverListenerRefName) {
		this.serverListenerRefName = serverListenerRefName;
	}
	
	public String getServerListenerRefName() {
		return this.serverListenerRefName;
	}

	public void setListenerType(String type) {
		listenerType = type;
	}

	public String getListenerType() {
		return listenerType;
	}

	/**
	 * To set port of this connection change
	 * @param port port to listen.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * To indicates whether access control is on or off.
	 * @param b Whether access control is on or off.
	 */
	public void setAccessControlEnabled(boolean b) {
		accessControlEnabled = b;
	}

	/**
	 * To set webserver's address
	 * @param addr
	 */
	public void setWebServerAddress(String addr) {
		webServerAddress = addr;
	}

	/**
	 * to add one allowed webserver address to allowedServers list.
	 * @param addr one address of allowed web servers.
	 */
	public void addAllowedServer(String addr) {
		// Null and the exact wildcard "*.*.*.*" are not stored, so adding either one leaves the
		// list unchanged.
		if(addr != null && !"*.*.*.*".equals(addr))
			allowedServers.add(addr);
	}

	/**
	 * To set thread pool manager's descriptor.
	 * @param desc Thread pool manager's descriptor
	 */
	public void setThreadPoolDescriptor(ThreadPoolDescriptor desc) {
		tpoolDesc = desc;
	}

	/**
	 * to set backup server's information.
	 * @param desc backup server's descriptor. if this param is null, no backup server.
	 */
	public void setBackupServerDescriptor(ConnectionDescriptor desc) {
		backupServerDesc = desc;
	}

	/**
	 * to set whether enable/disable request prefetch.
	 * @param value
	 */
	public void setRequestPrefetch(boolean value) {
		requestPrefetch = value;
	}

	/**
	 * to set the dispatcher config class name.
	 * @param value
	 */
	public void setDispatcherConfigClass(String value) {
		dispatcherConfigClass = value;
	}

	/**
	 * to retrieve this connection's listening port
	 *
	 * @return port number to be listened for this connection
	 */
	public int getPort() {
		return port;
	}

	/**
	 * whether access control is enable or not
	 * @return whether access control is on or off.
	 */
	public boolean isAccessControlEnabled() {
		return accessControlEnabled;
	}

	/**
	 * to get webserver's address
	 *
	 * @return webserver's address
	 */
	public String getWebServerAddress() {
		return webServerAddress;
	}

	/**
	 * to get allowed servers's collection.
	 * @return string list of address
	 */
	public Collection<String> getAllowedServers() {
		// This is a view, not a copy. Servers added later show up in it, and writing through it
		// throws UnsupportedOperationException.
		return Collections.unmodifiableCollection(allowedServers);
	}

	/**
	 *  to get thread pool manager's descriptor.
	 * @return Thread pool manager's descriptor
	 */
	public ThreadPoolDescriptor getThreadPoolDescriptor() {
		return tpoolDesc;
	}

	/**
	 *  to get backup server's descriptor
	 * @return backup server's descriptor
	 */
	public ConnectionDescriptor getBackupServerDescriptor() {
		return backupServerDesc;
	}

	/**
	 *  to get buffer size of this connection
	 * @return output buffer size
	 */
	public int getOutputBufferSize() {
		return outputBufferSize;
	}

	/**
	 *  to set the buffer size of this connection
	 * @param size to set to the output buffer
	 */
	public void setOutputBufferSize(int size) {
		outputBufferSize = size;
	}

	/**
	 *  to get socket read timeout
	 * @return socket read timeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 *  to set read timeout
	 * @param timeout read timeout to be set
	 */
	public void setReadTimeout(int timeout) {
		// A positive value under 1000 is raised to 1000, so 250 becomes 1000. Zero and negative
		// values are stored as given.
		if (timeout > 0) {
			if (timeout < 1000) {
				timeout = 1000;
			}
		}
		readTimeout = timeout;
	}

	/**
	 *  to get post data read timeout
	 * @return post data read timeout
	 */
	public int getPostdataReadTimeout() {
		return postdataReadTimeout;
	}

	/**
	 *  to set the timeout value for post data read
	 * @param timeout
	 */
	public void setPostdataReadTimeout(int timeout) {
		this.postdataReadTimeout = timeout;
	}

	/**
	 *  to get request prefetch value of WebtoB connector.
	 * @return
	 */
	public boolean getRequestPrefetch() {
		return requestPrefetch;
	}

	/**
	 * to get the dispatcher config class name
	 * @return dispatcher config class name.
	 */
	public String getDispatcherConfigClass() {
		return dispatcherConfigClass;
	}

	/**
	 * If the listener now representing support SSL,
	 * return scheme 's SSL_SCHEME. If not that, return
	 * PLAIN_SCHEME.
	 * @return scheme
	 */
	public String getScheme() {
		// Reads isSecure only the first time. After that the cached scheme is returned.
		if (scheme == null) {
			if (isSecure)
				scheme = SSL_SCHEME;
			else
				scheme = PLAIN_SCHEME;
		}
		return scheme;
	}

	/**
	 *  to check if the container is secure
	 * @return whether the connection is secure
	 */
	public boolean isSecure() {
		return isSecure;
	}
	
	/**
	 * Set to use SSL
	 * @param secure whether secured(SSL) is used
	 */
	public void setSecure(boolean secure) {
		this.isSecure = secure;
	}

	/**
	 *  get server group for tmax connection
	 * @return server group name
	 */
	public String getServerGroupName() {
		return serverGroupName;
	}

	/**
	 *  to set server group name for tmax
	 * @param serverGroupName server group name
	 */
	public void setServerGroupName(String serverGroupName) {
		this.serverGroupName = serverGroupName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 *  to get server type
	 * @return server type
	 */
	public String getServerType() {
		return serverType;
	}

	/**
	 *  to set server type
	 * @param serverType server type to be set
	 */
	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	/**
	 *  to get tmax backup address
	 * @return backup address of tmax
	 */
	public String getTmaxBackupAddress() {
		return tmaxBackupAddress;
	}

	/**
	 *  to set tmax backup address
	 * @param tmaxBackupAddress tmax backup address to be set
	 */
	public void setTmaxBackupAddress(String tmaxBackupAddress) {
		this.tmaxBackupAddress = tmaxBackupAddress;
	}

	/**
	 *  to get tmax backup port
	 * @return tmax backup port
	 */
	public int getTmaxBackupPort() {
		return tmaxBackupPort;
	}

	/**
	 *  to set tmax backup port
	 * @param tmaxBackupPort tmax backup port to be set
	 */
	public void setTmaxBackupPort(int tmaxBackupPort) {
		this.tmaxBackupPort = tmaxBackupPort;
	}

	public void setTmaxVersion(String tmaxVersion) {
		// Null keeps the previous version, which starts as "3X".
		if (tmaxVersion != null)
			this.tmaxVersion = tmaxVersion;
	}

	/**
	 *  to get tmax version
	 * @return tmax version
	 */
	public String getTmaxVersion() {
		return this.tmaxVersion;
	}

	/**
	 *  To get XAResource class.
	 * @return XAResource class
	 */
	public String getXAResourceClass() {
		return XAResourceClass;
	}

	/**
	 *  to set XAResource class
	 * @param s XAResource class to be set
	 */
	public void setXAResourceClass(String s) {
		XAResourceClass = s;
	}

	/**
	 *  to set ReconnectCountForBackup
	 * @param i Count of reconnect value for backup to be set
	 */
	public void setReconnectCountForBackup(int i) {
		reconnectCountForBackup = i;
	}

	/**
	 *  to get integer value of ReconnectCount for backup
	 * @return integer value of ReconnectCount for backup
	 */
	public int getReconnectCountForBackup() {
		return reconnectCountForBackup;
	}

	/**
	 *  to get long value of Reconnect interval time
	 * @return long value
	 */
	public long getReconnectInterval() {
		return reconnectInterval;
	}

	/**
	 *  to set Reconnect interval time
	 * @param reconnectInterval to be set
	 */
	public void setReconnectInterval(long reconnectInterval) {
		// Every value under 1000 is raised to 1000, including zero and negative ones. For example,
		// 200 becomes 1000.
		if (reconnectInterval < 1000) {
			reconnectInterval = 1000;
		}
		this.reconnectInterval = reconnectInterval;
	}

	/**
	 *  to set isAdminHttp value
	 * @param b
	 */
	public void setAdminHttp(boolean b) {
		isAdminHttp = b;
	}

	/**
	 *  to get isAdminHttp value
	 * @return isAdminHttp value
	 */
	public boolean isAdminHttp() {
		return isAdminHttp;
	}

	/**
	 *  to get max post size
	 * @return max post size
	 */
	public long getMaxPostSize() {
		return maxPostSize;
	}

	/**
	 *  to set max post size
	 * @param maxPostSize max post size
	 */
	public void setMaxPostSize(long maxPostSize) {
		this.maxPostSize = maxPostSize;
	}

	public int getMaxParameterCount() {
		return maxParameterCount;
	}

	public void setMaxParameterCount(int maxParameterCount) {
		this.maxParameterCount = maxParameterCount;
	}

	public int getMaxHeaderCount() {
		return maxHeaderCount;
	}

	public void setMaxHeaderCount(int maxHeaderCount) {
		this.maxHeaderCount = maxHeaderCount;
	}

	public int getMaxHeaderSize() {
		return maxHeaderSize;
	}

	public void setMaxHeaderSize(int maxHeaderSize) {
		this.maxHeaderSize = maxHeaderSize;
	}

	public int getMaxQueryStringSize() {
		return maxQueryStringSize;
	}

	public void setMaxQueryStringSize(int maxQueryStringSize) {
		this.maxQueryStringSize = maxQueryStringSize;
	}

	/**
	 *  to check if upgrade is supported on this connection. Only an HttpListener supports upgrade.
	 * @return whether upgrade is allowed or not
	 */
	public boolean isUpgradeSupported() {
		// An exact, case-sensitive match on the listener type string.
		if ("HttpListener".equals(listenerType))
			return true;
		else
			return false;
	}

	/**
	 *  To check whether client authentication is required.
	 */
	public boolean isClientAuth() {
		return isClientAuth;
	}

	public void setClientAuth(boolean isClientAuth) {
		this.isClientAuth = isClientAuth;
	}

	public void setKeepAlive(Boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public Boolean getKeepAlive() {
		return keepAlive;
	}

	public void setCompressMimeTypeList(List<String> compressMimeTypeList) {
		// Stores a new list of lowercased copies, so later changes to the caller's list have no
		// effect. A null list throws NullPointerException.
		List<String> lowerCompressMimeTypeList = new ArrayList<>();
		for (String mimeType : compressMimeTypeList)
			lowerCompressMimeTypeList.add(StringUtil.toLowerCase(mimeType));
		
		this.compressMimeTypeList = lowerCompressMimeTypeList;
	}

	/**
	 * Returns null until setCompressMimeTypeList has been called.
	 */
	public List<String> getCompressMimeTypeList() {
		return compressMimeTypeList;
	}
	
	public int getMaxNonChunkedCompressSize() {
		return maxNonChunkedCompressSize;
	}

	public void setMaxNonChunkedCompressSize(int maxNonChunkedCompressSize) {
		this.maxNonChunkedCompressSize = maxNonChunkedCompressSize;
	}
}
