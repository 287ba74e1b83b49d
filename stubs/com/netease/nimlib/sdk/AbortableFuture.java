/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk;

/** A request under way; its callback is called on the main thread once it is done. */
public interface AbortableFuture<T> {

    void setCallback(RequestCallback<T> callback);
}
