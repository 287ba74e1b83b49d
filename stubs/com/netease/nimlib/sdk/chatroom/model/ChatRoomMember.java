/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.chatroom.model;

/** This client as a member of the room it entered. */
public class ChatRoomMember {

    private String roomId;

    public ChatRoomMember(String roomId) {
        this.roomId = roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
