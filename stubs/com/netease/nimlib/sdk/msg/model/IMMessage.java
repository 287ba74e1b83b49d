/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Map;

/** A message: for a chat room message the session is the room. */
public interface IMMessage {

    String getSessionId();

    SessionTypeEnum getSessionType();

    MsgTypeEnum getMsgType();

    String getContent();

    /** The key-value map sent along with the text, or null when none was set. */
    Map<String, Object> getRemoteExtension();

    /** The attachment of a notification message; null for text messages. */
    Object getAttachment();
}
