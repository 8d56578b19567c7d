/*
 * Shows up to two banner ads, one at the top and one at the bottom of the given FrameLayout, but
 * only after the first onStart and once the purchase state says the user is not Pro (or a 3 s wait
 * runs out). Startup goes maybeStart, then the consent request, then initSdk, which starts the ads
 * SDK on a worker thread and posts back to refresh on the main thread. refresh is the central
 * pass: for each Slot it asks want whether the banner may appear, creates and loads the AdView,
 * sets visibility, and reports the reserved space in dp to Host. Window insets and setChrome feed
 * the slot layout and colors. After destroy, most entry points return early.
 */
package com.renrerix.remotecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public final class AdsManager {

    /**
     * Called from refresh only when the top or bottom reserve differs from the last reported pair.
     */
    public interface Host {
        /**
         * Hauteur (dp) réservée en haut et en bas pour les bannières,
         * barres système comprises. 0 = rien.
         */
        void onAdSpace(int topDp, int bottomDp);
    }

    private static final String TAG = "BrKAds";

    /**
     * Height of AdSize.BANNER, used both for the slot height and for the reserve sent to Host.
     */
    private static final int BANNER_DP = 50;

    /**
     * The top gap ends up below the top banner, the bottom gap above the bottom banner, through
     * the ad's top margin in layout.
     */
    private static final int GAP_TOP_DP = 10;
    private static final int GAP_BOTTOM_DP = 14;
    //  Hauteur d'écran minimale (dp) pour afficher chaque bannière.
    private static final int MIN_H_TOP_DP = 720;
    /**
     * Both thresholds are compared in want against Configuration.screenHeightDp.
     */
    private static final int MIN_H_BOTTOM_DP = 600;

    //  30 s, 1 min, 2 min, puis 5 min entre deux essais.
    private static final long[] RETRY_MS = {30_000, 60_000, 120_000, 300_000};
    //  Délai laissé pour connaître l'état Pro avant de lancer la pub.
    private static final long PRO_WAIT_MS = 3_000;

    private final Activity act;
    private final FrameLayout root;
    private final Host host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Pixels per dp, used by px and to turn pixel reserves back into dp.
     */
    private final float density;

    private final Slot top, bottom;
    /**
     * statusPx and navPx are in pixels, copied from the last insets, and feed both Slot.layout and
     * the reserves.
     */
    private int chrome = 0xFF0B1A12, statusPx, navPx;
    private boolean lightChrome, imeVisible;
    /**
     * Volatile so the getters can be read from other threads; written only inside refresh.
     */
    private volatile int spaceTopDp, spaceBottomDp;

    /**
     * sdkStarted keeps the consent path to one run per instance; proKnown becomes true through
     * setPro or the timeout.
     */
    private boolean started, sdkStarted, pro, proKnown, destroyed;
    /**
     * If the purchase state is still unknown PRO_WAIT_MS after the first onStart, it is treated as
     * known and startup goes on with the last pro value, false by default.
     */
    private final Runnable proTimeout = () -> {
        proKnown = true;
        maybeStart();
    };

    /**
     * Construit les deux emplacements sans rien charger : le chargement
     * attend {@link #onStart()} et l'état de l'achat.
     */
    public AdsManager(Activity act, FrameLayout root, Host host) {
        this.act = act;
        this.root = root;
        this.host = host;
        this.density = act.getResources().getDisplayMetrics().density;

        this.top = new Slot(true, act.getString(R.string.admob_banner_top));
        this.bottom = new Slot(false, act.getString(R.string.admob_banner_bottom));
        // Added after the existing children, so FrameLayout draws both boxes above them.
        root.addView(top.box);
        root.addView(bottom.box);

        //  Suit les barres système et le clavier.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            readInsets(insets);
            // Returned unchanged, so the insets are not consumed here.
            return insets;
        });
        // Asks for an initial insets pass so statusPx and navPx are filled before banners are laid
        // out.
        root.requestApplyInsets();
    }

    public void onStart() {
        if (destroyed) return;
        if (!started) {
            started = true;
            // The timeout is posted only on the first onStart; later starts just retry maybeStart.
            ui.postDelayed(proTimeout, PRO_WAIT_MS);
        }
        maybeStart();
    }

    public void onResume() {
        if (top.ad != null) top.ad.resume();
        if (bottom.ad != null) bottom.ad.resume();
    }

    public void onPause() {
        if (top.ad != null) top.ad.pause();
        if (bottom.ad != null) bottom.ad.pause();
    }

    public void onConfigurationChanged() {
        refresh();
    }

    public void destroy() {
        // Set first so consent, load and init callbacks arriving later do nothing; the removal
        // cancels proTimeout, pending retries and posted refreshes alike.
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        top.destroy();
        bottom.destroy();
        root.setOnApplyWindowInsetsListener(null);
    }

    /**
     * État de l'achat. {@code known} indique que l'état est sûr. En Pro,
     * les bannières sont détruites et le SDK n'est pas lancé.
     */
    public void setPro(boolean isPro, boolean known) {
        pro = isPro;
        // Pro ends the wait at once even when not confirmed, since Pro blocks ads either way;
        // setPro(false, false) leaves the timeout running.
        if (known || isPro) {
            proKnown = true;
            ui.removeCallbacks(proTimeout);
        }
        if (isPro) {
            top.destroy();
            bottom.destroy();
        }
        // With both slots destroyed, shown is false and refresh reports a zero reserve to Host.
        refresh();
        maybeStart();
    }

    private void maybeStart() {
        // Every guard must pass: destroyed false, started, not Pro, state known, and consent not
        // already begun.
        if (destroyed || !started || pro || !proKnown || sdkStarted) return;
        sdkStarted = true;
        startConsent();
    }

    private void startConsent() {
        final ConsentInformation ci = UserMessagingPlatform.getConsentInformation(act);
        // Kept for privacyOptionsRequired and showPrivacyOptions, which see null until this runs.
        this.consent = ci;
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        //  Consentement déjà connu, disponible tout de suite.
        if (ci.canRequestAds()) initSdk();

        // initSdk may run here and again in either callback; initCalled turns the later calls into
        // a refresh.
        ci.requestConsentInfoUpdate(act, params,
                () -> {
                    if (destroyed || act.isFinishing()) return;
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(act, fe -> {
                        if (fe != null) Log.w(TAG, "formulaire de consentement : " + fe.getMessage());
                        // A form error is only logged; init still runs if the consent now allows
                        // requests.
                        if (!destroyed && ci.canRequestAds()) initSdk();
                    });
                },
                error -> {
                    Log.w(TAG, "consentement : " + error.getMessage());
                    // On a failed update, whatever consent is already stored decides.
                    if (!destroyed && ci.canRequestAds()) initSdk();
                });
    }

    private boolean initCalled;

    private void initSdk() {
        // Repeat calls only refresh, and only after the SDK reported ready.
        if (initCalled) {
            if (sdkReady) refresh();
            return;
        }
        initCalled = true;

        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_PG)
                .build());

        //  Initialisation hors du fil principal, résultat repris sur celui-ci.
        final Context app = act.getApplicationContext();
        // sdkReady is set inside the posted runnable, so it changes only on the main thread.
        new Thread(() -> MobileAds.initialize(app, status -> ui.post(() -> {
            sdkReady = true;
            refresh();
        })), "BrKAdsInit").start();
    }

    /** Vrai si le formulaire d'options de confidentialité doit être proposé. */
    public boolean privacyOptionsRequired() {
        ConsentInformation ci = consent;
        return ci != null && ci.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptions() {
        if (destroyed || act.isFinishing()) return;
        UserMessagingPlatform.showPrivacyOptionsForm(act, fe -> {
            if (fe != null) Log.w(TAG, "options de confidentialité : " + fe.getMessage());
            // Closing the form may change consent; initSdk then either starts the SDK or just
            // refreshes.
            if (!destroyed && consent != null && consent.canRequestAds()) initSdk();
        });
    }

    private ConsentInformation consent;
    private boolean sdkReady;

    /** Couleur du fond des bannières (rendue opaque) ; {@code light} choisit
     *  la teinte du trait séparateur. */
    public void setChrome(int color, boolean light) {
        // Alpha is forced to opaque, e.g. 0x0B1A12 becomes 0xFF0B1A12; the separator is
        // translucent black on light chrome, translucent white otherwise.
        chrome = color | 0xFF000000;
        lightChrome = light;
        top.paint();
        bottom.paint();
    }

    @SuppressWarnings("deprecation")
    private void readInsets(WindowInsets insets) {
        int s, n;
        boolean ime;
        // From API 30 the bar and cutout insets and keyboard visibility are read directly; older
        // versions use stable insets and treat a system-window bottom larger than the stable
        // bottom (e.g. 800 vs 48 px) as an open keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            s = i.top;
            n = i.bottom;
            ime = insets.isVisible(WindowInsets.Type.ime());
        } else {
            s = insets.getStableInsetTop();
            n = insets.getStableInsetBottom();
            ime = insets.getSystemWindowInsetBottom() > insets.getStableInsetBottom();
        }
        // Unchanged passes stop here so they do not queue another refresh.
        if (s == statusPx && n == navPx && ime == imeVisible) return;
        statusPx = s;
        navPx = n;
        imeVisible = ime;
        // Deferred to a later main-loop turn rather than changing layout during the insets
        // dispatch.
        ui.post(this::refresh);
    }

    private int px(int dp) {
        // E.g. density 2.75 and 50 dp give 137.5, rounded to 138 px.
        return Math.round(dp * density);
    }

    /**
     * Ce qu'on a le droit d'afficher ici : en portrait seulement, selon la
     * hauteur d'écran, et sans clavier pour la bannière du bas.
     */
    private boolean want(Slot s) {
        if (destroyed || pro || !sdkReady) return false;
        Configuration c = act.getResources().getConfiguration();
        if (c.orientation != Configuration.ORIENTATION_PORTRAIT) return false;
        // The top banner ignores the keyboard; only the bottom one hides while it is visible.
        if (s.top) return c.screenHeightDp >= MIN_H_TOP_DP;
        return c.screenHeightDp >= MIN_H_BOTTOM_DP && !imeVisible;
    }

    private void refresh() {
        if (destroyed) return;
        for (Slot s : new Slot[]{top, bottom}) {
            boolean w = want(s);
            if (w && s.ad == null) s.create();
            // A load starts only when no load is running and no retry is pending, so after a
            // failure the retry timer is the only path to a new request.
            if (w && s.ad != null && !s.loaded && !s.loading && s.retry == null) s.load();
            s.show(w && s.loaded);
        }
        // Espace occupé par les bannières affichées, en dp.
        int topReserve = top.shown ? Math.round((statusPx + px(BANNER_DP) + px(GAP_TOP_DP)) / density) : 0;
        int bottomReserve = bottom.shown ? Math.round((px(GAP_BOTTOM_DP) + px(BANNER_DP) + navPx) / density) : 0;
        if (topReserve != spaceTopDp || bottomReserve != spaceBottomDp) {
            spaceTopDp = topReserve;
            spaceBottomDp = bottomReserve;
            if (host != null) host.onAdSpace(topReserve, bottomReserve);
        }
    }

    public int spaceTopDp() { return spaceTopDp; }

    public int spaceBottomDp() { return spaceBottomDp; }

    /**
     * Trims first; null or a malformed string throws, and any exception returns fallback.
     */
    public static int parseColor(String s, int fallback) {
        try {
            return Color.parseColor(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * One banner position: an always-present background box with a separator line, a lazily
     * created AdView, load flags and a retry backoff.
     */
    private final class Slot {
        final boolean top;
        final String unitId;
        final FrameLayout box;
        final View line;
        AdView ad;
        boolean loaded, loading, shown;
        int failures;
        Runnable retry;

        Slot(boolean top, String unitId) {
            this.top = top;
            this.unitId = unitId;

            box = new FrameLayout(act);
            box.setVisibility(View.GONE);
            box.setClickable(false);

            line = new View(act);
            // At least 1 px thick, placed on the edge facing the content: the bottom edge of the
            // top box, the top edge of the bottom box.
            box.addView(line, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, Math.max(1, px(1)),
                    top ? Gravity.BOTTOM : Gravity.TOP));
            paint();
        }

        void paint() {
            box.setBackgroundColor(chrome);
            line.setBackgroundColor(lightChrome ? 0x22000000 : 0x22FFFFFF);
        }

        void layout() {
            // E.g. density 2, top slot, statusPx 48: 100 + 20 + 48 = 168 px, with the ad pushed
            // below the status bar; the bottom ad sits after the gap, leaving navPx under it.
            int h = px(BANNER_DP) + px(top ? GAP_TOP_DP : GAP_BOTTOM_DP)
                    + (top ? statusPx : navPx);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, h,
                    top ? Gravity.TOP : Gravity.BOTTOM);
            box.setLayoutParams(lp);
            if (ad != null) {
                FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                clp.topMargin = top ? statusPx : px(GAP_BOTTOM_DP);
                ad.setLayoutParams(clp);
            }
        }

        void create() {
            ad = new AdView(act);
            ad.setAdSize(AdSize.BANNER);
            ad.setAdUnitId(unitId);
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loading = false;
                    loaded = true;
                    failures = 0;
                    // The banner is shown by the next refresh, not here.
                    ui.post(AdsManager.this::refresh);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError e) {
                    loading = false;
                    Log.w(TAG, (top ? "haut" : "bas") + " : échec " + e.getCode() + " " + e.getMessage());
                    // A failure after a successful load schedules nothing, so the slot keeps its
                    // loaded state.
                    if (!loaded) scheduleRetry();
                }
            });
            box.addView(ad);
            //  INVISIBLE, pas GONE : la vue reste mesurée pendant le chargement.
            box.setVisibility(View.INVISIBLE);
            layout();
        }

        void load() {
            if (ad == null || loading) return;
            loading = true;
            try {
                ad.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) {
                loading = false;
                Log.w(TAG, "loadAd", e);
                scheduleRetry();
            }
        }

        void scheduleRetry() {
            // failures 0, 1, 2 give 30 s, 60 s, 120 s; 3 and beyond stay at 300 s. A successful
            // load resets failures to 0.
            long wait = RETRY_MS[Math.min(failures, RETRY_MS.length - 1)];
            failures++;
            retry = () -> {
                // Clearing retry first lets the refresh below pass its retry == null check and
                // load again.
                retry = null;
                if (!destroyed) refresh();
            };
            ui.postDelayed(retry, wait);
        }

        void show(boolean v) {
            shown = v;
            if (ad == null) {
                box.setVisibility(View.GONE);
                return;
            }
            layout();
            // Wanted and loaded shows it; loaded but not wanted (e.g. landscape) hides it with
            // GONE; not yet loaded keeps INVISIBLE so loading goes on.
            box.setVisibility(v ? View.VISIBLE : (loaded ? View.GONE : View.INVISIBLE));
        }

        void destroy() {
            // Resets load state without touching failures, so a later refresh may create a fresh
            // AdView.
            if (retry != null) {
                ui.removeCallbacks(retry);
                retry = null;
            }
            if (ad != null) {
                try {
                    // Errors from removing or destroying the view are ignored; ad is cleared
                    // regardless.
                    box.removeView(ad);
                    ad.destroy();
                } catch (Exception ignored) {
                }
                ad = null;
            }
            loaded = false;
            loading = false;
            shown = false;
            box.setVisibility(View.GONE);
        }
    }
}
