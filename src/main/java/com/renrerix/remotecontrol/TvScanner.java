package com.renrerix.remotecontrol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Couche réseau local : choix du réseau (Wi-Fi ou Ethernet), sockets liées à ce réseau,
 * sondes TCP et TLS, et recherche de la TV (mDNS, sinon balayage du /24 sur le port 6466).
 */
public final class TvScanner {

    private static final String TAG = "BrKScan";
    private static final int PORT = 6466;

    /** Réseau local retenu ; null = ni Wi-Fi ni Ethernet. */
    private static volatile Network lan;

    private TvScanner() {}

    /** Retient le premier réseau Wi-Fi ou Ethernet connu. */
    static void refreshLan(Context ctx) {
        Network found = null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    found = n;
                    break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "réseaux", e);
        }
        lan = found;
    }

    static boolean onLan(Context ctx) {
        refreshLan(ctx);
        return lan != null;
    }

    /** Socket TCP non connectée, liée au réseau local s'il y en a un (même si les données mobiles sont la route par défaut). */
    static Socket newSocket() throws IOException {
        Socket s = new Socket();
        Network n = lan;
        // Échec de liaison : la socket simple sert quand même.
        if (n != null) try { n.bindSocket(s); } catch (Exception e) { Log.w(TAG, "liaison TCP", e); }
        return s;
    }

    /** Lie la socket UDP au réseau local s'il y en a un. */
    static void bind(DatagramSocket s) throws IOException {
        Network n = lan;
        if (n != null) try { n.bindSocket(s); } catch (Exception e) { Log.w(TAG, "liaison UDP", e); }
    }

    /** Connexion TCP réussie dans le délai. */
    static boolean reachable(String ip, int port, int timeoutMs) {
        if (ip == null || ip.isEmpty()) return false;
        try (Socket s = newSocket()) {
            s.connect(new InetSocketAddress(ip, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Empreinte du certificat présenté par le serveur TLS ; null si aucune. */
    static String serverFingerprint(String ip, int port, int timeoutMs) {
        TvTrust trust = new TvTrust(null, true);
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{ trust }, null);
            Socket plain = newSocket();
            try {
                plain.connect(new InetSocketAddress(ip, port), timeoutMs);
            } catch (Exception e) {
                plain.close();
                throw e;
            }
            try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, ip, port, true)) {
                s.setUseClientMode(true);
                s.setSoTimeout(timeoutMs);
                s.startHandshake();
            }
        } catch (Exception ignored) {
            // Attendu : ProbeDone interrompt la poignée une fois l'empreinte notée.
        }
        return trust.seenFp;
    }

    /**
     * Adresse de l'appareil, jamais {@code skipIp} ; null si introuvable. mDNS d'abord (par le
     * nom), sinon balayage du /24 (par l'empreinte).
     */
    static String locate(Context ctx, String skipIp, String fp, String name,
            boolean scan, boolean mdns) {
        if (mdns && name != null && !name.isEmpty()) {
            for (Map.Entry<String, String> e : TvDiscovery.discoverBlocking(ctx, 3000).entrySet()) {
                String ip = e.getKey();
                if (name.equals(e.getValue()) && !ip.equals(skipIp) && reachable(ip, PORT, 900))
                    return ip;
            }
        }
        if (!scan || fp == null) return null;
        String own = ownIpv4(ctx);
        if (own == null) return null;
        String prefix = own.substring(0, own.lastIndexOf('.') + 1);
        ExecutorService pool = Executors.newFixedThreadPool(32, r -> new Thread(r, "BrKScan"));
        ExecutorCompletionService<String> done = new ExecutorCompletionService<>(pool);
        try {
            for (int h = 1; h < 255; h++) {
                String ip = prefix + h;
                done.submit(() -> !ip.equals(skipIp) && reachable(ip, PORT, 300)
                        && fp.equalsIgnoreCase(serverFingerprint(ip, PORT, 2000)) ? ip : null);
            }
            for (int h = 1; h < 255; h++) {
                String ip = done.take().get();
                if (ip != null) return ip;
            }
        } catch (Exception e) {
            Log.w(TAG, "balayage", e);
        } finally {
            pool.shutdownNow();
        }
        return null;
    }

    /** IPv4 du réseau local, lue dans ses LinkProperties (jamais dans NetworkInterface). */
    private static String ownIpv4(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (LinkAddress a : cm.getLinkProperties(lan).getLinkAddresses())
                if (a.getAddress() instanceof Inet4Address) return a.getAddress().getHostAddress();
        } catch (Exception ignored) {}
        return null;
    }
}
