/*
 * Creates domain-socket connections to a WebtoB running on the same host. Where pipes are
 * supported, it uses a pipe under the "path" directory of the WebtoB home and names the file
 * "hthd" plus the three-digit hthId. The home comes from the descriptor, or else from a default
 * read once from the environment. Otherwise, on Windows, it falls back to a plain socket whose
 * port is derived from the IPC base port. One DomainSocketWebtoB is created on first use and
 * reused afterwards.
 */
package jeus.servlet.engine;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;

import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.webtob.DomainSocketWebtoB;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.CUtility;
import jeus.util.OS;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_NetUtil;
import jeus.util.net.JeusNetUtil;
import jeus.util.net.PipeSocketImpl;
import jeus.util.net.WebtoBDomainSocket;

public class WebtoBDomainConnectionManager extends WebtoBConnectionManager {
	private static final int DEFAULT_IPC_BASE_PORT = 6666;
	/**
	 * hthId 3 formats as "hthd003", and hthId 12 as "hthd012".
	 */
	private static final DecimalFormat webtobPathFormat = new DecimalFormat("'hthd'000");
	private static String defaultWebtoBPipePath;
	private DomainSocketWebtoB webtob;

	static {
		// JEUS_WSDIR takes precedence. WEBTOBDIR is read only when JEUS_WSDIR is null, so an empty
		// JEUS_WSDIR leaves the default null.
		if (JeusNetUtil.pipeSupported) {
			String webtobHome = PipeSocketImpl.getenv("JEUS_WSDIR");
			if (webtobHome == null) {
				webtobHome = PipeSocketImpl.getenv("WEBTOBDIR");
			}
			if(webtobHome != null && webtobHome.length() > 0) {
				if (webtobHome.endsWith(File.separator)) {
					defaultWebtoBPipePath = webtobHome + "path" + File.separator;
				} else {
					defaultWebtoBPipePath = webtobHome + File.separator + "path" + File.separator;
				}
			} else {
				defaultWebtoBPipePath = null;
			}
		} else {
			defaultWebtoBPipePath = null;
		}
	}

	public WebtoBDomainConnectionManager(WebtoBConnector connector,
										 WebtoBConnectionDescriptor connectionDescriptor,
										 WebtoBConnectionDescriptor backupDescriptor,
										 int hthId) {
		super(connector, connectionDescriptor, backupDescriptor, hthId);
	}

	/**
	 * "/opt/webtob" becomes "/opt/webtob/path/" on a system whose separator is "/". A null or
	 * empty home returns null, so the static default is used.
	 */
	private String getWebtoBPipePath() {
		String webtobHome = connectionDescriptor.getWebtobHome();
		String webtobPathDir;
		if (webtobHome != null && webtobHome.length() > 0) {
			if (!webtobHome.endsWith(File.separator)) {
				webtobHome = webtobHome + File.separator;
			}
			webtobPathDir =  webtobHome + "path" + File.separator;
		} else {
			webtobPathDir = null;
		}
		return webtobPathDir;
	}

	/**
	 * The descriptor value wins when positive. Next comes WEBTOB_IPCBASEPORT if it parses to a
	 * positive number; an unparsable value is logged and skipped. Otherwise the default 6666
	 * applies.
	 */
	private int getIpcBasePort() {
		int webtobIpcbaseport = connectionDescriptor.getWebtobIpcbasePort();
		if (webtobIpcbaseport > 0) return webtobIpcbaseport;

		String ipcBasePortStr = CUtility.getenv("WEBTOB_IPCBASEPORT");
		if (ipcBasePortStr != null) {
			try {
				webtobIpcbaseport = Integer.parseInt(ipcBasePortStr);
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_WebContainer0._1011_LEVEL)) {
					logger.log(JeusMessage_WebContainer0._1011_LEVEL, JeusMessage_WebContainer0._1011, ipcBasePortStr);
				}
			}
		}
		if (webtobIpcbaseport > 0) return webtobIpcbaseport;

		return DEFAULT_IPC_BASE_PORT;
	}

	@Override
	protected WebtoBConnection getWebtoBConnection(WebtoBConnection.Request request) throws IOException {
		if (JeusNetUtil.pipeSupported) {
			String webtoBPipePath = getWebtoBPipePath();
			if (webtoBPipePath == null) {
				webtoBPipePath = defaultWebtoBPipePath;
			}
			if (webtoBPipePath != null) {
				String path = webtobPathFormat.format(hthId);
				String domainPath = webtoBPipePath + path;
				WebtoBDomainSocket pipeSocket = new WebtoBDomainSocket(webtoBPipePath + path, hthPort, hthId);
				// The WebtoB object is built from the first path computed and is not rebuilt if
				// the path changes later.
				if (webtob == null) {
					webtob = new DomainSocketWebtoB(domainPath);
				}
				return new WebtoBConnection(webtob, pipeSocket, hthId);
			} else {
				// When pipes are supported but no path is known, the method fails instead of
				// trying the Windows port fallback.
				throw new IOException(JeusMessageBundles.getMessage(JeusMessage_NetUtil._0010));
			}
		}
		//connect to IPCPort if exist
		else {
			int ipcBasePort = getIpcBasePort();
			if (OS.isWindows() && ipcBasePort > 0) {
				// Base port 6666 and hthId 1 give 6671. The socket stays unconnected until
				// registration connects it.
				int port = ipcBasePort + 4 + hthId;// ipcbaseport + (hth + 4)
				Socket socket = new Socket();
				if (webtob == null) {
					webtob = new DomainSocketWebtoB(port);
				}
				return new WebtoBConnection(webtob, socket, hthId);
			}
		}
		// Reached only on systems other than Windows that lack pipe support.
		throw new IOException();
	}
}
