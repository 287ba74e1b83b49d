/*
 * Serializable response wrapper made of a status string, a message and a list of BigGoods periods.
 * Each period carries its details, company name and avatar, and its own list of Goods items with
 * pricing, stock, status, attributes and nested User and Attach records.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;
import java.util.List;

public class ProductOnSellingInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Statue, Msg and List are capitalized, unlike the other models. Java serialization matches
	 * fields by name, so after a rename, older data reads back as null for that field.
	 */
	public String Statue;
	public String Msg;
    /**
     * Inside this class an expression such as List.size() names this field, not java.util.List,
     * because a variable wins over a type in ambiguous names. Type positions such as List<Goods>
     * still mean java.util.List.
     */
    public List<BigGoods> List;
    
    public static class BigGoods implements Serializable {

		private static final long serialVersionUID = 1L;
		
		public List<Goods> auctionGoodsList;
	    public String periodName;
	    public String periodId;
	    /**
	     * A String here, but an int in HistoryGoodsInfo.
	     */
	    public String periodStatus;
	    public String periodDate;
	    public String periodDesc;
	    public String companyAvatar;
	    public String companyName;

	}    
	
	/**
	 * Goods sits directly in ProductOnSellingInfo, not inside BigGoods, and
	 * BigGoods.auctionGoodsList holds it.
	 */
	public static class Goods implements Serializable {

		private static final long serialVersionUID = 1L;
		
		public String roomid;//直播ID
		public String auctionId;//商品ID
		public String auctionName;//名称
	    public String desp;//描述
	    public String price;//价格
	    public String priceMin;//最小竞拍价格
	    public String tuanPrice;//一口价
	    public String storeNum;//库存
	    public String postTime;//拍卖时间
	    public User user;
	    
	    public String exhibitionInfoId;
	    public String exhibitionInfoName;
	    public String commpanyId;
	    public String commpanyName;
	    public String auctionTypeId;
	    public String auctionTypeName;
	    public String grade;
	    /**
	     * An int that reads as 0 when unset, while GoodsInfo keeps goodsIndex as a String.
	     */
	    public int goodsIndex;
	    public String nameShow;
	    public String isFav;
	    public String currentStatus;
	    public String isCollection;
	    public String totalNum;
		
	    //其他信息
	    public String auctionPeriod;
	    public String year;//年份
	    public String spec;//规格
	    public String size;//尺寸
	    public String weight;//重量
	    public String material;//质地
	    public String saleDate;//销售日期
	    
	    public String tuanNum;//一口价限制数量
	    
	    public String attachment_num;
	    
	    public String productPhase;//产品阶段
	    public List<Attach> attach_list;
	    public String headPic;
	    public String isShow;
	    public String isAuction;
		public String productPhaseOther;
	    
		
	    public static class User implements Serializable {

			private static final long serialVersionUID = 1L;
			
			public String userId;
			public String userName;
			public String userAvatar;
			
		}
	    
	    public static class Attach implements Serializable{

			private static final long serialVersionUID = 1L;

			public String type;
	        public String attach_id;
	        public String content_url;
	    }

	}

}
