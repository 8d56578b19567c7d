package com.renrerix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TvStandIn;

/** Jobs 9 and 10: wake through the box and Cast, the wake hint, a Cast app launch. */
@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    private static final String BOX = "127.0.0.3";
    private TvStandIn tv, box;

    @Before public void setUp() throws Exception {
        Harness.reset();
        tv = Harness.startTv(Harness.TV_IP);
        box = Harness.startTv(BOX);
        // Paired with the box only: the TV refuses the link, so no MAC is learnt and tv_mac stays empty.
        Harness.storeTv(box);
        // The TV's fingerprint is stored under KEY_FP, while box_ip and box_fp point at the box.
        Harness.prefs().edit().putString(WebActivity.KEY_FP, tv.fingerprint)
                .putString("box_ip", BOX).putString("box_fp", box.fingerprint).apply();
    }

    @After public void tearDown() {
        if (tv != null) tv.stop();
        if (box != null) box.stop();
    }

    private static long count(List<String> l, String part) {
        // List.copyOf takes a snapshot before streaming, since other threads keep appending to
        // these lists.
        return List.copyOf(l).stream().filter(s -> s.contains(part)).count();
    }

    private static WebActivity.Bridge bridge() { return Harness.bridge(Harness.launch()); }

    @Test public void wakeSendsBoxKeyAndCastOnceThenHints() {
        WebActivity.Bridge b = bridge();
        assertEquals("", Harness.prefs().getString("tv_mac", ""));
        b.wake();
        assertTrue(Harness.await(() -> Harness.event("waking", "1"), 2000));
        assertTrue(box.awaitLine("key 177", 10000));
        assertTrue(tv.awaitLine("cast LAUNCH CC1AD845", 5000));
        b.wake();
        assertTrue(Harness.await(() -> count(Harness.Page.js, "('toast','waking')") == 2, 2000));
        // assertFalse on await: for 1.5 s the TV must never log more than one LAUNCH, so the
        // second wake launched nothing.
        assertFalse(Harness.await(() -> count(tv.lines, "LAUNCH") > 1, 1500));
        Harness.Page.js.clear();
        // Three minutes of main-looper time run out the waking period with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(Harness.await(() -> Harness.event("waking", "0") && Harness.event("toast", "wake_hint"), 2000));
    }

    @Test public void castLaunchReportsWhetherTheTvAnswered() {
        WebActivity.Bridge b = bridge();
        b.castLaunch("233637DE");
        assertTrue(Harness.await(() -> Harness.event("castresult", "233637DE:1"), 5000));
        tv.stop();
        b.castLaunch("233637DE");
        // Gives the bridge 6 s to give up on the stopped TV and report 0.
        assertTrue(Harness.await(() -> Harness.event("castresult", "233637DE:0"), 6000));
    }
}
