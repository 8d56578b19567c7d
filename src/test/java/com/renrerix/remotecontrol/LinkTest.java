/*
 * Runs the remote against a TvStandIn server at Harness.TV_IP whose pairing set holds the phone's
 * certificate. Through the page events it checks that the link connects and pushes the TV state,
 * and that keys, text and app links are sent. It also checks that a key pressed while the link is
 * down is replayed, that power toggles or wakes the TV, that refusals and certificate mismatches
 * follow the link rules, and that a moved TV is found by sweeping the LAN. The events are read
 * from the scripts Harness records, so each wait polls Harness.event while running the main
 * looper.
 */
package com.renrerix.remotecontrol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TvStandIn;

/** Jobs 4 (the link finds a moved TV), 5, 6, 7, 8, 10 (app link) and 11 and the link rules, through the remote and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /** An address where nothing listens. */
    private static final String NOBODY = "127.0.0.12";
    /**
     * Replaced when a test restarts the TV; tearDown stops whichever instance is current.
     */
    private TvStandIn tv;

    @Before public void setUp() throws Exception {
        Harness.reset();
        tv = Harness.startTv(Harness.TV_IP);
        Harness.storeTv(tv);
    }

    @After public void tearDown() { tv.stop(); }

    private static WebActivity.Bridge launch() { return Harness.bridge(Harness.launch()); }

    private static boolean conn(String state, long ms) {
        return Harness.await(() -> Harness.event("conn", state), ms);
    }

    private WebActivity.Bridge online() {
        WebActivity.Bridge b = launch();
        assertTrue(conn("online", 15000));
        return b;
    }

    /** Cuts the link (the TV stopped, or only its connections dropped) and waits until the remote shows it. */
    private void cut(boolean stop) {
        // Clears old events first, so the wait below only sees the connecting event caused by this
        // cut.
        Harness.Page.js.clear();
        if (stop) tv.stop();
        else tv.dropClients();
        assertTrue(conn("connecting", 5000));
    }

    @Test public void connectsAndPushesTheTvState() {
        launch();
        assertTrue(Harness.await(() -> Harness.event("conn", "online"), 15000));
        // Once online, the TV's volume of 10 out of 100 and its power state of 1 reach the page.
        assertTrue(Harness.await(() -> Harness.event("volume", "10/100") && Harness.event("power", "1"), 2000));
        assertTrue(Harness.event("ready", ""));
        assertTrue(Harness.event("name", "Salon TV"));
    }

    @Test public void keysTextAndAppLinkReachTheTvAndAKeyPressedWhileDownIsReplayedWithinFiveSeconds()
            throws Exception {
        WebActivity.Bridge b = online();
        b.key(24);
        b.text("abc");
        b.openTvApp("https://example.com/show");
        shadowOf(getMainLooper()).idle();
        assertTrue(tv.awaitLine("key 24", 5000) && tv.awaitLine("text abc", 5000));
        assertTrue(tv.awaitLine("applink https://example.com/show", 5000));
        // Key 24 is KEYCODE_VOLUME_UP, so the volume rises from 10 to 11.
        assertTrue(Harness.await(() -> Harness.event("volume", "11/100"), 5000));
        cut(false);
        // Pressed while the link is down, it reaches the TV after the link reconnects.
        b.key(19);
        assertTrue(conn("online", 10000));
        assertTrue(tv.awaitLine("key 19", 3000));
        cut(false);
        b.key(20);
        shadowOf(getMainLooper()).idle();
        // Waits past five seconds, so the key pressed while down is dropped instead of replayed;
        // the 1.5 s check below confirms it never arrives.
        Thread.sleep(5100);
        assertTrue(conn("online", 10000));
        assertFalse(tv.awaitLine("key 20", 1500));
    }

    @Test public void powerTogglesWhenOnlineAndWakesWhenUnreachable() {
        WebActivity.Bridge b = online();
        b.power();
        assertTrue(Harness.await(() -> Harness.event("power", "0"), 5000));
        assertFalse(tv.power);
        // Being online, the link stores the TV's MAC; clearing it next makes the wake below run
        // without a stored MAC.
        assertTrue(Harness.await(() -> !Harness.prefs().getString(WebActivity.KEY_MAC, "").isEmpty(), 5000));
        Harness.prefs().edit().putString(WebActivity.KEY_MAC, "").apply();
        cut(true);
        b.power();
        // With the TV stopped, power no longer toggles the TV but starts a wake, which the page
        // shows as waking 1.
        assertTrue(Harness.await(() -> Harness.event("waking", "1"), 10000));
    }

    @Test public void refusalsWrongCertificateAndDropFollowTheLinkRules() {
        String phone = tv.paired.iterator().next();
        tv.paired.clear();
        WebActivity.Bridge b = launch();
        assertTrue(conn("unpaired", 15000));
        // Three refused connection attempts are logged before the page shows unpaired.
        assertEquals(3, tv.lines.stream().filter(l -> l.contains("refused")).count());
        tv.paired.add(phone);
        b.reconnect();
        assertTrue(conn("online", 10000));
        cut(false);
        assertTrue(conn("online", 10000));
        Harness.Page.js.clear();
        // A stored fingerprint that differs from the TV's makes the link search and then go
        // offline instead of connecting.
        Harness.prefs().edit().putString(WebActivity.KEY_FP, "0".repeat(64)).apply();
        b.reconnect();
        assertTrue(conn("searching", 5000));
        assertTrue(conn("offline", 15000));
        assertFalse(Harness.event("conn", "online"));
    }

    @Test public void reconnectSweepsTheLanForTheTvAtItsNewAddress() throws Exception {
        tv.stop();
        // Stores an address where nothing listens, so the first attempt fails and the link goes
        // offline.
        Harness.prefs().edit().putString(WebActivity.KEY_IP, NOBODY).apply();
        WebActivity.Bridge b = launch();
        assertTrue(conn("offline", 15000));
        String phone = tv.paired.iterator().next();
        tv = Harness.startTv(Harness.TV_IP);
        tv.paired.add(phone);
        b.reconnect();
        assertTrue(conn("online", 15000));
        // The sweep over 127.0.0.x, set up by Harness.wifi, finds the TV and stores its new
        // address.
        assertEquals(Harness.TV_IP, Harness.prefs().getString(WebActivity.KEY_IP, ""));
    }
}
