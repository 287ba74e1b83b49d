/*
 * Serializable record of one product listing with prices, stock, status flags, descriptive
 * attributes, the posting user and an attachment list. Every value is a String except storeNum,
 * and the nested User and Attach describe the poster and each attachment.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;
import java.util.List;

public class GoodsInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
    public String roomId;
    public String auctionId;
    public String auctionName;
    public String goodsCount;
    /**
     * Prices are strings, so convert them before comparing: as text, "10" sorts before "9".
     */
    public String price;
    public String priceMin;
    /**
     * storeNum is an int here, but a String in HistoryGoodsInfo, MyFavInfo and
     * ProductOnSellingInfo, and it reads as 0 when never set.
     */
    public int storeNum;
    public String stepPrice;
    public String tuanPrice;
    public String tuanNum;
    public String postTime;
    public String productPhase;
    public String productPhaseOther;
    public String attachment_num;
    public String isAuction;
    public String isShow;
    public String exhibitionInfoId;
    public String exhibitionInfoName;
    public String commpanyId;
    public String commpanyName;
    public String auctionTypeId;
    public String auctionTypeName;
    public String grade;
    public String goodsIndex;
    public String nameShow;
    public String headPic;
    public String isFav;
    public String currentStatus;
    public String isCollection;
    public String totalNum;
    public String year;
    public String spec;
    public String size;
    public String weight;
    public String material;
    public String saleDate;
    public String defectDescribe;
    public String desp;
    public User user;
    //其他信息
    public String auctionPeriod;
    public String serviceMoneyRatio ;
    public String exhibitionGoodsStatus;
    
    public List<Attach> attach_list;
    
    /**
     * The explicit no-argument constructor sets nothing, so every reference field, attach_list and
     * user included, starts null.
     */
    public GoodsInfo() {
		super();
	}
    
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
