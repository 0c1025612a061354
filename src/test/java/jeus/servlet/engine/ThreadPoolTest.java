/*
 * Starts the server harness with three extra listeners, each backed by a pool of one to two
 * threads, and a web app whose HoldServlet blocks on one shared latch. The test drives the pool
 * checks by hand through the container manager, and it watches two things: a log handler
 * collecting WEB-3317 warnings, and the pool MBean's Stats for thread and queue counts. Order
 * matters: the stuck listener is exercised while the latch is still closed, and the notify and
 * pool requests stay held until the single countDown. Only after that are all four held
 * connections read.
 */
package jeus.servlet.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jeus.management.j2ee.servlet.ThreadPoolStatsHolder;
import jeus.servlet.ServerHarness;
import jeus.servlet.ServerHarness.Connection;
import jeus.servlet.TestWebApp;
import jeus.servlet.common.WebContainerManager;
import org.junit.Test;

/**
 * The thread pool job: on a listener whose pool interrupts stuck threads, a request held past the
 * max-thread-active-time is interrupted; on one that reports them, a worker that stays stuck is reported once, not
 * on each check of the pool; a listener's pool (min 1, max 2) grows to its max under held requests and queues the
 * rest, as its MBean's statistics show.
 */
public class ThreadPoolTest {

    /** Holds a request until the test releases it (the class comes from the test class path: parent first). */
    @WebServlet("/hold")
    public static class HoldServlet extends HttpServlet {
        /**
         * One latch serves every request on every listener, and once counted down it stays open
         * for the rest of the JVM, so any later hold returns at once.
         */
        static final CountDownLatch released = new CountDownLatch(1);

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                // An interrupt of the worker ends this wait with InterruptedException, and the
                // catch below turns that into the body "interrupted".
                released.await();
                resp.getWriter().print("released");
            } catch (InterruptedException e) {
                resp.getWriter().print("interrupted");
            }
        }
    }

    @Test
    public void stuckThreadIsInterruptedOrReportedOnceAndPoolGrowsToMaxThenQueues() throws Exception {
        TestWebApp app = new TestWebApp("pool").jeusWebDd("/pool", "").classes(HoldServlet.class);
        // Port 0 lets each server listener take a free port, read back later through
        // ServerHarness.port. The stuck listener interrupts threads active past 200 ms, while the
        // notify listener only reports them.
        String config = ServerHarness.exampleConfig()
                .replace("</listeners>", "<listener><name>pool-server</name><listen-port>0</listen-port></listener>"
                        + "<listener><name>stuck-server</name><listen-port>0</listen-port></listener>"
                        + "<listener><name>notify-server</name><listen-port>0</listen-port></listener></listeners>")
                .replace("<web-connections>", "<web-connections>" + listener("pool", "")
                        + listener("stuck", "<thread-state-notify><max-thread-active-time>200</max-thread-active-time>"
                        + "<interrupt-thread>true</interrupt-thread></thread-state-notify>")
                        + listener("notify", "<thread-state-notify><max-thread-active-time>200</max-thread-active-time>"
                        + "<restart-threshold-ratio>0.01</restart-threshold-ratio>"
                        + "<active-timeout-notification>true</active-timeout-notification></thread-state-notify>"))
                // under a second: no monitor checks the pools, the test does
                .replace("<check-session>", "<check-thread-pool>100</check-thread-pool><check-session>");
        ServerHarness.start(config, app.dir());
        Connection[] held = new Connection[4];
        final List<String> warnings = new CopyOnWriteArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // Only WEB-3317 messages are kept, so other pool log records cannot disturb the
                // count of one asserted below.
                if (record.getMessage().startsWith("[WEB-3317]")) {
                    warnings.add(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("jeus.servlet.threadpool").addHandler(handler);
        try {
            // The latch is still closed, so this synchronous GET can only finish through an
            // interrupt of its worker, which the servlet writes into the body.
            assertEquals("interrupted", ServerHarness.get(ServerHarness.port("stuck-server"), "/pool/hold").body);

            final WebContainerManager manager = WebContainer.getInstance().getContainerManager();
            manager.checkThreadPools(); // the first check only counts
            // The last slot is used so that the loop after the release reads this connection along
            // with the pool listener's three.
            held[3] = new Connection(ServerHarness.port("notify-server"));
            held[3].write("GET /pool/hold HTTP/1.1\r\nHost: localhost\r\n\r\n");
            // Each poll runs one more check until the worker, held past 200 ms, produces its first
            // warning.
            assertTrue(ServerHarness.await(() -> {
                manager.checkThreadPools();
                return !warnings.isEmpty();
            }));
            // Two more checks while the same worker is still stuck must add no warning, so it is
            // reported once and not on every check.
            manager.checkThreadPools();
            manager.checkThreadPools();
            assertEquals(1, warnings.size());

            int port = ServerHarness.port("pool-server");
            // Three requests against a pool of max 2: two get threads and the third has to wait in
            // the queue.
            for (int i = 0; i < 3; i++) {
                held[i] = new Connection(port);
                held[i].write("GET /pool/hold HTTP/1.1\r\nHost: localhost\r\n\r\n");
            }
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // The wildcard pattern matches the pool of the listener named "pool" whatever its
            // other key properties are, and next() throws if no such MBean is registered.
            final ObjectName pool = mbs.queryNames(new ObjectName("JEUS:j2eeType=ThreadPool,name=pool,*"), null)
                    .iterator().next();
            assertTrue(ServerHarness.await(() -> {
                ThreadPoolStatsHolder stats = (ThreadPoolStatsHolder) mbs.getAttribute(pool, "Stats");
                return stats.getAllThreadCount().getCount() == 2 && stats.getActiveThreadCount().getCount() == 2
                        && stats.getWaitQueueCount().getCount() == 1;
            }));
            // Opening the latch lets all four held requests finish, including the notify
            // listener's, which was reported but never interrupted.
            HoldServlet.released.countDown();
            for (Connection connection : held) {
                assertEquals("released", connection.read().body);
            }
        } finally {
            // Cleanup counts the latch down again so a failed assertion cannot leave workers
            // blocked when the server stops; counting down an open latch has no effect.
            Logger.getLogger("jeus.servlet.threadpool").removeHandler(handler);
            HoldServlet.released.countDown();
            for (Connection connection : held) {
                if (connection != null) {
                    connection.close();
                }
            }
            ServerHarness.stop();
        }
    }

    /**
     * The http-listener takes the given name and refers to the server listener "<name>-server",
     * with the notify fragment placed inside a pool of min 1 and max 2; listener("pool", "")
     * therefore refers to pool-server and carries no notify settings.
     */
    private static String listener(String name, String notify) {
        return "<http-listener><name>" + name + "</name><server-listener-ref>" + name + "-server</server-listener-ref>"
                + "<thread-pool><min>1</min><max>2</max>" + notify + "</thread-pool></http-listener>";
    }
}
