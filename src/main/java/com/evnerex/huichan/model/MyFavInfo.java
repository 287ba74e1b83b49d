/*
 * Serializable product record with the same fields as ProductOnSellingInfo.Goods, minus goodsIndex
 * and nameShow. Every scalar field is a String, so prices, stock and status must be parsed before
 * any arithmetic or comparison. The nested User and Attach describe the poster and each
 * attachment.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;
import java.util.List;

public class MyFavInfo implements Serializable {
	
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
     * isFav and isCollection are separate String flags, and nothing here keeps them in step.
     */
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
    /**
     * Starts null and nothing here creates the list.
     */
    public List<Attach> attach_list;
    public String headPic;
    public String isShow;
    public String isAuction;
	public String productPhaseOther;
    
	
    /**
     * This is a distinct type from the User classes in GoodsInfo and ProductOnSellingInfo despite
     * identical fields, so moving data between them means copying it field by field.
     */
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
