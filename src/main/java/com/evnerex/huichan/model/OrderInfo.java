package com.evnerex.huichan.model;

import java.io.Serializable;

public class OrderInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String auctionId;// 商品ID
	public String auctionName;// 出价名
	public String orderId;// 订单ID
	public String orderCode;// 订单编号
	public String orderDesc;// 订单描述
	/**
	 * Status fields are strings, so compare them as text.
	 */
	public String payStatus; // 支付状态
	public String isAuction;
	public String postTime;// 拍卖时间
	public String picUrl;// 图片
	public String price; // 订单金额
	public String buynum; // 购买数量
	public String contactUser; // 联系人
	public String contactCall; // 联系方式
	public String address;// 所在地
	public String commentStatus; // 评论状态
	public String expressName;// 物流名称
	public String expressNum;// 物流订单
	public String receiptStatus;// 收货状态
	
	/**
	 * Amounts, counts and this ratio are strings; parse them before any arithmetic.
	 */
	public String serviceMoneyRatio;//手续费比例
	public String serviceMoneyToTrusts;

}
