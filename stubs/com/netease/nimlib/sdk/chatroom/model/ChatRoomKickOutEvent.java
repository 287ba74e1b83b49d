/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.chatroom.model;

/** This client was put out of a room (its account logged in from another client). */
public class ChatRoomKickOutEvent {

    private final String roomId;
    private final String reason;

    public ChatRoomKickOutEvent(String roomId, String reason) {
        this.roomId = roomId;
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return roomId + ": " + reason;
    }
}
