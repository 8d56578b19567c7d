package com.renrerix.remotecontrol;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Certificat client auto-signé (une fois), persisté dans le keystore PKCS12 de l'appli, servant
 * de cert client pour le TLS mutuel. Généré sans aucune dépendance externe : structure X.509 v3
 * en DER écrite à la main ({@link #selfSigned}), puis re-parsée via CertificateFactory.
 */
public class SoftCert {

    /** Mot de passe du keystore PKCS12 fixe de l'appli. */
    static final char[] PW = "brk".toCharArray();

    /** DER {@code NULL} (tag 0x05, 0 octet) pour les identifiants d'algorithme de signature. */
    private static final byte[] NULL = {0x05, 0x00};

    private static KeyStore keyStore;

    /** Charge le keystore persistant, ou en génère un si absent/corrompu. */
    public static synchronized void init(Context context) throws Exception {
        if (keyStore != null) return;
        File p12 = new File(context.getFilesDir(), "brk_client.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        boolean loaded = false;
        if (p12.exists()) {
            try (FileInputStream in = new FileInputStream(p12)) {
                ks.load(in, PW);
                // A file that loads but holds no "brk" key is treated like a corrupt one and
                // regenerated.
                loaded = ks.getKey("brk", PW) != null;
            } catch (Exception bad) {
                /* keystore corrompu : on le régénère ci-dessous */
            }
            if (!loaded) {
                p12.delete();
                // Starts from a fresh instance, because the failed load may have left ks partly
                // filled.
                ks = KeyStore.getInstance("PKCS12");
            }
        }
        if (!loaded) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            X509Certificate cert = selfSigned(pair);
            // Empty initialization is required before setKeyEntry.
            ks.load(null, null);
            ks.setKeyEntry("brk", pair.getPrivate(), PW, new Certificate[]{cert});
            File tmp = new File(context.getFilesDir(), "brk_client.p12.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                ks.store(out, PW);
                out.getFD().sync();                                       /* force l'écriture sur disque avant le rename */
            }
            if (!tmp.renameTo(p12)) {                                     /* fallback : écriture directe si le rename refuse */
                try (FileOutputStream out = new FileOutputStream(p12)) {
                    ks.store(out, PW);
                }
                tmp.delete();
            }
        }
        // Set only after the file is written, so ready() stays false until then. An exception
        // leaves it null, and a later init retries.
        keyStore = ks;
    }

    public static boolean ready() { return keyStore != null; }

    /** Contexte TLS mutuel : cert client persistant + confiance déléguée à {@link TvTrust}. */
    public static SSLContext tls(TvTrust trust) throws Exception {
        if (keyStore == null) throw new IllegalStateException("certificat client non initialisé");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        kmf.init(keyStore, PW);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{trust}, new SecureRandom());
        return ssl;
    }

    /** Certificat client stocké dans le keystore. */
    public static X509Certificate cert() throws Exception {
        // Requires init first, since keyStore is null until then.
        return (X509Certificate) keyStore.getCertificate("brk");
    }

    // Génère un certificat X.509 auto-signé v3 en DER, validité 2020→2040, signé SHA256withRSA.
    private static X509Certificate selfSigned(KeyPair pair) throws Exception {
        byte[] spki = pair.getPublic().getEncoded();

        byte[] sigAlg = seq(oid(1, 2, 840, 113549, 1, 1, 11), NULL);   /* sha256WithRSA */
        byte[] name = seq(set(seq(oid(2, 5, 4, 3), utf8("BrK"))));      /* CN=BrK */

        // BigInteger(64, ...) is already non-negative, so abs() changes nothing; adding one keeps
        // the serial at 1 or more. toByteArray prepends 0x00 when the top bit is set, so the DER
        // INTEGER stays positive, at up to 9 bytes.
        byte[] serial = new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE).toByteArray();
        byte[] validity = seq(utcTime("200101000000Z"), utcTime("400101000000Z"));

        // The field order is fixed by TBSCertificate. The same name is used as issuer and subject,
        // and spki is already a full SubjectPublicKeyInfo in DER.
        byte[] tbs = seq(
                tlv(0xA0, integer(new byte[]{2})),   /* version v3 -> [0] EXPLICIT INTEGER 2 */
                integer(serial),
                sigAlg,
                name,
                validity,
                name,
                spki);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        // The signature covers these exact tbs bytes, so any later change to tbs invalidates it.
        byte[] der = seq(tbs, sigAlg, bitString(signature.sign()));

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Re-parsing checks the hand-built DER and yields the X509Certificate object that the
        // keystore entry needs.
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
    }

    // --- primitives DER minimales ---

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            byte[] l = BigInteger.valueOf(len).toByteArray();
            // Drops the sign byte of toByteArray in the long length form: 200 gives 00 C8, written
            // as 81 C8; 300 gives 01 2C, written as 82 01 2C.
            int skip = (l.length > 1 && l[0] == 0) ? 1 : 0;
            out.write(0x80 | (l.length - skip));
            out.write(l, skip, l.length - skip);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] seq(byte[]... els) { return tlv(0x30, cat(els)); }
    private static byte[] set(byte[] c) { return tlv(0x31, c); }
    private static byte[] integer(byte[] bytes) { return tlv(0x02, bytes); }
    private static byte[] utf8(String s) throws Exception { return tlv(0x0C, s.getBytes("UTF-8")); }
    private static byte[] utcTime(String s) throws Exception { return tlv(0x17, s.getBytes("US-ASCII")); }

    private static byte[] bitString(byte[] sig) {
        byte[] body = new byte[sig.length + 1];
        body[0] = 0;                                  /* zéro bit inutilisé */
        System.arraycopy(sig, 0, body, 1, sig.length);
        return tlv(0x03, body);
    }

    private static byte[] oid(int... arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte: 1*40+2 = 42 (0x2A). This assumes the result stays
        // below 0x80.
        out.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            long v = arcs[i];
            if (v < 0x80) { out.write((int) v); continue; }
            /* encodage base 128, bit de poids fort sur tous les octets sauf le dernier */
            byte[] tmp = new byte[10]; int n = 0;
            // Example: 840 becomes 86 48, and 113549 becomes 86 F7 0D. Bytes are collected from
            // the lowest group up, then written in reverse.
            tmp[n++] = (byte) (v & 0x7F); v >>= 7;
            while (v > 0) { tmp[n++] = (byte) ((v & 0x7F) | 0x80); v >>= 7; }
            for (int j = n - 1; j >= 0; j--) out.write(tmp[j]);
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
