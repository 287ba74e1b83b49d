/*
 * Serializable id and name pair whose serialVersionUID equals the one in AdImgs.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;

/**
 *
 * @description 推荐精选类型
 *
 */
public class NewsInfoType implements Serializable {

	public static final long serialVersionUID = -6500525336906040052L;

	public String typeId;
	public String typeName;

}
