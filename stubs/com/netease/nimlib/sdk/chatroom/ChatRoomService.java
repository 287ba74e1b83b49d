/*
 * Stand-in for the IM SDK (client side), which can't be had here. It talks over HTTP to the
 * relay in the backend replacement (stubs/server/ImRelay.java).
 */
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

/** Chat rooms: entering one needs no IM log-in. */
public interface ChatRoomService {

    /**
     * 415 while this client is in the room (the app enters only on other codes), else the code of
     * the last failed enter (0 if none).
     */
    int getEnterErrorCode(String roomId);

    /** Fails with code 404 when the room doesn't exist. */
    AbortableFuture<EnterChatRoomResultData> enterChatRoom(EnterChatRoomData data);

    void exitChatRoom(String roomId);

    /** Sends the text and remote extension to every other client in the room; fails with 403 when not in it. */
    AbortableFuture<Void> sendMessage(ChatRoomMessage message, boolean resend);
}
