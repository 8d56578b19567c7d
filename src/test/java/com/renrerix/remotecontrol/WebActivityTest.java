/*
 * Checks which page the launcher loads. A stored TV address with the paired flag gives plain
 * remote.html and a bridge. A first run gives remote.html with intro=1 and keeps the activity
 * open.
 */
package com.renrerix.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, the start: what the launcher shows on a first run and with a known TV. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Before public void setUp() throws Exception { Harness.reset(); }

    @Test public void knownTvOpensTheRemoteWithItsBridge() {
        Harness.prefs().edit().putString(WebActivity.KEY_IP, Harness.TV_IP).putBoolean("paired", true).apply();
        WebActivity a = Harness.launch();
        assertEquals("file:///android_asset/remote.html", shadowOf(Harness.web(a)).getLastLoadedUrl());
        assertNotNull(Harness.bridge(a));
    }

    @Test public void firstRunShowsTheIntro() {
        WebActivity a = Harness.launch();
        assertEquals("file:///android_asset/remote.html?intro=1", shadowOf(Harness.web(a)).getLastLoadedUrl());
        // The intro must not close the activity, even though no TV is known.
        assertTrue(!a.isFinishing());
    }
}
