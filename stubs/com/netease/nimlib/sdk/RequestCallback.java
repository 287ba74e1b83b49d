/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk;

/** The outcome of a request, on the main thread: exactly one of the three methods is called. */
public interface RequestCallback<T> {

    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
