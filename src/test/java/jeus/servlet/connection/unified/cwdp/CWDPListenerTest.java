/*
 * Runs a server with CWDP enabled and a webtob-connector, then uses two WebtoBPeer instances as
 * WebtoB servers of CWDP group group1. The system properties and both peers are set up before the
 * server starts. The config gets a cwdp-group-id and a connector with a 200 ms reconnect interval.
 * In the test, the first peer registers over CWDP on the BASE listener; the server answers, and
 * the connector opens a connection to the peer and serves a request through it. The second peer
 * then registers and unregisters, and the group count reported to the first peer rises to two and
 * falls back to one.
 */
package jeus.servlet.connection.unified.cwdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;

import jeus.servlet.ServerHarness;
import jeus.servlet.management.WebContainerServiceInternal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import tmax.webtob.WebtoBPeer;

/**
 * The CWDP job: a server started with CWDP on and WebtoB addresses from the cloud; WebtoB servers of its CWDP group
 * register over CWDP on its base listener, and its webtob-connector connects to them and serves their requests.
 */
public class CWDPListenerTest {
    private static WebtoBPeer first;
    private static WebtoBPeer second;

    @BeforeClass
    public static void start() throws Exception {
        // Set before ServerHarness.start so that both flags are in place when the server starts.
        System.setProperty("jeus.server.enableCWDP", "true");
        System.setProperty("jeus.server.useWebtoBCloudAddress", "true");
        first = new WebtoBPeer(0, 1, 2);
        second = new WebtoBPeer(0, 1, 2);
        first.start();
        second.start();
        String connector = "<webtob-connector><name>webtob1</name><registration-id>MyGroup</registration-id>"
                + "<reconnect-interval>200</reconnect-interval><thread-pool><number>2</number></thread-pool></webtob-connector>";
        // replaceFirst puts the cwdp-group-id right after the first closing name tag in the
        // config, and the connector goes at the end of web-connections.
        ServerHarness.start(ServerHarness.exampleConfig()
                .replaceFirst("</name>", "</name><cwdp-group-id>group1</cwdp-group-id>")
                .replace("</web-connections>", connector + "</web-connections>"), ServerHarness.EXAMPLE_WEBAPP);
    }

    @AfterClass
    public static void stop() {
        ServerHarness.stop();
        first.close();
        second.close();
        // Clearing the flags lets later test classes in the same JVM start a server without CWDP.
        System.clearProperty("jeus.server.enableCWDP");
        System.clearProperty("jeus.server.useWebtoBCloudAddress");
    }

    @Test
    public void webtoBOfTheCloudIsServedOnceItRegisters() throws Exception {
        // CWDP registration is sent to the BASE listener port, not to an http listener.
        int base = ServerHarness.port("BASE");
        first.registerCwdp("127.0.0.1", base, "group1");
        // Each wait has a 20000 ms limit; a count of 1 means the server has told this peer that
        // the group holds one web server.
        assertTrue("no CWDP answer", first.awaitCwdpWebServerCount(1, 20000));
        assertTrue("no WJP connection registered", first.awaitConnections(1, 20000));
        // The request travels through the first peer and the connection that the connector opened
        // to it, and the example hello servlet answers with the name parameter.
        WebtoBPeer.Response response = first.get("/example/hello?name=cloud");
        assertEquals(200, response.getStatus());
        assertTrue(response.getBodyAsString(), response.getBodyAsString().contains(", cloud!"));

        // the group's web servers are told its size as web servers come and go
        second.registerCwdp("127.0.0.1", base, "group1");
        assertTrue(first.awaitCwdpWebServerCount(2, 20000));
        second.unregisterCwdp();
        assertTrue(first.awaitCwdpWebServerCount(1, 20000));
        assertEquals(Collections.singletonList(new SimpleEntry<String, Integer>("127.0.0.1", first.getPort())),
                WebContainerServiceInternal.getInstance().getWebServerList("group1"));
    }
}
