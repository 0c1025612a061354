package jeus.servlet.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import jeus.servlet.ServerHarness;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import tmax.TmaxPeer;

/** The Tmax job: the engine's tmax-connector registers at Tmax, and a Tmax service call reaches a TmaxServlet. */
public class TmaxConnectorTest {
    private static TmaxPeer peer;

    @BeforeClass
    public static void start() throws Exception {
        peer = new TmaxPeer(0, 1, 1, TmaxPeer.VERSION_3);
        peer.start();
        String connector = "<tmax-connector><name>tmax1</name><tmax-address>127.0.0.1</tmax-address>"
                + "<port>" + peer.getPort() + "</port><server-group-name>svg1</server-group-name>"
                + "<server-name>svr1</server-name><dispatcher-config-class>tmax.TmaxPeerDispatcherConfig</dispatcher-config-class>"
                + "<thread-pool><min>1</min><max>1</max></thread-pool></tmax-connector>";
        ServerHarness.start(ServerHarness.exampleConfig().replace("</web-connections>", connector + "</web-connections>"),
                ServerHarness.EXAMPLE_WEBAPP);
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
        peer.close();
    }

    @Test
    public void callsAServiceOfTheWebApplication() throws Exception {
        assertTrue("no connection registered at the CLH", peer.awaitConnections(1, 20000));
        // two calls on the one registered connection: the request processor keeps reading it
        for (String data : new String[] { "tmax data", "second call" }) {
            TmaxPeer.Reply reply = peer.call("/example", "TOUPPER", data.getBytes(StandardCharsets.UTF_8));
            assertEquals(TmaxPeer.TM_SVC_CALL + 1000, reply.getMessageType());
            assertEquals(data.toUpperCase(), reply.getDataAsString());
        }
    }
}
