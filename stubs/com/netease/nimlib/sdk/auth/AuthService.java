/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

/** The IM log-in. */
public interface AuthService {

    /** Fails with code 302 when the relay refuses the account and token. */
    AbortableFuture<LoginInfo> login(LoginInfo info);

    /** Ends the log-in and leaves every chat room. */
    void logout();

    /** The type of the client whose log-in kicked this one out (0 when none did). */
    int getKickedClientType();
}
