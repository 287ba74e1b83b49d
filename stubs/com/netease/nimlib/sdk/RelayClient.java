/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client's link to the relay (protocol: see ImRelay). Requests run one after another on a
 * background thread; while logged in or in a room, a daemon thread long-polls the relay for
 * messages and kick-outs. Every callback and event is posted to the main looper.
 */
final class RelayClient {

    /** The client type this client reports: a phone. */
    private static final int CLIENT_TYPE = 1;
    /** getEnterErrorCode for a room this client is in. */
    private static final int IN_ROOM = 415;
    private static final int OK = 200;
    private static final int NO_CONNECTION = 401;
    private static final Type EXTENSION_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private final String baseUrl;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "im-requests");
        thread.setDaemon(true);
        return thread;
    });
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final CopyOnWriteArrayList<Observer<StatusCode>> statusObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Observer<List<OnlineClient>>> clientObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Observer<ChatRoomStatusChangeData>> roomStatusObservers =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Observer<ChatRoomKickOutEvent>> roomKickObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Observer<List<ChatRoomMessage>>> messageObservers = new CopyOnWriteArrayList<>();

    private final AuthService auth = new Auth();
    private final AuthServiceObserver authObserver = new AuthObserver();
    private final ChatRoomService chatRoom = new ChatRoom();
    private final ChatRoomServiceObserver chatRoomObserver = new ChatRoomObserver();

    // The session, guarded by this.
    private String cid;
    private boolean loggedIn;
    private final Set<String> rooms = new HashSet<>();
    private final Map<String, Integer> enterErrors = new HashMap<>();
    private int kickedClientType;
    private Thread poller;
    private boolean closed;

    /** relayUrl ends with "/"; null when NIMClient.init wasn't called. */
    RelayClient(String relayUrl) {
        this.baseUrl = relayUrl;
    }

    <T> T service(Class<T> serviceClass) {
        for (Object service : new Object[] {auth, authObserver, chatRoom, chatRoomObserver}) {
            if (serviceClass.isInstance(service)) {
                return serviceClass.cast(service);
            }
        }
        throw new IllegalArgumentException("no such IM service: " + serviceClass.getName());
    }

    /** Replaced by a new client: ends the connection, stops polling and drops the observers. */
    void close() {
        String ended;
        synchronized (this) {
            closed = true;
            ended = cid;
            cid = null;
            loggedIn = false;
            rooms.clear();
        }
        statusObservers.clear();
        clientObservers.clear();
        roomStatusObservers.clear();
        roomKickObservers.clear();
        messageObservers.clear();
        if (ended != null) {
            requests.execute(() -> endConnection(ended));
        }
        requests.shutdown();
    }

    private final class Auth implements AuthService {

        @Override
        public AbortableFuture<LoginInfo> login(LoginInfo info) {
            Call<LoginInfo> call = new Call<>();
            requests.execute(() -> {
                JsonObject request = new JsonObject();
                request.addProperty("cid", currentCid());
                request.addProperty("account", info.getAccount());
                request.addProperty("token", info.getToken());
                request.addProperty("clientType", CLIENT_TYPE);
                try {
                    JsonObject answer = post("login", request);
                    int code = answer.get("code").getAsInt();
                    if (code != OK) {
                        call.fail(code);
                        return;
                    }
                    synchronized (RelayClient.this) {
                        adoptConnection(answer.get("cid").getAsString());
                        loggedIn = true;
                        startPolling();
                    }
                    postStatus(StatusCode.LOGINED);
                    call.succeed(info);
                } catch (IOException | RuntimeException e) {
                    call.raise(e);
                }
            });
            return call;
        }

        @Override
        public void logout() {
            String ended;
            boolean wasLoggedIn;
            synchronized (RelayClient.this) {
                ended = cid;
                wasLoggedIn = loggedIn;
                cid = null;
                loggedIn = false;
                rooms.clear();
            }
            if (wasLoggedIn) {
                postStatus(StatusCode.UNLOGIN);
            }
            if (ended != null) {
                requests.execute(() -> endConnection(ended));
            }
        }

        @Override
        public int getKickedClientType() {
            synchronized (RelayClient.this) {
                return kickedClientType;
            }
        }
    }

    private final class AuthObserver implements AuthServiceObserver {

        @Override
        public void observeOtherClients(Observer<List<OnlineClient>> observer, boolean register) {
            observe(clientObservers, observer, register);
        }

        @Override
        public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
            observe(statusObservers, observer, register);
        }
    }

    private final class ChatRoom implements ChatRoomService {

        @Override
        public int getEnterErrorCode(String roomId) {
            synchronized (RelayClient.this) {
                if (rooms.contains(roomId)) {
                    return IN_ROOM;
                }
                Integer code = enterErrors.get(roomId);
                return code == null ? 0 : code;
            }
        }

        @Override
        public AbortableFuture<EnterChatRoomResultData> enterChatRoom(EnterChatRoomData data) {
            String roomId = data.getRoomId();
            Call<EnterChatRoomResultData> call = new Call<>();
            requests.execute(() -> {
                JsonObject request = new JsonObject();
                request.addProperty("cid", currentCid());
                request.addProperty("roomId", roomId);
                try {
                    JsonObject answer = post("enter", request);
                    int code = answer.get("code").getAsInt();
                    if (code != OK) {
                        synchronized (RelayClient.this) {
                            enterErrors.put(roomId, code);
                        }
                        call.fail(code);
                        return;
                    }
                    synchronized (RelayClient.this) {
                        adoptConnection(answer.get("cid").getAsString());
                        rooms.add(roomId);
                        enterErrors.remove(roomId);
                        startPolling();
                    }
                    ChatRoomStatusChangeData change = new ChatRoomStatusChangeData(StatusCode.LOGINED, roomId);
                    main.post(() -> tell(roomStatusObservers, change));
                    call.succeed(new EnterChatRoomResultData(new ChatRoomInfo(roomId), new ChatRoomMember(roomId)));
                } catch (IOException | RuntimeException e) {
                    call.raise(e);
                }
            });
            return call;
        }

        @Override
        public void exitChatRoom(String roomId) {
            String connection;
            boolean last;
            synchronized (RelayClient.this) {
                if (!rooms.remove(roomId)) {
                    return;
                }
                connection = cid;
                last = !loggedIn && rooms.isEmpty();
                if (last) {
                    cid = null;
                }
            }
            requests.execute(() -> {
                if (last) {
                    endConnection(connection);
                    return;
                }
                JsonObject request = new JsonObject();
                request.addProperty("cid", connection);
                request.addProperty("roomId", roomId);
                try {
                    post("exit", request);
                } catch (IOException | RuntimeException e) {
                    // The relay drops the membership with the connection anyway.
                }
            });
        }

        @Override
        public AbortableFuture<Void> sendMessage(ChatRoomMessage message, boolean resend) {
            Call<Void> call = new Call<>();
            requests.execute(() -> {
                JsonObject request = new JsonObject();
                request.addProperty("cid", currentCid());
                request.addProperty("roomId", message.getSessionId());
                request.addProperty("text", message.getContent());
                if (message.getRemoteExtension() != null) {
                    request.add("ext", gson.toJsonTree(message.getRemoteExtension()));
                }
                try {
                    int code = post("send", request).get("code").getAsInt();
                    if (code == OK) {
                        call.succeed(null);
                    } else {
                        call.fail(code);
                    }
                } catch (IOException | RuntimeException e) {
                    call.raise(e);
                }
            });
            return call;
        }
    }

    private final class ChatRoomObserver implements ChatRoomServiceObserver {

        @Override
        public void observeOnlineStatus(Observer<ChatRoomStatusChangeData> observer, boolean register) {
            observe(roomStatusObservers, observer, register);
        }

        @Override
        public void observeKickOutEvent(Observer<ChatRoomKickOutEvent> observer, boolean register) {
            observe(roomKickObservers, observer, register);
        }

        @Override
        public void observeReceiveMessage(Observer<List<ChatRoomMessage>> observer, boolean register) {
            observe(messageObservers, observer, register);
        }
    }

    // ---- polling

    /** Holds the lock. */
    private void startPolling() {
        if (poller == null) {
            poller = new Thread(this::pollLoop, "im-poll");
            poller.setDaemon(true);
            poller.start();
        }
    }

    private void pollLoop() {
        boolean broken = false;
        while (true) {
            String polled;
            synchronized (this) {
                if (closed || cid == null || (!loggedIn && rooms.isEmpty())) {
                    poller = null;
                    return;
                }
                polled = cid;
            }
            JsonObject request = new JsonObject();
            request.addProperty("cid", polled);
            try {
                JsonObject answer = post("poll", request);
                if (broken) {
                    broken = false;
                    postStatusIfLoggedIn(StatusCode.LOGINED);
                }
                handlePoll(polled, answer);
            } catch (IOException | RuntimeException e) {
                if (!broken) {
                    broken = true;
                    postStatusIfLoggedIn(StatusCode.NET_BROKEN);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    synchronized (this) {
                        poller = null;
                    }
                    return;
                }
            }
        }
    }

    private void handlePoll(String polled, JsonObject answer) {
        if (answer.get("code").getAsInt() == NO_CONNECTION) {
            boolean wasLoggedIn;
            synchronized (this) {
                if (!polled.equals(cid)) {
                    return;
                }
                wasLoggedIn = loggedIn;
                cid = null;
                loggedIn = false;
                rooms.clear();
            }
            if (wasLoggedIn) {
                postStatus(StatusCode.UNLOGIN);
            }
            return;
        }
        for (JsonElement element : answer.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            String type = event.get("type").getAsString();
            if ("message".equals(type)) {
                receive(polled, event);
            } else if ("kicked".equals(type)) {
                kickedOut(polled, event.get("clientType").getAsInt());
            }
        }
    }

    private void receive(String polled, JsonObject event) {
        String roomId = event.get("roomId").getAsString();
        synchronized (this) {
            if (!polled.equals(cid) || !rooms.contains(roomId)) {
                return;
            }
        }
        ChatRoomMessage message = ChatRoomMessageBuilder.createChatRoomTextMessage(roomId,
                event.get("text").getAsString());
        if (event.has("ext")) {
            Map<String, Object> extension = gson.fromJson(event.get("ext"), EXTENSION_TYPE);
            message.setRemoteExtension(extension);
        }
        List<ChatRoomMessage> messages = Collections.singletonList(message);
        main.post(() -> tell(messageObservers, messages));
    }

    /** The account logged in from another client: this client is logged out and out of its rooms. */
    private void kickedOut(String polled, int byClientType) {
        List<String> roomsLeft;
        synchronized (this) {
            if (!polled.equals(cid)) {
                return;
            }
            kickedClientType = byClientType;
            roomsLeft = new ArrayList<>(rooms);
            cid = null;
            loggedIn = false;
            rooms.clear();
        }
        List<OnlineClient> others = Collections.singletonList(new OnlineClient(byClientType));
        main.post(() -> {
            tell(clientObservers, others);
            tell(statusObservers, StatusCode.KICKOUT);
            for (String roomId : roomsLeft) {
                tell(roomKickObservers, new ChatRoomKickOutEvent(roomId, "logged in on another client"));
            }
        });
    }

    // ---- helpers

    private synchronized String currentCid() {
        return cid;
    }

    /** The relay answered with this connection; a new one means the earlier rooms are gone. Holds the lock. */
    private void adoptConnection(String newCid) {
        if (!newCid.equals(cid)) {
            rooms.clear();
            cid = newCid;
        }
    }

    private void endConnection(String connection) {
        JsonObject request = new JsonObject();
        request.addProperty("cid", connection);
        try {
            post("logout", request);
        } catch (IOException | RuntimeException e) {
            // The relay drops idle connections by itself.
        }
    }

    private void postStatus(StatusCode status) {
        main.post(() -> tell(statusObservers, status));
    }

    private void postStatusIfLoggedIn(StatusCode status) {
        synchronized (this) {
            if (!loggedIn) {
                return;
            }
        }
        postStatus(status);
    }

    private static <T> void observe(CopyOnWriteArrayList<Observer<T>> observers, Observer<T> observer,
            boolean register) {
        if (register) {
            observers.addIfAbsent(observer);
        } else {
            observers.remove(observer);
        }
    }

    /** On the main thread: every observer registered at this moment gets the event. */
    private static <T> void tell(List<Observer<T>> observers, T event) {
        for (Observer<T> observer : observers) {
            observer.onEvent(event);
        }
    }

    /**
     * Every call reaches the relay as a JSON POST to baseUrl plus the operation name. The real IM
     * SDK does not go through such a relay and keeps its own connection to its servers.
     */
    private JsonObject post(String op, JsonObject request) throws IOException {
        if (baseUrl == null) {
            throw new IOException("NIMClient.init was not called");
        }
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + op).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("relay answered HTTP " + status + " to " + op);
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** A request's outcome, handed to its callback on the main thread once both are there. */
    private final class Call<T> implements AbortableFuture<T> {

        private RequestCallback<T> callback;
        private boolean done;
        private boolean delivered;
        private T result;
        private int failCode;
        private Throwable exception;

        @Override
        public void setCallback(RequestCallback<T> callback) {
            boolean ready;
            synchronized (this) {
                this.callback = callback;
                ready = done;
            }
            if (ready) {
                main.post(this::deliver);
            }
        }

        void succeed(T value) {
            finish(value, 0, null);
        }

        void fail(int code) {
            finish(null, code, null);
        }

        void raise(Throwable error) {
            finish(null, 0, error);
        }

        private void finish(T value, int code, Throwable error) {
            synchronized (this) {
                result = value;
                failCode = code;
                exception = error;
                done = true;
            }
            main.post(this::deliver);
        }

        private void deliver() {
            RequestCallback<T> target;
            synchronized (this) {
                if (!done || delivered || callback == null) {
                    return;
                }
                delivered = true;
                target = callback;
            }
            if (exception != null) {
                target.onException(exception);
            } else if (failCode != 0) {
                target.onFailed(failCode);
            } else {
                target.onSuccess(result);
            }
        }
    }
}
