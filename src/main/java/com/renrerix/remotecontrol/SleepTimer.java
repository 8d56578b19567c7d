package com.renrerix.remotecontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

// The sleep timer: one deadline in prefs ("sleep_at", ms since the epoch). WebActivity keeps a
// tick armed for it and calls fire() once it is due.
public final class SleepTimer {
    public interface Host { void onSleepFired(); }

    // Told when the timer fires; WebActivity sets it in onStart.
    static WeakReference<Host> host;

    private static final String KEY = "sleep_at";

    private SleepTimer() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(WebActivity.PREFS, Context.MODE_PRIVATE);
    }

    // minutes <= 0 cancels.
    static void schedule(Context ctx, int minutes) {
        if (minutes <= 0) { cancel(ctx); return; }
        prefs(ctx).edit().putLong(KEY, System.currentTimeMillis() + minutes * 60_000L).apply();
    }

    static void cancel(Context ctx) { prefs(ctx).edit().remove(KEY).apply(); }

    // Time left, 0 or less once due, 0 when no timer is set.
    static long remainingMs(Context ctx) {
        long at = prefs(ctx).getLong(KEY, 0);
        return at == 0 ? 0 : at - System.currentTimeMillis();
    }

    // KEYCODE_SLEEP, unlike KEYCODE_POWER, can only put the TV to sleep, never turn it on.
    static void fire(Context ctx, Runnable done) {
        if (prefs(ctx).getLong(KEY, 0) != 0) {
            TvLink.get(ctx).sendKey(KeyEvent.KEYCODE_SLEEP);
            cancel(ctx);
            Host h = host == null ? null : host.get();
            if (h != null) h.onSleepFired();
        }
        done.run();
    }
}
