package com.evnerex.huichan.ui.info.db;

/**
 * One news channel of ChannelDb. NewsChannelActivity shows name on the channel bar and passes id
 * to NewsFragment as the news type; the order, link and last value are not read.
 */
public class Channel {

	public String id;
	public String name;

	public Channel(String id, String name, int order, String url, String extra) {
		this.id = id;
		this.name = name;
	}
}
