/*
 * Chooses which WebtoB server each new connection goes to, from a server list that can change at
 * runtime. start asks the domain admin server's web container service MBean for the address/port
 * pairs of this server's CWDP group, and addWebtoBAddress and removeWebtoBAddress later grow or
 * shrink that list. The inner allocator keeps a per-server connection count capped at base, the
 * thread count divided evenly over the servers and rounded up, so connections spread across
 * servers. getWebtoBConnection opens a plain or secure socket and pairs it with the allocated
 * server, failing with IOException when no server has room or none is known.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.net.Socket;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.management.JMXUtility;
import jeus.management.JeusManagementException;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.server.service.admin.WebContainerServiceMBean;
import jeus.servlet.connection.WebtoBConnector;
import jeus.servlet.connection.WebtoBSecureClientSocketFactory;
import jeus.servlet.engine.descriptor.WebtoBConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.CloudWebtoB;
import jeus.servlet.webtob.CloudWebtoB.ConnectionCount;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.JeusException;
import jeus.util.message.JeusMessageBundles;
import jeus.util.server.JeusEnvironment;

public class WebtoBCloudConnectionManager extends WebtoBConnectionManager {


    /**
     * Milliseconds allocate waits on the server list for an add or remove notification; set by a
     * system property, 3000 by default.
     */
    private static final long SCALE_NOTIFY_WAIT_TIMEOUT = Long.getLong("jeus.servlet.connection.webtob.scaleNotifyWaitTimeout", 3000);

    /**
     * When null, plain sockets are created instead.
     */
    private WebtoBSecureClientSocketFactory secureClientSocketFactory;

    private WebtoBAllocator webtobAllocator;

    public WebtoBCloudConnectionManager(WebtoBConnector webtobConnector, WebtoBConnectionDescriptor mainWebtobConnectionDescriptor, WebtoBConnectionDescriptor backupWebtobConnectionDescriptor, int hthId, WebtoBSecureClientSocketFactory secureClientSocketFactory) {
        super(webtobConnector, mainWebtobConnectionDescriptor, backupWebtobConnectionDescriptor, hthId);

        this.secureClientSocketFactory = secureClientSocketFactory;

        // The total to spread over servers starts at the main descriptor's minimum thread number.
        webtobAllocator = new WebtoBAllocator(mainWebtobConnectionDescriptor.getThreadPoolDescriptor().getMinThreadNum());
    }

    @Override
    protected WebtoBConnection getWebtoBConnection(WebtoBConnection.Request request) throws IOException {
        Socket socket;
        if (secureClientSocketFactory != null) {
            socket = secureClientSocketFactory.getSocket();
        } else {
            socket = new Socket();
        }

        // Null here means every server is at its cap or the list is empty.
        CloudWebtoB webtob = getWebtoB(request);
        if (webtob == null) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3384));
        }

        @SuppressWarnings("resource")
        WebtoBConnection webtobConnection = new WebtoBConnection(webtob, socket, hthId);
        return webtobConnection;
    }

    @Override
    public void addWebtoBAddress(String address, int port) {
        webtobAllocator.addWebtoB(address, port);
    }

    @Override
    public void removeWebtoBAddress(String address, int port) {
        webtobAllocator.removeWebtoB(address, port);
    }

    @Override
    public void start() {
        List<SimpleEntry<String, Integer>> addressAndPort;
        try {
            // A failed admin query does not stop start; the list then stays empty until addresses
            // are added.
            addressAndPort = getWebServerAddressPortFromDAS();
        } catch (JeusException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3381_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3381_LEVEL, JeusMessage_WebContainer2._3381, e);
            }
            addressAndPort = new LinkedList<>();
        }

        // Appends to whatever servers the list already holds rather than replacing them.
        webtobAllocator.setAddressPort(addressAndPort);

    }

    private List<SimpleEntry<String, Integer>> getWebServerAddressPortFromDAS() throws JeusException {

        MBeanServerConnection mbeanServerConn = MBeanServerConnectionManager2.getInstance()
                .getMBeanServerConnection(JeusEnvironment.currentServerContext().getDomainAdminServerName());
        ObjectName objectName = queryWebContainerService(mbeanServerConn);
        // Typed proxy over the remote MBean; the false argument means it is not treated as a
        // notification broadcaster.
        WebContainerServiceMBean mbean = MBeanServerInvocationHandler.newProxyInstance(mbeanServerConn, objectName, WebContainerServiceMBean.class, false);
        String groupId = getCWDPGroupId();
        return mbean.getWebServerList(groupId);
    }

    private ObjectName queryWebContainerService(MBeanServerConnection connection) throws JeusManagementException {

        // These two keys select the web container service MBean on the admin server.
        Hashtable<String, String> table = new Hashtable<String, String>();

        table.put("j2eeType", "JeusService");
        table.put("jeusType", "WebContainerService");

        return JMXUtility.queryObjectNameWithTable(connection, table);
    }

    private String getCWDPGroupId() {
        JEUSConfigurationRoot config = JEUSConfigurationRoot.getInstance();
        JEUSServerDescriptor serverDescriptor = config.getServerDescriptor();
        return serverDescriptor.getCwdpGroupId();
    }

    private CloudWebtoB getWebtoB(WebtoBConnection.Request request) {
        return webtobAllocator.allocate(request);
    }

    /**
     * The list is copy-on-write so allocate can iterate without locking, while structural changes
     * synchronize on the list, which also serves as the monitor for wait and notifyAll.
     */
    private class WebtoBAllocator {

        private int threadNum;
        /**
         * Per-server connection cap: threadNum when no server is known, otherwise threadNum
         * divided by the server count, rounded up.
         */
        private volatile int base = 0;

        private CopyOnWriteArrayList<CloudWebtoB> webtobList;

        public WebtoBAllocator(int threadNum) {
            this.threadNum = threadNum;

            webtobList = new CopyOnWriteArrayList<>();

            base = threadNum;
        }

        /**
         * When shrinking, counts above the new total are clamped down to it before base is
         * recomputed.
         */
        public void setThreadNum(int newThreadNum) {
            if (newThreadNum < threadNum) {
                for (CloudWebtoB webtob : webtobList) {

                    ConnectionCount count = webtob.getConnectionCount();

                    count.setCountIfGreaterThan(newThreadNum);
                }
            }
            this.threadNum = newThreadNum;

            updateBase();
        }

        public void setAddressPort(List<SimpleEntry<String, Integer>> addressPort) {

            List<CloudWebtoB> temp = new ArrayList<CloudWebtoB>();
            for (SimpleEntry<String, Integer> entry : addressPort) {
                // The port is offset by hthId here and in add and remove, so addresses built from
                // the same pair match.
                temp.add(new CloudWebtoB(entry.getKey(), entry.getValue() + hthId));
            }

            synchronized (webtobList) {
                webtobList.addAll(temp);

                updateBase();
            }
        }

        public void addWebtoB(String host, int port) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3379_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3379_LEVEL, JeusMessage_WebContainer2._3379, host + ":" + (port + hthId));
            }

            synchronized (webtobList) {
                CloudWebtoB newWebtoB = new CloudWebtoB(host, port + hthId);

                // An address already listed is ignored, with no base update and no notification.
                for (CloudWebtoB webtob : webtobList) {
                    if (webtob.getAddress().equals(newWebtoB.getAddress())) {
                        return;
                    }
                }

                webtobList.add(newWebtoB);

                updateBase();

                // Wakes allocate calls waiting in the shutdown-reason path so they can use the new
                // server.
                webtobList.notifyAll();
            }
        }

        public void removeWebtoB(String host, int port) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3380_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3380_LEVEL, JeusMessage_WebContainer2._3380, host + ":" + (port + hthId));
            }

            CloudWebtoB temp = new CloudWebtoB(host, port + hthId);

            synchronized (webtobList) {

                CloudWebtoB webtob = getWebtobByAddress(temp.getAddress());

                if (webtob != null) {
                    webtobList.remove(webtob);
                }

                // Recomputed even when no matching server was found.
                updateBase();

                webtobList.notifyAll();
            }

        }

        private void updateBase() {
            int size = webtobList.size();

            if (size == 0) {
                base = threadNum;

            } else {
                // Ceiling division: 10 threads over 3 servers gives (10+2)/3 = 4; over 5 servers
                // it gives 2.
                base = (threadNum + size - 1) / size;
            }
        }

        /**
         * A first connection takes the first server with room; otherwise the previous server's
         * slot is released, a request with a shutdown reason tries to move to another server
         * scanning from the list end, and failing that the previous server is retried before any
         * server with room.
         */
        public CloudWebtoB allocate(WebtoBConnection.Request request) {
            boolean hasShutdownReason = request.hasShutdownReason();

            CloudWebtoB prevWebtoB = (CloudWebtoB) request.getWebtoB();

            if (prevWebtoB == null) {

                CloudWebtoB webtob = getWebtobByCount();

                return webtob;
            } else {

                ConnectionCount count = prevWebtoB.getConnectionCount();

                // Releasing the old slot first means re-taking the same server below counts it
                // only once.
                count.down();

                if (hasShutdownReason) {
                    request.unSetShutdownReason();

                    CloudWebtoB webtob = getWebtobByAddress(prevWebtoB.getAddress());

                    // Identity check: the listed object must be the same one, not a new entry
                    // added under the same address.
                    if (webtob != null && webtob == prevWebtoB) {

                        ListIterator<CloudWebtoB> iter = null;
                        synchronized (webtobList) {

                            count = webtob.getConnectionCount();

                            // If the old server is under the cap, waits up to the timeout for a
                            // scale change to be notified; an interrupt just ends the wait.
                            if (count.lowerThan(base)) {

                                try {

                                    if (logger.isLoggable(JeusMessage_WebContainer2._3377_LEVEL)) {
                                        logger.log(JeusMessage_WebContainer2._3377_LEVEL, JeusMessage_WebContainer2._3377, webtobList.size(), base);
                                    }

                                    webtobList.wait(SCALE_NOTIFY_WAIT_TIMEOUT);
                                } catch (InterruptedException ignore) {
                                }
                            }

                            // The iterator is a snapshot taken after the wait, starting from the
                            // end so the most recently added servers are tried first.
                            iter = webtobList.listIterator(webtobList.size());
                        }

                        while (iter.hasPrevious()) {
                            CloudWebtoB lastWebtoB = iter.previous();

                            count = lastWebtoB.getConnectionCount();

                            // The old server is skipped; a slot is reserved only if that server is
                            // under base.
                            if (lastWebtoB != prevWebtoB && count.upIfLowerThan(base)) {
                                if (logger.isLoggable(JeusMessage_WebContainer2._3378_LEVEL)) {
                                    logger.log(JeusMessage_WebContainer2._3378_LEVEL, JeusMessage_WebContainer2._3378, prevWebtoB.getAddress(),
                                            lastWebtoB.getAddress());
                                }
                                return lastWebtoB;
                            }
                        }
                    }

                }
            }

            // Reached without a shutdown reason or when no other server had room; a removed
            // previous server yields null and falls through.
            CloudWebtoB webtob = getWebtobByAddress(prevWebtoB.getAddress());
            if (webtob != null) {

                ConnectionCount count = webtob.getConnectionCount();

                if (count.upIfLowerThan(base)) {
                    return webtob;
                }
            }

            // May return null when every server is at its cap.
            webtob = getWebtobByCount();

            return webtob;
        }

        private CloudWebtoB getWebtobByAddress(String address) {
            // Linear scan by address string; the first match wins.
            for (CloudWebtoB webtob : webtobList) {
                if (address.equals(webtob.getAddress())) {
                    return webtob;
                }
            }
            return null;
        }

        private CloudWebtoB getWebtobByCount() {
            // Scans in list order, so earlier servers fill up to base before later ones get
            // connections.
            for (CloudWebtoB webtob : webtobList) {
                ConnectionCount count = webtob.getConnectionCount();

                if (count.upIfLowerThan(base)) {
                    return webtob;
                }
            }
            return null;
        }
    }

}
