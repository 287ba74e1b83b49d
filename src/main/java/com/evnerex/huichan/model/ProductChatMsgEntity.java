/*
 * Serializable chat message holding an id, the text, a posting time as a String, a level and a
 * nested User for the sender.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;

public class ProductChatMsgEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
    public String cid;//标识
    public String content;//发送的内容
    public String postTime;//发送时间
    public String level;
    public User user;
    
    public ProductChatMsgEntity() {
	}
    
    public static class User implements Serializable{

		private static final long serialVersionUID = 1L;
		
		public String userId;
        public String userName;
        public String userAvatar;
        /**
         * isAppUser is a String flag rather than a boolean, so test its text value.
         */
        public String isAppUser;

    }

}
