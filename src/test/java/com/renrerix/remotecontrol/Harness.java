package com.renrerix.remotecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import standin.TvStandIn;

/** Shared fixtures: the TV stand-in, a Wi-Fi LAN on loopback, a stored TV, the launched remote. */
final class Harness {
    /** The stand-in TV's address (another 127.0.0.x keeps parallel runs apart). */
    static final String TV_IP = System.getProperty("tv.ip", "127.0.0.2");

    /** Records every script WebActivity evaluates in the page (registered in robolectric.properties). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> js = new CopyOnWriteArrayList<>();

        @Implementation
        @Override protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            js.add(script);
            super.evaluateJavascript(script, cb);
        }
    }

    /** The remote the last test launched, closed by the next reset() so that its link stays quiet. */
    private static ActivityController<WebActivity> last;

    private Harness() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return app().getSharedPreferences(WebActivity.PREFS, Context.MODE_PRIVATE); }

    /** A fresh app-wide link for each test, no events from the last one, and a Wi-Fi LAN. */
    static void reset() throws Exception {
        if (last != null) last.pause().stop().destroy();
        last = null;
        Field f = TvLink.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Page.js.clear();
        wifi("127.0.0.1");
    }

    /** A Wi-Fi network whose own address is ip/24 (the sweep then stays on 127.0.0.x). */
    static void wifi(String ip) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        Network n = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(n, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(ip + "/24"));
        shadowOf(cm).setLinkProperties(n, lp);
    }

    /** The stand-in on addr; its key file is kept so that its fingerprint stays the same. */
    static TvStandIn startTv(String addr) throws Exception {
        return TvStandIn.start(addr, "Salon TV", "AA:BB:CC:DD:EE:01", new File("target/standin-" + addr + ".p12"));
    }

    /** The phone's certificate paired with the stand-in, and the stand-in stored as the TV. */
    static void storeTv(TvStandIn tv) throws Exception {
        SoftCert.init(app());
        tv.paired.add(TvTrust.fingerprint(SoftCert.cert()));
        prefs().edit().putString(WebActivity.KEY_IP, TV_IP).putString(WebActivity.KEY_FP, tv.fingerprint)
                .putString(WebActivity.KEY_NAME, "Salon TV").putBoolean("paired", true).apply();
    }

    /** WebActivity started and resumed, its page loaded. */
    static WebActivity launch() {
        last = Robolectric.buildActivity(WebActivity.class).setup();
        WebActivity a = last.get();
        WebView w = web(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        return a;
    }

    /** The WebView: first child of the activity's root frame. */
    static WebView web(WebActivity a) {
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static WebActivity.Bridge bridge(WebActivity a) {
        return (WebActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("BrK");
    }

    /** True once the page got brkEvent(type, value). */
    static boolean event(String type, String value) {
        return Page.js.contains("window.brkEvent&&window.brkEvent('" + type + "','" + value + "')");
    }

    /** Runs the main looper, its clock kept with real time (the app's own clock), until the condition holds. */
    static boolean await(BooleanSupplier c, long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (c.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return c.getAsBoolean();
    }
}
