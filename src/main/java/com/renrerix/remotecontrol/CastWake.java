package com.renrerix.remotecontrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/** Launch a Cast receiver app on a TV over the LAN: TLS to port 8009 + CONNECT + LAUNCH.

    Error model: handshake/IO failure results in silent completion with launched == false.
    No exceptions are thrown or forwarded to callers. */
public class CastWake {

    private static final int PORT          = 8009;
    private static final int CONNECT_MS    = 4000;
    private static final int READ_TIMEOUT  = 2500;
    /** Receiver app id launched by wake() */
    private static final String DEFAULT_APP = "CC1AD845";
    private static final Object LOCK = new Object();

    // Callers know the outcome; launch() does not throw upward.
    public interface LaunchCallback {
        void onResult(boolean launched);
    }

    /** Launch the default receiver app on the TV at {@code ip}, without a callback. */
    public static void wake(String ip) {
        launch(ip, DEFAULT_APP, null);
    }

    public static void launch(String ip, String appId) {
        launch(ip, appId, null);
    }

    public static void launch(String ip, String appId, LaunchCallback cb) {
        if (ip == null || ip.isEmpty() || appId == null || appId.isEmpty()) {
            report(cb, false);
            return;
        }
        new Thread(() -> {
            // One launch attempt at a time.
            boolean ok;
            synchronized (LOCK) {
                ok = doLaunch(ip, appId);
            }
            report(cb, ok);
        }).start();
    }

    // CONNECT + LAUNCH, then poll RECEIVER_STATUS.
    private static boolean doLaunch(String ip, String appId) {
        SSLSocket sock = null;
        boolean launched = false;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{ new TvTrust(null) }, new SecureRandom());

            // Plain socket is connected first, then wrapped in TLS.
            Socket plain = TvScanner.newSocket();
            try {
                plain.connect(new InetSocketAddress(ip, PORT), CONNECT_MS);
            } catch (Exception e) {
                try { plain.close(); } catch (Exception c) {}
                throw e;
            }
            sock = (SSLSocket) ctx.getSocketFactory().createSocket(plain, ip, PORT, true);
            sock.setUseClientMode(true);
            sock.setSoTimeout(READ_TIMEOUT);
            sock.startHandshake();

            OutputStream out = sock.getOutputStream();
            InputStream in = sock.getInputStream();

            out.write(frame(msg("urn:x-cast:com.google.cast.tp.connection",
                    "{\"type\":\"CONNECT\"}")));
            out.write(frame(msg("urn:x-cast:com.google.cast.receiver",
                    "{\"type\":\"LAUNCH\",\"appId\":\"" + appId + "\",\"requestId\":1}")));
            out.flush();

            // Wait on RECEIVER_STATUS (up to ~2.5s) and confirm our appId before reporting launched=true.
            // Otherwise launched stays false.
            long deadline = System.currentTimeMillis() + READ_TIMEOUT;
            while (!launched && System.currentTimeMillis() < deadline) {
                byte[] payload = readFrame(in);
                if (payload == null) break;                    // end of stream or bad frame
                String body = new String(payload, StandardCharsets.UTF_8);
                if (body.contains("RECEIVER_STATUS") && body.contains(appId)) launched = true;
            }
        } catch (Exception ignored) {
            // connect refused, handshake failure, timeout, I/O error: silent failure
        } finally {
            if (sock != null) {
                try { sock.close(); } catch (Exception ignored) {}
            }
        }
        return launched;
    }

    private static void report(LaunchCallback cb, boolean launched) {
        if (cb != null) cb.onResult(launched);
    }

    /** 4-byte big-endian length + payload. */
    private static byte[] readFrame(InputStream in) throws IOException {
        byte[] h = new byte[4];
        for (int i = 0; i < 4;) {
            int r = in.read(h, i, 4 - i);
            if (r < 0) return null;
            i += r;
        }
        int len = ((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16)
                | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
        if (len <= 0 || len > 65536) return null;
        byte[] p = new byte[len];
        for (int i = 0; i < len;) {
            int r = in.read(p, i, len - i);
            if (r < 0) return null;
            i += r;
        }
        return p;
    }

    // ---- Hand-encoded protobuf CastMessage ----
    private static byte[] msg(String ns, String payload) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x08); b.write(0);      // ProtocolVersion = 0
        field(b, 2, "sender-0");        // source_id
        field(b, 3, "receiver-0");      // destination_id
        field(b, 4, ns);                // namespace
        b.write(0x28); b.write(0);      // payload_type = 0 (STRING)
        field(b, 6, payload);
        return b.toByteArray();
    }

    private static void field(ByteArrayOutputStream b, int n, String s) {
        byte[] v = s.getBytes(StandardCharsets.UTF_8);
        b.write((n << 3) | 2);
        writeVarint(b, v.length);
        b.write(v, 0, v.length);
    }

    private static void writeVarint(ByteArrayOutputStream b, int n) {
        while ((n & ~0x7f) != 0) { b.write((n & 0x7f) | 0x80); n >>>= 7; }
        b.write(n);
    }

    /** 4-byte big-endian length + bytes. */
    private static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) (payload.length >>> 24);
        f[1] = (byte) (payload.length >>> 16);
        f[2] = (byte) (payload.length >>> 8);
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        return f;
    }
}
