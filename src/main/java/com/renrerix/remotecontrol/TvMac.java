package com.renrerix.remotecontrol;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * MAC de la TV pour le réveil : lues dans les TXT d'une requête DNS-SD unicast (port 5353),
 * et fusion des listes mémorisées.
 */
public final class TvMac {

    private static final String[] SERVICES = { "_androidtvremote2._tcp.local", "_googlecast._tcp.local" };

    private TvMac() {}

    /** MAC trouvées dans les TXT de la réponse mDNS de {@code ip} ; vide si rien ne répond. */
    static List<String> fromMdns(String ip, int timeoutMs) {
        Set<String> macs = new LinkedHashSet<>();
        try (DatagramSocket sock = new DatagramSocket()) {
            TvScanner.bind(sock);
            // Socket connectée : seules les réponses de cette TV sont lues.
            sock.connect(InetAddress.getByName(ip), 5353);
            for (int i = 0; i < SERVICES.length; i++) {
                byte[] q = query(i + 1, SERVICES[i]);
                sock.send(new DatagramPacket(q, q.length));
            }
            byte[] buf = new byte[9000];
            long end = System.currentTimeMillis() + timeoutMs;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                sock.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);   // délai écoulé : SocketTimeoutException, fin de lecture
                readTxt(Arrays.copyOf(buf, p.getLength()), macs);
            }
        } catch (Exception ignored) {}
        return new ArrayList<>(macs);
    }

    /** Listes "AA:BB:..,.." fusionnées : majuscules, sans vides ni doublons, première liste d'abord. */
    static String merge(String... lists) {
        Set<String> out = new LinkedHashSet<>();
        for (String list : lists) {
            if (list == null) continue;
            for (String m : list.split(",")) {
                m = m.trim().toUpperCase(Locale.ROOT);
                if (!m.isEmpty()) out.add(m);
            }
        }
        return String.join(",", out);
    }

    /** Requête PTR d'un type de service, réponse unicast demandée (bit QU). */
    private static byte[] query(int id, String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] head = { (byte) (id >> 8), (byte) id, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 }; // une question
        b.write(head, 0, head.length);
        for (String label : name.split("\\.")) {
            b.write(label.length());
            b.write(label.getBytes(StandardCharsets.US_ASCII), 0, label.length());
        }
        byte[] tail = { 0, 0, 12, (byte) 0x80, 1 };   // fin du nom, type PTR, QU + classe IN
        b.write(tail, 0, tail.length);
        return b.toByteArray();
    }

    /** Parcourt tous les enregistrements de la réponse et lit les chaînes de ses TXT. */
    private static void readTxt(byte[] d, Set<String> macs) {
        try {
            int i = 12;
            for (int q = u16(d, 4); q > 0; q--) i = skipName(d, i) + 4;
            for (int r = u16(d, 6) + u16(d, 8) + u16(d, 10); r > 0; r--) {
                i = skipName(d, i);
                int type = u16(d, i), end = i + 10 + u16(d, i + 8);
                // TXT (16) : suite de chaînes <longueur><octets>.
                for (int j = i + 10; type == 16 && j < end; j += 1 + (d[j] & 0xff)) {
                    // Même lecture que le sujet du certificat : majuscules, ':' , sans MAC nulles.
                    String mac = TvTrust.macFromSubject(new String(d, j + 1, d[j] & 0xff, StandardCharsets.ISO_8859_1));
                    if (mac != null) macs.add(mac);
                }
                i = end;
            }
        } catch (RuntimeException ignored) {}   // paquet tronqué : on garde ce qui a été lu
    }

    /** Saute un nom DNS (étiquettes, ou pointeur de compression). */
    private static int skipName(byte[] d, int i) {
        while (d[i] != 0) {
            if ((d[i] & 0xC0) == 0xC0) return i + 2;
            i += 1 + (d[i] & 0xff);
        }
        return i + 1;
    }

    private static int u16(byte[] d, int i) {
        return ((d[i] & 0xff) << 8) | (d[i + 1] & 0xff);
    }
}
