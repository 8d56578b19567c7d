/*
 * Keeps the shared TvLink in keep-alive mode as a foreground service and shows the link's state in
 * an ongoing notification whose three actions come back into this service. The on/off switch is
 * kept in the app's shared preferences under keep_alive. setEnabled writes the switch and then
 * starts or stops the service. onCreate reads the switch again, together with the stored TV,
 * before it does any work. While the service runs, the link's watcher calls refresh, which
 * rebuilds the notification from the link's current state. onDestroy clears both keep-alive and
 * the watcher, so the link stops calling back into a destroyed service.
 */
package com.renrerix.remotecontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;

// "Keep connected": holds the TV link up while no screen shows it, behind an ongoing notification
// with the link state and power / volume actions. Runs only while enabled and a TV is known.
public class TvService extends Service {
    /**
     * The switch is read with false as its default, so the service stays off until setEnabled(ctx,
     * true) has run once.
     */
    private static final String KEY = "keep_alive";
    private static final String CHANNEL = "brk_link";
    /**
     * startForeground and refresh use the same id, so each refresh replaces the one ongoing
     * notification.
     */
    private static final int ID = 1;

    private TvLink link;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(WebActivity.PREFS, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context ctx) { return prefs(ctx).getBoolean(KEY, false); }

    static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY, on).apply();
        // apply() updates the in-memory preferences at once, so the enabled() check in onCreate
        // already sees the new value before it reaches disk.
        if (on) start(ctx); else ctx.stopService(new Intent(ctx, TvService.class));
    }

    static void start(Context ctx) {
        Intent i = new Intent(ctx, TvService.class);
        // From API 26 this start obliges the service to call startForeground soon, which onCreate
        // does before any early stop.
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
    }

    @Override public void onCreate() {
        super.onCreate();
        Lang.init();
        link = TvLink.get(this);
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, Lang.t("n_channel"), NotificationManager.IMPORTANCE_LOW));
        }
        // Foreground first: a service started by startForegroundService() must get there even
        // when it stops at once.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(ID, build());
        }
        SharedPreferences p = prefs(this);
        // Stops when the switch is off, or when no TV IP is stored and the paired flag is unset; a
        // stored IP alone or the paired flag alone is enough to keep running.
        if (!enabled(this) || (p.getString(WebActivity.KEY_IP, "").isEmpty() && !p.getBoolean("paired", false))) {
            stopSelf();
            return;
        }
        link.setKeepAlive(true);
        link.setWatcher(this::refresh);
    }

    // The notification's actions come back here.
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, so a restart triggers
        // none of the three actions.
        String a = intent == null ? null : intent.getAction();
        if ("power".equals(a)) link.power();
        else if ("voldown".equals(a)) link.sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        else if ("volup".equals(a)) link.sendKey(KeyEvent.KEYCODE_VOLUME_UP);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Runs even after an early stopSelf in onCreate; link is assigned there before any return,
        // so it is never null here.
        link.setKeepAlive(false);
        link.setWatcher(null);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Called through the watcher set in onCreate; notify with the same ID replaces the
     * notification shown.
     */
    private void refresh() { getSystemService(NotificationManager.class).notify(ID, build()); }

    private Notification build() {
        String name = link.name();
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_stat_tv)
                .setContentTitle(name.isEmpty() ? Lang.t("n_tv") : name)
                .setContentText(Lang.t(stateKey()))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, WebActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(action("power", "n_power"))
                .addAction(action("voldown", "n_voldown"))
                .addAction(action("volup", "n_volup"))
                .build();
    }

    private Notification.Action action(String a, String label) {
        // All three actions share request code 0; their intents differ only by action, which
        // Intent.filterEquals compares, so each action gets its own PendingIntent.
        PendingIntent pi = PendingIntent.getService(this, 0,
                new Intent(this, TvService.class).setAction(a), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, Lang.t(label), pi).build();
    }

    private String stateKey() {
        // The checks run in priority order: waking, then a failed wake, then a known standby, then
        // the connection state; a null powered() is not standby, because only Boolean.FALSE
        // matches.
        if (link.isWaking()) return "n_waking";
        if (link.wakeFailed()) return "n_wakehint";
        if (Boolean.FALSE.equals(link.powered())) return "n_standby";
        switch (link.state()) {
            case TvLink.S_ONLINE: return "n_connected";
            case TvLink.S_SEARCHING: return "n_searching";
            case TvLink.S_OFFLINE: return "n_offline";
            case TvLink.S_NOWIFI: return "n_nowifi";
            case TvLink.S_UNPAIRED: return "n_unpaired";
            default: return "n_channel"; // connecting
        }
    }
}
