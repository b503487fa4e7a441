/*
 * A stand-in for the Wisdom app's backend and content host, written from the app's own callers
 * (server/ApiService with its request and response classes, ServerApiManagerDefault,
 * DescriptorManagerDefault, EpisodeDownloadEngine, CheckForNewAppVersionAction). It is not the real
 * backend: it holds the users of data/users.json, the sessions it issued and what the app sent it,
 * and computes every answer from those (StubBackend), and it serves data/content under /cdn/
 * (ContentHost). HTTPS on 127.0.0.1 only, with the key that keys.sh makes.
 *
 * Alone, from the project folder (state kept in target/stub-state across runs):
 *   mvn -q test-compile exec:java -Dexec.mainClass=org.velvevex.stubs.StubServer \
 *       -Dexec.classpathScope=test -Dexec.args="8443 stubs/server/data target/stub-state"
 * (test-compile also runs keys.sh). In a test (in memory): StubServer.start(0, new
 * File("stubs/server/data")) returns the port; StubServer.stop() ends it. A CreateOfflineUsers
 * message is queued by StubServer.queueCreateOfflineUsers or POST /stub/create_offline_users
 * {"username", "schoolCode", "grade"}.
 */
package org.velvevex.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** Password of server.p12 and trust.p12, as keys.sh makes them. */
    public static final String KEY_PASSWORD = "wisdomstub";

    private static HttpsServer server;
    private static StubBackend backend;
    private static ContentHost content;

    /** Arguments: port (else system property stub.port, else 8443), data folder, state folder (none: memory only). */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8443"));
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File stateDir = args.length > 2 ? new File(args[2]) : null;
        start(port, dataDir, stateDir);
        System.out.println("Stub server on https://127.0.0.1:" + server.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }

    /** Starts in memory; port 0 picks a free port. Returns the port it listens on. */
    public static int start(int port, File dataDir) throws Exception {
        return start(port, dataDir, null);
    }

    public static synchronized int start(int port, File dataDir, File stateDir) throws Exception {
        stop();
        backend = new StubBackend(new File(dataDir, "users.json"), stateDir);
        content = new ContentHost(new File(dataDir, "content"));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", StubServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Queues a CreateOfflineUsers message for username, listing the held users of that school and grade. */
    public static String queueCreateOfflineUsers(String username, String schoolCode, String grade) {
        return backend.queueCreateOfflineUsers(username, schoolCode, grade);
    }

    /** The updates held for username, in id order. */
    public static List<JsonObject> storedUpdates(String username) {
        return backend.storedUpdates(username);
    }

    /** The tracking batches the app sent to /tracking/store, in arrival order. */
    public static List<JsonObject> storedTracking() {
        return backend.storedTracking();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        String keyFile = System.getProperty("stub.keystore", "target/stub-keys/server.p12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, KEY_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/cdn/") && method.equals("GET")) {
                byte[] file = content.get(path.substring("/cdn/".length()));
                if (file == null) {
                    send(exchange, StubBackend.Reply.error(404, "No such file: " + path));
                } else {
                    exchange.sendResponseHeaders(200, file.length);
                    exchange.getResponseBody().write(file);
                }
                return;
            }
            JsonObject body = null;
            if (method.equals("POST")) {
                JsonElement json = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                if (!json.isJsonObject()) {
                    send(exchange, StubBackend.Reply.error(400, "Expected a JSON object"));
                    return;
                }
                body = json.getAsJsonObject();
            }
            send(exchange, backend.answer(method, path, body));
        } catch (RuntimeException e) {
            send(exchange, StubBackend.Reply.error(400, "Bad request: " + e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, StubBackend.Reply reply) throws IOException {
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
