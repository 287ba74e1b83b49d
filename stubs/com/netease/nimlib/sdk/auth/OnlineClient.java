/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.auth;

/** Another client logged in with the same account. */
public class OnlineClient {

    private final int clientType;

    public OnlineClient(int clientType) {
        this.clientType = clientType;
    }

    /** 1 for a phone (what this client reports), as the relay passes it on. */
    public int getClientType() {
        return clientType;
    }
}
