package com.renrerix.remotecontrol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Appairage Android TV Remote v2 : TLS 6467, PairingMessage préfixés par un varint.
 * Le téléphone envoie requête (10), option (20), configuration (30), chacune après la réponse
 * de la TV (11, 20, 31) ; la TV affiche alors un code de 6 chiffres hexa, puis le secret (40)
 * attend l'accusé (41).
 */
final class Pairing {

    static final int PORT = 6467;

    /** Statut différent de 200 reçu de la TV : la session est terminée. */
    static class Refused extends IOException {
        Refused(long status) { super("statut " + status); }
    }

    final String ip;
    /** Sujet (RFC 2253) et empreinte du certificat de la TV. */
    final String subject, fp;
    private final SSLSocket socket;
    private final InputStream in;
    private final OutputStream out;
    /** Début du secret : module et exposant du client, puis ceux de la TV. */
    private final byte[] keys;
    private final MessageDigest sha = MessageDigest.getInstance("SHA-256");

    /** Connexion, poignée TLS et échange jusqu'à l'affichage du code par la TV. */
    Pairing(String ip) throws Exception {
        this.ip = ip;
        SSLContext ctx = SoftCert.tls(new TvTrust(null));
        Socket crud = TvScanner.newSocket();
        try {
            crud.connect(new InetSocketAddress(ip, PORT), 3000);
        } catch (Exception e) {
            try { crud.close(); } catch (Exception ignored) { }
            throw e;
        }
        socket = (SSLSocket) ctx.getSocketFactory().createSocket(crud, ip, PORT, true);
        try {
            socket.setUseClientMode(true);
            socket.setEnabledProtocols(new String[]{"TLSv1.2"});
            socket.setSoTimeout(10000);   // borne la poignée et chaque réponse de la TV
            socket.startHandshake();
            X509Certificate tv = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            subject = tv.getSubjectX500Principal().getName();
            fp = TvTrust.fingerprint(tv);
            ByteArrayOutputStream k = new ByteArrayOutputStream();
            rsa(k, SoftCert.cert());
            rsa(k, tv);
            keys = k.toByteArray();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            exchange(request(), 11);
            exchange(option(), 20);
            exchange(configuration(), 31);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * Secret du code tapé : SHA-256(clés + 2 octets des 4 derniers chiffres), ou null si le code
     * n'a pas 6 chiffres hexa ou si ses 2 premiers ne valent pas le premier octet du hash.
     */
    byte[] secret(String code) {
        if (code == null || !code.matches("[0-9A-Fa-f]{6}")) return null;
        int n = Integer.parseInt(code, 16);
        sha.update(keys);
        sha.update(new byte[]{(byte) (n >> 8), (byte) n});
        byte[] h = sha.digest();
        return h[0] == (byte) (n >> 16) ? h : null;
    }

    /** Envoie le secret et attend l'accusé 41 ; Refused si la TV refuse le secret. */
    void send(byte[] secret) throws Exception {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        TvClient.putMsgField(s, 1, secret);   // bytes : même encodage qu'un message imbriqué
        exchange(msg(40, s.toByteArray()), 41);
    }

    void close() {
        try { socket.close(); } catch (Exception ignored) { }
    }

    /** Envoie un message puis lit jusqu'à celui qui porte le champ attendu. */
    private void exchange(byte[] message, int answer) throws IOException {
        out.write(message);
        out.flush();
        while (true) {
            byte[] m = new byte[(int) varint(in)];
            new DataInputStream(in).readFully(m);
            // PairingMessage ne porte que des champs varint et len-delimited.
            ByteArrayInputStream b = new ByteArrayInputStream(m);
            long status = 0;
            boolean seen = false;
            while (b.available() > 0) {
                long tag = varint(b), v = varint(b);   // valeur, ou longueur
                if ((tag & 7) == 0) { if (tag >> 3 == 2) status = v; }
                else { if (tag >> 3 == answer) seen = true; b.skip(v); }
            }
            if (status != 200) throw new Refused(status);
            if (seen) return;
        }
    }

    private static long varint(InputStream in) throws IOException {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** Module puis exposant de la clé RSA, non signés, sans octet nul en tête. */
    private static void rsa(ByteArrayOutputStream o, X509Certificate c) {
        RSAPublicKey k = (RSAPublicKey) c.getPublicKey();
        for (BigInteger x : new BigInteger[]{k.getModulus(), k.getPublicExponent()}) {
            byte[] b = x.toByteArray();
            int skip = b.length > 1 && b[0] == 0 ? 1 : 0;
            o.write(b, skip, b.length - skip);
        }
    }

    /* ================= Encodeurs (ceux de TvClient) ================= */

    /** PairingMessage {1: version 2, 2: statut 200, champ: corps}, encadré par sa taille. */
    private static byte[] msg(int field, byte[] body) {
        ByteArrayOutputStream pm = new ByteArrayOutputStream();
        TvClient.putVarintField(pm, 1, 2);
        TvClient.putVarintField(pm, 2, 200);
        TvClient.putMsgField(pm, field, body);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        TvClient.putVarint(o, pm.size());
        o.write(pm.toByteArray(), 0, pm.size());
        return o.toByteArray();
    }

    /** pairing_request (10) {1: service_name, 2: client_name} ; chaînes : même encodage que les octets */
    private static byte[] request() {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        TvClient.putMsgField(r, 1, "com.renrerix.remotecontrol".getBytes(StandardCharsets.UTF_8));
        TvClient.putMsgField(r, 2, "BrK Remote".getBytes(StandardCharsets.UTF_8));
        return msg(10, r.toByteArray());
    }

    /** encodage {1: type 3 = hexadécimal, 2: 6 symboles} */
    private static byte[] encoding() {
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        TvClient.putVarintField(e, 1, 3);
        TvClient.putVarintField(e, 2, 6);
        return e.toByteArray();
    }

    /** pairing_option (20) {1: entrée, 2: sortie, 3: rôle préféré 1 = entrée} */
    private static byte[] option() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        TvClient.putMsgField(o, 1, encoding());
        TvClient.putMsgField(o, 2, encoding());
        TvClient.putVarintField(o, 3, 1);
        return msg(20, o.toByteArray());
    }

    /** pairing_configuration (30) {1: encodage, 2: rôle client 1 = entrée} */
    private static byte[] configuration() {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        TvClient.putMsgField(c, 1, encoding());
        TvClient.putVarintField(c, 2, 1);
        return msg(30, c.toByteArray());
    }
}
