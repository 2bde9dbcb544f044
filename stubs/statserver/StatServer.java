/*
 * Stand-in for the statistics server behind stat_url, which is not part of this project: the JDK's
 * own HTTP server on 127.0.0.1 at the port and path of stat_url. It takes each POSTed batch (a JSON
 * array) with its Cookie header, keeps and prints it, and answers 200.
 * On its own, from the project's root: java stubs/statserver/StatServer.java
 */
package statserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatServer {
    public static final String CONFIG = "src/main/assets/am_analytics_config.txt";

    public static class Batch {
        public final String cookie;
        public final String body;

        Batch(String cookie, String body) {
            this.cookie = cookie;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Batch> batches = new CopyOnWriteArrayList<>();

    public StatServer(String statUrl) throws IOException {
        URI uri = URI.create(statUrl);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
    }

    /** stat_url as am_analytics_config.txt gives it. */
    public static String statUrl() throws IOException {
        String config = new String(Files.readAllBytes(Paths.get(CONFIG)), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("\"stat_url\"\\s*:\\s*\"([^\"]+)\"").matcher(config);
        if (!matcher.find()) {
            throw new IOException("no stat_url in " + CONFIG);
        }
        return matcher.group(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer = "{\"status\":\"ok\"}";
        if (!exchange.getRequestMethod().equals("POST")) {
            code = 405;
            answer = "{\"status\":\"POST only\"}";
        } else if (!body.trim().startsWith("[") || !body.trim().endsWith("]")) {
            code = 400;
            answer = "{\"status\":\"not a JSON array\"}";
        } else {
            Batch batch = new Batch(exchange.getRequestHeaders().getFirst("Cookie"), body);
            batches.add(batch);
            System.out.println("[stat server] batch " + batches.size() + ", Cookie: " + batch.cookie);
            System.out.println(body);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public List<Batch> getBatches() {
        return batches;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String statUrl = statUrl();
        new StatServer(statUrl).start();
        System.out.println("[stat server] listening at " + statUrl);
    }
}
