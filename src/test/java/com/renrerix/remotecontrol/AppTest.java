/*
 * Drives WebActivity's JavaScript bridge under Robolectric with a TV address stored in
 * preferences. It checks IR output and haptics against the Pro flag, billing failure, ad insets,
 * bar colours and Back handling, and the TV info and link opening. It then checks SoftCert
 * persistence and Lang's choice of locale directly. Each test starts from Harness.reset plus the
 * fixed TV data that setUp writes, launches the remote, and reads the scripts it evaluated in the
 * page from Harness.Page.js. The IrEmitter shadow stands in for ConsumerIrManager, so a test can
 * switch IR support on or off and inspect the sent patterns.
 */
package com.renrerix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.ConsumerIrManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 15-19 through the launched remote (TV stored, nothing listening), SoftCert and Lang. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.IrEmitter.class)
public class AppTest {
    /** An IR emitter that records what it sends (Robolectric has none). */
    @Implements(ConsumerIrManager.class)
    public static class IrEmitter {
        /**
         * Static, so a test can switch availability without reaching the shadow instance; setUp
         * resets it to false.
         */
        static boolean has;
        static final List<int[]> sent = new ArrayList<>();

        @Implementation protected void __constructor__(Context c) {}
        @Implementation protected boolean hasIrEmitter() { return has; }
        /**
         * Only patterns sent at 38000 Hz are recorded; a send at any other carrier leaves sent
         * unchanged.
         */
        @Implementation protected void transmit(int hz, int[] p) { if (hz == 38000) sent.add(p); }
    }

    private WebActivity a;
    private WebActivity.Bridge b;

    @Before public void setUp() throws Exception {
        Harness.reset();
        IrEmitter.has = false;
        IrEmitter.sent.clear();
        // Stores the TV IP, the TV and box names and a cached Pro price; getProPrice returns that
        // price and the proprice event carries it.
        Harness.prefs().edit().putString(WebActivity.KEY_IP, "127.0.0.51").putString(WebActivity.KEY_NAME, "Salon")
                .putString(WebActivity.KEY_BOX_NAME, "Box").putString("pro_price_cache", "2,99 €").apply();
    }

    private void launch() {
        a = Harness.launch();
        b = Harness.bridge(a);
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Returns the most recent brkAds call, or null if none was evaluated, because the last call is
     * the one the page ends with.
     */
    private static String ads() {
        String last = null;
        for (String s : Harness.Page.js) if (s.startsWith("window.brkAds")) last = s;
        return last;
    }

    @Test public void irFollowsEmitterProAndHaptics() {
        launch();
        assertFalse(b.hasIr());
        IrEmitter.has = true;
        assertTrue(b.hasIr());
        b.irNec(0x20, 0x10);
        b.irNecExt(0x20, 0x10);
        b.irSamsung(0x20, 0x10);
        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // With Pro still off, none of the three IR calls transmits or vibrates, even though an
        // emitter is present.
        assertTrue(IrEmitter.sent.isEmpty());
        assertFalse(shadowOf(v).isVibrating());
        Harness.prefs().edit().putBoolean("pro_unlocked", true).apply();
        b.irNec(0x20, 0x10);
        assertEquals(1, IrEmitter.sent.size());
        int[] p = IrEmitter.sent.get(0);
        // 67 entries: the 9000/4500 leader mark and space, then 32 bits of one mark plus one space
        // each (64 entries), then one closing mark.
        assertEquals(67, p.length);
        assertEquals(9000, p[0]);
        assertEquals(4500, p[1]);
        int bits = 0;
        // Entry 3 + 2i is the space after bit i's mark; a 1690 space marks a one, so bits is
        // rebuilt least significant bit first.
        for (int i = 0; i < 32; i++) if (p[3 + 2 * i] == 1690) bits |= 1 << i;
        // Read from the low byte up: 0x20 is the address, 0xDF its complement, 0x10 the command
        // and 0xEF its complement.
        assertEquals(0xEF10DF20, bits);
        assertTrue(shadowOf(v).isVibrating());
        // Lets the first vibration run out, so the next check sees only the effect of the last
        // send.
        idle(1000);
        b.setHaptics(false);
        b.irNec(0x20, 0x10);
        assertEquals(2, IrEmitter.sent.size());
        // With haptics off the send still happens (two patterns in total), but nothing vibrates.
        assertFalse(shadowOf(v).isVibrating());
    }

    @Test public void billingUnavailableKeepsProOff() {
        launch();
        assertEquals("2,99 €", b.getProPrice());
        assertTrue(Harness.event("proprice", "2,99 €"));
        b.buyPro();
        // The buy attempt reports product_loading, or billing_unavailable, which billing() also
        // accepts.
        assertTrue(Harness.await(() -> billing("product_loading"), 5000));
        // Clears the recorded scripts, so an event left over from the buy cannot satisfy the
        // restore wait.
        Harness.Page.js.clear();
        b.restorePro();
        assertTrue(Harness.await(() -> billing("restore_failed"), 5000));
        assertFalse(b.isPro());
        assertFalse(Harness.prefs().getBoolean("pro_unlocked", false));
    }

    /** The store answers 3 (unavailable) here: the library may still call itself connected. */
    private static boolean billing(String key) {
        // Either event counts, so the check passes whichever answer the store path gives.
        return Harness.event("billing", key) || Harness.event("billing", "billing_unavailable");
    }

    @Config(qualifiers = "w411dp-h891dp-port")
    @Test public void adsReserveSpaceUnlessPro() {
        launch();
        assertFalse(b.adsPrivacyRequired());
        // Moves the main looper's clock 3.5 s forward so that the scheduled ad work can run.
        idle(3500);
        // Requires two positive integers with no leading zero, which become the expected adInsets
        // string.
        Pattern ad = Pattern.compile("window\\.brkAds&&window\\.brkAds\\(([1-9]\\d*),([1-9]\\d*)\\)");
        assertTrue(Harness.await(() -> ads() != null && ad.matcher(ads()).matches(), 5000));
        Matcher m = ad.matcher(ads());
        assertTrue(m.matches());
        assertEquals(m.group(1) + "," + m.group(2), b.adInsets());
        // adsPrivacyRequired only turns true once the ads step has run, and calling adsPrivacy
        // leaves the reserved space as it was.
        assertTrue(b.adsPrivacyRequired());
        b.adsPrivacy();
        idle(100);
        assertEquals(m.group(1) + "," + m.group(2), b.adInsets());

        Harness.prefs().edit().putBoolean("pro_unlocked", true).apply();
        Harness.Page.js.clear();
        launch();
        idle(3500);
        // With Pro on, a fresh launch reserves nothing: the insets are 0,0 and the page gets
        // brkAds(0,0).
        assertEquals("0,0", b.adInsets());
        assertEquals("window.brkAds&&window.brkAds(0,0)", ads());
    }

    @Test public void chromeAndBack() {
        launch();
        ViewGroup root = (ViewGroup) Harness.web(a).getParent();
        b.setChrome("#ffffff", true);
        idle(10);
        // Root children 1 and 2 take the chrome colour; child 0 is the WebView itself, as found by
        // Harness.web.
        for (int i = 1; i <= 2; i++) assertEquals(0xFFFFFFFF, ((ColorDrawable) root.getChildAt(i).getBackground()).getColor());
        b.setChrome("nope", false);
        idle(10);
        // A colour that cannot be parsed puts child 2 on a fixed default colour instead of keeping
        // the previous white.
        assertEquals(0xFF0B1A12, ((ColorDrawable) root.getChildAt(2).getBackground()).getColor());

        WebView w = Harness.web(a);
        ShadowActivity sa = shadowOf(a);
        a.onBackPressed();
        // Back is first offered to the page, and the !! turns brkBack's result into true or false.
        assertEquals("!!(window.brkBack&&window.brkBack())", shadowOf(w).getLastEvaluatedJavascript());
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // A true answer means the page handled Back, so the task stays in front; a false answer
        // below moves it to the back.
        assertFalse(sa.isTaskMovedToBack());
        a.onBackPressed();
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(sa.isTaskMovedToBack());

        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        w.loadUrl("https://example.com/");
        idle(10);
        b.openUrl("https://example.com/x");
        idle(10);
        // While the WebView shows another site, openUrl starts no activity.
        assertNull(sa.getNextStartedActivity());
        a.onBackPressed();
        // Back from that site reloads the local remote page instead of leaving the app.
        assertEquals("file:///android_asset/remote.html", shadowOf(w).getLastLoadedUrl());
    }

    @Test public void infoAndSharing() {
        launch();
        assertEquals("Salon", b.tvName());
        assertEquals("127.0.0.51", b.ip());
        assertEquals("Box", b.boxName());
        assertEquals("1.0", b.version());
        assertFalse(b.connected());
        ShadowActivity sa = shadowOf(a);
        b.share("hi");
        idle(10);
        Intent c = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals("hi", c.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        for (String u : new String[]{"https://example.com/", "mailto:a@example.com", "http://example.com/", "javascript:alert(1)"}) {
            b.openUrl(u);
            idle(10);
            Intent i = sa.getNextStartedActivity();
            // Only https and mailto links go out as ACTION_VIEW with the same data; http and
            // javascript: URLs start nothing, which the null expected here checks.
            String out = u.startsWith("https") || u.startsWith("mailto") ? Intent.ACTION_VIEW + " " + u : null;
            assertEquals(out, i == null ? null : i.getAction() + " " + i.getDataString());
        }
    }

    @Test public void softCertSurvivesRestartAndIsRemadeWhenCorrupt() throws Exception {
        // keyStore is SoftCert's static cache; clearing it before each init makes init load from
        // storage again, as happens after a restart.
        Field ks = SoftCert.class.getDeclaredField("keyStore");
        ks.setAccessible(true);
        String[] fp = new String[4];
        for (int i = 0; i < 4; i++) {
            // In the third round the key file is overwritten with three bytes, so init cannot load
            // it and makes a new certificate.
            if (i == 2) Files.write(new File(Harness.app().getFilesDir(), "brk_client.p12").toPath(), new byte[]{1, 2, 3});
            ks.set(null, null);
            SoftCert.init(Harness.app());
            fp[i] = TvTrust.fingerprint(SoftCert.cert());
        }
        // Round 1 reloads round 0's certificate, round 2 differs after the file is damaged, and
        // round 3 reloads the remade certificate.
        assertEquals(fp[0], fp[1]);
        assertNotEquals(fp[1], fp[2]);
        assertEquals(fp[2], fp[3]);
    }

    @Test public void langFollowsTheSystem() {
        Locale def = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            Lang.init();
            assertEquals("Appairer une télé", Lang.t("title"));
            Locale.setDefault(Locale.forLanguageTag("id-ID"));   // reported as "in", as on Android
            Lang.init();
            assertEquals("Pasangkan TV", Lang.t("title"));
            Locale.setDefault(Locale.forLanguageTag("sv"));
            Lang.init();
            // Swedish has no table, so the English text is used; an unknown key comes back
            // unchanged.
            assertEquals("Pair a TV", Lang.t("title"));
            assertEquals("no_such_key", Lang.t("no_such_key"));
        } finally {
            // Restores the JVM default and Lang, so later tests in the same run keep their
            // language.
            Locale.setDefault(def);
            Lang.init();
        }
    }
}
