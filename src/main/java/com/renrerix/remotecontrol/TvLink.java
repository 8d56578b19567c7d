package com.renrerix.remotecontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connexion TV courante, hors UI — gestion du cycle de vie, de la
 * résilience et du réveil.
 *
 * <p>Partagée : tous les écrans consomment la même instance, ils ne
 * possèdent pas chacun leur connexion. Elle suit la TV que disent les
 * préférences.
 *
 * <p>Elle se ferme seule une minute après que plus rien ne la regarde,
 * et relance la connexion sur un changement de réseau.
 */
public final class TvLink {

    /** État connecté, nommé pour l'interface. */
    public static final String S_ONLINE = "online";
    public static final String S_CONNECTING = "connecting";
    public static final String S_NOWIFI = "nowifi";
    public static final String S_OFFLINE = "offline";
    /** Le réseau sert, la TV n'est pas joignable : on cherche son adresse. */
    public static final String S_SEARCHING = "searching";
    public static final String S_UNPAIRED = "unpaired";

    /** Rappels vers l'écran de la manette. */
    public interface Ui {
        void onPower(boolean on);
        void onVolume(String s);
        void onConn(String state);
        void onReady(String tvName);
        void onWaking(boolean status);
        void onToast(String msg);
    }

    /** Observateur des changements d'état. */
    public interface Watcher {
        void onChanged();
    }

    // Manette au premier plan : réactive. Arrière-plan : économe.
    private static final long[] FG = {1000, 2000, 4000, 8000, 15000};
    private static final long[] BG = {5000, 10000, 20000, 30000};

    /**
     * Three minutes, in milliseconds.
     */
    private static final long WAKE_WINDOW = 180_000;

    private static final String TAG = "BrKLink";

    private final Context app;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private Ui uiCb;
    private Watcher watcher;
    private TvClient tv;
    /**
     * Bumped by every drop(). Locate threads and client callbacks capture it and ignore their
     * result once it no longer matches, so a closed client can never change the current state.
     */
    private int gen = 0;
    private int attempt = 0;
    private int rejects = 0;
    private boolean connecting = false;
    private boolean skipStoredIp = false;
    private boolean uiVisible = false;
    private boolean keepAlive = false;
    private boolean wakeHintShown = false;
    private boolean wakeFailed = false;
    private boolean finishWake = false;
    private long lastScanAt = 0;
    private long lastMdnsAt = 0;
    private long readyAt = 0;
    private long wakeAt = 0;
    private String conn = S_CONNECTING;
    private String lastVolume = "";
    private Boolean powered = null;
    /**
     * -1 means no key is waiting.
     */
    private int pendingKey = -1;
    private long pendingKeyAt = 0;
    private Network lastLan;
    private ConnectivityManager.NetworkCallback netCb;

    private static TvLink instance;

    public static synchronized TvLink get(Context app) {
        // Holds the application context, never an activity.
        if (instance == null) instance = new TvLink(app.getApplicationContext());
        return instance;
    }

    private TvLink(Context app) {
        this.app = app;
        TvScanner.refreshLan(app);
    }

    /**
     * Allumage via la box : on s'y connecte en fond et on lui envoie la
     * touche d'alimentation TV, qu'elle relaie en HDMI-CEC.
     */
    private void boxTvPower() {
        SharedPreferences sp = prefs();
        final String boxIp = sp.getString("box_ip", "");
        final String boxFp = sp.getString("box_fp", null);
        final String boxName = sp.getString("box_name", "");
        if (boxIp.isEmpty()) return;
        new Thread(() -> {
            String ip = boxIp;
            // La box a pu changer d'adresse : on la relocalise.
            if (!TvScanner.reachable(ip, TvClient.PORT, 900)) {
                ip = TvScanner.locate(app, null, boxFp, boxName, false, true);
                if (ip == null) { Log.w(TAG, "box injoignable"); return; }
                // Stores the new address for the next power-on through the box.
                sp.edit().putString("box_ip", ip).apply();
            }
            final CountDownLatch done = new CountDownLatch(1);
            TvClient c = new TvClient(ip, boxFp, new TvClient.Listener() {
                public void onReady() { done.countDown(); }
                public void onDisconnected(int r) { done.countDown(); }
                public void onStatus(String s) {}
                public void onVolume(int a, int b, boolean m) {}
            });
            c.connect();
            // Waits up to 6 s for either readiness or a disconnect.
            try { done.await(6, TimeUnit.SECONDS); }
            catch (InterruptedException ignored) {}
            if (c.isReady()) {
                c.sendKey(KeyEvent.KEYCODE_TV_POWER); // → CEC → TV
                Log.i(TAG, "box : touche TV (allumage HDMI-CEC) envoyée");
                // Pauses 700 ms after sending the key, before closing.
                try { Thread.sleep(700); } catch (InterruptedException ignored) {}
            } else {
                Log.w(TAG, "box : connexion impossible");
            }
            c.close();
        }, "BrKBox").start();
    }

    /*
     * Signaux de réveil : Cast vers l'adresse mémorisée et paquet
     * magique Wake-on-LAN vers les MAC connues.
     */
    private void sendWakeSignals() {
        String ip = ip();
        String mac = prefs().getString("tv_mac", "");
        CastWake.wake(ip);
        WakeOnLan.wake(mac, ip);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("brk", Context.MODE_PRIVATE);
    }

    /** Un écran est visible, ou la connexion doit être maintenue. */
    private boolean active() {
        return uiVisible || keepAlive;
    }

    /** Un réveil a été demandé il y a moins de trois minutes. */
    private boolean waking() {
        // onTvReady() sets wakeAt to 0, which ends the window at once.
        return System.currentTimeMillis() - wakeAt < WAKE_WINDOW;
    }

    /* --- API de l'UI ------------------------------------------------ */

    public void setUi(Ui ui) {
        this.uiCb = ui;
    }

    public void clearUi(Ui ui) {
        // Only the screen that registered can clear the callbacks, so a late detach cannot remove
        // a newer screen.
        if (this.uiCb == ui) this.uiCb = null;
    }

    public void setWatcher(Watcher w) {
        this.watcher = w;
    }

    /** La manette entre au premier plan : on monte la cadence. */
    public void setUiVisible(boolean visible) {
        this.uiVisible = visible;
        // Becoming visible restarts the backoff at its first 1 s step.
        if (visible) attempt = 0;
        activityChanged();
    }

    /** Maintient la connexion même sans écran visible. */
    public void setKeepAlive(boolean on) {
        this.keepAlive = on;
        activityChanged();
    }

    private void activityChanged() {
        // Any pending idle close is cancelled. It is posted again only when nothing is active.
        ui.removeCallbacks(closeIdle);
        if (active()) {
            registerNetwork();
            if (isReady()) {
                setConn(S_ONLINE);
            } else if (uiVisible) {
                ui.removeCallbacks(reconnect);
                connect();
            } else {
                // In the background without a link, the connection starts after 1 s instead of at
                // once.
                scheduleConnect(1000);
            }
        } else {
            ui.removeCallbacks(reconnect);
            unregisterNetwork();
            // Ferme la connexion après une minute sans activité.
            ui.postDelayed(closeIdle, 60_000);
        }
    }

    /** On oublie l'état de connexion et on repart de zéro. */
    public void reset() {
        drop();
        attempt = 0;
        rejects = 0;
        skipStoredIp = false;
        lastScanAt = 0;
        lastMdnsAt = 0;
        lastVolume = "";
        powered = null;
        conn = S_CONNECTING;
        changed();
    }

    /* --- État pour l'UI --------------------------------------------- */

    public boolean isReady() {
        return tv != null && tv.isReady();
    }

    public TvClient readyClient() {
        return isReady() ? tv : null;
    }

    public String state() {
        return conn;
    }

    public Boolean powered() {
        // Reports null while not connected, even if a power state is cached.
        return isReady() ? powered : null;
    }

    public boolean wakeFailed() {
        // A wake failure is reported only while there is no link. onTvReady() clears it.
        return wakeFailed && !isReady();
    }

    public boolean isWaking() {
        return waking() && !isReady();
    }

    public String volume() {
        return lastVolume;
    }

    /** Le nom mémorisé de l'appareil. */
    public String name() {
        return prefs().getString("tv_name", "");
    }

    /** L'adresse mémorisée. */
    public String ip() {
        return prefs().getString("tv_ip", "");
    }

    /* --- Envoi ------------------------------------------------------ */

    public void sendKey(int code) {
        if (isReady()) tv.sendKey(code);
        else keyOffline(code);
    }

    public void sendText(String text) {
        if (isReady()) tv.sendText(text);
        else keyOffline(-1);
    }

    public void sendAppLink(String url) {
        if (isReady()) tv.sendAppLink(url);
        else keyOffline(-1);
    }

    /** Marche : allume, ou envoie l'ordre d'extinction si déjà servie. */
    public void power() {
        // A manual press cancels the automatic power-on that would otherwise follow a wake.
        finishWake = false;
        if (isReady()) {
            tv.sendKey(KeyEvent.KEYCODE_POWER);
            return;
        }
        String ip = ip();
        new Thread(() -> {
            // Two tries with longer timeouts. A TV that misses only the first try still counts as
            // up.
            boolean up = TvScanner.reachable(ip, TvClient.PORT, 1200)
                    || TvScanner.reachable(ip, TvClient.PORT, 1500);
            ui.post(() -> {
                // The result is handled on the main thread, where the link state may have changed
                // during the probes.
                if (isReady()) {
                    // Le lien s'est fait entre-temps : l'ordre est juste.
                    tv.sendKey(KeyEvent.KEYCODE_POWER);
                } else if (up) {
                    // The TV answers but there is no link yet. The key is kept and replayed if the
                    // link comes back within 5 s.
                    keyOffline(KeyEvent.KEYCODE_POWER);
                } else {
                    // Injoignable : c'est cette touche qui allume.
                    wake();
                }
            });
        }, "BrKPower").start();
    }

    /** Réveille la TV : box, Cast et Wake-on-LAN, puis reconnexion. */
    public void wake() {
        // A second request inside the window only shows the toast. Signals are not sent again and
        // the timers are not restarted.
        if (waking()) {
            toast("waking");
            return;
        }
        wakeAt = System.currentTimeMillis();
        wakeHintShown = false;
        Log.i(TAG, "réveil demandé (MAC " + prefs().getString("tv_mac", "") + ")");
        boxTvPower();
        sendWakeSignals();
        // Relance toutes les quinze secondes tant que personne ne décroche.
        ui.removeCallbacks(wakeRepeat);
        ui.postDelayed(wakeRepeat, 15000);
        attempt = 0;
        skipStoredIp = false;
        toast("waking");
        if (uiCb != null) uiCb.onWaking(true);
        changed();
        ui.removeCallbacks(wakeTimeout);
        ui.postDelayed(wakeTimeout, WAKE_WINDOW);
        // An attempt already in progress is left to finish.
        if (active() && !connecting) scheduleConnect(1500);
    }

    /** Reconnexion immédiate, sauf si une tentative est déjà en cours. */
    public void reconnectNow() {
        attempt = 0;
        skipStoredIp = false;
        lastScanAt = 0;
        lastMdnsAt = 0;
        // The counters are reset even when returning early, so the running attempt's next retry
        // starts from the first step.
        if (connecting) return;
        drop();
        setConn(S_CONNECTING);
        ui.removeCallbacks(reconnect);
        connect();
    }

    /* --- Réseau ----------------------------------------------------- */

    /**
     * Envoi impossible hors connexion : la touche est gardée et rejouée si
     * le lien revient dans les cinq secondes.
     * {@code code} valant -1 n'enregistre rien à rejouer.
     */
    private void keyOffline(int code) {
        // With -1 nothing is stored, but a key stored earlier stays pending.
        if (code >= 0) {
            pendingKey = code;
            pendingKeyAt = System.currentTimeMillis();
        }
        // Without an active screen or keep-alive, the key is stored but no connection is started.
        if (!active()) return;
        if (!connecting) {
            // On n'attend pas : l'humain a parlé.
            attempt = 0;
            skipStoredIp = false;
            ui.removeCallbacks(reconnect);
            connect();
        }
        toast("reconnecting");
    }

    private void registerNetwork() {
        // Registers at most once. unregisterNetwork() clears the field.
        if (netCb != null) return;
        ConnectivityManager cm = (ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                ui.post(() -> {
                    if (!active()) return;
                    TvScanner.refreshLan(app);
                    // The first network seen is never counted as a change.
                    boolean changed = lastLan != null && !lastLan.equals(n);
                    lastLan = n;
                    if (!isReady()) {
                        attempt = 0;
                        scheduleConnect(600);
                        return;
                    }
                    // Connecté mais annoncé sans wifi : le réseau est revenu.
                    if (S_NOWIFI.equals(conn)) {
                        setConn(S_ONLINE);
                        return;
                    }
                    // Le réseau a changé : le lien TCP est peut-être déjà
                    // mort sans que nous le sachions encore — or un envoi
                    // dans le trou avale la touche en silence.
                    if (changed && System.currentTimeMillis() - readyAt > 3000) {
                        reconnectNow();
                    }
                });
            }
            @Override public void onLost(Network n) {
                ui.post(() -> {
                    if (!active()) return;
                    // Un autre réseau local peut rester disponible : on vérifie.
                    if (TvScanner.onLan(app)) return;
                    setConn(S_NOWIFI);
                });
            }
        };
        try {
            cm.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .build(), netCb);
        } catch (Exception e) {
            // Leaving it null lets the next activation try to register again.
            netCb = null;
        }
    }

    private void unregisterNetwork() {
        if (netCb == null) return;
        try {
            ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(netCb);
        } catch (Exception ignored) {}
        netCb = null;
    }

    /* --- Connexion -------------------------------------------------- */

    private final Runnable reconnect = this::connect;
    private final Runnable closeIdle = () -> {
        // Checks again because activity may have returned within the minute.
        if (!active()) drop();
    };

    /* Si le réveil n'a pas abouti en 3 minutes, on le DIT :
     * un toast discret au lieu d'un « réveil… » qui s'acharne en silence. */
    private final Runnable wakeTimeout = () -> {
        // Does nothing if the link came up. onTvReady() also cancels this timer.
        if (!isReady()) {
            if (uiCb != null) uiCb.onWaking(false);
            wakeFailed = true;
            changed();
            if (!wakeHintShown) { wakeHintShown = true; toast("wake_hint"); }
        }
    };

    /* Renvoie les signaux de réveil toutes les quinze secondes tant que la
     * TV ne répond pas, dans la limite de WAKE_WINDOW. */
    private final Runnable wakeRepeat = new Runnable() {
        @Override public void run() {
            // Stops once the window ends or the TV is ready. onTvReady() also removes it.
            if (waking() && !isReady()) {
                sendWakeSignals();
                ui.postDelayed(this, 15000);
            }
        }
    };

    private void scheduleConnect(long delayMs) {
        ui.removeCallbacks(reconnect);
        if (active()) ui.postDelayed(reconnect, delayMs);
    }

    private void scheduleRetry() {
        long delay;
        if (waking()) {
            // Pendant un réveil, on réessaie souvent.
            delay = 2000;
        } else {
            long[] steps = uiVisible ? FG : BG;
            // The index stops at the last step. For example, foreground attempt 7 waits 15000 ms
            // and background attempt 5 waits 30000 ms.
            delay = steps[Math.min(attempt, steps.length - 1)];
        }
        attempt++;
        scheduleConnect(delay);
    }

    private void connect() {
        ui.removeCallbacks(reconnect);
        if (!active() || connecting) return;
        if (isReady()) {
            setConn(S_ONLINE);
            return;
        }
        connecting = true;
        SharedPreferences p = prefs();
        String storedIp = p.getString("tv_ip", "");
        String storedFp = p.getString("tv_fp", null);
        String expectName = p.getString("tv_name", "");
        boolean probe = !skipStoredIp;
        boolean fastMode = uiVisible || waking();
        long now = System.currentTimeMillis();
        // Scan : au premier plan toutes les 30 s pendant les 6 premiers
        // essais, puis 120 s ; en arrière-plan toutes les 10 minutes.
        boolean scan = now - lastScanAt
                > (fastMode ? (attempt < 6 ? 30_000 : 120_000) : 600_000);
        // Captured before the worker starts, so the result can be checked against drops that
        // happen while it runs.
        int gen = this.gen;
        // mDNS : toujours au premier plan ou pendant un réveil, sinon au
        // plus une fois toutes les trois minutes.
        boolean mdns = fastMode || now - lastMdnsAt > 180_000;
        // Only the online state is downgraded. States like unpaired or nowifi stay as they are.
        if (conn.equals(S_ONLINE)) setConn(S_CONNECTING);
        new Thread(() -> {
            boolean onLan = TvScanner.onLan(app);
            boolean stale = false;
            String ip = null;
            if (onLan) {
                ip = probe && TvScanner.reachable(storedIp, TvClient.PORT, 900)
                        ? storedIp : null;
                if (ip == null && (mdns || scan)) {
                    // Recherche annoncée seulement quand un humain attend.
                    if (fastMode) ui.post(() -> {
                        // A search never hides the offline or unpaired state.
                        if (!S_OFFLINE.equals(conn) && !S_UNPAIRED.equals(conn))
                            setConn(S_SEARCHING);
                    });
                    if (scan) lastScanAt = now;
                    if (mdns) {
                        lastMdnsAt = now;
                    }
                    ip = TvScanner.locate(app, probe ? null : storedIp,
                            storedFp, expectName, scan, mdns);
                    // L'appareil trouvé présente-t-il l'empreinte mémorisée ?
                    if (ip != null && storedFp != null) {
                        String served = TvScanner.serverFingerprint(
                                ip, TvClient.PORT, 2500);
                        // A null fingerprint from the server also counts as stale, so the client
                        // then starts without an expected fingerprint.
                        stale = !storedFp.equalsIgnoreCase(served);
                    }
                }
            }
            String found = ip;
            boolean differs = stale;
            ui.post(() -> {
                connecting = false;
                if (!active()) return;
                // A drop happened while this locate ran, for example from reset(), reconnectNow()
                // or another client start. The address found is discarded and a fresh attempt runs
                // in 300 ms.
                if (gen != this.gen) { scheduleConnect(300); return; }
                if (!onLan) {
                    setConn(S_NOWIFI);
                    // Without a local network, retries come every 15 s when visible and every 60 s
                    // otherwise.
                    scheduleConnect(uiVisible ? 15000 : 60000);
                    return;
                }
                if (found == null) {
                    // Matches the unpaired threshold used in onTvLost(), so a failed search keeps
                    // showing unpaired after three rejections.
                    setConn(rejects >= 3 ? S_UNPAIRED : S_OFFLINE);
                    scheduleRetry();
                    return;
                }
                skipStoredIp = false;
                // Written only when the address changed.
                if (!found.equals(storedIp))
                    p.edit().putString("tv_ip", found).apply();
                // L'empreinte ne s'impose que si elle a été revue à cette adresse.
                startClient(found, differs ? null : storedFp);
            });
        }, "BrKLocate").start();
    }

    private void drop() {
        gen++;
        // Clearing powered makes powered() report null until the next client reports.
        if (tv != null) tv.close();
        tv = null;
        powered = null;
    }

    private void startClient(String ip, String expectedFp) {
        drop();
        int g = gen;
        // Le listener a besoin de l'instance du client, créée après lui.
        TvClient[] holder = new TvClient[1];
        TvClient t = new TvClient(ip, expectedFp, new TvClient.Listener() {
            @Override public void onVolume(int level, int max, boolean muted) {
                ui.post(() -> {
                    if (g != gen) return;
                    lastVolume = level + "/" + max + (muted ? "|m" : "");
                    if (uiCb != null) uiCb.onVolume(lastVolume);
                });
            }
            @Override public void onPower(boolean on) {
                ui.post(() -> { if (g == gen) onTvPower(holder[0], on); });
            }
            @Override public void onStatus(String s) {
                if ("open_search_field".equals(s)) {
                    ui.post(() -> toast("open_search_field"));
                }
            }
            @Override public void onSendWhileDisconnected() {
                ui.post(() -> { if (g == gen) keyOffline(-1); });
            }
            @Override public void onReady() {
                ui.post(() -> { if (g == gen) onTvReady(holder[0], ip); });
            }
            @Override public void onDisconnected(int reason) {
                ui.post(() -> { if (g == gen) onTvLost(reason); });
            }
        });
        tv = t;
        holder[0] = t;
        t.connect();
    }

    private void onTvReady(TvClient t, String ip) {
        rejects = 0;
        wakeFailed = false;
        readyAt = System.currentTimeMillis();
        ui.removeCallbacks(wakeTimeout);
        ui.removeCallbacks(wakeRepeat);
        if (uiCb != null) uiCb.onWaking(false);
        // Le certificat confirme l'appareil.
        SharedPreferences.Editor ed = prefs().edit().putBoolean("paired", true);
        String served = t.serverFingerprint();
        if (served != null) ed.putString("tv_fp", served);
        // Nom : celui de la découverte, sinon le nom mémorisé, sinon celui
        // annoncé par la TV.
        String disco = TvDiscovery.cachedName(ip);
        String remote = t.tvName != null ? t.tvName.trim() : "";
        String kept = prefs().getString("tv_name", "");
        String best = (disco != null && !disco.isEmpty()) ? disco
                : (!kept.isEmpty() ? kept : remote);
        // An empty name is never stored or remembered.
        if (!best.isEmpty()) {
            ed.putString("tv_name", best);
            t.tvName = best;
            TvDiscovery.remember(ip, best);
        }
        ed.apply();
        learnMacs(ip, t.tvMac);
        setConn(S_ONLINE);
        if (uiCb != null) uiCb.onReady(best);
        // Read before wakeAt is reset, because resetting it makes waking() false.
        boolean showed = waking();
        wakeAt = 0;
        ui.removeCallbacks(wakeRepeat);
        // Connexion issue d'un réveil : on vérifiera l'alimentation annoncée.
        finishWake = showed;
        if (showed) {
            // Après un réveil, on ramène la TV à l'écran d'accueil.
            ui.postDelayed(() -> {
                // Sends only if this client is still current and ready 1.6 s later.
                if (tv == t && t.isReady()) t.sendKey(KeyEvent.KEYCODE_HOME);
            }, 1600);
        }
        // Rejoue la touche en attente si elle est récente.
        if (pendingKey >= 0 && System.currentTimeMillis() - pendingKeyAt < 5000) {
            t.sendKey(pendingKey);
        }
        pendingKey = -1;
    }

    private void learnMacs(String ip, String advertised) {
        new Thread(() -> {
            String learned = String.join(",", TvMac.fromMdns(ip, 2500));
            // Si le mDNS donne des MAC, elles remplacent la liste mémorisée ;
            // sinon on complète celle-ci.
            String stored = TvMac.merge(learned, advertised,
                    prefs().getString("tv_mac", ""));
            // Without previously stored MACs, this replaces the list merged on the line above.
            if (!learned.isEmpty()) stored = TvMac.merge(learned, advertised);
            prefs().edit().putString("tv_mac", stored).apply();
            Log.i(TAG, "MAC pour le réveil : " + stored);
        }, "BrKMac").start();
    }

    private void onTvPower(TvClient t, boolean on) {
        powered = on;
        // Fin de réveil : si la TV s'annonce éteinte, on l'allume.
        if (finishWake) {
            finishWake = false;
            // Runs at most once, on the first power report after a wake.
            if (!on && t.isReady()) t.sendKey(KeyEvent.KEYCODE_POWER);
        }
        if (uiCb != null) uiCb.onPower(on);
        changed();
    }

    private void onTvLost(int reason) {
        powered = null;
        // Perte survenue moins de cinq secondes après la connexion.
        boolean fragile = System.currentTimeMillis() - readyAt < 5000;
        switch (reason) {
            case TvClient.R_LOST:
                setConn(S_CONNECTING);
                // A loss within 5 s of readiness keeps the attempt count, so a link that keeps
                // failing right away backs off instead of retrying every 400 ms.
                if (!fragile) attempt = 0;
                if (attempt == 0) {
                    attempt = 1;
                    scheduleConnect(400);
                } else {
                    scheduleRetry();
                }
                break;
            case TvClient.R_WRONG_DEVICE:
                // On ignore l'adresse mémorisée et on relance la recherche.
                skipStoredIp = true;
                setConn(S_SEARCHING);
                scheduleConnect(300);
                break;
            case TvClient.R_REJECTED:
                // The third rejection in a row shows unpaired and spaces retries to 15 s in the
                // foreground or 60 s in the background. onTvReady() resets the count.
                setConn(++rejects >= 3 ? S_UNPAIRED : S_CONNECTING);
                if (rejects >= 3) scheduleConnect(uiVisible ? 15000 : 60000);
                else scheduleRetry();
                break;
            default:
                setConn(S_CONNECTING);
                scheduleRetry();
        }
    }

    private void setConn(String s) {
        conn = s;
        if (uiCb != null) uiCb.onConn(s);
        changed();
    }

    private void toast(String s) {
        if (uiCb != null) uiCb.onToast(s);
    }

    /** Prévient l'observateur d'un changement d'état. */
    private void changed() {
        if (watcher != null) watcher.onChanged();
    }
}
