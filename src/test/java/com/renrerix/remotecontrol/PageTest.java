/*
 * Reads remote.html from the app's assets and checks it against WebActivity.Bridge. Each BrK.name(
 * call in the page must name a public Bridge method annotated @JavascriptInterface. Every event
 * type the app pushes needs a case in the page, and the page must assign window.brkAds and
 * window.brkBack.
 */
package com.renrerix.remotecontrol;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: remote.html calls only bridge methods and handles every event the app pushes. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Before public void setUp() throws Exception { Harness.reset(); }

    @Test public void pageMatchesTheBridgeAndTheEvents() throws Exception {
        String html;
        try (InputStream in = Harness.app().getAssets().open("remote.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("BrK\\.(\\w+)\\(").matcher(html);
        int calls = 0;
        while (m.find()) {
            boolean ok = false;
            for (Method x : WebActivity.Bridge.class.getMethods())
                ok |= x.getName().equals(m.group(1)) && x.isAnnotationPresent(JavascriptInterface.class);
            // The method name is the failure message, so a failing run names the bad call.
            assertTrue(m.group(1), ok);
            calls++;
        }
        // Requires at least one match, so a page with no bridge calls cannot pass.
        assertTrue(calls > 0);
        for (String t : "conn ready name volume power waking toast sleepleft castresult pro proprice billing".split(" "))
            assertTrue(t, html.contains("case '" + t + "'"));
        // (?s) lets . cross line breaks, so both assignments may sit anywhere in the file.
        assertTrue(html.matches("(?s).*window\\.brkAds\\s*=.*") && html.matches("(?s).*window\\.brkBack\\s*=.*"));
    }
}
