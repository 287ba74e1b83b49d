/*
 * Holds a process-wide list of nine Channel entries, built once in a static initializer, and gives
 * that single list to every caller.
 */
package com.evnerex.huichan.ui.info.db;

import java.util.ArrayList;
import java.util.List;

public class ChannelDb {

    /** 已选频道数据 */
    private static List<Channel> selectedChannel = new ArrayList<Channel>();

    static {
        
        // Only the first two entries carry a non-empty fourth argument. The other seven pass empty
        // strings there.
        selectedChannel.add(new Channel("", "头条", 0, "http://www.baidu.com",""));
        selectedChannel.add(new Channel("", "娱乐", 0, "http://www.hao123.com",""));
        selectedChannel.add(new Channel("", "体育", 0, "",""));
        selectedChannel.add(new Channel("", "财经", 0, "",""));
        selectedChannel.add(new Channel("", "热点", 0, "",""));
        selectedChannel.add(new Channel("", "科技", 0, "",""));
        selectedChannel.add(new Channel("", "图片", 0, "",""));
        selectedChannel.add(new Channel("", "汽车", 0, "",""));
        selectedChannel.add(new Channel("", "时尚", 0, "",""));
    }
    
	/**
	 * Returns the live list, not a copy, so any add or remove made by a caller is seen by every
	 * later caller.
	 */
	public static List<Channel> getSelectedChannel() {
		return selectedChannel;
	}

}
