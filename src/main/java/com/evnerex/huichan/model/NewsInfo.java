/*
 * Serializable summary of one news entry; type is a String code, so compare it as text.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;

public class NewsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String newid;
	public String postTime;
	public String title;
	public String type; // 0新闻，1公告，2专题
	public String picture;// 图片地址 拼接时单独设置
	public String desp; // 简介

}
