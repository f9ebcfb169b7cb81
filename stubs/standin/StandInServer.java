/*
 * Every request, plain or tunnelled, lands in handle, which merges query and POST form fields into
 * one map and picks lookup, the barcode add, cover, search, backup or restore by path; any
 * exception becomes a 500 reply with its text. The barcode map and backup list are shared by the
 * server threads, so each access from a handler holds the instance lock. stop closes both servers
 * and the tunnel socket, which makes accept fail and ends the accept loop. The TLS context is
 * built on first use and reused by later instances in the same JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app maker's servers, which can't be had here: barcode lookup and adding
 * barcodes, cover thumbnails, online search, and backup and restore. One HTTP server on 127.0.0.1
 * answers all their http://*.example hosts by path; the app reaches it through the JVM's proxy
 * setting (useAsProxy), so no address in the app changes. https://backup.example goes through the
 * same proxy setting to a tunnel and a second, TLS server with the same answers; its certificate is
 * made once per run with the JDK's keytool, and this JVM trusts it. Its data lives in memory,
 * seeded with barcodes from barcodes.tsv beside this file.
 */
public class StandInServer {

    public static final Path SEED = Paths.get("stubs", "standin", "barcodes.tsv");

    private static final String STORE_PASSWORD = "standin";
    private static SSLContext tls;

    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;
    // barcode -> title, artist, genre position
    private final Map<String, String[]> barcodes = new LinkedHashMap<>();
    private final List<Map<String, String>> backups = new ArrayList<>();
    private int nextBackupId = 1;

    public StandInServer() throws IOException {
        for (String line : Files.readAllLines(SEED, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length == 4) barcodes.put(f[0], new String[] {f[1], f[2], f[3]});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", this::handle);
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public StandInServer start() {
        server.start();
        secure.start();
        daemon(this::acceptTunnels);
        return this;
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Sends this JVM's HTTP and HTTPS through the server, whatever host a URL names. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    // a self-signed certificate for backup.example, which serves the TLS server and is trusted here
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        try {
            Path store = Files.createTempDirectory("standin").resolve("standin.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=backup.example", "-ext", "SAN=dns:backup.example", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, STORE_PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            tls = context;
            return tls;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    // "CONNECT host:443" through the proxy: after the reply the TLS bytes pass to the TLS server
    private void connect(Socket client) {
        try (Socket c = client;
                Socket target = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            int matched = 0;
            while (matched < 4) {   // the request and its headers end with an empty line
                int b = in.read();
                if (b < 0) return;
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> pipe(target, c));
            pipe(c, target);
            back.join();
        } catch (Exception e) {
            // the connection is gone
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    q.putAll(params(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            if (path.equals("/music/a102/barcode")) {
                reply(exchange, 200, lookup(q.get("code")));
            } else if (path.equals("/music/a102/addBarcode")) {
                synchronized (this) {
                    barcodes.put(q.get("code"), new String[] {q.get("item"), "", "0"});
                }
                reply(exchange, 200, "added\n");
            } else if (path.startsWith("/music/thumbs/") && path.endsWith(".jpg")) {
                cover(exchange, path.substring("/music/thumbs/".length(), path.length() - 4));
            } else if (path.equals("/music/a102/search")) {
                reply(exchange, 200, search(q.get("q")));
            } else if (path.equals("/music/a102/backup")) {
                reply(exchange, 200, backup(q));
            } else if (path.equals("/music/a102/restore")) {
                reply(exchange, 200, restore(q));
            } else {
                reply(exchange, 404, "not found\n");
            }
        } catch (Exception e) {
            reply(exchange, 500, e + "\n");
        }
    }

    private synchronized String lookup(String code) {
        String[] found = barcodes.get(code);
        return found == null ? "notfound\n" : found[0] + "\n" + found[1] + "\n" + found[2] + "\n";
    }

    // one line per title or artist match: title|~|cover URL|~|artist|~|barcode
    private synchronized String search(String term) {
        StringBuilder sb = new StringBuilder();
        String t = term == null ? "" : term.toLowerCase(Locale.US);
        for (Map.Entry<String, String[]> e : barcodes.entrySet()) {
            String[] v = e.getValue();
            if (v[0].toLowerCase(Locale.US).contains(t) || v[1].toLowerCase(Locale.US).contains(t)) {
                sb.append(v[0]).append("|~|http://thumbs.example/music/thumbs/").append(e.getKey()).append(".jpg|~|")
                        .append(v[1]).append("|~|").append(e.getKey()).append("\n");
            }
        }
        return sb.toString();
    }

    // a plain one-colour placeholder cover for a known barcode
    private void cover(HttpExchange exchange, String code) throws IOException {
        boolean known;
        synchronized (this) {
            known = barcodes.containsKey(code);
        }
        if (!known) {
            reply(exchange, 404, "no cover\n");
            return;
        }
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(70, 110, 160).getRGB();
        for (int x = 0; x < 120; x++) for (int y = 0; y < 120; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private synchronized String backup(Map<String, String> q) {
        Map<String, String> b = new HashMap<>(q);
        b.put("id", String.valueOf(nextBackupId++));
        b.put("date_created", new SimpleDateFormat("MMM d, yyyy h:mma", Locale.US).format(new Date()));
        backups.add(b);
        return b.get("id") + "\n";
    }

    // the person's backups as JSON, one backup's data (URL-encoded, one line), or a deletion
    private synchronized String restore(Map<String, String> q) throws IOException {
        StringBuilder sb = new StringBuilder();
        Iterator<Map<String, String>> it = backups.iterator();
        while (it.hasNext()) {
            Map<String, String> b = it.next();
            if (!b.get("nickname").equals(q.get("nickname")) || !b.get("email").equals(q.get("email"))) continue;
            if ("restore".equals(q.get("mode"))) {
                if (b.get("id").equals(q.get("restore_id"))) return URLEncoder.encode(b.get("data"), "UTF-8") + "\n";
            } else if ("delete".equals(q.get("mode"))) {
                if (b.get("id").equals(q.get("delete_id"))) {
                    it.remove();
                    return "deleted\n";
                }
            } else {
                sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(b.get("id"))
                        .append(",\"date_created\":\"").append(b.get("date_created"))
                        .append("\",\"count\":").append(Integer.parseInt(b.get("count")))
                        .append(",\"wishcount\":").append(Integer.parseInt(b.get("wishcount"))).append("}");
            }
        }
        return q.get("mode") == null ? "[" + sb + "]" : "";
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
