package com.renrerix.remotecontrol;

import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Confiance par épinglage du certificat de la télé (empreinte SHA-256).
 *
 * <p>Le pair doit être sur le réseau local (quand son adresse est connue). Si une empreinte est
 * épinglée, tout certificat d'une autre empreinte est refusé ({@link PinMismatch}).</p>
 *
 * <p>Mode {@code probeOnly} : on s'arrête après avoir mémorisé l'empreinte et le sujet, en
 * interrompant la poignée de main ({@link ProbeDone}).</p>
 */
public class TvTrust extends X509ExtendedTrustManager {

    /** Empreinte SHA-256 (hex) du panel ÉPINGLÉ ; null = aucune empreinte imposée. */
    private final String expectedFp;

    /** Mode sonde : arrêt après mémorisation de l'empreinte, on n'épingle rien. */
    private final boolean probeOnly;

    /** Sonde : empreinte du certificat réellement vu. Réglé même après avoir interrompu la poignée. */
    public volatile String seenFp;
    /** Sonde : sujet X.500 complet (RFC 4514) du certificat vu. */
    public volatile String seenSubject;

    public TvTrust(String expectedFp) { this(expectedFp, false); }

    TvTrust(String expectedFp, boolean probeOnly) {
        // An empty string counts as no pin, the same as null, so any certificate passes the
        // fingerprint check.
        this.expectedFp = expectedFp == null || expectedFp.isEmpty() ? null : expectedFp;
        this.probeOnly = probeOnly;
    }

    private void verify(X509Certificate[] chain, InetAddress peer) throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException("aucun certificat");
        // With no known peer address, the local-network check is skipped and only the fingerprint
        // is checked.
        if (peer != null && !isLocal(peer))
            throw new CertificateException("hors réseau local");
        String fp = fingerprint(chain[0]);
        // Recorded before the probe and pin checks, so callers can read the fingerprint even after
        // ProbeDone or PinMismatch aborts the handshake.
        seenFp = fp;
        // If the subject cannot be read, verification still goes on and seenSubject keeps its
        // previous value.
        try { seenSubject = chain[0].getSubjectX500Principal().getName(); } catch (Exception ignored) {}
        // Thrown before the pin comparison, so a probe never raises PinMismatch.
        if (probeOnly) throw new ProbeDone();            // sonde : on n'en voulait que l'empreinte
        // The comparison ignores case because fingerprint() gives lowercase hex while a stored pin
        // may be uppercase.
        if (expectedFp != null && !expectedFp.equalsIgnoreCase(fp))
            throw new PinMismatch();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        verify(chain, socket != null ? socket.getInetAddress() : null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        InetAddress peer = null;
        try {
            // The peer host may be a name that needs a lookup. Any failure leaves peer null, so
            // only the fingerprint check applies.
            if (engine != null && engine.getPeerHost() != null)
                peer = InetAddress.getByName(engine.getPeerHost());
        } catch (Exception ignored) {}
        verify(chain, peer);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        verify(chain, null);   // sans adresse du pair : vérif d'empreinte seule
    }

    // Aucun certificat client n'est accepté.
    @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException { throw new CertificateException("client TLS non accepté"); }
    @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException { throw new CertificateException("client TLS non accepté"); }
    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("client TLS non accepté"); }
    /**
     * Empty array, so no CA is suggested to the peer.
     */
    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

    public static class PinMismatch extends CertificateException {
        PinMismatch() { super("certificat différent de la télé appairée"); }
    }

    /** Sonde : levée pour interrompre la poignée une fois l'empreinte mémorisée. */
    static class ProbeDone extends CertificateException {
        ProbeDone() { super("sonde terminée"); }
    }

    // --- aides ---

    /** Vrai si la cause est une absence de correspondance d'empreinte. */
    static boolean isPinMismatch(Throwable t) {
        // Walks at most 8 causes, so a cyclic chain still ends. A PinMismatch nested deeper than
        // that reports false.
        for (int i = 0; t != null && i < 8; i++, t = t.getCause())
            if (t instanceof PinMismatch) return true;
        return false;
    }

    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}[:\\-]){5}[0-9A-Fa-f]{2}");

    /** Première MAC (hors 00:00:00:00:00:00 et 02:00:00:00:00:00) trouvée dans le sujet, en majuscules. */
    static String macFromSubject(String subject) {
        if (subject == null) return null;
        Matcher m = MAC.matcher(subject);
        while (m.find()) {
            // '-' is turned into ':' and letters are uppercased, so "aa-bb-cc-dd-ee-ff" and
            // "AA:BB:CC:DD:EE:FF" give the same value.
            String mac = m.group().replace('-', ':').toUpperCase(Locale.ROOT);
            if (!mac.equals("00:00:00:00:00:00") && !mac.equals("02:00:00:00:00:00")) return mac;
        }
        return null;
    }

    static boolean isLocal(InetAddress a) {
        return a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isLoopbackAddress()
                || (a.getAddress().length == 16 && (a.getAddress()[0] & 0xFE) == 0xFC); // ULA fc00::/7
    }

    static String fingerprint(X509Certificate c) throws CertificateException {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(c.getEncoded());
            StringBuilder sb = new StringBuilder(64);
            // 32 digest bytes give 64 lowercase hex characters with no separators.
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Any failure, whether encoding or algorithm, becomes a CertificateException, so the
            // handshake is refused.
            throw new CertificateException(e);
        }
    }
}
