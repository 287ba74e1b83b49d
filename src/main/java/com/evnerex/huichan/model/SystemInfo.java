/*
 * Serializable message record; hasRead is a String flag, so test its text rather than treat it as
 * a boolean.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;

public class SystemInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
    public String messageId;
    public String title;
    public String content;
    public String hasRead;
    public String postTime;
}
