/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.chatroom.model;

import java.util.List;

/** The attachment of a chat room notification (the relay sends none; the app reads its targets). */
public class ChatRoomNotificationAttachment {

    private final List<String> targets;

    public ChatRoomNotificationAttachment(List<String> targets) {
        this.targets = targets;
    }

    public List<String> getTargets() {
        return targets;
    }
}
