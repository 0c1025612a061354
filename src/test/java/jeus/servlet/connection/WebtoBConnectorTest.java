/*
 * Plays the WebtoB side with WebtoBPeer on a free port and starts the example server with a
 * webtob-connector aimed at that port. It then checks one request forwarded over the connector's
 * WJP connections. The peer must be listening before the server starts.
 */
package jeus.servlet.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jeus.servlet.ServerHarness;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import tmax.webtob.WebtoBPeer;

/** The WebtoB job: the engine's webtob-connector connects to WebtoB, registers, and serves requests forwarded as WJP. */
public class WebtoBConnectorTest {
    private static WebtoBPeer peer;

    @BeforeClass
    public static void start() throws Exception {
        peer = new WebtoBPeer(0, 1, 2);
        peer.start();
        String connector = "<webtob-connector><name>webtob1</name>"
                + "<network-address><ip-address>127.0.0.1</ip-address><port>" + peer.getPort() + "</port></network-address>"
                + "<registration-id>MyGroup</registration-id><thread-pool><number>2</number></thread-pool></webtob-connector>";
        // The connector goes inside web-connections, with the port the peer actually bound.
        ServerHarness.start(ServerHarness.exampleConfig().replace("</web-connections>", connector + "</web-connections>"),
                ServerHarness.EXAMPLE_WEBAPP);
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
        // The peer is closed only after the server has stopped.
        peer.close();
    }

    @Test
    public void servesARequestForwardedByWebtoB() throws Exception {
        // Waits up to 20 seconds for two connections, as many as the connector's thread-pool
        // number.
        assertTrue("no WJP connection registered", peer.awaitConnections(2, 20000));
        WebtoBPeer.Response response = peer.get("/example/hello?name=WebtoB");
        assertEquals(200, response.getStatus());
        assertEquals("hello", response.getHeader("X-Example"));
        assertTrue(response.getBodyAsString(), response.getBodyAsString().contains(", WebtoB!"));
    }
}
