/*
 * Serializable holder of one advertisement's id, title, image addresses and link target; every
 * field is public and starts null.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;

/**
 * 首页广告
 */
public class AdImgs implements Serializable {

	public static final long serialVersionUID = -6500525336906040052L;

	public String adId; // 广告id
	public String content; // 广告图片二级地址
	public String adPic; // 广告图片地址
	public String adUrl; // 广告跳转地址
	public String title;// 广告标题

}
