/*
 * Serializable record of one exhibition; its dates are unparsed strings, so any ordering or range
 * check must parse them first.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;

public class ExhibitionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String exhId; // 展会ID
	public String exhName;// 展会名称
	public String organizer;// 主办方
	public String address;// 展会地址
	public String beginDate;// 展会开始时间
	public String endDate;// 展会结束时间
	public String exhDesp; // 展会描述
	public String headPic; // 封面图片地址
	public String city;

}
