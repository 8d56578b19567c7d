/*
 * Drives PairActivity against a TvStandIn TV. It covers pairing a TV by typed IP with a wrong and
 * then the right code, a code the session accepts but the TV refuses, and an address that gives no
 * reply. It also covers pairing a box without touching the stored TV, and the network service scan
 * with its retry and none-found cases. pair() is the shared first step: it waits until the code
 * field shows and the TV has produced a code, which validate() then types. Results are read from
 * the status text, compared with Lang translations, and from the shared preferences.
 */
package com.renrerix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.Button;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import standin.TvStandIn;

/** Jobs 2-4 in the pairing screen: pair a TV or a box against the stand-in, its errors, the scan. */
@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {
    private TvStandIn tv;

    @Before public void setUp() throws Exception {
        Harness.reset();
        tv = Harness.startTv(Harness.TV_IP);
    }

    /**
     * The null check covers the case where startTv threw in setUp and left tv unset.
     */
    @After public void tearDown() { if (tv != null) tv.stop(); }

    private PairActivity open(boolean box) {
        // The box extra chooses box pairing, which stores its results under the KEY_BOX_*
        // preferences.
        return Robolectric.buildActivity(PairActivity.class,
                new Intent(Harness.app(), PairActivity.class).putExtra("box", box)).setup().get();
    }

    /** Pairs with the IP typed, up to the code field, the TV's code then known. */
    private void pair(PairActivity a, String ip) {
        // Cleared so the wait below sees the code the TV makes for this attempt and not one from
        // an earlier attempt.
        tv.code = null;
        a.ip.setText(ip);
        a.pair.performClick();
        assertTrue(Harness.await(() -> a.code.isShown() && tv.code != null, 15000));
    }

    private boolean says(PairActivity a, String key) {
        // Polls for up to 15 s until the status shows the translated text for key.
        return Harness.await(() -> Lang.t(key).equals(a.status.getText().toString()), 15000);
    }

    private void validate(PairActivity a, String code) {
        a.code.setText(code);
        a.validate.performClick();
    }

    @Test public void pairsTheTvAfterAMistypedCode() throws Exception {
        // Set beforehand so the test can check that a successful pairing removes it.
        Harness.prefs().edit().putBoolean(WebActivity.KEY_PAIR_LATER, true).apply();
        PairActivity a = open(false);
        pair(a, Harness.TV_IP);
        // Replaces the first two characters with 00, or with 01 when they already are 00, so the
        // code always differs; for example 3FA1B2 becomes 00A1B2 and 00A1B2 becomes 01A1B2.
        validate(a, (tv.code.startsWith("00") ? "01" : "00") + tv.code.substring(2));
        // Read without waiting, because the mistyped code is rejected at once.
        assertEquals(Lang.t("err_code"), a.status.getText().toString());
        validate(a, tv.code);
        assertTrue(says(a, "paired_ok"));
        SharedPreferences p = Harness.prefs();
        assertEquals(Harness.TV_IP, p.getString(WebActivity.KEY_IP, ""));
        assertEquals("Salon TV", p.getString(WebActivity.KEY_NAME, ""));
        assertEquals(tv.fingerprint, p.getString(WebActivity.KEY_FP, ""));
        assertTrue(p.getBoolean("paired", false));
        assertFalse(p.contains(WebActivity.KEY_PAIR_LATER));
        AtomicBoolean ready = new AtomicBoolean();
        // A new TvClient built only from the stored IP and fingerprint must reach onReady, which
        // shows the stored pairing works on its own.
        TvClient c = new TvClient(p.getString(WebActivity.KEY_IP, ""), p.getString(WebActivity.KEY_FP, ""),
                new TvClient.Listener() {
                    @Override public void onReady() { ready.set(true); }
                    @Override public void onStatus(String s) { }
                });
        c.connect();
        assertTrue(Harness.await(ready::get, 15000));
        c.close();
    }

    @Test public void refusedSecretAndClosedPortGiveTheirErrors() throws Exception {
        PairActivity a = open(false);
        pair(a, Harness.TV_IP);
        Field f = PairActivity.class.getDeclaredField("session");
        f.setAccessible(true);
        Pairing s = (Pairing) f.get(a);
        String bad = null;
        // Counts up from 000000 in six hex digits to the first code, other than the TV's, that the
        // session still turns into a secret, so it is the TV and not the phone that refuses it.
        for (int n = 0; bad == null; n++) {
            String c = String.format("%06X", n);
            if (!c.equals(tv.code) && s.secret(c) != null) bad = c;
        }
        validate(a, bad);
        assertTrue(says(a, "err_code_new"));
        // Nothing answers at this address, which gives err_noreply; the failed attempt stores no
        // TV IP.
        a.ip.setText("127.0.0.32");
        a.pair.performClick();
        assertTrue(says(a, "err_noreply"));
        assertFalse(Harness.prefs().contains(WebActivity.KEY_IP));
    }

    @Test public void boxIsStoredApartAndLaterOpensTheRemote() {
        // An existing TV entry that box pairing must leave unchanged.
        Harness.prefs().edit().putString(WebActivity.KEY_IP, "127.0.0.9").putString(WebActivity.KEY_FP, "ab")
                .putString(WebActivity.KEY_NAME, "Old").apply();
        PairActivity a = open(true);
        assertEquals(Lang.t("scan_box"), a.scan.getText().toString());
        pair(a, Harness.TV_IP);
        validate(a, tv.code);
        assertTrue(says(a, "paired_ok"));
        SharedPreferences p = Harness.prefs();
        assertEquals(Harness.TV_IP, p.getString(WebActivity.KEY_BOX_IP, ""));
        assertEquals("Salon TV", p.getString(WebActivity.KEY_BOX_NAME, ""));
        assertEquals(tv.fingerprint, p.getString(WebActivity.KEY_BOX_FP, ""));
        assertEquals("127.0.0.9", p.getString(WebActivity.KEY_IP, ""));
        assertEquals("ab", p.getString(WebActivity.KEY_FP, ""));
        assertEquals("Old", p.getString(WebActivity.KEY_NAME, ""));
        // Box pairing does not set the TV's paired flag.
        assertFalse(p.contains("paired"));
        // Later stores KEY_PAIR_LATER, opens WebActivity and finishes this screen.
        a.later.performClick();
        assertTrue(p.getBoolean(WebActivity.KEY_PAIR_LATER, false));
        assertEquals(WebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void scanListsFoundTvsElseNoneFound() throws Exception {
        PairActivity a = open(false);
        NsdManager nsd = (NsdManager) Harness.app().getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager sh = Shadow.extract(nsd);
        a.scan.performClick();
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("Chromecast-1");
        info.setServiceType("_googlecast._tcp.");
        // Fakes discovery and then resolution by calling the listeners the activity registered
        // with the NSD shadow.
        sh.getDiscoveryListeners("_googlecast._tcp.").get(0).onServiceFound(info);
        NsdServiceInfo res = new NsdServiceInfo();
        res.setServiceName("Chromecast-1");
        res.setServiceType("_googlecast._tcp.");
        res.setHost(InetAddress.getByName("127.0.0.7"));
        res.setAttribute("fn", "Cuisine TV");
        sh.getResolveListeners(info).get(0).onServiceResolved(res);
        assertTrue(Harness.await(() -> a.found.getChildCount() == 1, 2000));
        Button b = (Button) a.found.getChildAt(0);
        // A found service is listed as a button showing its fn attribute and its host.
        assertEquals("Cuisine TV (127.0.0.7)", b.getText().toString());
        // Before Android 14 a second resolve is refused while one is active: it is tried again.
        info.setServiceName("Chromecast-2");
        sh.getDiscoveryListeners("_googlecast._tcp.").get(0).onServiceFound(info);
        sh.getResolveListeners(info).get(0).onResolveFailed(info, NsdManager.FAILURE_ALREADY_ACTIVE);
        // After FAILURE_ALREADY_ACTIVE the activity resolves again, which shows up as a second
        // resolve listener for the same service.
        assertTrue(Harness.await(() -> sh.getResolveListeners(info).size() == 2, 2000));
        res.setHost(InetAddress.getByName("127.0.0.8"));
        sh.getResolveListeners(info).get(1).onServiceResolved(res);
        assertTrue(Harness.await(() -> a.found.getChildCount() == 2, 2000));
        // Choosing a found TV copies its address into the IP field.
        b.performClick();
        assertEquals("127.0.0.7", a.ip.getText().toString());
        // Discovery stops by itself within 8 s, after which no listener remains for the service
        // type.
        assertTrue(Harness.await(() -> sh.getDiscoveryListeners("_googlecast._tcp.") == null, 8000));
        // Runs the looper 200 ms more so that the status set when the scan ends is shown.
        Harness.await(() -> false, 200);
        assertEquals(Lang.t("some_found"), a.status.getText().toString());
        // A new scan clears the list first; with no service found it ends on none_found.
        a.scan.performClick();
        assertEquals(0, a.found.getChildCount());
        assertTrue(says(a, "none_found"));
    }
}
