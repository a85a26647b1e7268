// A plain local HTTP stand-in for the two Google web endpoints the app calls (image custom search and
// FCM send), used by this project's tests and start; not the real services. JDK only.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class LocalEndpoints {
    private static final int LINKS_PER_SEARCH = 4;
    private static final List<String> RECEIVED = new ArrayList<>();
    private static HttpServer server;
    private static int messageCounter;

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and sets the app's two URL system properties. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            System.setProperty("java.awt.headless", "true");
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", LocalEndpoints::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "LocalEndpoints");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so the server's dispatcher thread is a daemon too and
            // never keeps a test JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = s;
        }
        int bound = server.getAddress().getPort();
        System.setProperty("advancedshopping.imageSearchUrl", "http://127.0.0.1:" + bound + "/customsearch/v1");
        System.setProperty("advancedshopping.fcmUrl", "http://127.0.0.1:" + bound + "/fcm/send");
        return bound;
    }

    /** The POSTed /fcm/send JSON bodies so far, in order. */
    public static List<String> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("LocalEndpoints listening on http://127.0.0.1:" + port + "/");
        System.out.println("  -Dadvancedshopping.imageSearchUrl=" + System.getProperty("advancedshopping.imageSearchUrl"));
        System.out.println("  -Dadvancedshopping.fcmUrl=" + System.getProperty("advancedshopping.fcmUrl"));
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("GET") && path.equals("/customsearch/v1")) {
                search(ex);
            } else if (method.equals("GET") && path.startsWith("/images/") && path.endsWith(".png")) {
                image(ex, path.substring("/images/".length(), path.length() - ".png".length()));
            } else if (method.equals("POST") && path.equals("/fcm/send")) {
                fcmSend(ex);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void search(HttpExchange ex) throws IOException {
        String q = null;
        // Only q is read. The API key and search engine id that the Custom Search API requires are
        // ignored. Every non-empty query gets LINKS_PER_SEARCH links to generated local PNGs
        // rather than web results.
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("q=")) {
                    q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8).trim();
                }
            }
        }
        String json;
        if (q == null || q.isEmpty()) {
            json = "{\"searchInformation\":{\"totalResults\":\"0\"}}";
        } else {
            String words = q.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
            if (words.isEmpty()) {
                words = "image";
            }
            int port = server.getAddress().getPort();
            StringBuilder sb = new StringBuilder("{\"items\":[");
            for (int i = 0; i < LINKS_PER_SEARCH; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append("{\"link\":\"http://127.0.0.1:").append(port)
                        .append("/images/").append(words).append('-').append(i).append(".png\"}");
            }
            json = sb.append("]}").toString();
        }
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange ex, String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void fcmSend(HttpExchange ex) throws IOException {
        // Any body is accepted with status 200, and no Authorization header is checked. The FCM
        // send endpoint rejects requests that lack a valid server key.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int id;
        synchronized (RECEIVED) {
            RECEIVED.add(body);
            id = ++messageCounter;
        }
        System.out.println("FCM message " + id + ": to=" + field(body, "to")
                + " data=" + field(body, "data") + " notification=" + field(body, "notification"));
        send(ex, 200, "application/json", ("{\"message_id\":" + id + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** The raw JSON value of a top-level-ish key: a string's contents or an object's braces; null if absent. */
    private static String field(String json, String key) {
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) {
            return null;
        }
        int i = json.indexOf(':', k) + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        if (i >= json.length()) {
            return null;
        }
        char c = json.charAt(i);
        if (c == '{') {
            int depth = 0;
            boolean inString = false;
            for (int j = i; j < json.length(); j++) {
                char d = json.charAt(j);
                if (inString) {
                    if (d == '\\') {
                        j++;
                    } else if (d == '"') {
                        inString = false;
                    }
                } else if (d == '"') {
                    inString = true;
                } else if (d == '{') {
                    depth++;
                } else if (d == '}' && --depth == 0) {
                    return json.substring(i, j + 1);
                }
            }
            return json.substring(i);
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (int j = i + 1; j < json.length(); j++) {
                char d = json.charAt(j);
                if (d == '\\' && j + 1 < json.length()) {
                    sb.append(json.charAt(++j));
                } else if (d == '"') {
                    break;
                } else {
                    sb.append(d);
                }
            }
            return sb.toString();
        }
        int end = i;
        while (end < json.length() && ",}]".indexOf(json.charAt(end)) < 0) {
            end++;
        }
        return json.substring(i, end).trim();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
