/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk;

/** Receives the events of an observed kind, on the main thread. */
public interface Observer<T> {

    void onEvent(T event);
}
