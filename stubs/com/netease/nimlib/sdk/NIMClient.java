/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk;

import android.content.Context;

/** The entry point: set up once per process, then hands out the services. */
public final class NIMClient {

    private static RelayClient client;

    private NIMClient() {
    }

    /**
     * Points the client at the relay, e.g. getString(R.string.app_host) + "im/". Called by the
     * app's Application; a second call (a new Application in the same JVM) starts afresh: the
     * earlier client is logged out and its observers are dropped.
     */
    public static synchronized void init(Context context, String relayUrl) {
        if (client != null) {
            client.close();
        }
        client = new RelayClient(relayUrl.endsWith("/") ? relayUrl : relayUrl + "/");
    }

    /**
     * AuthService, AuthServiceObserver, ChatRoomService or ChatRoomServiceObserver. Before init,
     * observers can be registered but requests end in onException.
     */
    public static synchronized <T> T getService(Class<T> serviceClass) {
        if (client == null) {
            client = new RelayClient(null);
        }
        return client.service(serviceClass);
    }
}
