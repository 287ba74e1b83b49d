/*
 * Serializable record of one auction period (name, status, date, description, company and picture)
 * holding the goods sold in it. Each Goods carries pricing, status, ordering and attribute data,
 * mostly as Strings, plus nested User and Attach records.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;
import java.util.List;

public class HistoryGoodsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String periodId;
	public String periodName;
	/**
	 * periodStatus is an int here but a String in ProductOnSellingInfo.BigGoods, so moving data
	 * between the two needs a conversion.
	 */
	public int periodStatus; // 拍卖状态
	public String periodDate; // 拍卖时间
	public String periodDesc; // 拍卖简介
	public String companyName; // 公司
	public String picurl;

	public List<Goods> auctionGoodsList;

	public static class Goods implements Serializable {

		private static final long serialVersionUID = 1L;

		public String auctionId; // 商品ID
		public String auctionName; // 名称
		public String desp; // 描述
		
		public String exhibitionInfoId;
	    public String exhibitionInfoName;
	    public String commpanyId;
	    public String commpanyName;
	    public String auctionTypeId;
	    public String auctionTypeName;

		public String auctionPeriod; // 期号
		
		/**
		 * goodsIndex and currentStatus are ints that read as 0 when unset, whereas GoodsInfo keeps
		 * both as Strings.
		 */
		public int goodsIndex;//商品顺序
		public int currentStatus; // 商品状态
		
		public String grade;
	    public String nameShow;//商品名称展示
		
		public String price; // 价格
		public String priceMin; // 最小竞拍价格
		public String tuanPrice;// 一口价
		
		public String postTime;// 拍卖时间
		public String isShow;//是否上拍
		public String spec;//规格
		/**
		 * storeNum is a String here, unlike the int field of the same name in GoodsInfo.
		 */
		public String storeNum;// 库存
		public User user;
		public String isFav;//是否收藏
		
		/**
		 * Spelled roomid in lowercase, while GoodsInfo names its field roomId.
		 */
		public String roomid;
		public String totalNum;//总数
	    public String isCollection;//是否收藏(1是，0否)
	    
	    public String year;//年份
	    public String size;//尺寸
	    public String weight;//重量
	    public String material;//质地
	    public String saleDate;//销售日期
	    
	    public String tuanNum;//一口价限制数量
	    
	    public String attachment_num;

		public String productPhase; // 产品阶段
		public List<Attach> attach_list;
		public String headPic;

		public String isAuction;
		public String productPhaseOther;

		public static class User implements Serializable {

			private static final long serialVersionUID = 1L;

			public String userId;
			public String userName;
			public String userAvatar;

		}

		public static class Attach implements Serializable {

			private static final long serialVersionUID = 1L;

			public String attach_id;
			public String type;
			public String content_url;

		}

	}

}
