/*
 * Finds TVs on the local network by browsing two mDNS service types at once through NsdManager,
 * resolving each hit to a dotted IPv4 address and a display name, and reporting each address once
 * per scan through a Cb callback. discover starts both browsers under a Wi-Fi multicast lock; a
 * background thread ends the scan after the timeout by stopping the browsers, releasing the lock
 * and calling onDone. Names are also kept in a static cache that outlives scans, read and written
 * by IPv4 address. discoverBlocking wraps discover and waits on a latch for onDone.
 */
package com.renrerix.remotecontrol;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TV discovery over Android's built-in mDNS (NsdManager).
 *
 * Browses the Google Cast and Android TV remote services, resolves each found service to
 * an IPv4 address and reads the device's friendly name from its TXT attributes or, failing
 * that, from its service name.
 */
public class TvDiscovery {

    private static final String ATV_TYPE = "_androidtvremote2._tcp.";
    private static final String CAST_TYPE = "_googlecast._tcp.";

    /** Friendly-name cache shared across scans (IP → name). */
    private static final Map<String, String> NAME_CACHE = new ConcurrentHashMap<>();

    /**
     * Returns null for a null IP or an address never cached; the lookup is by exact string, so an
     * IPv6 or differently written form finds nothing.
     */
    public static String cachedName(String ip) {
        return ip == null ? null : NAME_CACHE.get(ip);
    }

    /**
     * Only dotted IPv4 strings with a non-empty name are stored: remember("fe80::1", "TV") is
     * dropped because ipv4Only rejects any host containing a colon. A later call for the same IP
     * replaces the name.
     */
    public static void remember(String ip, String name) {
        if (ip != null && name != null && !name.isEmpty()) {
            String v4 = ipv4Only(ip);
            if (v4 != null) NAME_CACHE.put(v4, name);
        }
    }

    /**
     * onDone is called exactly once per discover call, on every path including early failures; it
     * and onFound may run on threads other than the caller's.
     */
    public interface Cb {
        void onFound(String ip, String name);
        void onDone();
    }

    /** Blocking convenience: returns IP→name after waiting for the scan to finish. */
    public static Map<String, String> discoverBlocking(Context ctx, int timeoutMs) {
        final Map<String, String> found = new LinkedHashMap<>();
        final CountDownLatch done = new CountDownLatch(1);
        discover(ctx, timeoutMs, new Cb() {
            @Override public void onFound(String ip, String name) {
                synchronized (found) { found.put(ip, name); }
            }
            @Override public void onDone() { done.countDown(); }
        });
        // Allows 1.5 s beyond the scan timeout for the timer thread to finish; on timeout or
        // interrupt, whatever was found so far is returned.
        try { done.await(timeoutMs + 1500L, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        // Copied under the same lock onFound uses, since a late resolve can still add entries
        // after this returns.
        synchronized (found) { return new LinkedHashMap<>(found); }
    }

    public static void discover(Context ctx, final int timeoutMs, final Cb callback) {
        NsdManager nsd;
        try {
            nsd = (NsdManager) ctx.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        } catch (Exception e) { callback.onDone(); return; }
        if (nsd == null) { callback.onDone(); return; }

        final WifiManager.MulticastLock lock = acquireMulticast(ctx);
        final ConcurrentHashMap<String, String> seen = new ConcurrentHashMap<>();
        // One-element array serving as both the flag and the monitor that keeps the browsers from
        // being stopped twice.
        final boolean[] stopped = {false};
        // Counts browsers whose start call did not throw; if both throw, the scan ends immediately
        // below.
        final AtomicInteger pending = new AtomicInteger(2); // cast + atv browsers

        // Each service type gets its own listener object, but both share seen, so a TV advertising
        // both types is reported once.
        final NsdManager.DiscoveryListener cast = makeListener(nsd, seen, callback);
        final NsdManager.DiscoveryListener atv = makeListener(nsd, seen, callback);

        try { nsd.discoverServices(CAST_TYPE, NsdManager.PROTOCOL_DNS_SD, cast); }
        catch (Exception e) { pending.decrementAndGet(); }
        try { nsd.discoverServices(ATV_TYPE, NsdManager.PROTOCOL_DNS_SD, atv); }
        catch (Exception e) { pending.decrementAndGet(); }

        if (pending.get() <= 0) {
            releaseMulticast(lock);
            callback.onDone();
            return;
        }

        new Thread(() -> {
            try { Thread.sleep(timeoutMs); } catch (InterruptedException ignored) {}
            synchronized (stopped) {
                if (!stopped[0]) {
                    stopped[0] = true;
                    try { nsd.stopServiceDiscovery(cast); } catch (Exception ignored) {}
                    try { nsd.stopServiceDiscovery(atv); } catch (Exception ignored) {}
                }
            }
            // Runs after the stop attempts whatever they threw, so the lock is released and onDone
            // fires once the timeout passes.
            releaseMulticast(lock);
            callback.onDone();
        }, "BrKDiscovery").start();
    }

    // ---------- implementation ----------
    private static NsdManager.DiscoveryListener makeListener(final NsdManager nsd,
            final Map<String, String> seen, final Cb callback) {
        return new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onStartDiscoveryFailed(String t, int e) {}
            @Override public void onStopDiscoveryFailed(String t, int e) {}
            @Override public void onDiscoveryStopped(String t) {}
            @Override public void onServiceLost(NsdServiceInfo info) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                try {
                    nsd.resolveService(info, new NsdManager.ResolveListener() {
                        // A service that fails to resolve is not reported. Before Android 14 only
                        // one resolve may be active at a time, so a resolve refused for that is
                        // tried again shortly.
                        @Override public void onResolveFailed(NsdServiceInfo i, int e) {
                            // The retry re-enters onServiceFound after 300 ms on the main looper,
                            // which starts a fresh resolve with a new listener.
                            if (e == NsdManager.FAILURE_ALREADY_ACTIVE) {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> onServiceFound(info), 300);
                            }
                        }
                        @Override public void onServiceResolved(NsdServiceInfo resolved) {
                            try {
                                String ip = ipv4From(resolved);
                                String name = friendlyName(resolved);
                                if (ip == null || name == null || name.isEmpty()) return;
                                // put returns the previous value, so only the first resolution of
                                // an IP in this scan updates the cache and reaches the callback; a
                                // later name for the same IP replaces it in seen only.
                                if (seen.put(ip, name) == null) {
                                    NAME_CACHE.put(ip, name);
                                    callback.onFound(ip, name);
                                }
                            } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception ignored) {}
            }
        };
    }

    private static WifiManager.MulticastLock acquireMulticast(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            WifiManager.MulticastLock l = wm.createMulticastLock("BrKDiscovery");
            // Not reference-counted, so one release frees it however many times it was acquired.
            l.setReferenceCounted(false);
            l.acquire();
            return l;
        } catch (Exception e) { return null; }
    }

    private static void releaseMulticast(WifiManager.MulticastLock l) {
        try { if (l != null && l.isHeld()) l.release(); } catch (Exception ignored) {}
    }

    private static String ipv4From(NsdServiceInfo info) {
        try {
            InetAddress a = info.getHost();
            if (a instanceof Inet4Address) return a.getHostAddress();
            // Any non-Inet4 address goes through ipv4Only, which rejects text with a colon, so
            // IPv6 hosts give null.
            if (a != null) return ipv4Only(a.getHostAddress());
        } catch (Exception ignored) {}
        return null;
    }

    private static String ipv4Only(String host) {
        if (host == null) return null;
        if (host.contains(":")) return null; // IPv6 addresses are not accepted
        // Checks shape only: four dot-separated groups of one to three digits.
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return host;
        return null;
    }

    /**
     * The device's friendly name. Prefer the "fn" TXT attribute; fall back to the mDNS
     * service name, stripping a trailing " (4)"-style instance counter.
     */
    private static String friendlyName(NsdServiceInfo info) {
        try {
            Map<String, byte[]> attrs = info.getAttributes();
            if (attrs != null && attrs.containsKey("fn")) {
                byte[] v = attrs.get("fn");
                if (v != null) {
                    // Decoded as UTF-8 and trimmed; a blank value falls through to the service
                    // name.
                    String s = new String(v, "UTF-8").trim();
                    if (!s.isEmpty()) return s;
                }
            }
        } catch (Exception ignored) {}
        try {
            String n = info.getServiceName();
            if (n == null) return null;
            // "Living Room TV (2)" becomes "Living Room TV"; a name that is only "(3)" becomes
            // empty and yields null, so the service is skipped.
            n = n.replaceAll("\\s*\\(\\d+\\)\\s*$", "").trim(); // drop "(2)" instance counter
            return n.isEmpty() ? null : n;
        } catch (Exception e) { return null; }
    }
}
