/*
 * Stand-in for the app's backend server (the real one can't be had): a small HTTP server on
 * 127.0.0.1 that answers the app's endpoints from in-memory data loaded from seed.json, serves
 * the placeholder images under files/, hosts the IM relay and runs the auction clock.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** JVM-wide flag (the class may be loaded by several class loaders); its value is the port. */
    private static final String STARTED = "huichan.backend.started";
    private static final int DEFAULT_PORT = 18480;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Data data;
    private final Api api;
    private ImRelay relay;

    private BackendServer(Data data, String base) {
        this.data = data;
        this.api = new Api(data, base);
    }

    /** Starts the server on port args[0] (default 18480) and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
        new CountDownLatch(1).await();
    }

    /** Starts the server once per JVM, on daemon threads; later calls do nothing. */
    public static void start(int port) {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            try {
                long t0 = System.currentTimeMillis();
                BackendServer backend = new BackendServer(Data.load(t0), "http://127.0.0.1:" + port + "/");
                backend.run(port);
            } catch (IOException e) {
                throw new UncheckedIOException("backend stand-in could not start on port " + port, e);
            }
            System.setProperty(STARTED, String.valueOf(port));
        }
    }

    private void run(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "backend-http")));
        http.createContext("/", this::handle);
        relay = new ImRelay(http, this::tokenValid, this::roomExists);
        // The dispatcher thread takes the daemon flag of the thread that starts the server.
        Thread starter = daemon(http::start, "backend-start");
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        daemon(this::clock, "backend-auction-clock").start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private boolean tokenValid(String account, String token) {
        synchronized (data) {
            return api.tokenValid(account, token);
        }
    }

    private boolean roomExists(String roomId) {
        synchronized (data) {
            return api.roomExists(roomId, System.currentTimeMillis());
        }
    }

    /** The auction clock: start / end notices to the system room, countdown digits to a lot's room. */
    private void clock() {
        while (true) {
            try {
                List<Api.Notice> notices;
                synchronized (data) {
                    notices = api.tick(System.currentTimeMillis());
                }
                for (Api.Notice n : notices) {
                    relay.sendToRoom(n.roomId, n.text, n.extension);
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("/appversion/auction_version.json".equals(path)) {
                Map<String, Object> reply;
                synchronized (data) {
                    reply = api.appVersion();
                }
                sendJson(ex, 200, reply);
            } else if (path.matches("/[A-Za-z]+\\.json")) {
                String name = path.substring(1, path.length() - 5);
                Map<String, String> params = new HashMap<>();
                try (InputStream in = ex.getRequestBody()) {
                    parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
                }
                Map<String, Object> reply;
                synchronized (data) {
                    reply = api.call(name, params, System.currentTimeMillis());
                }
                if (reply == null) {
                    sendJson(ex, 404, Api.fail(1, "未知接口 " + name));
                } else {
                    sendJson(ex, 200, reply);
                }
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                sendFile(ex, path);
            } else {
                sendJson(ex, 404, Api.fail(1, "未知地址"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 200, Api.fail(1, "服务器错误"));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void sendJson(HttpExchange ex, int code, Map<String, Object> reply) throws IOException {
        String json;
        synchronized (data) {
            json = GSON.toJson(reply);
        }
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A file of the class-path directory /server/files, e.g. /upload/goods1.png. */
    private static void sendFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes = null;
        if (!path.contains("..") && path.length() > 1) {
            try (InputStream in = BackendServer.class.getResourceAsStream("/server/files" + path)) {
                if (in != null) {
                    bytes = in.readAllBytes();
                }
            }
        }
        if (bytes == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".png") ? "image/png"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
