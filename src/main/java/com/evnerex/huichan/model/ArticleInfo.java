/*
 * Serializable record of a company (id, name, description, avatar and latest period) that carries
 * a list of nested Goods entries.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;
import java.util.List;

public class ArticleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts null and nothing here creates it, so check before iterating.
	 */
	public List<Goods> auctionGoodsList;
	public String companyId;
	public String companyName;
	public String desp;
	public String avatar;
	public String lastPeriodId;
	public String lastPeriodName;

	/**
	 * Unlike the other classes named Goods, this one holds only an auction type id, type name and
	 * URL.
	 */
	public static class Goods implements Serializable {

		private static final long serialVersionUID = 1L;
		
		public String  auctionTypeId;
		public String  auctionTypeName;
		public String  auctionUrl;

	}
	
}
