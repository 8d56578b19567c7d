/*
 * Covers the sleep timer and keep-alive through the bridge, against a TV that setUp has already
 * stored. The sleep test seeds a deadline 16 minutes in the past and expects it to be removed at
 * launch with no SLEEP key (223) sent. It then sets and cancels a 2-minute timer, and lets a
 * 1-minute timer run out by advancing the main looper 61 s. The keep-alive test captures the
 * TvService start, builds the service by hand, and follows notification 1's title and text through
 * a POWER key (26) and a stop.
 */
package com.renrerix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.TvStandIn;

/** Jobs 12 and 13: keep connected in the background (TvService) and the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class SleepServiceTest {
    private TvStandIn tv;

    @Before public void setUp() throws Exception {
        Harness.reset();
        tv = Harness.startTv(Harness.TV_IP);
        Harness.storeTv(tv);
    }

    @After public void tearDown() { if (tv != null) tv.stop(); }

    /**
     * Reads one extra of notification id 1; String.valueOf turns a missing extra into "null", so
     * comparisons fail instead of throwing.
     */
    private static String note(String extra) {
        NotificationManager nm = Harness.app().getSystemService(NotificationManager.class);
        return String.valueOf(shadowOf(nm).getNotification(1).extras.getCharSequence(extra));
    }

    @Test public void sleepTimerSetsCancelsFiresAndDropsAStaleDeadline() {
        // Sixteen minutes before now is already past, so launch must drop it without firing, as
        // the next three asserts check.
        Harness.prefs().edit().putLong("sleep_at", System.currentTimeMillis() - 16 * 60_000L).apply();
        WebActivity.Bridge b = Harness.bridge(Harness.launch());
        assertTrue(Harness.await(() -> Harness.event("conn", "online"), 15000));
        assertFalse(Harness.prefs().contains("sleep_at"));
        // Gives the TV a full second to show that the stale deadline sent no SLEEP key.
        assertFalse(tv.awaitLine("key 223", 1000));

        b.sleepTimer(2);
        // sleepLeft must settle on the value just passed to sleepTimer.
        assertTrue(Harness.await(() -> b.sleepLeft() == 2, 2000));
        b.cancelSleepTimer();
        assertTrue(Harness.await(() -> b.sleepLeft() == 0, 2000));

        b.sleepTimer(1);
        assertTrue(Harness.await(() -> b.sleepLeft() == 1, 2000));
        Harness.Page.js.clear();
        // Moving the main looper's clock 61 s, just past one minute, fires the timer with no real
        // wait; key 223 also switches the TvStandIn's power off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(tv.awaitLine("key 223", 5000));
        assertTrue(Harness.await(() -> Harness.event("sleepleft", "0"), 2000));
        assertFalse(Harness.prefs().contains("sleep_at"));
    }

    @Test public void keepAliveRunsTheServiceWithItsNotification() {
        WebActivity.Bridge b = Harness.bridge(Harness.launch());
        b.setKeepAlive(true);
        // Runs what is pending on the main looper, so the start request is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(Harness.app()).getNextStartedService();
        assertEquals(TvService.class.getName(), i.getComponent().getClassName());
        // Robolectric only records a started service, so buildService(...).create() makes a live
        // instance from the captured intent.
        TvService s = Robolectric.buildService(TvService.class, i).create().get();
        assertTrue(Harness.await(() -> note(Notification.EXTRA_TEXT).equals(Lang.t("n_connected")), 15000));
        assertEquals("Salon TV", note(Notification.EXTRA_TITLE));

        // The TV starts with power on and key 26 toggles it, so the notification text must turn to
        // the standby string.
        s.onStartCommand(new Intent(s, TvService.class).setAction("power"), 0, 1);
        assertTrue(tv.awaitLine("key 26", 5000));
        assertTrue(Harness.await(() -> note(Notification.EXTRA_TEXT).equals(Lang.t("n_standby")), 5000));

        b.setKeepAlive(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(b.keepAlive());
        // Turning keep-alive off must record a stop of TvService.
        assertEquals(TvService.class.getName(), shadowOf(Harness.app()).getNextStoppedService().getComponent().getClassName());
    }
}
