/*
 * Stand-in: the relay of the IM replacement (the app's IM service can't be had here).
 * Part of the backend replacement in stubs/server; the client classes under
 * stubs/com/netease/nimlib/sdk talk to it over HTTP.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Every request is a POST of a JSON object to /im/{op}; every answer is HTTP 200 with a JSON object
 * whose "code" is 200 on success or one of the error codes below.
 * <ul>
 * <li>login {cid?, account, token, clientType} -> {code, cid}; kicks an earlier connection of the account</li>
 * <li>enter {cid?, roomId} -> {code, cid}</li>
 * <li>exit {cid, roomId}, send {cid, roomId, text, ext?}, logout {cid} -> {code}</li>
 * <li>poll {cid} -> {code, events: [...]}, waiting up to a second for an event; events are
 *     {type: "message", roomId, text, ext?} and {type: "kicked", clientType}</li>
 * </ul>
 * A connection (cid) is opened by the first login or enter that comes without a known cid, and ends
 * with logout, with a kick-out (after the poll that hands over the "kicked" event), or after
 * IDLE_LIMIT_MS without requests.
 */
public final class ImRelay {

    public static final int OK = 200;
    /** The account and token don't match a log-in handed out by the backend. */
    public static final int LOGIN_REFUSED = 302;
    public static final int BAD_REQUEST = 400;
    /** No such connection (never opened, logged out, kicked out or idle too long). */
    public static final int NO_CONNECTION = 401;
    /** Sending to a room the connection hasn't entered. */
    public static final int NOT_IN_ROOM = 403;
    /** Entering a room that doesn't exist. */
    public static final int NO_ROOM = 404;

    private static final long POLL_WAIT_MS = 1000;
    private static final long IDLE_LIMIT_MS = 20000;

    private final BiPredicate<String, String> tokenValid;
    private final Predicate<String> roomExists;
    private final Gson gson = new Gson();
    private final ScheduledExecutorService timer;

    // All guarded by this. The backend's predicates are called outside the lock.
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, Connection> byAccount = new HashMap<>();
    private final Map<String, Set<Connection>> rooms = new HashMap<>();

    private static final class Connection {
        final String id = UUID.randomUUID().toString();
        String account;
        int clientType;
        final Set<String> rooms = new HashSet<>();
        final List<JsonObject> events = new ArrayList<>();
        /** A poll that waits for events, answered by the next event or by the timer. */
        HttpExchange waitingPoll;
        /** Kicked out: the next poll hands over the queued events and ends the connection. */
        boolean ended;
        long lastSeen = System.currentTimeMillis();
    }

    /** An answer to send once the lock is released. */
    private static final class Reply {
        final HttpExchange exchange;
        final JsonObject body;

        Reply(HttpExchange exchange, JsonObject body) {
            this.exchange = exchange;
            this.body = body;
        }
    }

    /**
     * Registers the relay's HTTP contexts (under /im/) on the backend's server.
     * tokenValid: (account, token) -> true when the backend handed out that token to that account.
     * roomExists: roomId -> true for each live auction's room and the system room.
     */
    public ImRelay(HttpServer http, BiPredicate<String, String> tokenValid, Predicate<String> roomExists) {
        this.tokenValid = tokenValid;
        this.roomExists = roomExists;
        this.timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "im-relay-timer");
            thread.setDaemon(true);
            return thread;
        });
        http.createContext("/im/", this::handle);
    }

    /** A text message from the server itself to every client in the room. */
    public void sendToRoom(String roomId, String text, Map<String, Object> remoteExtension) {
        JsonElement ext = remoteExtension == null ? null : gson.toJsonTree(remoteExtension);
        JsonObject event = message(roomId, text, ext);
        List<Reply> replies = new ArrayList<>();
        synchronized (this) {
            deliver(roomId, event, null, replies);
        }
        sendAll(replies);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/im/".length());
        JsonObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, code(BAD_REQUEST));
            return;
        }
        List<Reply> replies = new ArrayList<>();
        JsonObject answer;
        try {
            switch (op) {
                case "login":
                    answer = login(request, replies);
                    break;
                case "logout":
                    answer = logout(request, replies);
                    break;
                case "enter":
                    answer = enter(request);
                    break;
                case "exit":
                    answer = exit(request);
                    break;
                case "send":
                    answer = send(request, replies);
                    break;
                case "poll":
                    answer = poll(exchange, request, replies);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (RuntimeException e) {
            answer = code(BAD_REQUEST);
        }
        sendAll(replies);
        if (answer != null) {
            send(exchange, answer);
        }
    }

    private JsonObject login(JsonObject request, List<Reply> replies) {
        String account = string(request, "account");
        String token = string(request, "token");
        if (account == null || token == null || !tokenValid.test(account, token)) {
            return code(LOGIN_REFUSED);
        }
        int clientType = request.has("clientType") ? request.get("clientType").getAsInt() : 0;
        synchronized (this) {
            Connection connection = connectionOrNew(string(request, "cid"));
            if (connection.account != null && !connection.account.equals(account)) {
                byAccount.remove(connection.account);
            }
            Connection earlier = byAccount.get(account);
            if (earlier != null && earlier != connection) {
                kick(earlier, clientType, replies);
            }
            byAccount.put(account, connection);
            connection.account = account;
            connection.clientType = clientType;
            return withCid(connection);
        }
    }

    private synchronized JsonObject logout(JsonObject request, List<Reply> replies) {
        Connection connection = connections.get(string(request, "cid"));
        if (connection != null) {
            end(connection, replies);
        }
        return code(OK);
    }

    private JsonObject enter(JsonObject request) {
        String roomId = string(request, "roomId");
        if (roomId == null || !roomExists.test(roomId)) {
            return code(NO_ROOM);
        }
        synchronized (this) {
            Connection connection = connectionOrNew(string(request, "cid"));
            connection.rooms.add(roomId);
            rooms.computeIfAbsent(roomId, id -> new HashSet<>()).add(connection);
            return withCid(connection);
        }
    }

    private synchronized JsonObject exit(JsonObject request) {
        Connection connection = connection(string(request, "cid"));
        if (connection == null) {
            return code(NO_CONNECTION);
        }
        leave(connection, string(request, "roomId"));
        return code(OK);
    }

    private synchronized JsonObject send(JsonObject request, List<Reply> replies) {
        Connection connection = connection(string(request, "cid"));
        if (connection == null) {
            return code(NO_CONNECTION);
        }
        String roomId = string(request, "roomId");
        if (!connection.rooms.contains(roomId)) {
            return code(NOT_IN_ROOM);
        }
        String text = string(request, "text");
        deliver(roomId, message(roomId, text == null ? "" : text, request.get("ext")), connection, replies);
        return code(OK);
    }

    /** Answers at once when events are queued; otherwise parks the exchange and returns null. */
    private synchronized JsonObject poll(HttpExchange exchange, JsonObject request, List<Reply> replies) {
        String cid = string(request, "cid");
        dropIdle();
        Connection connection = cid == null ? null : connections.get(cid);
        if (connection == null) {
            return code(NO_CONNECTION);
        }
        connection.lastSeen = System.currentTimeMillis();
        if (connection.waitingPoll != null) {
            // A newer poll of the same connection replaces the waiting one.
            replies.add(new Reply(connection.waitingPoll, drain(connection)));
            connection.waitingPoll = null;
        }
        if (!connection.events.isEmpty() || connection.ended) {
            return drain(connection);
        }
        connection.waitingPoll = exchange;
        timer.schedule(() -> pollTimedOut(connection, exchange), POLL_WAIT_MS, TimeUnit.MILLISECONDS);
        return null;
    }

    private void pollTimedOut(Connection connection, HttpExchange exchange) {
        JsonObject answer;
        synchronized (this) {
            if (connection.waitingPoll != exchange) {
                return;
            }
            connection.waitingPoll = null;
            answer = drain(connection);
        }
        send(exchange, answer);
    }

    /** Takes the queued events; a kicked-out connection ends with them. Holds the lock. */
    private JsonObject drain(Connection connection) {
        JsonArray events = new JsonArray();
        for (JsonObject event : connection.events) {
            events.add(event);
        }
        connection.events.clear();
        if (connection.ended) {
            connections.remove(connection.id);
        }
        JsonObject answer = code(OK);
        answer.add("events", events);
        return answer;
    }

    /** Queues the event for every member of the room but one, and wakes their polls. Holds the lock. */
    private void deliver(String roomId, JsonObject event, Connection except, List<Reply> replies) {
        Set<Connection> members = rooms.get(roomId);
        if (members == null) {
            return;
        }
        for (Connection member : members) {
            if (member != except) {
                member.events.add(event);
                wake(member, replies);
            }
        }
    }

    private void wake(Connection connection, List<Reply> replies) {
        if (connection.waitingPoll != null) {
            replies.add(new Reply(connection.waitingPoll, drain(connection)));
            connection.waitingPoll = null;
        }
    }

    /** The account logged in elsewhere: the connection leaves its rooms and gets a "kicked" event. */
    private void kick(Connection connection, int byClientType, List<Reply> replies) {
        for (String roomId : new ArrayList<>(connection.rooms)) {
            leave(connection, roomId);
        }
        connection.account = null;
        connection.ended = true;
        JsonObject event = new JsonObject();
        event.addProperty("type", "kicked");
        event.addProperty("clientType", byClientType);
        connection.events.add(event);
        wake(connection, replies);
    }

    private void end(Connection connection, List<Reply> replies) {
        for (String roomId : new ArrayList<>(connection.rooms)) {
            leave(connection, roomId);
        }
        if (connection.account != null && byAccount.get(connection.account) == connection) {
            byAccount.remove(connection.account);
        }
        connections.remove(connection.id);
        if (connection.waitingPoll != null) {
            replies.add(new Reply(connection.waitingPoll, code(NO_CONNECTION)));
            connection.waitingPoll = null;
        }
    }

    private void leave(Connection connection, String roomId) {
        connection.rooms.remove(roomId);
        Set<Connection> members = rooms.get(roomId);
        if (members != null) {
            members.remove(connection);
            if (members.isEmpty()) {
                rooms.remove(roomId);
            }
        }
    }

    private void dropIdle() {
        long limit = System.currentTimeMillis() - IDLE_LIMIT_MS;
        for (Connection connection : new ArrayList<>(connections.values())) {
            if (connection.waitingPoll == null && connection.lastSeen < limit) {
                end(connection, new ArrayList<>());
            }
        }
    }

    /** A live connection by id, or null. Holds the lock. */
    private Connection connection(String cid) {
        dropIdle();
        Connection connection = cid == null ? null : connections.get(cid);
        if (connection == null || connection.ended) {
            return null;
        }
        connection.lastSeen = System.currentTimeMillis();
        return connection;
    }

    private Connection connectionOrNew(String cid) {
        Connection connection = connection(cid);
        if (connection == null) {
            connection = new Connection();
            connections.put(connection.id, connection);
        }
        return connection;
    }

    private static JsonObject message(String roomId, String text, JsonElement ext) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "message");
        event.addProperty("roomId", roomId);
        event.addProperty("text", text);
        if (ext != null && ext.isJsonObject()) {
            event.add("ext", ext);
        }
        return event;
    }

    private static JsonObject withCid(Connection connection) {
        JsonObject answer = code(OK);
        answer.addProperty("cid", connection.id);
        return answer;
    }

    private static JsonObject code(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static void sendAll(List<Reply> replies) {
        for (Reply reply : replies) {
            send(reply.exchange, reply.body);
        }
    }

    private static void send(HttpExchange exchange, JsonObject body) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // The client has gone away; nothing to do.
        } finally {
            exchange.close();
        }
    }
}
