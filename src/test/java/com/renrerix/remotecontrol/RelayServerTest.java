/*
 * Drives the LAN relay over raw loopback sockets. The test first waits for the link to report the
 * TvStandIn's volume 10/100, starts the relay through the bridge, then reads /state, / and /key
 * and checks that the TV logged the key. After tv_mac has been learnt it stops the TV so that /key
 * turns to 503, empties tv_mac, and expects /wake to still answer 200ok and raise the waking
 * events. tearDown stops the relay before the TV.
 */
package com.renrerix.remotecontrol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TvStandIn;

/** Job 14: the LAN relay started from the bridge drives the TV through the app's link. */
@RunWith(RobolectricTestRunner.class)
public class RelayServerTest {
    private TvStandIn tv;
    /**
     * Set only inside the test, so tearDown checks it for null before stopping the relay.
     */
    private WebActivity.Bridge b;

    @Before public void setUp() throws Exception {
        Harness.reset();
        tv = Harness.startTv(Harness.TV_IP);
        Harness.storeTv(tv);
    }

    @After public void tearDown() {
        if (b != null) b.stopRelay();
        if (tv != null) tv.stop();
    }

    /** Status code then body. */
    private String get(String path) {
        try (Socket s = new Socket("127.0.0.1", b.relayPort())) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(UTF_8));
            String r = new String(s.getInputStream().readAllBytes(), UTF_8);
            // For "HTTP/1.1 200 OK", characters 9 to 12 are "200", and the body starts after the
            // first blank line; readAllBytes needs the server to close the socket, or this blocks.
            return r.substring(9, 12) + r.substring(r.indexOf("\r\n\r\n") + 4);
        } catch (Exception e) {
            // Any failure comes back as the exception text, so a refused connection fails the
            // asserts with a visible reason instead of throwing.
            return e.toString();
        }
    }

    @Test public void relayServesThePageStateAndKeysAndWakesWhenDown() throws Exception {
        WebActivity a = Harness.launch();
        b = Harness.bridge(a);
        assertTrue(Harness.await(() -> Harness.event("volume", "10/100"), 15000));
        String ip = RelayServer.localIp();
        // localIp can be empty when there is no LAN address, and then startRelay must return an
        // empty string.
        assertEquals(ip.isEmpty() ? "" : "http://" + ip + ":" + b.relayPort() + "/", b.startRelay());
        assertEquals("200{\"connected\":true,\"name\":\"Salon TV\",\"volume\":\"10/100\"}", get("/state"));
        assertEquals("200" + new String(a.getAssets().open("relay.html").readAllBytes(), UTF_8), get("/"));
        assertEquals("200ok", get("/key?code=24"));
        assertTrue(tv.awaitLine("key 24", 5000));

        // Waits for a MAC to be stored before stopping the TV, so the later empty tv_mac is the
        // test's own doing.
        assertTrue(Harness.await(() -> !Harness.prefs().getString("tv_mac", "").isEmpty(), 10000));
        tv.stop();
        assertTrue(Harness.await(() -> get("/key?code=24").startsWith("503"), 10000));
        Harness.prefs().edit().putString("tv_mac", "").commit();
        // Emptied so that earlier page calls cannot satisfy the waking and toast checks that
        // follow.
        Harness.Page.js.clear();
        assertEquals("200ok", get("/wake"));
        assertTrue(Harness.await(() -> Harness.event("waking", "1") && Harness.event("toast", "waking"), 3000));
    }
}
