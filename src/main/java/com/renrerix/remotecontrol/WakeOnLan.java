package com.renrerix.remotecontrol;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Réveil de la TV éteinte par paquet « magique » Wake-on-LAN.
 *
 * Pour chaque MAC connue : 6 octets {@code FF} suivis de la MAC répétée 16 fois, envoyés sur UDP
 * (ports 9 et 7) vers le broadcast du sous-réseau, {@code 255.255.255.255} et l'hôte lui-même.
 */
public class WakeOnLan {

    private static final String TAG = "BrKWol";

    /**
     * Envoie les paquets magiques pour la liste de MAC mémorisées ({@code "AA:BB:..,CC:DD:.."}).
     * Les envois se font sur un thread dédié. Sans effet si aucune MAC n'est connue.
     */
    public static void wake(String macs, String host) {
        if (macs == null || macs.trim().isEmpty()) {
            Log.w(TAG, "aucune MAC connue : réveil impossible");

            return;
        }
        // Sending happens off the caller's thread because each MAC takes three 120 ms pauses plus
        // name lookups.
        new Thread(() -> {
            int sent = 0;
            try (DatagramSocket sock = new DatagramSocket()) {
                // Lie la socket au réseau choisi par TvScanner.
                TvScanner.bind(sock);
                sock.setBroadcast(true);
                String subnetBcast = broadcastOf(host);
                for (String macStr : macs.split(",")) {
                    byte[] mac = parseMac(macStr.trim());
                    // Malformed entries are skipped without logging.
                    if (mac == null) continue;
                    // Paquet magique : 6 octets FF puis la MAC répétée 16 fois.
                    byte[] payload = new byte[6 + 16 * 6];
                    for (int i = 0; i < 6; i++) payload[i] = (byte) 0xFF;
                    // i runs from 6 to 96, writing 16 copies into the 102-byte payload.
                    for (int i = 6; i < payload.length; i += 6) System.arraycopy(mac, 0, payload, i, 6);
                    // Trois rafales espacées de 120 ms.
                    for (int round = 0; round < 3; round++) {
                        // A null or empty host is skipped here. Per MAC, at most 3 rounds × 3
                        // targets × 2 ports = 18 packets are sent.
                        for (String bcast : new String[] { subnetBcast, "255.255.255.255", host }) {
                            if (bcast == null || bcast.isEmpty()) continue;
                            for (int port : new int[] { 9, 7 }) {
                                try {
                                    sock.send(new DatagramPacket(payload, payload.length,
                                            InetAddress.getByName(bcast), port));
                                    sent++;
                                } catch (Exception ignored) {}
                            }
                        }
                        // An interruption is swallowed and the rounds carry on.
                        try { Thread.sleep(120); } catch (InterruptedException ignored) {}
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "réveil", e);
            }
            Log.i(TAG, "paquets magiques envoyés : " + sent + " (MAC " + macs + ")");
        }, "BrKWol").start();
    }

    /** Adresse de diffusion du sous-réseau (dernier octet à 255), repli diffusion globale sinon. */
    private static String broadcastOf(String host) {
        if (host == null) return "255.255.255.255";
        int last = host.lastIndexOf('.');
        return last > 0 ? host.substring(0, last) + ".255" : "255.255.255.255";
    }

    /** "AA:BB:CC:DD:EE:FF" ou "AA-BB-..." -> 6 octets ; null si format invalide. */
    private static byte[] parseMac(String s) {
        String[] parts = s.split("[:\\-]");
        if (parts.length != 6) return null;
        byte[] mac = new byte[6];
        try {
            for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        } catch (NumberFormatException e) {
            return null;
        }
        return mac;
    }
}
