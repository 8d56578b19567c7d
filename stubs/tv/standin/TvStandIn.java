// Stand-in d'un appareil Android TV, pour les exécutions et les tests : il n'écoute que sur
// l'adresse 127.x donnée (6466 télécommande, 6467 appairage, 8009 Cast, UDP 5353 mDNS),
// imprime une ligne par message reçu et calcule chaque réponse à partir de ce qu'il a reçu.
// Lancement : java stubs/tv/standin/TvStandIn.java [adresse] [nom] [mac] [fichier de clé]
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Plays an Android TV device on loopback. Pairing on 6467 adds the client certificate's
 * fingerprint to paired, and the remote port 6466 serves only clients already in that set, so
 * pairing must come before a link. 8009 answers Cast launches and UDP 5353 answers mDNS, each
 * connection on its own daemon thread. Tests read the public state fields and poll lines through
 * awaitLine; stop closes everything held in open, which ends those threads.
 */
public class TvStandIn {

    private static final char[] PW = "standin".toCharArray();
    private static final SecureRandom RNG = new SecureRandom();

    /** Empreinte SHA-256 (hex minuscule) de son certificat, comme TvTrust.fingerprint. */
    public final String fingerprint;
    public final X509Certificate cert;
    /** Empreintes des certificats clients appairés. */
    public final Set<String> paired = ConcurrentHashMap.newKeySet();
    /** Dernier code affiché (6 chiffres hex majuscules). */
    public volatile String code;
    public volatile boolean power = true;
    public volatile int volume = 10, maxVolume = 100;
    public volatile boolean muted;
    /** Chaque ligne imprimée. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    private final String name, mac;
    private final SSLContext ctx;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();   // serveurs + connexions
    private final List<Socket> remotes = new CopyOnWriteArrayList<>();   // connexions 6466

    private interface Conn { void run(SSLSocket s) throws Exception; }

    public static void main(String[] a) throws Exception {
        String addr = a.length > 0 ? a[0] : "127.0.0.2";
        TvStandIn tv = start(addr, a.length > 1 ? a[1] : "Salon TV", a.length > 2 ? a[2] : "AA:BB:CC:DD:EE:01",
                a.length > 3 ? new File(a[3]) : new File(System.getProperty("java.io.tmpdir"), "tvstandin-" + addr + ".p12"));
        System.out.println("TV " + addr + " " + tv.cert.getSubjectX500Principal().getName() + " fp " + tv.fingerprint);
        Thread.currentThread().join();
    }

    /** Crée la clé au besoin (keytool), ouvre 6466, 6467, 8009 et UDP 5353 sur addr. */
    public static TvStandIn start(String addr, String name, String mac, File keyFile) throws Exception {
        if (!keyFile.exists()) {
            // même fichier gardé d'un lancement à l'autre : même empreinte
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "tv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=atvremote/" + name + "/" + mac, "-storetype", "PKCS12",
                    "-keystore", keyFile.getPath(), "-storepass", new String(PW)).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool a échoué");
        }
        return new TvStandIn(addr, name, mac, keyFile);
    }

    private TvStandIn(String addr, String name, String mac, File keyFile) throws Exception {
        this.name = name;
        this.mac = mac;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) { ks.load(in, PW); }
        cert = (X509Certificate) ks.getCertificate("tv");
        fingerprint = fp(cert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW);
        ctx = SSLContext.getInstance("TLS");
        // tout certificat client est accepté ; l'appairage décide ensuite
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) { }
            public void checkServerTrusted(X509Certificate[] c, String t) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, RNG);
        InetAddress ia = InetAddress.getByName(addr);
        serve(ia, 6466, true, this::remote);
        serve(ia, 6467, true, this::pairing);
        serve(ia, 8009, false, this::cast);
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(ia, 5353));
        open.add(udp);
        thread("BrKStandIn-5353", () -> mdns(udp));
    }

    /** Ferme tout ; les threads se terminent. */
    public void stop() {
        for (Closeable c : open) close(c);
    }

    /** Coupe les connexions 6466 en cours (lien perdu). */
    public void dropClients() {
        for (Socket s : remotes) close(s);
    }

    public boolean awaitLine(String part, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (lines) {
                for (String l : lines) if (l.contains(part)) return true;
            }
            if (System.currentTimeMillis() >= end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    private void say(String l) {
        System.out.println(l);
        lines.add(l);
    }

    private void serve(InetAddress ia, int port, boolean wantCert, Conn conn) throws Exception {
        SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, ia);
        ss.setWantClientAuth(wantCert);
        open.add(ss);
        thread("BrKStandIn-" + port, () -> {
            while (true) {
                SSLSocket s;
                try { s = (SSLSocket) ss.accept(); } catch (IOException e) { return; }
                open.add(s);
                thread("BrKStandIn-" + port + "c", () -> {
                    try {
                        s.startHandshake();
                        conn.run(s);
                    } catch (Exception ignored) {
                    } finally {
                        close(s);
                    }
                });
            }
        });
    }

    /* ================= 6467 : appairage ================= */

    private void pairing(SSLSocket s) throws Exception {
        X509Certificate c = peer(s);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] hash = null, m, x;
        while ((m = readFrame(in)) != null) {
            if ((x = emb(m, 10)) != null) {
                say("pairing_request " + str(emb(x, 1)) + " " + str(emb(x, 2)));
                send(out, pm(200, bf(11, bf(1, name.getBytes(UTF_8)))));
            } else if (emb(m, 20) != null) {
                say("pairing_option");
                send(out, pm(200, bf(20, bf(1, vf(1, 3), vf(2, 6)), vf(3, 1))));
            } else if (emb(m, 30) != null) {
                say("pairing_configuration");
                send(out, pm(200, bf(31)));
                // code = 1er octet du hash + nonce de 2 octets
                byte[] nonce = new byte[2];
                RNG.nextBytes(nonce);
                hash = secret((RSAPublicKey) c.getPublicKey(), (RSAPublicKey) cert.getPublicKey(), nonce);
                code = HexFormat.of().withUpperCase().formatHex(new byte[]{hash[0], nonce[0], nonce[1]});
                say("code " + code);
            } else if ((x = emb(m, 40)) != null) {
                if (hash != null && Arrays.equals(hash, emb(x, 1))) {
                    paired.add(fp(c));
                    say("secret ok");
                    send(out, pm(200, bf(41)));
                } else {
                    say("secret bad");
                    send(out, pm(402));
                    return;
                }
            } else {
                say("pairing unknown");
            }
        }
    }

    /** SHA-256(module client, exposant client, module serveur, exposant serveur, nonce). */
    private static byte[] secret(RSAPublicKey cl, RSAPublicKey sv, byte[] nonce) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (BigInteger i : new BigInteger[]{cl.getModulus(), cl.getPublicExponent(),
                sv.getModulus(), sv.getPublicExponent()}) {
            byte[] b = i.toByteArray();
            int z = b[0] == 0 ? 1 : 0;   // sans l'octet de signe
            d.update(b, z, b.length - z);
        }
        d.update(nonce);
        return d.digest();
    }

    /** PairingMessage : version 2, status, puis le corps. */
    private static byte[] pm(int status, byte[]... body) {
        return frame(vf(1, 2), vf(2, status), cat(body));
    }

    /* ================= 6466 : télécommande ================= */

    private void remote(SSLSocket s) throws Exception {
        X509Certificate c = peer(s);
        if (c == null || !paired.contains(fp(c))) {
            say("remote refused (not paired)");
            return;
        }
        remotes.add(s);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        send(out, frame(bf(1, vf(1, 622))));                    // remote_configure
        Thread ping = thread("BrKStandIn-ping", () -> {
            try {
                for (int n = 1; ; n++) {
                    Thread.sleep(5000);
                    send(out, frame(bf(8, vf(1, n))));          // remote_ping
                }
            } catch (Exception ignored) {
            }
        });
        try {
            handle(in, out);
        } finally {
            ping.interrupt();
        }
    }

    /** Messages du téléphone sur 6466. */
    private void handle(InputStream in, OutputStream out) throws Exception {
        byte[] m, x;
        while ((m = readFrame(in)) != null) {
            int f = (int) (varint(m, new int[1]) >>> 3);
            if (f == 1) {
                say("configure");
                send(out, frame(bf(2, vf(1, 622))));            // remote_set_active
            } else if (f == 2) {
                say("set_active");
                send(out, cat(powerFrame(), volumeFrame()));    // deux trames, une écriture
            } else if (f == 9) {
                say("ping_response " + num(emb(m, 9), 1));
            } else if (f == 10) {
                x = emb(m, 10);
                int k = (int) num(x, 1);
                say("key " + k + " " + num(x, 2));
                if (k == 26 || k == 223) {                      // POWER bascule, SLEEP éteint
                    power = k == 26 && !power;
                    send(out, powerFrame());
                } else if (k == 24 || k == 25 || k == 164) {
                    if (k == 164) muted = !muted;
                    else volume = Math.max(0, Math.min(maxVolume, volume + (k == 24 ? 1 : -1)));
                    // trame coupée en deux écritures : le téléphone la lit en deux fois
                    byte[] v = volumeFrame();
                    int h = v.length / 2;
                    synchronized (out) {
                        out.write(v, 0, h);
                        out.flush();
                        Thread.sleep(50);
                        out.write(v, h, v.length - h);
                        out.flush();
                    }
                }
            } else if (f == 21) {                               // ime_batch_edit → edit → info → texte
                say("text " + str(emb(emb(emb(emb(m, 21), 3), 2), 3)));
            } else if (f == 90) {
                say("applink " + str(emb(emb(m, 90), 1)));
            } else {
                say("remote field " + f);
            }
        }
    }

    private byte[] powerFrame() {
        return frame(bf(40, vf(1, power ? 1 : 0)));
    }

    private byte[] volumeFrame() {
        return frame(bf(50, vf(6, maxVolume), vf(7, volume), vf(8, muted ? 1 : 0)));
    }

    /* ================= 8009 : Cast ================= */

    private void cast(SSLSocket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // Unlike a Cast receiver, which answers PING with PONG and GET_STATUS with a status, this
        // replies only to a LAUNCH that carries an appId; every other message is just logged.
        while (true) {
            int len;
            try { len = in.readInt(); } catch (EOFException e) { return; }
            byte[] m = in.readNBytes(len);
            String p = str(emb(m, 6)), type = json(p, "type"), app = json(p, "appId");
            say("cast " + type + (app != null ? " " + app : ""));
            if ("LAUNCH".equals(type) && app != null) {
                String id = json(p, "requestId");
                // The status names only the launched app, whereas a Cast receiver's
                // RECEIVER_STATUS also gives each application a sessionId and transportId.
                String st = "{\"type\":\"RECEIVER_STATUS\",\"requestId\":" + (id != null ? id : "0")
                        + ",\"status\":{\"applications\":[{\"appId\":\"" + app + "\"}]}}";
                // source et destination inversées, même namespace
                byte[] r = cat(vf(1, 0), bf(2, emb(m, 3)), bf(3, emb(m, 2)), bf(4, emb(m, 4)),
                        vf(5, 0), bf(6, st.getBytes(UTF_8)));
                send(out, ByteBuffer.allocate(4 + r.length).putInt(r.length).put(r).array());
            }
        }
    }

    /** Valeur (chaîne ou nombre) de la clé dans un JSON plat, ou null. */
    private static String json(String p, String key) {
        Matcher mt = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(p);
        return mt.find() ? mt.group(1) : null;
    }

    /* ================= UDP 5353 : mDNS ================= */

    private void mdns(DatagramSocket u) {
        byte[] b = new byte[1500];
        // Every datagram gets an answer, whatever name or record type it asks for, and the answer
        // is always one TXT record holding mac=. A standard mDNS responder answers only for names
        // it owns.
        while (!u.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                u.receive(p);
                // nom de la première question
                int i = 12;
                StringBuilder q = new StringBuilder();
                for (; b[i] != 0; i += b[i] + 1) q.append(q.length() > 0 ? "." : "").append(new String(b, i + 1, b[i], UTF_8));
                say("mdns query " + q);
                byte[] txt = ("mac=" + mac).getBytes(UTF_8);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(b, 0, 2);                                                 // même id
                o.writeBytes(new byte[]{(byte) 0x84, 0, 0, 1, 0, 1, 0, 0, 0, 0}); // réponse, 1 question, 1 réponse
                o.write(b, 12, i - 12 + 5);                                       // question reprise
                o.write(b, 12, i - 12 + 1);                                       // TXT sous le nom demandé
                o.writeBytes(new byte[]{0, 16, 0, 1, 0, 0, 0, 120, 0, (byte) (txt.length + 1), (byte) txt.length});
                o.writeBytes(txt);
                u.send(new DatagramPacket(o.toByteArray(), o.size(), p.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }
    }

    /* ================= aides ================= */

    private static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void close(Closeable c) {
        open.remove(c);
        remotes.remove(c);
        try { c.close(); } catch (Exception ignored) { }
    }

    private static X509Certificate peer(SSLSocket s) {
        try {
            return (X509Certificate) s.getSession().getPeerCertificates()[0];
        } catch (Exception e) {
            return null;   // pas de certificat client
        }
    }

    private static String fp(X509Certificate c) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded()));
    }

    private static void send(OutputStream out, byte[] b) throws IOException {
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    /** Trame : varint(taille) + message (null en fin de flux). */
    private static byte[] readFrame(InputStream in) throws IOException {
        long len = 0;
        for (int s = 0; ; s += 7) {
            int x = in.read();
            if (x < 0) return null;
            len |= (long) (x & 0x7F) << s;
            if (x < 0x80) break;
        }
        byte[] m = in.readNBytes((int) len);
        return m.length == len ? m : null;
    }

    private static void put(ByteArrayOutputStream o, long v) {
        while ((v & ~0x7FL) != 0) { o.write((int) ((v & 0x7F) | 0x80)); v >>>= 7; }
        o.write((int) v);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    /** Champ varint. */
    private static byte[] vf(int n, long v) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put(o, (long) n << 3);
        put(o, v);
        return o.toByteArray();
    }

    /** Champ len-delimited (message imbriqué ou octets). */
    private static byte[] bf(int n, byte[]... parts) {
        byte[] b = cat(parts);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put(o, ((long) n << 3) | 2);
        put(o, b.length);
        o.writeBytes(b);
        return o.toByteArray();
    }

    private static byte[] frame(byte[]... parts) {
        byte[] b = cat(parts);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put(o, b.length);
        o.writeBytes(b);
        return o.toByteArray();
    }

    private static long varint(byte[] b, int[] p) {
        long r = 0;
        for (int s = 0; ; s += 7) {
            int x = b[p[0]++] & 0xFF;
            r |= (long) (x & 0x7F) << s;
            if (x < 0x80) return r;
        }
    }

    /** Premier champ n de b : Long (varint), byte[] (len-delimited) ou null. */
    private static Object get(byte[] b, int n) {
        int[] p = {0};
        while (b != null && p[0] < b.length) {
            long t = varint(b, p);
            Object v;
            if ((t & 7) == 0) v = varint(b, p);
            else if ((t & 7) == 2) {
                int len = (int) varint(b, p);
                v = Arrays.copyOfRange(b, p[0], p[0] + len);
                p[0] += len;
            } else return null;
            if (t >>> 3 == n) return v;
        }
        return null;
    }

    private static byte[] emb(byte[] b, int n) {
        Object v = get(b, n);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    private static long num(byte[] b, int n) {
        Object v = get(b, n);
        return v instanceof Long ? (Long) v : 0;
    }

    private static String str(byte[] b) {
        return b == null ? "" : new String(b, UTF_8);
    }
}
