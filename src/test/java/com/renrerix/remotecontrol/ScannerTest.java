/*
 * Tests TvScanner and TvMac against one TvStandIn at Harness.TV_IP. The sweep must pick out the TV
 * by its certificate fingerprint in either case, a port with no listener and a device with no
 * network must both report false, and TvMac must read the MAC from the mDNS TXT reply and merge
 * MAC lists.
 */
package com.renrerix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TvStandIn;

/** Job 4: the LAN layer (TvScanner, TvMac) against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private TvStandIn tv;
    private final Application app = Harness.app();

    @Before public void setUp() throws Exception {
        Harness.reset();
        tv = Harness.startTv(Harness.TV_IP);
    }

    @After public void tearDown() { if (tv != null) tv.stop(); }

    @Test public void sweepFindsTheTvByFingerprint() throws Exception {
        assertTrue(TvScanner.onLan(app));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        try (Socket s = TvScanner.newSocket()) {
            // The socket from newSocket must be bound to the first network that Robolectric's
            // ConnectivityManager lists.
            assertTrue(shadowOf(cm.getAllNetworks()[0]).isSocketBound(s));
        }
        // The TvStandIn gives its fingerprint in lower case, so upper-casing it checks that the
        // match ignores case.
        assertEquals(Harness.TV_IP, TvScanner.locate(app, null, tv.fingerprint.toUpperCase(), "", true, false));
        // Passing the TV's own address as the second argument makes locate return null.
        assertNull(TvScanner.locate(app, Harness.TV_IP, tv.fingerprint, "", true, false));
        assertNull(TvScanner.locate(app, null, "0".repeat(64), "", true, false));
    }

    @Test public void closedPortAndNoLan() {
        // The TvStandIn opens 6466, 6467 and 8009 only, so 6465 must be unreachable within 500 ms.
        assertFalse(TvScanner.reachable(Harness.TV_IP, 6465, 500));
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        assertFalse(TvScanner.onLan(app));
    }

    @Test public void macsFromMdnsAndMerge() {
        // The expected value is the mac= entry that the TvStandIn puts in the TXT record it sends
        // for any query.
        assertEquals(List.of("AA:BB:CC:DD:EE:01"), TvMac.fromMdns(Harness.TV_IP, 1000));
        // The blank entry and the empty second list add nothing, lower case becomes upper case,
        // and the third list's copies of both MACs are not repeated.
        assertEquals("AA:BB:CC:DD:EE:01,11:22:33:44:55:66",
                TvMac.merge("aa:bb:cc:dd:ee:01, ,11:22:33:44:55:66", "", "AA:BB:CC:DD:EE:01,11:22:33:44:55:66"));
    }
}
