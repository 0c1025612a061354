/*
 * Connects the web container to a TMAX manager over a socket, registers with it, and keeps that
 * control link alive on its own thread while creating connectors for each CLH the manager reports.
 * The constructor loads a TCPDispatcherConfig by class name. initialize() requires that config,
 * registers through the inner TMMHandlerNio, starts run(), and then builds a read/write
 * TMAXWebConnector pair per CLH from the clhCount the registration reply stored. run() reconnects
 * whenever the link drops and answers control messages until destroy() clears running. finish()
 * also tears down the connectors and statistics.
 */
package jeus.servlet.connector.protocol.tmax;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.server.classloader.RootClassLoaderHelper;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connector.ProcessorTask;
import jeus.servlet.connector.WebConnector;
import jeus.servlet.connector.WebThreadPoolManager;
import jeus.servlet.connector.pipeline.PipelineStatistic;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.TmaxHeader;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer10;
import jeus.servlet.logger.message.JeusMessage_WebContainer4;
import jeus.servlet.tcp.TCPDispatcherConfig;
import jeus.util.logging.JeusLogger;

/**
 * Fields filled by the registration reply (spri, clid, clhPort, httpGW) are read by the per-CLH
 * connectors through the getters at the end.
 */
public class TMAXWebConnectorManager extends WebConnector implements Runnable {
  protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.connector");

  private TCPDispatcherConfig dispatcherConfig;

  /**
   * Loads the dispatcher config class named in the connection descriptor.
   */
  private ClassLoader classLoader = RootClassLoaderHelper.loader;

  protected static int RECONNECT_INTERVAL = 5000;

  private static String DEFAULT_RECONNECT_TIMEOUT = "120000";

  private int spri;

  private int clhCount;

  private int cpcCount;

  /**
   * Holds one port per CLH, decoded from the registration reply data; read through getClhPort
   * under lock.
   */
  private int[] clhPort;

  private int procType;

  private int clid;

  private int domainid;

  private XAResource xar;

  private TMMHandlerNio tmmHandler;

  /**
   * Has 2 * clhCount slots: the even index is the read connector of a CLH and the next odd index
   * is its write connector.
   */
  private TMAXWebConnector[] poolManager;

  private Vector addedPools = new Vector();

  private Object lock = new Object();

  /**
   * Volatile because the tmm thread reads it in run() while destroy() writes it from another
   * thread.
   */
  private volatile boolean running = false;

  private boolean reconnecting = false;

  private Thread thread = null;

  private ConnectionDescriptor backupDesc;

  private ConnectionDescriptor connDesc;

  /**
   * When true, getCurrentConnectionDescriptor returns backupDesc instead of connDesc.
   */
  private boolean isBackup = false;

  /**
   * Only ever set to true, by connect when the server type is httpGW, case-insensitive.
   */
  private boolean httpGW = false;

  protected String name;

  protected int port = -1;

  public TMAXWebConnectorManager(
      WebContainerManager webContainerMngr,
      ConnectionDescriptor connDesc)
      throws ContainerException {
    port = connDesc.getPort();
    // For example, listener id tmax1 and port 9999 give the name "tmax1(9999)", which is used in
    // log messages.
    name = connDesc.getListenerId() + "(" + port + ")";
    this.webContainerMngr = webContainerMngr;
    this.connDesc = connDesc;
    initPipeline(name);
    threadPoolManager = new WebThreadPoolManager(this, webContainerMngr, connDesc, processorPipeline.getWorkThreadPool());
    pipelineStat = new PipelineStatistic(port, threadPoolManager.getThreadPoolId());
    threadPoolManager = new WebThreadPoolManager(this, webContainerMngr, connDesc, processorPipeline.getWorkThreadPool());
    String dispatcherConfigClass = connDesc.getDispatcherConfigClass();

    // Without a config class name the constructor logs and returns with dispatcherConfig null, so
    // a later initialize() throws.
    if (dispatcherConfigClass == null) {
      if (logger.isLoggable(JeusMessage_WebContainer10._10200_LEVEL)) {
        logger.log(JeusMessage_WebContainer10._10200_LEVEL, JeusMessage_WebContainer10._10200, name);
      }

      return;
    }

    // Any Throwable from loading or instantiating the class is only logged, which leaves
    // dispatcherConfig null. newInstance needs an accessible no-argument constructor.
    try {
      Class clazz = classLoader.loadClass(dispatcherConfigClass);
      dispatcherConfig = (TCPDispatcherConfig) clazz.newInstance();
    } catch (Throwable t) {
      if (logger.isLoggable(JeusMessage_WebContainer10._10201_LEVEL)) {
        logger.log(
            JeusMessage_WebContainer10._10201_LEVEL,
            JeusMessage_WebContainer10._10201,
            new Object[]{name, dispatcherConfigClass},
            t);
      }
    }
  }

  @Override
  public void init() {
    // A ContainerException is printed and not rethrown, so callers of init() see a normal return
    // even when initialization fails.
    try {
      initialize();
    } catch (ContainerException e) {
      e.printStackTrace();
    }
  }

  public WebThreadPoolManager[] getThreadPoolManagers() {
    return new WebThreadPoolManager[]{threadPoolManager};
  }

  @Override
  public void finish() {
    // Clears running first so run() leaves its loop after the current pass, before the connectors
    // are destroyed and their slots nulled.
    destroy();

    if (pipelineStat != null) {
      pipelineStat.finish();
      pipelineStat = null;
    }

    for (int i = 0; poolManager != null && i < poolManager.length; i++) {
      if (poolManager[i] != null) {
        poolManager[i].destroy();
        poolManager[i] = null;
      }
    }

    webContainerMngr = null;
    port = -1;
    name = "";
  }

  @Override
  public void initialize() throws ContainerException {
    // Fails fast when the constructor could not set up a dispatcher config.
    if (dispatcherConfig == null) {
      ContainerException containerException =
          new ContainerException("tmax dispatcher config class must be initialized");

      if (logger.isLoggable(JeusMessage_WebContainer10._10202_LEVEL)) {
        logger.log(JeusMessage_WebContainer10._10202_LEVEL, JeusMessage_WebContainer10._10202, name, containerException);
      }

      throw containerException;
    }

    try {
      dispatcherConfig.init();
      tmmHandler = new TMMHandlerNio();

      // A failed first registration is only logged, because run() retries it. In that case
      // clhCount is still 0 on a fresh instance, so no connectors are created below.
      try {
        tmmHandler.connect(connDesc);
      } catch (IOException ioe) {
        if (logger.isLoggable(JeusMessage_WebContainer4._4050_LEVEL)) {
          logger.log(JeusMessage_WebContainer4._4050_LEVEL, JeusMessage_WebContainer4._4050);
        }
      }

      // Set before the thread starts, otherwise run() would see false and exit at once.
      running = true;
      thread = new Thread(this);
      thread.setName(getCurrentConnectionDescriptor().getListenerId() + "-tmm-connector");
      thread.start();
      // For example, clhCount 3 gives six slots: 0/1 for CLH 0, 2/3 for CLH 1 and 4/5 for CLH 2.
      poolManager = new TMAXWebConnector[clhCount * 2];

      // each CLH gets a read connector and a write connector paired with each other
      for (int i = 0; i < clhCount; i++) {
        ConnectionDescriptor tmaxConnDesc = getCurrentConnectionDescriptor();
        poolManager[i * 2] = new TMAXWebConnector(webContainerMngr, this, tmaxConnDesc, i, "-read");
        poolManager[i * 2].init();
        poolManager[i * 2 + 1] = new TMAXWebConnector(webContainerMngr, this, tmaxConnDesc, i, "-write");
        poolManager[i * 2 + 1].setOutChannel(true);
        poolManager[i * 2 + 1].init();

        // Linked only after both connectors of the pair are initialized, each pointing at the
        // other.
        poolManager[i * 2].setPairConnector(poolManager[i * 2 + 1]);
        poolManager[i * 2 + 1].setPairConnector(poolManager[i * 2]);
      }
    } catch (Throwable t) {
      if (logger.isLoggable(JeusMessage_WebContainer10._10202_LEVEL)) {
        logger.log(JeusMessage_WebContainer10._10202_LEVEL, JeusMessage_WebContainer10._10202, name, t);
      }

      throw new ContainerException(t);
    }
  }

  @Override
  public void destroy() {
    dispatcherConfig = null;
    running = false;
  }

  @Override
  public ProcessorTask newProcessorTask(WebThreadPoolManager threadPoolManager) {
    return new TMAXProcessorTask(threadPoolManager);
  }

  private void reconnectTMM() {
    // Closing first drops the stale streams and resets connected, so a failed attempt leaves the
    // handler disconnected.
    tmmHandler.closeSocket();

    try {
      tmmHandler.connect(connDesc);
    } catch (IOException e) {
      try {
        // Sleeps after a failed attempt so run() does not spin on reconnects. An interrupt only
        // cuts the wait short.
        Thread.sleep(connDesc.getReconnectInterval());
      } catch (InterruptedException e1) {
      }
    }
  }

  @Override
  public void run() {
    // Each pass reconnects if needed and then blocks to handle one incoming control message.
    while (running) {

      if (!tmmHandler.isConnected()) {
        reconnectTMM();
      }

      try {
        if (tmmHandler.isConnected()) {
          tmmHandler.handleRequest();
        }
      } catch (IOException ioe) {
        // Closing on I/O failure makes the next pass reconnect. Other Throwables are logged and
        // the connection stays open.
        tmmHandler.closeSocket();

        if (logger.isLoggable(JeusMessage_WebContainer4._4051_LEVEL)) {
          logger.log(JeusMessage_WebContainer4._4051_LEVEL, JeusMessage_WebContainer4._4051, Thread.currentThread().getName(), ioe);
        }
      } catch (Throwable t) {
        if (logger.isLoggable(JeusMessage_WebContainer4._4052_LEVEL)) {
          logger.log(JeusMessage_WebContainer4._4052_LEVEL, JeusMessage_WebContainer4._4052, Thread.currentThread().getName(), t);
        }
      }
    }
  }

  /**
   * Owns the control socket and its buffered streams. connect performs registration and XA
   * recovery, and handleRequest answers one message per call.
   */
  private class TMMHandlerNio {
    private boolean connected = false;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private TmaxHeader tmaxHeader = null;
    /**
     * True when an XAResource class is configured; cleared when the recovery scan returns no Xids.
     */
    private boolean recover;
    /**
     * Set at the end of each connect and cleared by closeSocket.
     */
    private boolean recovered;
    /**
     * Gets one Vector per CLH, holding the in-doubt Xids assigned to that CLH.
     */
    private Vector xidVector = new Vector();

    public TMMHandlerNio() {
    }

    boolean isConnected() {
      return connected;
    }

    void connect(ConnectionDescriptor tmaxConnDesc) throws IOException {
      if ((tmaxConnDesc.getServerType() != null) && (tmaxConnDesc.getServerType().equalsIgnoreCase("httpGW"))) {
        // HttpGW set
        httpGW = true;
      }

      String xaResourceClassName = tmaxConnDesc.getXAResourceClass();
      if ((xaResourceClassName != null) && (!xaResourceClassName.equals(""))) {
        recover = true;

        try {
          // The XAResource class needs a declared constructor whose parameter type is exactly the
          // runtime class of connDesc. It is loaded through the thread context class loader.
          Class[] ctorParamTypes = {connDesc.getClass()};
          Object[] ctorArgs = {connDesc};
          Class xaResourceClass = Thread.currentThread().getContextClassLoader().loadClass(xaResourceClassName);
          Constructor constructor = xaResourceClass.getDeclaredConstructor(ctorParamTypes);
          xar = (XAResource) constructor.newInstance(ctorArgs);
        } catch (Exception e) {
          throw new StartingException("fail to instantiate XAResource class : " + xaResourceClassName, e);
        }
      }

      String tmaxVer = tmaxConnDesc.getTmaxVersion();

      // Only "40", or "3X" in any case, is accepted. Anything else throws before a socket is
      // opened.
      if ("40".equals(tmaxVer)) {
        tmaxHeader = TmaxUtil.VER4_HEADER;
      } else if ("3X".equalsIgnoreCase(tmaxVer)) {
        tmaxHeader = TmaxUtil.VER3_HEADER;
      } else {
        throw new IOException("TMMHandler : Unrecognized value - tmax version : " + tmaxVer);
      }

      socket = new Socket(tmaxConnDesc.getWebServerAddress(), tmaxConnDesc.getPort());
      out = new BufferedOutputStream(socket.getOutputStream());
      in = new BufferedInputStream(socket.getInputStream());

      // register request
      byte[] header = TmaxUtil.makeHeader(tmaxHeader, 101);

      // The type field differs only for the tms server type.
      if ((tmaxConnDesc.getServerType() != null) && (tmaxConnDesc.getServerType().equalsIgnoreCase("tms"))) {
        // TMS gateway
        TmaxUtil.writeInt(header, 26, tmaxHeader.TYPE_OFFSET());
      } else {
        TmaxUtil.writeInt(header, 25, tmaxHeader.TYPE_OFFSET());
      }

      TmaxUtil.writeString(tmaxHeader, header, tmaxConnDesc.getServerName(), tmaxHeader.SVCINAME_OFFSET());

      String serverGroupName = tmaxConnDesc.getServerGroupName();

      // With a server group name the group goes into the subtype field and RCODE is 0; without
      // one, RCODE is -1.
      if (serverGroupName != null) {
        TmaxUtil.writeString(tmaxHeader, header, serverGroupName, tmaxHeader.SUBTYPE_OFFSET());
        TmaxUtil.writeInt(header, 0, tmaxHeader.RCODE_OFFSET());
      } else {
        TmaxUtil.writeInt(header, -1, tmaxHeader.RCODE_OFFSET());
      }

      // Each failure after the socket is open closes it before rethrowing, so connected stays
      // false and run() retries.
      try {
        out.write(header);
        out.flush();
      } catch (IOException ioe) {
        closeSocket();
        throw ioe;
      }

      byte[] reply;

      try {
        reply = TmaxUtil.recvHeader(tmaxHeader, in);
      } catch (IOException ioe) {
        closeSocket();
        throw ioe;
      }

      int msgtype = TmaxUtil.readInt(reply, tmaxHeader.MSGTYPE_OFFSET());

      // anything but a register reply is an error
      if (msgtype != 1101) {
        closeSocket();
        throw new IOException("tmm_register : error replied : " + msgtype);
      }

      // The reply header carries the registration results; clhCount comes from the RCODE slot.
      spri = TmaxUtil.readInt(reply, tmaxHeader.SVCICD_OFFSET());
      clhCount = TmaxUtil.readInt(reply, tmaxHeader.RCODE_OFFSET());
      cpcCount = TmaxUtil.readInt(reply, tmaxHeader.ETC_OFFSET());
      procType = TmaxUtil.readInt(reply, tmaxHeader.TYPE_OFFSET());
      clid = TmaxUtil.readInt(reply, tmaxHeader.CLID_OFFSET());
      domainid = TmaxUtil.readInt(reply, tmaxHeader.ETC2_OFFSET());

      int dataLength = TmaxUtil.readInt(reply, tmaxHeader.SVCILEN_OFFSET());

      // The data must hold four bytes per CLH; for example, clhCount 2 needs at least 8 bytes. Any
      // bytes after those are read but not used.
      if (dataLength < (clhCount * 4)) {
        closeSocket();
        throw new IOException("not enough data received. expected = " + (clhCount * 4) + ", received = " + dataLength);
      }

      byte[] data;

      try {
        data = TmaxUtil.recvData(in, dataLength);
      } catch (IOException ioe) {
        closeSocket();
        throw ioe;
      }

      clhPort = new int[clhCount];

      for (int i = 0; i < clhCount; i++) {
        // The port of CLH i is the int at byte offset i*4, so CLH 1 is read from bytes 4-7.
        clhPort[i] = TmaxUtil.readInt(data, i * 4);
      }

      // Set only after the full registration exchange succeeds.
      connected = true;

      if (logger.isLoggable(JeusMessage_WebContainer4._4061_LEVEL)) {
        logger.log(JeusMessage_WebContainer4._4061_LEVEL, JeusMessage_WebContainer4._4061,
            new Object[]{new Integer(spri), new Integer(clhCount), new Integer(cpcCount), new Integer(procType)});
      }

      // Creates one empty list per CLH, then runs a single complete recover scan with both start
      // and end flags.
      if ((recover) && (xar != null)) {
        for (int index = 0; index < clhCount; index++) {
          xidVector.add(index, new Vector());
        }
        Xid[] axid = null;

        try {
          axid = xar.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        } catch (XAException xae) {
          xae.printStackTrace();

          if (logger.isLoggable(JeusMessage_WebContainer4._4063_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4063_LEVEL, JeusMessage_WebContainer4._4063, xar, xae);
          }
        }

        // axid is also null when recover threw, so recovery is switched off in that case too.
        if ((axid == null) || (axid.length == 0)) {
          recover = false;

          if (logger.isLoggable(JeusMessage_WebContainer4._4064_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4064_LEVEL, JeusMessage_WebContainer4._4064);
          }
        } else {
          if (logger.isLoggable(JeusMessage_WebContainer4._4065_LEVEL)) {
            logger.log(JeusMessage_WebContainer4._4065_LEVEL, JeusMessage_WebContainer4._4065, new Integer(axid.length));
          }

          for (int j = 0; j < axid.length; j++) {
            Xid xid = axid[j];
            byte[] gtxId = xid.getGlobalTransactionId();
            int domainPart = TmaxUtil.readInt(gtxId, 0);

            // Keeps only Xids whose first int of the global id, arithmetic-shifted right by 22,
            // equals domainid. For example, 0x00C00000 >> 22 = 3 matches domainid 3.
            if (domainid == domainPart >> 22) {
              int clhId = domainPart << 24;

              // A clhId outside 0..clhCount-1 falls back to CLH 0.
              if ((clhId < 0) || (clhId >= clhCount)) {
                clhId = 0;
              }

              if (xidVector.elementAt(clhId) == null) {
                Vector newXids = new Vector();
                newXids.add(xid);
                xidVector.add(clhId, newXids);
              } else {
                Vector existing = (Vector) xidVector.get(clhId);
                existing.add(xid);
              }
            }
          }
        }
      }

      // Set even when no XAResource is configured.
      recovered = true;
    }

    void closeSocket() {
      // Flags are reset before the streams close. Each reference is nulled, so repeat calls do
      // nothing more, and close errors are ignored.
      connected = false;
      recovered = false;

      if (in != null) {
        try {
          in.close();
        } catch (IOException ioe) {
          // ignore
        }

        in = null;
      }

      if (out != null) {
        try {
          out.close();
        } catch (IOException ioe) {
        }

        out = null;
      }

      if (socket != null) {
        try {
          socket.close();
        } catch (IOException ioe) {
        }

        socket = null;
      }
    }

    public int handleRequest() throws IOException {
      // Blocks until one full header arrives and returns its message type to the caller.
      byte[] header = TmaxUtil.recvHeader(tmaxHeader, in);
      int msgtype = TmaxUtil.readInt(header, tmaxHeader.MSGTYPE_OFFSET());

      switch (msgtype) {
        // CLH added: nothing to do
        case 109:
          break;
        // ping
        case 203:
          processPingRequest(header);
          break;
        default:
          processUnknownRequest(header, msgtype);
      }

      return msgtype;
    }

    private void processPingRequest(byte[] header) throws IOException {
      logger.log(JeusMessage_WebContainer4._4069_LEVEL, JeusMessage_WebContainer4._4069);

      // reply with ping ok
      TmaxUtil.writeInt(header, 1203, tmaxHeader.MSGTYPE_OFFSET());
      out.write(header);
      out.flush();
    }

    private void processCLHAddedRequest(byte[] header)
        throws IOException {
    }

    /**
     * Logs the type and RCODE, then echoes the header with the type raised by 2000; for example,
     * 150 is answered as 2150.
     */
    private void processUnknownRequest(byte[] header, int msgtype) throws IOException {
      if (logger.isLoggable(JeusMessage_WebContainer4._4071_LEVEL)) {
        logger.log(JeusMessage_WebContainer4._4071_LEVEL, JeusMessage_WebContainer4._4071, new Object[]{
            new Integer(msgtype), new Integer(TmaxUtil.readInt(header, tmaxHeader.RCODE_OFFSET()))});
      }

      TmaxUtil.writeInt(header, (msgtype + 2000), tmaxHeader.MSGTYPE_OFFSET());
      out.write(header);
      out.flush();
    }
  }

  public ConnectionDescriptor getCurrentConnectionDescriptor() {
    // isBackup selects which descriptor the connectors are built from.
    if (isBackup) {
      return backupDesc;
    }

    return connDesc;
  }

  public int getClhPort(int clhId) {
    // clhId must lie in 0..clhCount-1, and clhPort is null until the first successful
    // registration.
    synchronized (lock) {
      return clhPort[clhId];
    }
  }

  /**
   * Returns null after destroy().
   */
  public TCPDispatcherConfig getDispatcherConfig() {
    return dispatcherConfig;
  }

  /**
   * Returns the value from the most recent registration reply; it stays 0 before any registration.
   */
  public int getSpri() {
    return spri;
  }

  public int getClid() {
    return clid;
  }

  public boolean isHttpGW() {
    return httpGW;
  }
}
