package com.renrerix.remotecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;

// Hosts the bundled remote UI (assets/remote.html) in a WebView and exposes the native bridge
// as window.BrK. Bridge actions are only honoured while the WebView shows a bundled asset page
// (see bridgeOriginOk()).
//
// Without a known TV, once the intro has been seen and "pair later" was not chosen, the activity
// hands off to PairActivity and finishes. Otherwise it stays and pushes the TV link state into
// the page, and owns the ads, in-app billing and the LAN relay.
public class WebActivity extends Activity implements SleepTimer.Host, TvLink.Ui {
    /**
     * Preference file and keys shared with other classes, so renaming any of these orphans values
     * already stored on devices.
     */
    static final String PREFS = "brk";
    static final String KEY_NAME = "tv_name";
    static final String KEY_IP = "tv_ip";
    static final String KEY_FP = "tv_fp";
    static final String KEY_PAIR_LATER = "pair_later"; // set when pairing was skipped so the unpaired screen stays put.
    static final String KEY_INTRO_DONE = "intro_done"; // quick intro seen (first run only).
    // Paired box: stored apart from the TV fields above.
    static final String KEY_BOX_IP = "box_ip", KEY_BOX_FP = "box_fp", KEY_BOX_NAME = "box_name";
    static final String KEY_MAC = "tv_mac"; // optional Wake-on-LAN MAC

    private WebView web;
    private TvLink  link;   // the app-wide TV connection (TvLink.get)
    private boolean firstRun;             // opened with no known TV and the intro not yet seen
    private RelayServer relay;            // LAN control relay: lets a phone's browser drive the TV
    private BillingManager billing;       // store purchase for Pro
    private AdsManager ads;               // ads laid out around the WebView

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // Fires the native sleep timer when its time is up (armed by armSleepTick()).
    private final Runnable sleepTick = () -> SleepTimer.fire(this, () -> {});

    // Shut the LAN relay after a short grace so quick rotations / sheets do not thrash it.
    private final Runnable stopRelayDelayed = this::stopRelayInternal;

    // The page our WebView is currently rendering (kept in sync via onPageStarted/Finished).
    // Checked by the JS bridge to make sure the call comes from our own asset.
    private volatile String pageUrl = "";

    // True once a TV has been paired, i.e. there is something concrete to reconnect to.
    private boolean tvKnown() {
        SharedPreferences p = prefs();
        return p.getBoolean("paired", false) || !p.getString(KEY_IP, "").isEmpty();
    }

    private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

    // Sanity check that the JS that just called us comes from our own bundled asset and not
    // from some other page the WebView may have loaded.
    private boolean bridgeOriginOk() {
        // Read once into a local so both prefix checks see the same value even if a navigation
        // updates the field meanwhile.
        String url = pageUrl;
        return url != null && (url.startsWith("file:///android_asset/")
                || url.startsWith("file:///android_res/"));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Failures are swallowed so startup continues without it.
        try { SoftCert.init(this); } catch (Exception ignored) {}
        SharedPreferences p = prefs();
        boolean known = tvKnown();
        // Computed before the redirect below, since the redirect is skipped on a first run so the
        // intro can show.
        firstRun = !known && !p.getBoolean(KEY_INTRO_DONE, false);

        // No TV yet and the intro already seen: go pair, unless the user chose "pair later";
        // then the unpaired UI in remote.html is shown instead.
        if (!known && !firstRun && !p.getBoolean(KEY_PAIR_LATER, false)) {
            startActivity(new Intent(this, PairActivity.class));
            finish();
            return;
        }

        link = TvLink.get(this);

        try {
            web = new WebView(this);
        } catch (Throwable e) {
            // WebView missing/broken: we cannot render the UI at all.
            Lang.init();
            Toast.makeText(this, Lang.t("err_webview"), Toast.LENGTH_LONG).show();
            web = null;
            finish();
            return;
        }
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);          // necessary: our UI is JS + local assets only
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(true);            // bundled HTML in assets
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);

        web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return handleNav(req != null ? req.getUrl() : null);
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleNav(url != null ? Uri.parse(url) : null);
            }
            // file: loads pass through. http/https/market/mailto links are handed to the system
            // and never loaded here; any other scheme is silently denied.
            private boolean handleNav(Uri uri) {
                if (uri == null) return false;
                String scheme = uri.getScheme();
                if ("file".equalsIgnoreCase(scheme)) return false;
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                        || "market".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception ignored) { /* no handler installed: nothing opens, still no load */ }
                    return true;
                }
                // Returning true cancels the load, so unknown schemes neither load here nor open
                // anywhere.
                return true;
            }
            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                WebActivity.this.pageUrl = url == null ? "" : url;
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                WebActivity.this.pageUrl = url == null ? "" : url;
                pushState();
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Page console output reaches logcat only in debuggable builds; returning true
                // marks every message handled either way.
                if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Log.i("BrKWeb", msg.message() + " @" + msg.sourceId() + ":" + msg.lineNumber());
                }
                return true;
            }
        });

        // The name BrK is the JS global the page calls; it must match remote.html.
        web.addJavascriptInterface(new Bridge(), "BrK");
        if (Build.VERSION.SDK_INT >= 26) {
            // keep autofill away from our UI
            web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // The callback re-sends the ad space whenever the ad layout changes.
        ads = new AdsManager(this, root, (top, bottom) -> pushAds());
        applyInsets();
        registerBack();
        // ?intro=1 on the very first open: the quick intro renders in place of the remote.
        web.loadUrl("file:///android_asset/remote.html" + (firstRun ? "?intro=1" : ""));

        // The LAN relay that lets a phone browser drive the TV through the shared link.
        relay = new RelayServer(getAssets());
        // Relay requests reach TvLink only through the main thread, the same thread every bridge
        // call posts to.
        relay.setWaker(() -> uiHandler.post(() -> link.wake()));
        relay.setReconnector(() -> uiHandler.post(() -> link.reconnectNow()));
        billing = new BillingManager(this);
        // The cached entitlement is applied before billing.start(), so ads follow the last known
        // state without waiting for the store.
        ads.setPro(billing.isProCached(), false);
        billing.addListener(new BillingManager.Listener() {
            @Override public void onProChanged(boolean owned) {
                pushJs("pro", owned ? "1" : "0");
                if (ads != null) ads.setPro(owned, true);
            }
            @Override public void onPrice(String p) { pushJs("proprice", p == null ? "" : p); }
            @Override public void onBillingMessage(String key) { pushJs("billing", key == null ? "" : key); }
        });
        billing.start();
    }

    // Solid dark backdrop behind the WebView and the system bars, with dark bar icons off.
    private void applyInsets() {
        getWindow().getDecorView().setBackgroundColor(0xFF0B1A12);
        web.setBackgroundColor(0xFF0B1A12);
        // No system contrast scrim on the bars.
        if (Build.VERSION.SDK_INT >= 29) {
            // Turns off the system scrim so the bars show the backdrop colour as is.
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }
        // Bar colours only below API 35.
        if (Build.VERSION.SDK_INT < 35) {
            getWindow().setStatusBarColor(0xFF0B1A12);
            getWindow().setNavigationBarColor(0xFF0B1A12);
        }
        setLightBars(false);
    }

    // Light system bars (dark icons) on or off.
    private void setLightBars(boolean light) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c == null) return;
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask limits the change to these two flags; other appearance bits are left
            // untouched.
            c.setSystemBarsAppearance(light ? mask : 0, mask);
        } else {
            View dv = getWindow().getDecorView();
            int flags = dv.getSystemUiVisibility();
            int lightFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
            dv.setSystemUiVisibility(light ? flags | lightFlags : flags & ~lightFlags);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Register as the sleep timer host regardless of tvKnown().
        SleepTimer.host = new WeakReference<>(this);
        // Cancels a relay shutdown queued by onStop, so returning within the 2.5 s grace keeps the
        // relay and its share address alive.
        uiHandler.removeCallbacks(stopRelayDelayed);
        // onCreate may have left early without a WebView; none of the UI wiring below applies
        // then.
        if (web == null) return;
        link.setUi(this);
        boolean known = tvKnown();
        if (known) link.setUiVisible(true);
        // A TV is known and "keep connected" is on: make sure the service is running.
        if (known && TvService.enabled(this)) { askNotificationsOnce(); TvService.start(this); }
        armSleepTick();
        pushState();
        if (ads != null && !firstRun) ads.onStart();
    }

    @Override protected void onResume()  { super.onResume();  if (ads != null) ads.onResume(); }
    @Override protected void onPause()   { if (ads != null) ads.onPause(); super.onPause(); }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ads != null) ads.onConfigurationChanged();
    }

    @Override protected void onStop() {
        // The tick is re-armed from the stored deadline in the next onStart, so dropping it here
        // loses nothing.
        uiHandler.removeCallbacks(sleepTick);
        if (link != null) {
            link.setUiVisible(false);
            link.clearUi(this);
        }
        // Shut the LAN relay after a grace window rather than synchronously, so brief visibility
        // churn (rotation, system sheets) does not keep flipping its listener.
        uiHandler.removeCallbacks(stopRelayDelayed);
        uiHandler.postDelayed(stopRelayDelayed, 2500L);
        super.onStop();
    }

    // API 33+ needs POST_NOTIFICATIONS at runtime; we ask only once.
    private void askNotificationsOnce() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences p = prefs();
        if (p.getBoolean("notif_asked", false)) return;
        // Flag is written before the request, so a denied or dismissed prompt is never shown
        // again.
        p.edit().putBoolean("notif_asked", true).apply();
        requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 1);
    }

    // Back: from a sub-page return to the remote; on the remote let the page handle it
    // (window.brkBack), otherwise move the task to the back.
    private void handleBack() {
        if (web == null) { finish(); return; }
        String cur = web.getUrl();
        // Any URL still containing remote.html, including the ?intro=1 form, counts as the remote
        // page.
        if (cur != null && !cur.contains("remote.html")) {
            web.loadUrl("file:///android_asset/remote.html");
            return;
        }
        // The double negation makes the result a JSON boolean, so a page without brkBack yields
        // "false" and the task goes to the back instead of staying.
        web.evaluateJavascript("!!(window.brkBack&&window.brkBack())", res -> {
            if (!"true".equals(res)) {
                moveTaskToBack(true);
            }
        });
    }

    // API 33+ back callback registration; older versions go through onBackPressed().
    private void registerBack() {
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }
    @Override public void onBackPressed() { handleBack(); }

    private void stopRelayInternal() {
        if (relay != null && relay.isRunning()) relay.stop();
    }

    // ─── TvLink.Ui: the link tells the page what is happening. ───
    @Override public void onConn(String state) { pushJs("conn", state); syncRelay(); }
    @Override public void onReady(String name) {
        if (name != null && !name.isEmpty()) pushJs("name", name);
        pushJs("ready", "");
        syncRelay();
    }
    @Override public void onVolume(String volume) {
        pushJs("volume", volume);                // "|m" when muted
        // The relay shows the volume text with the "|m" mute marker replaced by " muet".
        if (relay != null) relay.volumeStr = volume.replace("|m", " muet");
    }
    @Override public void onPower(boolean on) { pushJs("power", on ? "1" : "0"); }
    @Override public void onToast(String msg) { pushJs("toast", msg); }
    @Override public void onWaking(boolean waking) { pushJs("waking", waking ? "1" : "0"); }

    // Point the LAN relay at the current client; resynced on every callback so it never holds
    // a stale one.
    private void syncRelay() {
        if (relay == null) return;
        // Null when the link is not ready, which also marks the relay disconnected.
        TvClient c = link.readyClient();
        relay.tv = c;
        relay.connected = (c != null);
        relay.tvName = link.name();
    }

    // Replay the whole known app state into the page.
    private void pushState() {
        if (link == null) return;
        // Without a paired TV the page gets "nopair" whatever the link state is.
        pushJs("conn", tvKnown() ? link.state() : "nopair"); // really unpaired vs "link not up yet"
        pushJs("waking", link.isWaking() ? "1" : "0");
        String name = link.name();
        if (!name.isEmpty()) pushJs("name", name);
        if (link.isReady()) {
            pushJs("ready", "");
            if (!link.volume().isEmpty()) pushJs("volume", link.volume());
            // Null while the power state is unknown; nothing is sent then.
            Boolean p = link.powered();
            if (p != null) pushJs("power", p ? "1" : "0");
        }
        long left = SleepTimer.remainingMs(this);
        // Remaining time in whole minutes, rounded up: 61,000 ms gives (61,000 + 59,999) / 60,000
        // = 2, exactly 60,000 ms gives 1, anything at or below zero gives 0.
        pushJs("sleepleft", String.valueOf(left > 0 ? (left + 59_999L) / 60_000L : 0));
        pushAds();
        if (billing != null) {
            pushJs("pro", billing.isProCached() ? "1" : "0");
            String cached = billing.cachedPrice();
            if (cached != null && !cached.isEmpty()) pushJs("proprice", cached);
        }
    }

    // Keep a tick armed for the remaining sleep time. A due timer fires now, unless it is
    // older than 15 minutes; then it is cancelled.
    private void armSleepTick() {
        uiHandler.removeCallbacks(sleepTick);
        long left = SleepTimer.remainingMs(this);
        // A future deadline is re-armed for exactly the time left; re-running this after
        // schedule() or in onStart replaces any earlier tick.
        if (left > 0) { uiHandler.postDelayed(sleepTick, left); return; }
        long sleepAt = prefs().getLong("sleep_at", 0);
        if (sleepAt == 0) return;                              // nothing armed
        // The stored "sleep_at" is compared with the current time; 900,000 ms is 15 minutes, so a
        // timer that came due while the app was away fires on return only within that window.
        if (System.currentTimeMillis() - sleepAt > 900000L) {
            SleepTimer.cancel(this);                             // stale: purge it
            pushJs("sleepleft", "0");
            return;
        }
        uiHandler.post(sleepTick);
    }
    @Override public void onSleepFired() { pushJs("sleepleft", "0"); }

    // Pro features are gated on the cached entitlement.
    private boolean isProGate() { return billing != null && billing.isProCached(); }

    // Tell the page the ad space; posted to the main thread because evaluateJavascript()
    // must run there.
    private void pushAds() {
        if (ads == null) return;
        // Ad space as "top,bottom" in dp.
        final String js = "window.brkAds&&window.brkAds(" + ads.spaceTopDp() + "," + ads.spaceBottomDp() + ")";
        uiHandler.post(() -> { if (web != null) web.evaluateJavascript(js, null); });
    }

    private void pushJs(final String type, final String value) {
        String v = value == null ? "" : value;
        // Backslashes are doubled first so the escapes added for quotes are not doubled again:
        // it's becomes it\'s, a\b becomes a\\b. Raw line breaks would end the single-quoted JS
        // literal, so they become spaces. Only the value is escaped; type goes in as is, so
        // callers pass fixed literals only.
        String esc = v.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ");
        // Posted because evaluateJavascript() must run on the main thread, which also makes pushJs
        // usable from any callback thread.
        uiHandler.post(() -> {
            if (web == null) return;
            web.evaluateJavascript(
                    "window.brkEvent&&window.brkEvent('" + type + "','" + esc + "')",
                    null);
        });
    }

    @Override protected void onDestroy() {
        // Cleared first so no queued JS push, sleep tick or relay stop runs against objects
        // released below.
        uiHandler.removeCallbacksAndMessages(null);
        // Each field is null-checked because onCreate can return before any of them were created.
        if (link != null) link.clearUi(this);
        stopRelayInternal();
        if (billing != null) billing.destroy();
        if (ads != null) { ads.destroy(); ads = null; }
        // Nulled after destroy so any late posted runnable sees null and skips
        // evaluateJavascript().
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    // ─── Bridge: JS to TV ───
    // Exposed as window.BrK. Actions are ignored unless the calling page is a bundled asset.
    public class Bridge {

        // Send a raw key code.
        @JavascriptInterface
        public void key(int code) {
            if (!bridgeOriginOk()) return;
            // Bridge calls arrive off the main thread; TV actions are posted so TvLink runs on the
            // main thread only.
            uiHandler.post(() -> link.sendKey(code));
        }
        // Send text to the TV.
        @JavascriptInterface
        public void text(String s) {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> link.sendText(s));
        }
        @JavascriptInterface
        public void power() {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> link.power());
        }
        // Manual reconnect button.
        @JavascriptInterface
        public void reconnect() {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> link.reconnectNow());
        }
        @JavascriptInterface public boolean connected() {
            return link.isReady();
        }
        // Wake the TV; progress is reported through the "waking" event.
        @JavascriptInterface
        public void wake() {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> link.wake());
        }
        // Launch a cast target on the TV; the result comes back as a "castresult" event
        // ("<targetKey>:1" or "<targetKey>:0").
        @JavascriptInterface
        public void castLaunch(String targetKey) {
            if (!bridgeOriginOk()) return;
            // Not posted; the result callback goes through pushJs, which posts itself.
            CastWake.launch(link.ip(), targetKey,
                    ok -> pushJs("castresult", targetKey + ":" + (ok ? "1" : "0")));
        }
        // Open an app link on the TV.
        @JavascriptInterface
        public void openTvApp(String uri) {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> link.sendAppLink(uri));
        }

        // Keep connected in background (TvService); enabling asks for notification permission once.
        @JavascriptInterface
        public boolean keepAlive() { return TvService.enabled(WebActivity.this); }
        @JavascriptInterface
        public void setKeepAlive(final boolean on) {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> {
                // Asked before enabling, so the service notification can be shown once the service
                // starts.
                if (on) askNotificationsOnce();
                TvService.setEnabled(WebActivity.this, on);
            });
        }
        // Arm the native sleep countdown.
        @JavascriptInterface
        public void sleepTimer(final int minutes) {
            if (!bridgeOriginOk()) return;
            // Re-arming after schedule() replaces any pending tick with the new deadline.
            uiHandler.post(() -> { SleepTimer.schedule(WebActivity.this, minutes); armSleepTick(); });
        }
        // Cancel the pending countdown and stop the tick.
        @JavascriptInterface
        public void cancelSleepTimer() {
            if (!bridgeOriginOk()) return;
            // Removing the tick as well stops a deadline already posted from firing after the
            // cancel.
            uiHandler.post(() -> { SleepTimer.cancel(WebActivity.this); uiHandler.removeCallbacks(sleepTick); });
        }
        // Minutes to sleep, rounded up; 0 if not set.
        @JavascriptInterface
        public int sleepLeft() {
            long left = SleepTimer.remainingMs(WebActivity.this);
            return left > 0 ? (int) ((left + 59_999L) / 60_000L) : 0;
        }
        @JavascriptInterface
        public void setLightBars(final boolean light) {
            uiHandler.post(() -> WebActivity.this.setLightBars(light));
        }

        @JavascriptInterface
        public String adInsets() {
            AdsManager a = ads;
            // "0,0" when no ads manager exists, same format as pushAds.
            return a == null ? "0,0" : (a.spaceTopDp() + "," + a.spaceBottomDp());
        }

        @JavascriptInterface
        public void setChrome(final String bg, final boolean light) {
            if (!bridgeOriginOk() || bg == null) return;
            // An unparsable colour falls back to the default backdrop colour.
            uiHandler.post(() -> { if (ads != null) ads.setChrome(AdsManager.parseColor(bg, 0xFF0B1A12), light); });
        }

        // Ads privacy options entry (settings).
        @JavascriptInterface
        public boolean adsPrivacyRequired() {
            return ads != null && ads.privacyOptionsRequired();
        }
        @JavascriptInterface
        public void adsPrivacy() {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> { if (ads != null) ads.showPrivacyOptions(); });
        }

        @JavascriptInterface
        public boolean hasIr() {
            return Ir.hasEmitter(WebActivity.this);
        }
        // Pro: send an NEC IR code at 38 kHz.
        @JavascriptInterface
        public void irNec(int address, int command) {
            // Both the page origin and the cached Pro entitlement are checked on every call; the
            // transmit runs on the calling bridge thread.
            if (!bridgeOriginOk() || !isProGate()) return;
            Ir.transmit(WebActivity.this, 38000, Ir.nec(address, command));
            buzz();
        }
        // Pro: extended NEC.
        @JavascriptInterface
        public void irNecExt(int address, int command) {
            if (!bridgeOriginOk() || !isProGate()) return;
            Ir.transmit(WebActivity.this, 38000, Ir.necExt(address, command));
            buzz();
        }
        // Pro: Samsung IR code.
        @JavascriptInterface
        public void irSamsung(int address, int command) {
            if (!bridgeOriginOk() || !isProGate()) return;
            Ir.transmit(WebActivity.this, 38000, Ir.samsung(address, command));
            buzz();
        }
        // Remember the haptics setting.
        @JavascriptInterface
        public void setHaptics(boolean on) {
            if (!bridgeOriginOk()) return;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("haptics", on).apply();
        }
        // Short vibration, only if haptics are on.
        private void buzz() {
            // Haptics default to on when never set.
            if (!getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("haptics", true)) return;
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // A 12 ms pulse.
                if (v != null) v.vibrate(12);
            } catch (Exception ignored) {}
        }

        // Pair with a new TV: open the pairing flow on top.
        @JavascriptInterface
        public void pairNewTv() {
            if (!bridgeOriginOk()) return;
            startActivity(new Intent(WebActivity.this, PairActivity.class));
        }
        // Intro done: remember it, and open pairing if no TV is known yet.
        @JavascriptInterface
        public void introDone() {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_INTRO_DONE, true).apply();
                if (!tvKnown()) {
                    startActivity(new Intent(WebActivity.this, PairActivity.class));
                    // Finishing leaves only the pairing screen, so back does not return to the
                    // intro.
                    finish();
                }
            });
        }
        // IP of the TV.
        @JavascriptInterface
        public String ip() { return link.ip(); }
        // Name of the paired box, empty when unknown.
        @JavascriptInterface
        public String boxName() { return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_BOX_NAME, ""); }
        // Open the pairing flow for a box.
        @JavascriptInterface
        public void pairBox() {
            if (!bridgeOriginOk()) return;
            startActivity(new Intent(WebActivity.this, PairActivity.class).putExtra("box", true));
        }
        // Paired TV name.
        @JavascriptInterface
        public String tvName() { return link.name(); }
        // App version, shown on the settings menu.
        @JavascriptInterface
        public String version() {
            // "" when the package info cannot be read.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }
        // Open an https or mailto link outside the app.
        @JavascriptInterface
        public void openUrl(String url) {
            // Narrower than in-page navigation: only https and mailto leave the app from here.
            if (!bridgeOriginOk() || url == null) return;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"mailto".equalsIgnoreCase(scheme)) return;
            uiHandler.post(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (Exception ignored) {}
            });
        }

        // LAN control relay
        @JavascriptInterface
        public String localIp() { return RelayServer.localIp(); }
        @JavascriptInterface
        public int relayPort() { return relay != null ? relay.getPort() : RelayServer.PORT; }
        @JavascriptInterface
        public boolean relayRunning() { return relay != null && relay.isRunning(); }
        // Start the relay if needed and return its share address.
        @JavascriptInterface
        public String startRelay() {
            if (!bridgeOriginOk()) return "";
            if (relay == null) return "";
            // Starting is skipped if already running, so repeated calls keep the same listener.
            if (!relay.isRunning()) relay.start();
            // The relay gets the current client right away rather than waiting for the next link
            // callback, on the main thread as the link callbacks do.
            uiHandler.post(WebActivity.this::syncRelay);
            // Returns "" when the origin check fails or no relay exists.
            return relay.shareUrl();
        }
        @JavascriptInterface
        public void stopRelay() {
            if (!bridgeOriginOk()) return;
            stopRelayInternal();
        }
        @JavascriptInterface
        public String relayUrl() { return (bridgeOriginOk() && relay != null) ? relay.shareUrl() : ""; }

        // System share sheet for a text; errors are ignored.
        @JavascriptInterface
        public void share(String text) {
            if (!bridgeOriginOk()) return;
            uiHandler.post(() -> {
                try {
                    Intent s = new Intent(Intent.ACTION_SEND);
                    s.setType("text/plain");
                    s.putExtra(Intent.EXTRA_TEXT, text);
                    // A null chooser title leaves the title to the system.
                    startActivity(Intent.createChooser(s, null));
                } catch (Exception ignored) {}
            });
        }

        // Pro state from the local entitlement cache.
        @JavascriptInterface
        public boolean isPro() { return isProGate(); }
        @JavascriptInterface
        public void buyPro() {
            if (!bridgeOriginOk() || billing == null) return;
            uiHandler.post(() -> billing.buy());
        }
        // Settings "restore purchase".
        @JavascriptInterface
        public void restorePro() {
            if (!bridgeOriginOk() || billing == null) return;
            uiHandler.post(() -> billing.restore());
        }
        // Cached store price for the upgrade badge ("" without billing).
        @JavascriptInterface
        public String getProPrice() { return billing == null ? "" : billing.cachedPrice(); }

    }
}
