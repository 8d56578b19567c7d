/*
 * Runs a small HTTP server on a raw ServerSocket so that a browser on the same network can drive
 * the TV through the app's link. start() binds the first free port from 8888 through 8898 and runs
 * an accept loop that gives each connection its own thread. handle() reads one request and answers
 * GET paths: the page asset, a JSON state built from the volatile fields, keys or text sent
 * through tv while connected, and the wake and reconnect callbacks. stop() closes the server
 * socket and clears it, so a later start() can bind again.
 */
package com.renrerix.remotecontrol;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Relais LAN : mini serveur HTTP (ServerSocket brut) qui laisse un navigateur du même Wi-Fi
 * piloter la TV à travers le lien de l'app.
 */
public class RelayServer {

    private static final String TAG = "BrKRelay";

    /** Premier port essayé, puis les suivants s'il est pris. */
    static final int PORT = 8888;

    /** Tenus à jour par WebActivity. */
    public volatile TvClient tv;
    public volatile boolean connected;
    public volatile String tvName = "";
    public volatile String volumeStr = "";

    private final AssetManager assets;
    private volatile Runnable waker;
    private volatile Runnable reconnector;
    private volatile ServerSocket server;
    /**
     * Port of the last bind; it stays set after stop(), and shareUrl() builds on it.
     */
    private volatile int port = PORT;

    public RelayServer(AssetManager assets) {
        this.assets = assets;
    }

    public void setWaker(Runnable r) { waker = r; }

    public void setReconnector(Runnable r) { reconnector = r; }

    /** Écoute sur toutes les interfaces, 8888 ou l'un des ports suivants. */
    public synchronized void start() {
        // A second start() while running does nothing.
        if (server != null) return;
        // Tries at most 11 ports, 8888 through 8898, and keeps the first one that binds.
        for (int p = PORT; p <= PORT + 10 && server == null; p++) {
            try {
                server = new ServerSocket(p);
                port = p;
            } catch (IOException ignored) {}
        }
        if (server == null) { Log.w(TAG, "aucun port libre"); return; }
        // The loop watches its own socket, so after stop() closes it the loop ends even if a later
        // start() has opened another server.
        ServerSocket ss = server;
        new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> handle(s), "BrKRelayReq").start();
                } catch (IOException ignored) {} // fermé par stop()
            }
        }, "BrKRelay").start();
    }

    public synchronized void stop() {
        // The field is cleared before the close, so isRunning() and start() already see the server
        // as gone.
        ServerSocket ss = server;
        server = null;
        if (ss != null) try { ss.close(); } catch (IOException ignored) {}
    }

    public boolean isRunning() { return server != null; }

    public int getPort() { return port; }

    /** Première IPv4 privée d'une interface active hors loopback, "" sinon. */
    public static String localIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
            }
        } catch (Exception ignored) {}
        return "";
    }

    public String shareUrl() {
        String ip = localIp();
        return ip.isEmpty() ? "" : "http://" + ip + ":" + port + "/";
    }

    /** Un échange HTTP/1.1 par connexion, puis fermeture. */
    private void handle(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            // A closed stream gives a null line, which becomes "null": its first word is not GET,
            // so the request falls through to 404.
            String[] req = String.valueOf(in.readLine()).split(" ");
            // En-têtes lus jusqu'à la ligne vide, ignorés.
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
            // For "GET /key?code=24 HTTP/1.1" the path is "/key" and the query is "code=24".
            String target = req.length > 1 ? req[1] : "";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);

            int code = 200;
            String type = "text/plain; charset=utf-8";
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            TvClient t = tv;
            // Any method other than GET gets the default 404.
            switch ("GET".equals(req[0]) ? path : "") {
                case "/":
                    type = "text/html; charset=utf-8";
                    body = page();
                    break;
                case "/state":
                    type = "application/json; charset=utf-8";
                    body = ("{\"connected\":" + connected + ",\"name\":\"" + esc(tvName)
                            + "\",\"volume\":\"" + esc(volumeStr) + "\"}").getBytes(StandardCharsets.UTF_8);
                    break;
                case "/key":
                    // A missing or non-numeric code makes parseInt throw; the outer catch logs it,
                    // no response is written, and the socket is closed.
                    if (connected && t != null) t.sendKey(Integer.parseInt(param(query, "code")));
                    else code = 503;
                    break;
                case "/text":
                    if (connected && t != null) t.sendText(param(query, "s"));
                    else code = 503;
                    break;
                case "/wake":
                    if (waker != null) waker.run();
                    break;
                case "/reconnect":
                    if (reconnector != null) reconnector.run();
                    break;
                default:
                    code = 404;
            }
            // For errors the "ok" body is replaced: 404 gives "not found" and 503 gives "offline",
            // still as plain text.
            if (code != 200) body = (code == 404 ? "not found" : "offline").getBytes(StandardCharsets.UTF_8);
            // Content-Length counts the body bytes, and "Connection: close" matches the single
            // exchange per connection.
            String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Service Unavailable")
                    + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = c.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            Log.w(TAG, "requête", e);
        }
    }

    private byte[] page() throws IOException {
        try (InputStream a = assets.open("relay.html")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the asset in 4096-byte chunks until read() returns no more data.
            for (int n; (n = a.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    /** Valeur décodée (UTF-8) du paramètre, "" s'il manque. */
    private static String param(String query, String name) throws IOException {
        // The first pair that matches wins, and decoding turns "%20" and "+" into spaces; for
        // example, "s=a%20b" gives "a b".
        for (String kv : query.split("&"))
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
        return "";
    }

    private static String esc(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
