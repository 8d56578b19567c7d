package com.renrerix.remotecontrol;

import android.util.Log;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

/**
 * Androidtv Remote Service v2 : TLS 6466, protostream sur SSL brut.
 */
public class TvClient {

    private static final String TAG = "BrKNative";

    /** Port TLS du service de télécommande de la TV. */
    public static final int PORT = 6466;

    /** Raison de déconnexion : serveur injoignable / timeout. */
    public static final int R_UNREACHABLE = 1;
    /** Raison : connexion établie puis perdue après être passée "ready". */
    public static final int R_LOST = 2;
    /** Raison : certificat différent = appairage retiré. */
    public static final int R_WRONG_DEVICE = 3;
    /** Raison : connecté mais jamais "ready" = appairage refusé sur la TV. */
    public static final int R_REJECTED = 4;

    /** Callbacks vers l'UI. */
    public interface Listener {
        void onReady();
        void onStatus(String status);
        default void onPower(boolean on) { }
        default void onVolume(int level, int max, boolean muted) { }
        /** Appelé une seule fois, après fermeture. raison = R_UNREACHABLE/R_LOST/R_WRONG_DEVICE/R_REJECTED. */
        default void onDisconnected(int raison) { }
        /** Un envoi (touche/app/texte) a été refusé car déconnecté. */
        default void onSendWhileDisconnected() { }
    }

    private final String ip;
    private final TvTrust trust;
    private final Listener listener;
    private final java.util.concurrent.ExecutorService tx =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Written by the connect thread and read by close() and the sender threads, hence volatile.
     */
    private volatile SSLSocket socket;
    private volatile OutputStream out;
    private volatile boolean ready = false;
    private volatile boolean closing = false;
    private volatile boolean reported = false; // onDisconnected une seule fois

    /** Nom de la TV extrait du certificat à la négociation TLS. */
    public volatile String tvName = null;
    /** MAC réelle de la TV lue dans le certificat (ou null). */
    public volatile String tvMac = null;
    /** Fingerprint du certificat serveur TV vu à la négociation TLS. */
    public String serverFingerprint() {
        return trust.seenFp;
    }

    /**
     * Stays null until the first field 40 message arrives after connecting.
     */
    public volatile Boolean poweredOn = null; // null tant que pas reçu

    // --- champ texte activé (IME) : le batch_edit utilise le counter/field
    // donnés par la TV dans les updates 20/21/22 qui annoncent le champ texte ;
    // en cas d'échec on retombe sur des touches clavier. ---
    private volatile int imeCounter = 0;
    private volatile int fieldCounter = 0;
    private volatile boolean imeSeen = false;

    public TvClient(String ip, String expectedFp, Listener listener) {
        this.ip = ip;
        this.listener = listener;
        this.trust = new TvTrust(expectedFp);
    }

    public String ip() {
        return ip;
    }

    public boolean isReady() {
        return ready;
    }

    /** Ferme la connexion volontairement (changement de TV). Évite une bannière d'avertissement. */
    public void close() {
        // closing is set before the socket is closed so the read loop and connect treat the
        // resulting exceptions as voluntary.
        closing = true;
        ready = false;
        // Queued sends that have not run yet are dropped. Later execute() calls throw and are
        // reported as false.
        tx.shutdownNow();
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }

    public void connect() {
        new Thread(() -> {
            boolean etaitConnecte = false;
            try {
                listener.onStatus("connecting");
                SSLContext ctx = SoftCert.tls(trust);
                java.net.Socket plain = TvScanner.newSocket();
                try {
                    // Le connect() TCP (3s) borne la phase avant le TLS ; le handshake est borné via setSoTimeout.
                    plain.connect(new InetSocketAddress(ip, PORT), 3000);
                    etaitConnecte = true; // TCP établi : distingue R_REJECTED (connecté mais pas "ready") de R_UNREACHABLE (n'a jamais joint).
                } catch (Exception fe) {
                    try { plain.close(); } catch (Exception ignored) { }
                    throw fe;
                }
                socket = (SSLSocket) ctx.getSocketFactory()
                        .createSocket(plain, ip, PORT, true);
                // The SSL socket was created with autoClose=true, so closing it also closes the
                // raw TCP socket.
                if (closing) { socket.close(); return; }   // fermé pendant la connexion : pas de handshake
                socket.setUseClientMode(true);
                socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                socket.setSoTimeout(8000);   // borne le handshake TLS (blackhole = sinon bloqué dur)
                socket.startHandshake();

                // serveur compris (cert validé par SoftCert) : nom + MAC réelle depuis le CN
                tvName = nameFromCN(trust.seenSubject);
                tvMac = TvTrust.macFromSubject(trust.seenSubject);

                out = socket.getOutputStream();
                // Le ping_response est envoyé dès réception d'un ping (readLoop -> handle -> send).
                socket.setSoTimeout(15000); // détection d'un pair mort (cf. readLoop)
                readLoop(socket.getInputStream());

                // flux fermé par la TV : perdu si on était ready, sinon refusé —
                // fail() no-op si closing/reported.
                fail(ready ? R_LOST : R_REJECTED, null);
            } catch (Exception e) {
                if (closing) return;
                // MAUVAIS APPAREIL (cert différent = appairage retiré), connecté mais
                // refusé / perdu, ou injoignable.
                int code;
                // A pin mismatch takes priority over every other classification, even after TCP
                // succeeded.
                if (TvTrust.isPinMismatch(e)) code = R_WRONG_DEVICE;
                else if (etaitConnecte) {
                    // Échec du handshake TLS après que la TV a présenté un certificat = appairage refusé.
                    boolean certVu = (e instanceof SSLHandshakeException) && trust.seenFp != null;
                    if (ready) code = R_LOST;              // vraie coupure
                    else if (certVu) code = R_REJECTED;
                    else code = R_UNREACHABLE;
                } else code = R_UNREACHABLE;
                fail(code, e);
            }
        }, "BrKTv").start();
    }

    /** Marque déconnecté (une seule fois), ferme la socket, signale la raison. No-op si volontaire/déjà signalé. */
    private void fail(int raison, Exception ex) {
        // The socket is closed on every call, but the listener is notified at most once. A
        // voluntary close() suppresses notification entirely.
        ready = false;
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
        synchronized (this) {
            if (closing || reported) return;   // pas de bruit si on a fermé tout seul
            reported = true;
        }
        Log.w(TAG, "déconnexion raison=" + raison + (ex != null ? " : " + ex : ""));
        listener.onDisconnected(raison);
    }

    /** Lecture de trames protostream (varint(len) + message). */
    private void readLoop(InputStream in) throws Exception {
        byte[] chunk = new byte[8192];
        // Bytes from one read may hold several frames or only part of one; anything not yet parsed
        // stays in buf and is prepended to the next read.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Counts consecutive 15 s read timeouts and resets on any data. Once ready, silence is
        // tolerated for up to three timeouts (about 45 s) as long as the TCP probe succeeds.
        int idlePings = 0;
        while (true) {
            int n;
            try {
                n = in.read(chunk);     // bloque jusqu'à des données
                if (n < 0) return;      // flux fermé (remote.disconnect / coupure)
                idlePings = 0;
            } catch (java.net.SocketTimeoutException ste) {
                if (closing) return;    // fermeture volontaire : pas un timeout réseau
                // Timeout de lecture : une fois ready, on teste juste que la TV reste
                // joignable en TCP, sans rien envoyer. On coupe après 3 timeouts
                // consécutifs ou si elle est injoignable.
                if (!ready) throw ste;
                if (++idlePings >= 3 || !TvScanner.reachable(ip, PORT, 2000))
                    throw ste;     // trop de timeouts ou injoignable : coupure réelle
                continue;       // joignable : on continue d'écouter, sans rien envoyer
            }
            buf.write(chunk, 0, n);
            // vider tous les messages complets du buffer
            byte[] all = buf.toByteArray();
            int off = 0;
            while (true) {
                // A null result means the length prefix itself is still incomplete, so the loop
                // waits for more bytes rather than treating it as an error.
                long[] vp = readVarint(all, off);
                if (vp == null) break;
                int len = (int) vp[0], start = (int) vp[1];
                // The body is not fully here yet. Example: prefix 0x05 followed by only 3 bytes
                // stops here, and those 4 bytes are kept for the next read.
                if (all.length - start < len) break;
                byte[] msg = new byte[len];
                System.arraycopy(all, start, msg, 0, len);
                handle(msg);
                off = start + len;
            }
            // Keep only the unconsumed tail, starting at off, so a frame split across reads is
            // rebuilt byte for byte.
            buf.reset();
            byte[] rest = new byte[all.length - off];
            System.arraycopy(all, off, rest, 0, rest.length);
            buf.write(rest, 0, rest.length);
        }
    }

    /** Routage minimal des messages entrants. */
    private void handle(byte[] msg) throws Exception {
        // The first varint is the tag of the outer remote_message field. Example: 0x42 >> 3 =
        // field 8 (ping), and 0x42 & 7 = wire type 2.
        long[] fp = readVarint(msg, 0);
        if (fp == null) return;
        int field = (int) (fp[0] >> 3);

        if (field == 1) {                       // remote_configure
            send(buildConfigure());
        } else if (field == 2) {                // remote_set_active
            // set_active goes out before ready becomes true, so no key or text can be queued ahead
            // of it.
            send(buildSetActive());
            ready = true;
            // Listener callbacks here run on the "BrKTv" reader thread, not the UI thread.
            listener.onStatus("ready");
            listener.onReady();
        } else if (field == 8) {                // remote_ping → répondre
            byte[] ping = getEmbedded(msg, 8);
            int val = 0;
            // If the ping has no field 1, the reply echoes 0. The value is truncated to int.
            if (ping != null) val = (int) getVarint(ping, 1);
            send(buildPingResponse(val));
        } else if (field == 40) {               // remote_start = état on/off
            byte[] start = getEmbedded(msg, 40);
            // An empty or missing start message counts as "off".
            boolean on = start != null && getVarint(start, 1) != 0;
            poweredOn = on;
            listener.onPower(on);
        } else if (field == 20) {               // update → imeshow = clavier affiché
            byte[] upd = getEmbedded(msg, 20);
            if (upd != null) {
                byte[] imeshow = getEmbedded(upd, 2);
                if (imeshow != null) {
                    imeSeen = true;
                    int counter = (int) getVarint(imeshow, 1);
                    if (counter > 0) fieldCounter = counter;
                }
            }
        } else if (field == 21) {               // update → stream : le CHAMP TEXTE actuel
            byte[] s = getEmbedded(msg, 21);
            if (s != null) {
                imeSeen = true;
                int counter = (int) getVarint(s, 1);
                int fld = (int) getVarint(s, 2);
                if (counter > 0) imeCounter = counter;   // le counter du champ courant
                // fieldCounter is overwritten even when the TV sends 0, while imeCounter keeps its
                // last positive value.
                fieldCounter = fld;
            }
        } else if (field == 22) {
            byte[] s = getEmbedded(msg, 22);
            if (s != null) {
                imeSeen = true;
                byte[] imeobj = getEmbedded(s, 2);
                if (imeobj != null) {
                    int counter = (int) getVarint(imeobj, 1);
                    if (counter > 0) fieldCounter = counter;
                }
            }
        } else if (field == 50) {               // volume_level
            byte[] vol = getEmbedded(msg, 50);
            if (vol != null) {
                int level = (int) getVarint(vol, 7);
                int max   = (int) getVarint(vol, 6);
                boolean muted = getVarint(vol, 8) != 0;
                listener.onVolume(level, max, muted);
            }
        }
    }

    /** Envoie un message protostream (len-delimited), asynchrone. False si off. */
    private boolean sendAsync(byte[] message) {
        if (!ready || out == null) {
            listener.onSendWhileDisconnected();   // évite l'envoi inutile vers un zombie
            return false;
        }
        try {
            // The single-thread executor sends keys in the order they were requested. If the
            // executor has been shut down, execute throws and the method returns false.
            tx.execute(() -> {
                try { send(message); } catch (Exception e) { fail(R_LOST, e); }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** @return true si la touche a été mise en file d'envoi. */
    public boolean sendKey(int keyCode) {
        // Un seul message par touche (direction 3).
        return sendAsync(buildKeyInject(keyCode, 3));
    }

    /** Lance une app (paquet) via remote_app_link_launch_request. */
    public void sendAppLink(String link) {
        if (link == null || link.isEmpty()) return;
        try {
            sendAsync(buildAppLink(link));
        } catch (Exception ignored) {
        }
    }

    /** Envoie du texte dans le champ texte ACTIF (batch_edit), repli sur touches clavier. */
    public void sendText(String text) {
        if (text == null || text.isEmpty()) return;
        // This path bypasses sendAsync because the task needs its own key fallback when the IME
        // message fails.
        if (!ready || out == null) { listener.onSendWhileDisconnected(); return; }
        try {
            tx.execute(() -> {
                try {
                    send(buildImeBatchEdit(text));
                } catch (Exception e) {
                    // Repli : frappes de touches clavier.
                    try {
                        Log.w(TAG, "IME send failed, fallback keys", e);
                        String ascii = deaccent(text);
                        int frappes = 0;
                        for (int i = 0; i < ascii.length(); i++) {
                            int code = keyOf(Character.toLowerCase(ascii.charAt(i)));
                            // Characters with no key code are skipped. The 55 ms pause spaces
                            // keystrokes when several are sent.
                            if (code > 0) { send(buildKeyInject(code, 3)); Thread.sleep(55); frappes++; }
                        }
                        // 0 frappe ET aucun champ texte vu = mauvais écran, pas de champ → guider
                        if (frappes == 0 && !imeSeen)
                            listener.onStatus("open_search_field");
                    } catch (Exception e2) { fail(R_LOST, e2); }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /** Retire les accents par décomposition Unicode. */
    private static String deaccent(String s) {
        String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Example: "é" decomposes to 'e' plus U+0301. The combining mark is dropped, leaving
            // 'e'.
            if (Character.getType(c) != Character.NON_SPACING_MARK) sb.append(c);
        }
        // ligatures que la décomposition NFD ne sépare pas
        return sb.toString()
                .replace('œ', 'o').replace('Œ', 'O')
                .replace('æ', 'a').replace('Æ', 'A')
                .replace('ß', 's');
    }

    /**
     * Synchronized because the reader thread (ping, configure, set_active) and the tx thread both
     * write to the same stream.
     */
    private synchronized void send(byte[] message) throws Exception {
        OutputStream o = out;
        if (o == null) throw new java.io.IOException("non connecté");
        o.write(message);
        o.flush();
    }

    /* ================= Encodeurs protostream (len-delimited) ================= */

    static void putVarint(ByteArrayOutputStream o, long v) {
        long x = v;
        // Unsigned shift, so negative values encode as 10 bytes. Example: 300 becomes 0xAC 0x02.
        while ((x & ~0x7FL) != 0) { o.write((int) ((x & 0x7F) | 0x80)); x >>>= 7; }
        o.write((int) (x & 0x7F));
    }

    private static void tag(ByteArrayOutputStream o, int field, int wire) {
        // Example: field 10 with wire type 2 gives tag 0x52.
        putVarint(o, ((long) field << 3) | wire);
    }

    /** field varint */
    static void putVarintField(ByteArrayOutputStream o, int field, long v) {
        tag(o, field, 0);
        putVarint(o, v);
    }

    /** field len-delimited string */
    private static void putStringField(ByteArrayOutputStream o, int field, String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        tag(o, field, 2);
        putVarint(o, b.length);
        o.write(b);
    }

    /** message imbriqué len-delimited */
    static void putMsgField(ByteArrayOutputStream o, int field, byte[] msg) {
        tag(o, field, 2);
        putVarint(o, msg.length);
        o.write(msg, 0, msg.length);
    }

    /** encadre un message : varint(taille) + message */
    private static byte[] delimit(byte[] msg) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        putVarint(o, msg.length);
        o.write(msg, 0, msg.length);
        return o.toByteArray();
    }

    /** remote_key_inject : un seul message par touche. */
    private static byte[] buildKeyInject(int code, int direction) {
        ByteArrayOutputStream k = new ByteArrayOutputStream();
        putVarintField(k, 1, code);
        putVarintField(k, 2, direction);
        ByteArrayOutputStream rm = new ByteArrayOutputStream();
        putMsgField(rm, 10, k.toByteArray());
        return delimit(rm.toByteArray());
    }

    /** remote_app_link_launch_request (field 90), app_link_launch_request.app_link(f1). */
    private static byte[] buildAppLink(String link) throws Exception {
        ByteArrayOutputStream launch = new ByteArrayOutputStream();
        putStringField(launch, 1, link);
        ByteArrayOutputStream rm = new ByteArrayOutputStream();
        putMsgField(rm, 90, launch.toByteArray());
        return delimit(rm.toByteArray());
    }

    /** Construit le message IME (remote_ime_batch_edit, field 21) avec le counter/field annoncés par la TV. */
    private byte[] buildImeBatchEdit(String text) throws Exception {
        // The cursor is placed on the last UTF-16 unit, so "abc" gives 2. Empty text never gets
        // here because sendText returns first.
        int cursor = Math.max(0, text.length() - 1);   // curseur en FIN (UTF-16)
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        putVarintField(info, 1, cursor);
        putVarintField(info, 2, cursor);
        putStringField(info, 3, text);
        ByteArrayOutputStream edit = new ByteArrayOutputStream();
        putVarintField(edit, 1, 1);
        putMsgField(edit, 2, info.toByteArray());
        ByteArrayOutputStream st = new ByteArrayOutputStream();
        // Falls back to 1 when the TV has not yet announced a positive counter.
        putVarintField(st, 1, imeCounter > 0 ? imeCounter : 1);
        putVarintField(st, 2, fieldCounter);
        putMsgField(st, 3, edit.toByteArray());
        ByteArrayOutputStream rm = new ByteArrayOutputStream();
        putMsgField(rm, 21, st.toByteArray());
        return delimit(rm.toByteArray());
    }

    private static byte[] buildConfigure() throws Exception {
        // device_info
        ByteArrayOutputStream di = new ByteArrayOutputStream();
        putStringField(di, 1, "BrK Remote");       // model
        putStringField(di, 2, "BrK Remote");       // vendor
        putVarintField(di, 3, 1);
        putStringField(di, 4, "1");
        putStringField(di, 5, "com.renrerix.remotecontrol"); // package
        putStringField(di, 6, "1.0");
        // remote_configure
        ByteArrayOutputStream cfg = new ByteArrayOutputStream();
        putVarintField(cfg, 1, 622);               // même valeur que set_active
        putMsgField(cfg, 2, di.toByteArray());
        // remote_message { configure = 1 }
        ByteArrayOutputStream rm = new ByteArrayOutputStream();
        putMsgField(rm, 1, cfg.toByteArray());
        return delimit(rm.toByteArray());
    }

    private static byte[] buildSetActive() {
        ByteArrayOutputStream sa = new ByteArrayOutputStream();
        putVarintField(sa, 1, 622);                // active = 622
        ByteArrayOutputStream rm = new ByteArrayOutputStream();
        putMsgField(rm, 2, sa.toByteArray());      // field 2 = set_active
        return delimit(rm.toByteArray());
    }

    /** remote_ping_response (field 9) en réponse au ping de la TV. */
    private static byte[] buildPingResponse(int value) {
        ByteArrayOutputStream pr = new ByteArrayOutputStream();
        putVarintField(pr, 1, value);              // val1 = val1 reçu
        ByteArrayOutputStream rm = new ByteArrayOutputStream();
        putMsgField(rm, 9, pr.toByteArray());      // field 9 = remote_ping_response
        return delimit(rm.toByteArray());
    }

    /* ================= Lecteur minimal protostream ================= */

    /** Retourne {valeur, nouvelOffset} ou null. */
    private static long[] readVarint(byte[] b, int off) {
        long result = 0;
        int shift = 0, p = off;
        while (p < b.length) {
            int by = b[p++] & 0xFF;
            result |= ((long) (by & 0x7F)) << shift;
            if ((by & 0x80) == 0) return new long[]{result, p};
            shift += 7;
            // Rejects varints longer than 10 bytes instead of shifting past 64 bits.
            if (shift > 63) return null;
        }
        // The input ran out before a byte with the high bit clear, so the varint is truncated.
        return null;
    }

    /** Cherche le sous-message len-delimited du champ (fieldNumber) dans b. */
    private static byte[] getEmbedded(byte[] b, int fieldNumber) {
        int off = 0;
        while (off < b.length) {
            long[] tp = readVarint(b, off);
            if (tp == null) return null;
            int fn = (int) (tp[0] >> 3), wire = (int) (tp[0] & 7);
            off = (int) tp[1];
            if (wire == 2) {
                long[] lp = readVarint(b, off);
                if (lp == null) return null;
                int ln = (int) lp[0]; off = (int) lp[1];
                // A length that is negative after the int cast, or that runs past the buffer,
                // makes the whole lookup return null.
                if (ln < 0 || off + ln > b.length) return null;
                // Returns the first occurrence only. Repeated fields after it are ignored.
                if (fn == fieldNumber) {
                    byte[] out = new byte[ln];
                    System.arraycopy(b, off, out, 0, ln);
                    return out;
                }
                off += ln;
            } else if (wire == 0) {
                long[] vp = readVarint(b, off); if (vp == null) return null;
                off = (int) vp[1];
            } else if (wire == 5) {
                off += 4;
            } else if (wire == 1) {
                off += 8;
            } else {
                break;
            }
        }
        return null;
    }

    /** Lit un champ varint donné dans b (0 si absent). */
    private static long getVarint(byte[] b, int fieldNumber) {
        int off = 0;
        while (off < b.length) {
            long[] tp = readVarint(b, off);
            if (tp == null) return 0;
            int fn = (int) (tp[0] >> 3), wire = (int) (tp[0] & 7);
            off = (int) tp[1];
            if (wire == 0) {
                long[] vp = readVarint(b, off);
                if (vp == null) return 0;
                if (fn == fieldNumber) return vp[0];
                off = (int) vp[1];
            } else if (wire == 2) {
                long[] lp = readVarint(b, off);
                if (lp == null) return 0;
                // Skips the length-delimited body without checking its bounds. The outer while
                // condition ends the scan if it overshoots.
                off = (int) lp[1] + (int) lp[0];
            } else if (wire == 5) {
                off += 4;
            } else if (wire == 1) {
                off += 8;
            } else {
                break;
            }
        }
        return 0;
    }

    static String nameFromCN(String subject) {
        if (subject == null) return null;
        String cn = null;
        // Only the first CN= component is used. Without one, the whole subject is split instead.
        for (String part : subject.split(",")) {
            String p = part.trim();
            if (p.toUpperCase().startsWith("CN=")) {
                cn = p.substring(3);
                break;
            }
        }
        String cand = (cn != null ? cn : subject);
        String best = null;
        for (String seg : cand.split("/")) {
            seg = seg.trim();
            // Skips empty segments, "atvremote" and six-pair MAC-shaped segments such as
            // AA:BB:CC:DD:EE:FF.
            if (seg.isEmpty() || seg.equalsIgnoreCase("atvremote")
                    || seg.matches("([0-9A-Fa-f]{2}[:\\-]){5}[0-9A-Fa-f]{2}")) continue;
            // For a subject like "CN=atvremote/Living Room/AA:BB:CC:DD:EE:FF", this returns
            // "Living Room". Without spaces, the longest remaining segment wins.
            if (seg.contains(" ")) return seg;   // le nom humain a la priorité
            if (best == null || seg.length() > best.length()) best = seg;
        }
        return best;
    }

    /** Codes clé Android (KEYCODE_*) pour la saisie clavier du repli texte. */
    private static int keyOf(char c) {
        // Example: '5' gives KEYCODE_5 and 'c' gives KEYCODE_C. The caller lowercases first, so
        // uppercase never reaches here.
        if (c >= '0' && c <= '9') return KeyEvent.KEYCODE_0 + (c - '0');
        if (c >= 'a' && c <= 'z') return KeyEvent.KEYCODE_A + (c - 'a');
        switch (c) {
            case ' ': return KeyEvent.KEYCODE_SPACE;
            case ',': return KeyEvent.KEYCODE_COMMA;
            case '.': return KeyEvent.KEYCODE_PERIOD;
            case '/': return KeyEvent.KEYCODE_SLASH;
            case '-': return KeyEvent.KEYCODE_MINUS;
            case '\'': return KeyEvent.KEYCODE_APOSTROPHE;
            // -1 tells the fallback loop to skip the character.
            default: return -1;
        }
    }
}
