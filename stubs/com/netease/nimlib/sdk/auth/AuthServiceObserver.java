/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

import java.util.List;

/** Register (true) or unregister (false) observers of the IM log-in; each gets every event. */
public interface AuthServiceObserver {

    /** On a kick-out: the client that logged in with the same account, just before KICKOUT. */
    void observeOtherClients(Observer<List<OnlineClient>> observer, boolean register);

    void observeOnlineStatus(Observer<StatusCode> observer, boolean register);
}
