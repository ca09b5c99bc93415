/*
 * Stand-in for the app's own backend, which is not in the tree: a small HTTPS server with its
 * state in memory. It answers every host name of stubs/hosts on 127.0.0.1:443 and dispatches on
 * the endpoint's file name (signInEmail.php), whatever the host and path prefix, so the app's
 * fixed URLs reach it. Each reply is computed from what earlier calls stored, in the JSON shape
 * the app's parsers read. Two outside services live beside it: FacebookGraph (graph.facebook.com)
 * and PaymentGateway (payments.example).
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    /** One endpoint: the request's parameters (query and form) in, a reply out. */
    interface Endpoint {
        Reply handle(Map<String, String> params);
    }

    /** A reply's status, content type and body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    static final Gson GSON = new Gson();
    static final String BASE_URL = "https://www.marketplace.example/api/";
    private static Backend running;

    final Map<String, Endpoint> endpoints = new HashMap<>();
    final Accounts accounts = new Accounts(this);
    final Catalogue catalogue = new Catalogue(this);
    final FacebookGraph facebook = new FacebookGraph();
    final PaymentGateway payments = new PaymentGateway(this);
    final Orders orders = new Orders(this);
    final Support support = new Support(this);
    final Questions questions = new Questions(this);
    final Vouchers vouchers = new Vouchers(this);
    final Funds funds = new Funds(this);
    final Messages messages = new Messages(this);
    /** The parameters each endpoint last read, by endpoint name. */
    private final Map<String, Map<String, String>> lastRead = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** Starts the stand-in once per JVM and returns it; later calls get the same one. */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            Backend backend = new Backend();
            backend.listen(Integer.getInteger("standin.port", 443));
            running = backend;
        }
        return running;
    }

    public Accounts accounts() {
        return accounts;
    }

    public Messages messages() {
        return messages;
    }

    public Funds funds() {
        return funds;
    }

    public Orders orders() {
        return orders;
    }

    public Catalogue catalogue() {
        return catalogue;
    }

    public Vouchers vouchers() {
        return vouchers;
    }

    public Support support() {
        return support;
    }

    public FacebookGraph facebook() {
        return facebook;
    }

    public PaymentGateway payments() {
        return payments;
    }

    /** The parameters the endpoint (such as "salesSummaryGet.php") read the last time it was called. */
    public Map<String, String> lastRead(String endpoint) {
        return lastRead.get(endpoint);
    }

    private void listen(int port) throws Exception {
        char[] password = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            Map<String, String> params = params(exchange);
            Reply reply;
            if (host.equals("graph.facebook.com")) {
                reply = facebook.handle(path, params);
            } else {
                String name = path.substring(path.lastIndexOf('/') + 1);
                Endpoint endpoint = endpoints.get(name);
                reply = endpoint == null ? json(404, Map.of("error", "no such endpoint: " + path))
                        : endpoint.handle(params);
                lastRead.put(name, params);
            }
            if (reply.location != null) {
                exchange.getResponseHeaders().set("Location", reply.location);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] body = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** The query string's and the urlencoded form's parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(body.toString(StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void decode(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException notUrlEncoded) {
                continue;
            }
        }
    }

    /** The records whose field holds the value, in order. */
    static <V> List<Map<String, V>> matching(List<Map<String, V>> records, String field, Object value) {
        List<Map<String, V>> found = new ArrayList<>();
        for (Map<String, V> record : records) {
            if (record.get(field).equals(value)) {
                found.add(record);
            }
        }
        return found;
    }

    /** A parameter read as a number; 0 when it is missing or not one. */
    static double number(String text) {
        try {
            return text == null ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    static Reply ok(Object body) {
        return json(200, body);
    }

    static Reply status(int status) {
        return ok(Map.of("status", status));
    }

    static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    static Reply redirect(String location) {
        return new Reply(302, "text/plain", new byte[0], location);
    }

    static Reply image(byte[] png) {
        return new Reply(200, "image/png", png, null);
    }

    /** Server time, written as the app's Utils reads it: UTC wall clock. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
