package com.renrerix.remotecontrol;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TvStandIn;

/** Job 5: connect and stay connected, through the launched remote. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private TvStandIn tv;

    @Before public void setUp() throws Exception {
        Harness.reset();
        tv = Harness.startTv(Harness.TV_IP);
        Harness.storeTv(tv);
    }

    @After public void tearDown() { tv.stop(); }

    @Test public void connectsAndPushesTheTvState() {
        Harness.launch();
        assertTrue(Harness.await(() -> Harness.event("conn", "online"), 15000));
        assertTrue(Harness.await(() -> Harness.event("volume", "10/100") && Harness.event("power", "1"), 5000));
        assertTrue(Harness.event("ready", ""));
        assertTrue(Harness.event("name", "Salon TV"));
    }
}
