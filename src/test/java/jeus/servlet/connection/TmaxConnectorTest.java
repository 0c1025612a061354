package jeus.servlet.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.servlet.annotation.WebServlet;

import jeus.servlet.ServerHarness;
import jeus.servlet.TestWebApp;
import jeus.servlet.engine.io.TmaxUtil;
import jeus.servlet.tcp.TmaxServlet;
import jeus.servlet.tcp.TmaxServletRequest;
import jeus.servlet.tcp.TmaxServletResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import tmax.TmaxPeer;

/**
 * The Tmax job: the engine's tmax-connector registers at Tmax, and a Tmax service call reaches a TmaxServlet; a
 * second connector goes over to its backup Tmax when the connection to its Tmax is lost.
 */
public class TmaxConnectorTest {
    private static TmaxPeer peer;
    private static TmaxPeer primary;
    private static TmaxPeer backup;

    /** A Tmax service that replies with no data and does not read its request data. */
    @WebServlet("/UNREAD")
    public static class UnreadServlet extends TmaxServlet {
        @Override
        public void service(TmaxServletRequest request, TmaxServletResponse response) {
            byte[] header = response.getTmaxHeader();
            // Reply type TM_SVC_CALL + 1000, as for the other services, and no data; the request's
            // data stays unread on the connection.
            TmaxUtil.writeInt(header, TmaxPeer.TM_SVC_CALL + 1000, TmaxUtil.VER3_HEADER.MSGTYPE_OFFSET());
            TmaxUtil.writeInt(header, 0, TmaxUtil.VER3_HEADER.SVCILEN_OFFSET());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Three separate peers, each on the port that getPort reports: one for tmax1, a primary
        // and a backup for tmax2.
        peer = new TmaxPeer(0, 1, 1, TmaxPeer.VERSION_3);
        peer.start();
        primary = new TmaxPeer(0, 1, 1, TmaxPeer.VERSION_3);
        primary.start();
        backup = new TmaxPeer(0, 1, 1, TmaxPeer.VERSION_3);
        backup.start();
        // One thread per connector, so every call to a connector goes over the same connection in
        // turn. tmax2's short reconnect interval and count keep its move to the backup well within
        // the 20-second wait of the failover test.
        String connector = "<tmax-connector><name>tmax1</name><tmax-address>127.0.0.1</tmax-address>"
                + "<port>" + peer.getPort() + "</port><server-group-name>svg1</server-group-name>"
                + "<server-name>svr1</server-name><dispatcher-config-class>tmax.TmaxPeerDispatcherConfig</dispatcher-config-class>"
                + "<thread-pool><min>1</min><max>1</max></thread-pool></tmax-connector>"
                + "<tmax-connector><name>tmax2</name><tmax-address>127.0.0.1</tmax-address>"
                + "<port>" + primary.getPort() + "</port><tmax-backup-address>127.0.0.1</tmax-backup-address>"
                + "<tmax-backup-port>" + backup.getPort() + "</tmax-backup-port><server-group-name>svg1</server-group-name>"
                + "<server-name>svr1</server-name><reconnect-interval>100</reconnect-interval>"
                + "<reconnect-count-for-backup>2</reconnect-count-for-backup>"
                + "<dispatcher-config-class>tmax.TmaxPeerDispatcherConfig</dispatcher-config-class>"
                + "<thread-pool><min>1</min><max>1</max></thread-pool></tmax-connector>";
        // The web.xml is empty: the servlet is found by its @WebServlet annotation in the copied
        // class.
        TestWebApp unread = new TestWebApp("unread").jeusWebDd("/unread", "").webXml("").classes(UnreadServlet.class);
        ServerHarness.start(ServerHarness.exampleConfig().replace("</web-connections>", connector + "</web-connections>"),
                ServerHarness.EXAMPLE_WEBAPP, unread.dir());
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
        peer.close();
        primary.close();
        backup.close();
    }

    @Test
    public void callsAServiceOfTheWebApplication() throws Exception {
        // Until the connector registers, the peer has no connection to call over.
        assertTrue("no connection registered at the CLH", peer.awaitConnections(1, 20000));
        // calls on the one registered connection: the request processor keeps reading it, also past the data
        // that a service did not read
        assertEquals(TmaxPeer.TM_SVC_CALL + 1000,
                peer.call("/unread", "UNREAD", "unread".getBytes(StandardCharsets.UTF_8)).getMessageType());
        for (String data : new String[] { "tmax data", "second call" }) {
            TmaxPeer.Reply reply = peer.call("/example", "TOUPPER", data.getBytes(StandardCharsets.UTF_8));
            assertEquals(TmaxPeer.TM_SVC_CALL + 1000, reply.getMessageType());
            assertEquals(data.toUpperCase(), reply.getDataAsString());
        }
    }

    @Test
    public void goesOverToTheBackupTmaxWhenTheConnectionIsLost() throws Exception {
        // Only primary is closed here; the other test uses peer, so the two tests may run in
        // either order.
        assertTrue("no connection registered at the CLH", primary.awaitConnections(1, 20000));
        primary.close();
        // A registration at the backup shows the connector has left the closed primary.
        assertTrue("no connection registered at the backup's CLH", backup.awaitConnections(1, 20000));
        TmaxPeer.Reply reply = backup.call("/example", "TOUPPER", "backup".getBytes(StandardCharsets.UTF_8));
        assertEquals("BACKUP", reply.getDataAsString());
    }
}
