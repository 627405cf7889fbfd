package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's servers, which can't be had here: the HTTPS API and file hosts on the
 * *.example names (backend, spotportal, files, media, spots, spot-host, share, acme), Google's
 * static map (maps.googleapis.com), the live streams' stats (radio.example.net) and the socket
 * wss://socket.example:8443/ako. The JVM's hosts file (-Djdk.net.hosts.file) points those names at
 * 127.0.0.1 and its trust store holds this stub's certificate, made at build time
 * (-Dbackend.keystore, -Dbackend.storepass). Every answer is computed by {@link StubData} from the
 * request and the data file backend/data.json. One stub per JVM (per Robolectric sandbox):
 * {@link #start()} is idempotent.
 */
public final class BackendStub {

    public static final int HTTPS_PORT = 443;
    public static final int SOCKET_PORT = 8443;

    private static BackendStub instance;

    private final StubData data;
    private final SocketServer socket;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    /** One HTTP(S) request the app made. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String host, String path, String query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + (query == null ? "" : "?" + query);
        }
    }

    /** Starts the stub once for this JVM and returns it; later calls return the running stub. */
    public static synchronized BackendStub start() {
        if (instance == null) {
            try {
                instance = new BackendStub();
            } catch (Exception e) {
                throw new IllegalStateException("backend stub did not start: " + e, e);
            }
        }
        return instance;
    }

    private BackendStub() throws Exception {
        String keystore = System.getProperty("backend.keystore");
        String pass = System.getProperty("backend.storepass");
        if (keystore == null || pass == null) {
            throw new IllegalStateException("-Dbackend.keystore and -Dbackend.storepass are not set (see pom.xml, stub.jvm)");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        data = new StubData();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });

        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.ip", "127.0.0.1"), HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        https.start();

        // the live streams' stats are plain HTTP, one server per port the streams name
        for (int port : data.streamPorts()) {
            HttpServer stats = HttpServer.create(new InetSocketAddress(System.getProperty("backend.ip", "127.0.0.1"), port), 0);
            stats.createContext("/", this::handle);
            stats.setExecutor(pool);
            stats.start();
        }

        socket = new SocketServer(this, ssl, SOCKET_PORT);
        socket.startAndWait();
    }

    /** The stub's data; tests read it and change it through the methods below. */
    public StubData data() {
        return data;
    }

    /** Every HTTP(S) request the app made, in order. */
    public List<Request> requests() {
        return requests;
    }

    /** Every text message the app sent on the socket, in order. */
    public List<String> socketReceived() {
        return socket.received;
    }

    /** Every text message the stub sent on the socket, in order. */
    public List<String> socketSent() {
        return socket.sent;
    }

    /** How many app sockets are open now. */
    public int socketConnections() {
        return socket.getConnections().size();
    }

    // Data changes, as the backend's web side makes them: each changes the data and sends the
    // WEB insert/update/delete message to every connected app.

    /** Adds a spot (SportFileItem fields, "visibility" private or public, "ownerCode"). */
    public void insertSpot(JsonObject spot) {
        socket.sendAll(data.putSpot(spot, "insert"));
    }

    /** Replaces the spot with the same id. */
    public void updateSpot(JsonObject spot) {
        socket.sendAll(data.putSpot(spot, "update"));
    }

    public void deleteSpots(int... ids) {
        socket.sendAll(data.removeSpots(ids));
    }

    /** Adds or replaces a category (model.Category fields). */
    public void updateCategory(JsonObject category) {
        socket.sendAll(data.putCategory(category));
    }

    public void deleteCategories(int... ids) {
        socket.sendAll(data.removeCategories(ids));
    }

    /** "block" or "active". */
    public void setUserStatus(String username, String status) {
        socket.sendAll(data.setUserStatus(username, status));
    }

    public void deleteUser(String username) {
        socket.sendAll(data.removeUser(username));
    }

    /** Sends the mobile sync (the current user's account and categories) to every connected app. */
    public void syncMobile() {
        socket.sendAll(data.mobileSyncMessage());
    }

    String syncMessage() {
        return data.connectSyncMessage();
    }

    String answerSocketMessage(String message) {
        return data.answerSocketMessage(message);
    }

    /** The change a received message makes for every app (a relayed upload puts the new spot in their stores), or null. */
    String changeAfterSocketMessage(String message) {
        return data.uploadedSpotMessage(message);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "";
            int colon = host.indexOf(':');
            String hostName = colon < 0 ? host : host.substring(0, colon);
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = contentType != null && contentType.startsWith("multipart/");
            requests.add(new Request(ex.getRequestMethod(), host, path, query,
                    multipart ? "(multipart, " + body.length + " bytes)" : new String(body, StandardCharsets.UTF_8)));

            StubData.Reply reply = data.answer(ex.getRequestMethod(), hostName, ex.getLocalAddress().getPort(), path, query(query), contentType, body);
            respond(ex, reply.status, reply.contentType, reply.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decoded query or form parameters. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The parts of a multipart body, by name: headers end at the blank line, the content at the next delimiter, the body at the close delimiter. */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] delimiter = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
            marks.add(i);
        }
        for (int m = 0; m < marks.size(); m++) {
            int start = marks.get(m) + delimiter.length;
            int end = m + 1 < marks.size() ? marks.get(m + 1) : body.length;
            if (end - start >= 2 && body[start] == '-' && body[start + 1] == '-') break; // the close delimiter: the rest is epilogue
            if (end - start >= 2 && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd >= end) continue;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = end;
            if (contentEnd - contentStart >= 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') contentEnd -= 2;
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            Part part = new Part(headerValue(headers, "name"), headerValue(headers, "filename"), content);
            if (part.name != null) parts.put(part.name, part);
        }
        return parts;
    }

    /** One part of a multipart body. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] content;

        Part(String name, String filename, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.content = content;
        }

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static String headerValue(String headers, String key) {
        int i = headers.indexOf(key + "=\"");
        // "name" must not match the end of "filename"
        while (i > 0 && Character.isLetter(headers.charAt(i - 1))) {
            i = headers.indexOf(key + "=\"", i + 1);
        }
        if (i < 0) return null;
        int start = i + key.length() + 2;
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
