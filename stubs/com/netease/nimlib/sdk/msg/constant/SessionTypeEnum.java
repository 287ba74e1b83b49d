/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.msg.constant;

/** Where a message was sent; here always a chat room. */
public enum SessionTypeEnum {
    ChatRoom
}
