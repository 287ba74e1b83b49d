/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.msg.constant;

/** The kind of a message; the relay carries text messages only. */
public enum MsgTypeEnum {
    text,
    notification
}
