package com.evnerex.huichan;

import android.app.Application;
import android.content.Intent;

import com.evnerex.huichan.util.SharedPreferenceUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.List;

/**
 * Once per process: the IM client, and the system chat room's auction notices handed on to the
 * open lot screens as the action.refreshProductState broadcast.
 */
public class MyApplication extends Application {

	private boolean download;

	@Override
	public void onCreate() {
		super.onCreate();
		NIMClient.init(this, getString(R.string.app_host) + "im/");
		NIMClient.getService(ChatRoomServiceObserver.class).observeReceiveMessage(new Observer<List<ChatRoomMessage>>() {
			@Override
			public void onEvent(List<ChatRoomMessage> messages) {
				ChatRoomMessage message = messages.get(0);
				if (message.getSessionId().equals(SharedPreferenceUtil.getString(MyApplication.this, "yxRoomId"))
						&& message.getRemoteExtension() != null) {
					sendBroadcast(new Intent("action.refreshProductState").setPackage(getPackageName())
							.putExtra("json", message.getContent()));
				}
			}
		}, true);
	}

	/** Whether the update download (NotificationUpdateActivity) is running. */
	public void setDownload(boolean download) {
		this.download = download;
	}
}
